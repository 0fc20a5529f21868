/*
 * For entities that SymbiosesClient classes as full half-face, one of Palladium's GeckoLib render
 * layers is skipped. If the layer's cached model path contains "symbiote_hair", the layer is
 * traced and render is cancelled at its head, so nothing from that layer is drawn.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.compat.geckolib.renderlayer.GeckoRenderLayer;
import net.threetag.palladium.util.context.DataContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GeckoRenderLayer.class, remap = false)
@Pseudo
public abstract class GeckoSymbioteHairMixin {
    /**
     * Shadows the layer's own cachedModel so the check can read which model this layer instance
     * draws. It may be null.
     */
    @Shadow
    public ResourceLocation cachedModel;

    @Inject(method = "render", at = @At("HEAD"), remap = false, cancellable = true)
    private void symbioses$hideGeckoSymbioteHead(DataContext context, PoseStack poseStack, MultiBufferSource bufferSource, EntityModel<Entity> entityModel, int packedLight, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
        if (SymbiosesClient.isFullHalfFaceEntity(context.getEntity())) {
            // A null cachedModel becomes an empty path, which never contains the marker, so the
            // layer renders normally.
            String modelPath = this.cachedModel == null ? "" : this.cachedModel.m_135815_();
            if (modelPath.contains("symbiote_hair")) {
                SymbiosesClient.traceHalfFaceRender("geckolib:symbiote_hair", context.getEntity(), this);
                // Cancelling at HEAD skips this layer's whole render for the frame. Other layers
                // still draw.
                callback.cancel();
            }
        }
    }
}
