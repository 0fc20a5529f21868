// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.SilverfishModel: seven body segments that wiggle with age.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.Entity;

/**
 * Segment widths come from one formula with no extra body-layer parts, and the wiggle sets only
 * yaw, where Minecraft's uses a fixed size table, three body layers and a sideways x shift.
 */
public class SilverfishModel<T extends Entity> extends EntityModel<T> {
    private static final int SEGMENTS = 7;
    private final ModelPart root;
    private final ModelPart[] segments = new ModelPart[SEGMENTS];

    public SilverfishModel(ModelPart root) {
        this.root = root;
        for (int i = 0; i < SEGMENTS; i++) segments[i] = root.m_171324_("segment" + i);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        float z = -3.5F;
        for (int i = 0; i < SEGMENTS; i++) {
            float width = 4 - Math.abs(i - 2) * 0.5F;
            mesh.m_171576_().m_171599_("segment" + i, CubeListBuilder.m_171558_().m_171514_(0, i * 4)
                    .m_171488_(-width / 2, 0, -1, width, 3, 2, new CubeDeformation(0)), PartPose.offset(0, 21, z));
            z += 2;
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (int i = 0; i < SEGMENTS; i++)
            segments[i].f_104204_ = (float) (Math.cos(ageInTicks * 0.9F + i * 0.15F * Math.PI) * Math.PI * 0.05F * (1 + Math.abs(i - 2)));
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        root.m_104306_(pose, consumer, light, overlay, r, g, b, a);
    }
}
