// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.entity.LivingEntityRenderer: poses the model from the entity, then runs the model and its layers, between Forge's RenderLivingEvent.Pre and Post.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The model always draws with the cutout no-cull type and no hurt overlay, and death, sleep and
 * scale are ignored. Minecraft picks translucent or outline types and tints hurt mobs. Each layer
 * that asks for a buffer is also recorded by name on the buffer source.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }

    @Override public M m_7200_() { return f_115290_; }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        float bodyYaw = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTick;
        float headYaw = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTick;
        float pitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick;
        float age = entity.f_19797_ + partialTick;
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float limbSpeed = Math.min(1.0F, entity.f_267362_.m_267731_());
        float limbPos = entity.f_267362_.m_267756_();
        f_115290_.m_6973_(entity, limbPos, limbSpeed, age, headYaw - bodyYaw, pitch);
        if (!entity.m_20145_()) f_115290_.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(m_5478_(entity))), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        for (RenderLayer<T, M> layer : f_115291_) { // a layer that asks for a buffer drew: the frame's line names it
            int asked = buffers instanceof MultiBufferSource.BufferSource b ? b.asked() : 0;
            layer.m_6494_(pose, buffers, light, entity, limbPos, limbSpeed, partialTick, age, headYaw - bodyYaw, pitch);
            if (buffers instanceof MultiBufferSource.BufferSource b && b.asked() > asked) b.drewLayer(layer.getClass().getSimpleName());
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }
}
