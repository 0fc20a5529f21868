/*
 * Targets Entity to change three checks for server players in bond states tracked by
 * BondingManager. m_6087_ returns false for a suppressed-hitbox controller or a possessed host.
 * m_6094_ returns false for those players and also for native symbiote players. m_7334_ is
 * cancelled when either entity is such a player, and also for full symbiote horse riding pairs and
 * horse-suit rider and controller pairs.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ServerPlayerHitboxMixin {
    /**
     * The shared test for m_7334_ is true for a ServerPlayer that meets any of the three
     * BondingManager conditions. Any other entity gives false.
     */
    private static boolean symbioses$collisionDisabled(Entity entity) {
        return entity instanceof net.minecraft.server.level.ServerPlayer player
                && (BondingManager.shouldSuppressBondedControllerHitbox(player)
                        || BondingManager.isPossessedHost(player.m_20148_())
                        || BondingManager.isNativeSymbiotePlayer(player));
    }

    @Inject(method = "m_6087_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$disableBondedHitbox(CallbackInfoReturnable<Boolean> callback) {
        // Native symbiote players are left out here, unlike the pushing and collision checks, so
        // they keep their m_6087_ result.
        if ((Object) this instanceof net.minecraft.server.level.ServerPlayer player
                && (BondingManager.shouldSuppressBondedControllerHitbox(player)
                        || BondingManager.isPossessedHost(player.m_20148_()))) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "m_6094_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$disableBondedPushing(CallbackInfoReturnable<Boolean> callback) {
        if ((Object) this instanceof net.minecraft.server.level.ServerPlayer player
                && (BondingManager.shouldSuppressBondedControllerHitbox(player)
                        || BondingManager.isPossessedHost(player.m_20148_())
                        || BondingManager.isNativeSymbiotePlayer(player))) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "m_7334_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$cancelDirectCollisionPush(Entity other, CallbackInfo callback) {
        Entity self = (Entity) (Object) this;
        // The horse test is symmetric. It holds if either entity is a full symbiote horse and the
        // other's m_20202_ returns that horse.
        boolean horsePair = (BondingManager.isFullSymbioteHorse(self) && other.m_20202_() == self)
                || (BondingManager.isFullSymbioteHorse(other) && self.m_20202_() == other);
        // Checking other as well as self means a bonded player cancels the call even when a plain
        // entity is the one running it.
        if (horsePair || BondingManager.isHorseSuitRiderControllerPair(self, other)
                || symbioses$collisionDisabled(self)
                || symbioses$collisionDisabled(other)) {
            callback.cancel();
        }
    }
}
