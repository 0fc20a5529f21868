/*
 * The server counterpart of the client dimension hook. At the return of Player's m_6972_, a
 * ServerPlayer flagged by BondingManager.shouldSuppressBondedControllerHitbox gets a 0.01 by 0.01
 * size in every pose. Other players keep the computed value.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerNativeSymbioteDimensionsMixin {
    @Inject(method = "m_6972_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$passiveBondControllerDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> callback) {
        // The pattern match limits this to ServerPlayer instances, which is the type
        // BondingManager's check takes.
        if ((Object) this instanceof ServerPlayer sp
                && BondingManager.shouldSuppressBondedControllerHitbox(sp)) {
            callback.setReturnValue(EntityDimensions.m_20398_(0.01F, 0.01F));
        }
    }
}
