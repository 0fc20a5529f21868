/*
 * Cancels Entity.m_7334_ at HEAD for two groups of entity pairs, so the vanilla push between them
 * never runs. The first check applies at all times, the second only while SymbiosesClient reports
 * a full-body controller.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Full-body players must not push against their local bond-camera entity. Hidden controllers
 * and horse-suit rider/controller pairs never push each other on the client.
 */
@Mixin(Entity.class)
public abstract class FullBodyClientCollisionMixin {
    @Inject(method = "m_7334_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$cancelFullBodyClientPush(Entity other, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // The pair test receives self and other in that order, while the hidden-controller test
        // checks each side separately, so one hidden entity is enough to cancel.
        if (SymbiosesClient.isHorseSuitRiderControllerPair(self, other)
            || SymbiosesClient.isHiddenControllerEntity(self)
            || SymbiosesClient.isHiddenControllerEntity(other)) {
            ci.cancel();
            return;
        }
        if (!SymbiosesClient.isFullBodyController()) {
            return;
        }
        // Both directions are checked because m_7334_ may be called on either the local player or
        // the camera entity.
        Entity local = Minecraft.m_91087_().f_91074_;
        if ((self == local && SymbiosesClient.isBondedCameraEntity(other))
            || (other == local && SymbiosesClient.isBondedCameraEntity(self))) {
            ci.cancel();
        }
    }
}
