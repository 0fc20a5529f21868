/*
 * Client counterpart of HorseSuitPassengerOffsetMixin. For entities that SymbiosesClient treats as
 * horse-suit hosts, it adds 0.75 to the m_6048_ result. After vanilla m_7332_ places a passenger,
 * it shifts that passenger one unit horizontally according to the host's m_146908_ angle.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ClientHorseSuitPassengerOffsetMixin {
    @Inject(method = "m_6048_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$horseSuitSeat(CallbackInfoReturnable<Double> cir) {
        if (SymbiosesClient.isHorseSuitHost((Entity) (Object) this)) {
            cir.setReturnValue(cir.getReturnValue() + 0.75D);
        }
    }

    @Inject(method = "m_7332_", at = @At("TAIL"), remap = false)
    private void symbioses$moveHorseSuitRiderBack(Entity passenger, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (SymbiosesClient.isHorseSuitHost(self)) {
            // The unit vector (-sin yaw, 0, cos yaw) is scaled by -1, so the rider moves opposite
            // to it. At yaw 0 that gives (0, 0, 1) flipped to (0, 0, -1), which places the rider
            // one unit toward negative Z while its Y stays as vanilla placed it.
            Vec3 back = new Vec3(-Math.sin(Math.toRadians(self.m_146908_())), 0.0D, Math.cos(Math.toRadians(self.m_146908_()))).m_82490_(-1.0D);
            passenger.m_6034_(self.m_20185_() + back.f_82479_, passenger.m_20186_(), self.m_20189_() + back.f_82481_);
        }
    }
}
