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
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Palladium GeckoLib render layers whose cached model path contains "symbiote_hair"
 * when they are rendered for a full half-face entity.
 */
@Mixin(value = GeckoRenderLayer.class, remap = false)
public abstract class GeckoSymbioteHairMixin {
    @Shadow
    public ResourceLocation cachedModel;

    @Inject(
            method = "render",
            at = @At("HEAD"),
            remap = false,
            cancellable = true
    )
    private void symbioses$hideGeckoSymbioteHead(DataContext context,
                                                 PoseStack pose,
                                                 MultiBufferSource buffers,
                                                 EntityModel<Entity> model,
                                                 int light, float limbSwing, float limbSwingAmount,
                                                 float partialTick, float age, float headYaw, float headPitch,
                                                 CallbackInfo ci) {
        // The entity check comes first, so the model path is read only for full half-face
        // entities.
        if (SymbiosesClient.isFullHalfFaceEntity(context.getEntity())) {
            // A null cached model counts as an empty path, which never matches, so the layer
            // renders normally.
            String path = cachedModel == null ? "" : cachedModel.m_135815_();
            // This is a plain substring test, so any model path containing "symbiote_hair"
            // anywhere is hidden.
            if (path.contains("symbiote_hair")) {
                // The trace is recorded before the cancel, so each suppressed render shows up in
                // the trace.
                SymbiosesClient.traceHalfFaceRender("geckolib:symbiote_hair", context.getEntity(), this);
                ci.cancel();
            }
        }
    }
}
