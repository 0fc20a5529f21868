/*
 * Makes m_6380_ return a fixed 0.28 for ServerPlayer instances that
 * BondingManager.isNativeSymbiotePlayer accepts. Because setReturnValue at HEAD skips the method
 * body, pose and dimensions are ignored for these players. Other entities, and players that are
 * not ServerPlayer instances, get the normal result.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityNativeEyeHeightMixin {

    @Inject(
            method = "m_6380_",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void symbioses$nativeSymbioteEyeHeight(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof ServerPlayer serverPlayer && BondingManager.isNativeSymbiotePlayer(serverPlayer)) {
            cir.setReturnValue(0.28F);
        }
    }
}
