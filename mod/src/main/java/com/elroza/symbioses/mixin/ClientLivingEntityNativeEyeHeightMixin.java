/*
 * Makes every living entity that SymbiosesClient reports as a native symbiote return 0.28 from
 * m_6380_, cancelling at HEAD so the pose and dimensions arguments are ignored.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ClientLivingEntityNativeEyeHeightMixin {
    @Inject(method = "m_6380_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$nativeSymbioteEyeHeight(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> cir) {
        // CameraMixin adds the same 0.28 for the native symbiote form, so the two values line up.
        if (SymbiosesClient.isNativeSymbioteEntity((LivingEntity) (Object) this)) {
            cir.setReturnValue(0.28F);
        }
    }
}
