/*
 * Works like ClientHorseSuitPassengerOffsetMixin but decides through
 * BondingManager.isFullSymbioteHorse. It raises the m_6048_ result by 0.75, and once vanilla
 * m_7332_ has placed a passenger, it moves that passenger one unit along the reversed facing
 * vector while keeping its Y.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class HorseSuitPassengerOffsetMixin {
    @Inject(method = "m_6048_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$raiseHorseSuitPassenger(CallbackInfoReturnable<Double> cir) {
        Entity self = (Entity) (Object) this;
        // The hook runs at RETURN, so 0.75 is added on top of vanilla's value; a vanilla result of
        // 1.0 becomes 1.75.
        if (BondingManager.isFullSymbioteHorse(self)) {
            cir.setReturnValue(cir.getReturnValue() + 0.75D);
        }
    }

    @Inject(method = "m_7332_", at = @At("TAIL"), remap = false)
    private void symbioses$moveHorseSuitRiderBack(Entity passenger, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (BondingManager.isFullSymbioteHorse(self)) {
            // Example at yaw 90: the vector is (-1, 0, about 0), and scaling by -1 turns it into
            // (1, 0, about 0), so the rider sits one unit toward positive X from the host.
            Vec3 back = new Vec3(-Math.sin(Math.toRadians(self.m_146908_())), 0.0D, Math.cos(Math.toRadians(self.m_146908_()))).m_82490_(-1.0D);
            passenger.m_6034_(self.m_20185_() + back.f_82479_, passenger.m_20186_(), self.m_20189_() + back.f_82481_);
        }
    }
}
