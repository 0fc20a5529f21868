/*
 * Cancels GameRenderer.m_109138_ at HEAD whenever SymbiosesClient reports the mob-possession
 * camera, so that method makes no change to the PoseStack that frame.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * require = 1 makes Mixin fail to load when this injection finds no target, instead of
     * silently skipping it.
     */
    @Inject(method = "m_109138_", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void symbioses$disablePossessedViewBobbing(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        if (SymbiosesClient.usesMobPossessionCamera()) {
            ci.cancel();
        }
    }
}
