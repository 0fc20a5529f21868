// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.ModelPart: a tree of posed parts; rendering only walks the pose, drawing nothing.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

/**
 * Posing and walking the children follow Minecraft's ModelPart, but no initial pose is stored for
 * resetting and Cube keeps bounds, not the polygons Minecraft's compiles into the consumer.
 */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x(); f_104201_ = pose.y(); f_104202_ = pose.z();
        f_104203_ = pose.xRot(); f_104204_ = pose.yRot(); f_104205_ = pose.zRot();
    }

    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_; f_233554_ = other.f_233554_; f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
    }

    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1 || f_233554_ != 1 || f_233555_ != 1) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) { m_104306_(pose, consumer, light, overlay, 1, 1, 1, 1); }

    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        pose.m_85849_();
    }

    /** A box in model pixels, already grown by its deformation. */
    public record Cube(int u, int v, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}
}
