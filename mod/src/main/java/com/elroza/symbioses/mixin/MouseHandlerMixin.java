/*
 * Routes mouse events through SymbiosesClient before vanilla handling. For button events, the mode
 * wheel, host resistance and tendril block carry handlers each get a chance in that order, and the
 * first to return true consumes the click. After that, passive observers and host control can
 * block clicks, and any click not blocked is also forwarded to SymbiosesClient.mouseButton. Mouse
 * movement is always forwarded, scrolling may be blocked or sent to the possessed hotbar, and
 * m_91523_ is skipped in some states.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Inject(method = "m_91530_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$mouseButton(long windowPointer, int button, int action, int modifiers, CallbackInfo ci) {
        if (SymbiosesClient.handleModeWheelMouseButton(button, action)) {
            ci.cancel();
        } else if (SymbiosesClient.handleHostResistanceClick(button, action)) {
            ci.cancel();
        } else if (SymbiosesClient.handleTendrilBlockCarryMouseButton(button, action)) {
            ci.cancel();
        } else if (Minecraft.m_91087_().f_91080_ == null
                && SymbiosesClient.isPassiveBondedObserver()
                && !SymbiosesClient.allowsFullTendrilLengthScroll()) {
            ci.cancel();
        } else if (SymbiosesClient.isHostControlActive()) {
            int mode = SymbiosesClient.hostPartialControlMode();
            // Outside mode 2, a click made while f_91080_ is null is swallowed. The exceptions are
            // when full tendril length scroll is allowed, or when it is a right-button press and
            // host switch use is allowed. Those clicks, and every click in mode 2, go to
            // mouseButton and then to vanilla.
            if (mode != 2
                    && Minecraft.m_91087_().f_91080_ == null
                    && !SymbiosesClient.allowsFullTendrilLengthScroll()
                    && !(button == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                    && action == GLFW.GLFW_PRESS
                    && SymbiosesClient.allowsHostSwitchUse())) {
                ci.cancel();
            } else {
                SymbiosesClient.mouseButton(button, action);
            }
        } else {
            SymbiosesClient.mouseButton(button, action);
        }
    }

    @Inject(method = "m_91561_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$mouseMoved(long windowPointer, double x, double y, CallbackInfo ci) {
        // The movement is passed on but never cancelled, so vanilla still handles it.
        SymbiosesClient.mouseMoved(x, y);
    }

    @Inject(method = "m_91526_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$scrollHotbar(long windowPointer, double xOffset, double yOffset, CallbackInfo ci) {
        // The observer check comes first, so a passive observer never reaches
        // scrollPossessedHotbar. When f_91080_ is not null, both guards are skipped.
        if (Minecraft.m_91087_().f_91080_ == null
                && SymbiosesClient.isPassiveBondedObserver()) {
            ci.cancel();
        } else if (SymbiosesClient.isHostControlActive()
                && SymbiosesClient.hostPartialControlMode() != 2
                && Minecraft.m_91087_().f_91080_ == null) {
            ci.cancel();
        } else if (SymbiosesClient.scrollPossessedHotbar(yOffset)) {
            ci.cancel();
        }
    }

    @Inject(method = "m_91523_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$stopSpectatorTurning(CallbackInfo ci) {
        // Because && binds tighter than ||, this reads as: the mode wheel is held, or host control
        // is active with mode not 1.
        if (SymbiosesClient.isModeWheelHeld()
                || SymbiosesClient.isHostControlActive() && SymbiosesClient.hostPartialControlMode() != 1) {
            ci.cancel();
        }
    }
}
