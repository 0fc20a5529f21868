/*
 * Replaces the ResourceLocation returned by the injected AbstractClientPlayer method, and does so
 * only for the instance equal to Minecraft.m_91087_().f_91074_. Candidates are tried in a fixed
 * order: the full-body hand texture, then the partial arm texture, then the possessed skin. The
 * first non-null one cancels the vanilla result; if none applies, the vanilla method runs
 * unchanged.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {
    @Inject(method = "m_108560_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$possessedHandSkin(CallbackInfoReturnable<ResourceLocation> cir) {
        if ((Object) this != Minecraft.m_91087_().f_91074_) {
            return;
        }
        // The full-body texture counts as null while either half-face mode is active, so those
        // modes fall through to the partial and possessed checks.
        ResourceLocation fullBodyTexture = SymbiosesClient.isFullHalfFaceHostCamera() || SymbiosesClient.isFullHalfFaceLookLocked() ? null : SymbiosesClient.fullBodyHandTexture();
        if (fullBodyTexture != null) {
            cir.setReturnValue(fullBodyTexture);
            return;
        }
        ResourceLocation partialTexture = SymbiosesClient.partialLocalArmTexture();
        if (partialTexture != null && Minecraft.m_91087_().f_91080_ == null && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) {
            cir.setReturnValue(partialTexture);
            return;
        }
        // The possessed skin needs the same screen and camera-type condition as the partial
        // texture; failing it keeps the vanilla texture.
        if (Minecraft.m_91087_().f_91080_ != null || !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The possessed skin applies only while bonded, and a null skin also leaves the vanilla
        // value in place.
        if (!SymbiosesClient.isBonded()) {
            return;
        }
        ResourceLocation texture = SymbiosesClient.possessedSkinTexture();
        if (texture != null) {
            cir.setReturnValue(texture);
        }
    }
}
