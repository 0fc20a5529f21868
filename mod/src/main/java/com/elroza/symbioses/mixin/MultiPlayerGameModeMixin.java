/*
 * Blocks client-side attack, block-destroy and use actions while SymbiosesClient reports a state
 * in which the player's own clicks must not act. Every injection sits at HEAD and stops the method
 * body from running: the void method is cancelled, the boolean ones return false, and the use ones
 * return InteractionResult.PASS. The conditions differ by action. Capture blocks all five methods,
 * roaming mode blocks only the two destroy methods, and full tendril mode blocks all except
 * m_233721_.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    @Inject(method = "m_105223_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$attack(Player player, Entity target, CallbackInfo ci) {
        // With the relay on, shouldKeepManualControlFeedback returning true lets the attack
        // through. For example, with the relay on, feedback kept, and neither full tendril nor
        // captured, the method body runs.
        if ((SymbiosesClient.usesPossessionInteractionRelay() && !SymbiosesClient.shouldKeepManualControlFeedback())
                || SymbiosesClient.isFullTendrilMode()
                || SymbiosesClient.isCaptured()) {
            ci.cancel();
        }
    }

    @Inject(method = "m_105269_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$startDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if ((SymbiosesClient.usesPossessionInteractionRelay() && !SymbiosesClient.shouldKeepManualControlFeedback())
                || SymbiosesClient.isRoamingMode()
                || SymbiosesClient.isFullTendrilMode()
                || SymbiosesClient.isCaptured()) {
            // setReturnValue both supplies false and cancels, so the destroy body never runs.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "m_105283_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$continueDestroy(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if ((SymbiosesClient.usesPossessionInteractionRelay() && !SymbiosesClient.shouldKeepManualControlFeedback())
                || SymbiosesClient.isRoamingMode()
                || SymbiosesClient.isFullTendrilMode()
                || SymbiosesClient.isCaptured()) {
            // This uses the same condition as the start injection, so any state that blocks
            // starting a destroy also blocks continuing it.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "m_233732_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$useOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir) {
        // Unlike attack and destroy, the relay alone blocks this call;
        // shouldKeepManualControlFeedback is not checked.
        if (SymbiosesClient.usesPossessionInteractionRelay()
                || SymbiosesClient.isFullTendrilMode()
                || SymbiosesClient.isCaptured()) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }

    @Inject(method = "m_233721_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$useItem(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // Full tendril mode is absent here, so m_233721_ still runs in that mode unless the relay
        // or capture applies.
        if (SymbiosesClient.usesPossessionInteractionRelay()
                || SymbiosesClient.isCaptured()) {
            cir.setReturnValue(InteractionResult.PASS);
        }
    }
}
