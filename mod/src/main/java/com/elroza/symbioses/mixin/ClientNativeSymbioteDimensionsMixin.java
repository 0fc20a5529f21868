/*
 * At the return of Player's m_6972_ on the client, the computed size is replaced with a 0.01 by
 * 0.01 box. This happens only when this player is the instance held in the client's f_91074_
 * field, SymbiosesClient reports a passive bonded observer, and full tendril mode is off. Every
 * other player keeps its normal dimensions.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class ClientNativeSymbioteDimensionsMixin {
    /**
     * Running at RETURN lets the normal dimensions be computed first, so the replacement applies
     * only when all three conditions hold.
     */
    @Inject(method = "m_6972_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$passiveControllerClientDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Minecraft minecraft = Minecraft.m_91087_();
        if ((Object) this == minecraft.f_91074_
                && SymbiosesClient.isPassiveBondedObserver()
                && !SymbiosesClient.isFullTendrilMode()) {
            cir.setReturnValue(EntityDimensions.m_20398_(0.01F, 0.01F));
        }
    }
}
