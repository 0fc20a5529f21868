// Stand-in for Palladium net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer: a GeckoLib model layer drawn over the entity.
package net.threetag.palladium.compat.geckolib.renderlayer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.client.renderer.renderlayer.IPackRenderLayer;
import net.threetag.palladium.util.context.DataContext;

public class GeckoRenderLayer implements IPackRenderLayer {
    public ResourceLocation cachedModel;
    private final ResourceLocation texture;

    public GeckoRenderLayer(ResourceLocation model, ResourceLocation texture) { this.cachedModel = model; this.texture = texture; }

    @Override
    public void render(DataContext context, PoseStack poseStack, MultiBufferSource bufferSource, EntityModel<Entity> entityModel, int packedLight,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn in this stub: it only fetches the texture's vertex buffer, whereas
        // Palladium's layer renders the GeckoLib model over the entity.
        bufferSource.m_6299_(RenderType.m_110458_(texture));
    }
}
