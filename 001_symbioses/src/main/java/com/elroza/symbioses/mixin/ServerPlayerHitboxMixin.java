package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets Entity, so each hook checks for ServerPlayer itself; every other entity keeps its
 * original behaviour.
 */
@Mixin(Entity.class)
public abstract class ServerPlayerHitboxMixin {
    /**
     * Serves only the direct-push hook. Unlike the m_6087_ hook, it also covers native symbiote
     * players.
     */
    private static boolean symbioses$collisionDisabled(Entity entity) {
        return entity instanceof ServerPlayer player
                && (BondingManager.isBondedController(player.m_20148_())
                || BondingManager.isPossessedHost(player.m_20148_())
                || BondingManager.isNativeSymbiotePlayer(player));
    }

    @Inject(method = "m_6087_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$disableBondedHitbox(CallbackInfoReturnable<Boolean> cir) {
        // Native symbiote players are left out here, unlike in the m_6094_ hook below.
        if ((Object) this instanceof ServerPlayer player
                && (BondingManager.isBondedController(player.m_20148_())
                || BondingManager.isPossessedHost(player.m_20148_()))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "m_6094_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$disableBondedPushing(CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerPlayer player
                && (BondingManager.isBondedController(player.m_20148_())
                || BondingManager.isPossessedHost(player.m_20148_())
                || BondingManager.isNativeSymbiotePlayer(player))) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "m_7334_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$cancelDirectCollisionPush(Entity other, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Tested in both directions because either entity of the pair may be the one this method
        // runs on.
        boolean horseRiderPair =
                (BondingManager.isFullSymbioteHorse(self) && other.m_20202_() == self)
                        || (BondingManager.isFullSymbioteHorse(other) && self.m_20202_() == other);

        // Cancels when either side qualifies, so neither entity in the pair is pushed.
        if (horseRiderPair
                || BondingManager.isHorseSuitRiderControllerPair(self, other)
                || symbioses$collisionDisabled(self)
                || symbioses$collisionDisabled(other)) {
            ci.cancel();
        }
    }
}
