package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.threetag.palladium.entity.FlightHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For flight handlers that mirror a remote host's flight, replaces Palladium's
 * {@link FlightHandler#getFlightAnimation(float)} result with the client's boost value
 * whenever that value is non-negative.
 */
@Mixin(value = FlightHandler.class, remap = false)
public abstract class FlightHandlerAnimationMixin {
    /**
     * Runs at RETURN and overrides Palladium's value only for handlers that mirror a remote host.
     */
    @Inject(method = "getFlightAnimation", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$mirrorHostAnimation(float partialTick, CallbackInfoReturnable<Float> cir) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing while f_91074_ is null.
        if (minecraft.f_91074_ == null) {
            return;
        }
        if (!SymbiosesClient.mirrorsRemoteFlightAnimation((FlightHandler) (Object) this)) {
            return;
        }
        float boost = SymbiosesClient.remoteFlightAnimationBoost();
        // A negative boost means "no value", so the handler's own animation is kept.
        if (boost >= 0F) {
            cir.setReturnValue(boost);
        }
    }
}
