/*
 * Discards movement packets from a player that BondingManager lists as a possessed host with a
 * full-transformation controller. It does this by cancelling the server's handler before it runs,
 * and both lookups use one identifier taken from the connection.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {
    @Inject(method = "m_7185_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$rejectHostMovement(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl connection = (ServerGamePacketListenerImpl) (Object) this;
        // Movement packets from a possessed host in the full form are ignored: the server puts it
        // at the controller each tick.
        if (BondingManager.isPossessedHost(connection.f_9743_.m_20148_())
                && BondingManager.fullTransformationControllerForHost(connection.f_9743_.m_20148_()) != null) {
            // Reached only when both checks pass, so a possessed host without such a controller
            // still moves by its own packets. Cancelling at HEAD skips the entire handler body.
            ci.cancel();
        }
    }
}
