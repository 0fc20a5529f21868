/*
 * Hooks the return of Palladium's FlightHandler.getFlightAnimation on the client. When
 * SymbiosesClient reports that this handler should mirror a remote flight animation, the value is
 * swapped for remoteFlightAnimationBoost. @Pseudo lets the mixin be declared against a class that
 * may not be present.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.threetag.palladium.entity.FlightHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Palladium's flight animation value with the mirrored remote boost
 * when the handler should mirror it and a boost is known.
 */
@Mixin(value = FlightHandler.class, remap = false)
@Pseudo
public abstract class FlightHandlerAnimationMixin {
    @Inject(method = "getFlightAnimation", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$mirrorHostAnimation(float partialTick, CallbackInfoReturnable<Float> callback) {
        Minecraft client = Minecraft.m_91087_();
        // Nothing is substituted while the client's f_91074_ field is null.
        if (client.f_91074_ != null && SymbiosesClient.mirrorsRemoteFlightAnimation((FlightHandler) (Object) this)) {
            float boost = SymbiosesClient.remoteFlightAnimationBoost();
            // A negative boost counts as unknown and keeps Palladium's own value. For example, -1
            // leaves the animation untouched, while 0.0 is still applied.
            if (boost >= 0.0F) {
                callback.setReturnValue(boost);
            }
        }
    }
}
