package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    /**
     * If m_91403_ returns null, every character is dropped before any bond state is read.
     */
    @Inject(method = "m_90889_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$lockPossessedHostTyping(long windowPointer, int codePoint, int modifiers, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) {
            ci.cancel();
            return;
        }
        // Under host control all typing is dropped except inside a ChatScreen, so chat stays
        // usable.
        if (SymbiosesClient.isHostControlActive() && !(mc.f_91080_ instanceof ChatScreen)) {
            ci.cancel();
        }
    }

    /**
     * Checks run in order and the first that cancels wins, so a key matching several bindings
     * triggers only the earliest one.
     */
    @Inject(method = "m_90893_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$lockPossessedHostKeyboard(long windowPointer, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) {
            ci.cancel();
            return;
        }
        // While any screen is open, keys pass through untouched, so none of the bindings below
        // fire in menus.
        if (mc.f_91080_ != null) return;

        // While bonded, a press on f_92093_ is swallowed before the ability list or any other
        // binding can see it.
        if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                && mc.f_91066_.f_92093_.m_90832_(key, scanCode)) {
            ci.cancel();
            return;
        }
        if (action == GLFW.GLFW_PRESS && SymbiosesClient.cycleAdaptiveAbilityList(key, scanCode)) {
            ci.cancel();
            return;
        }
        // A passive observer may not use the hand and hotbar keys.
        if (action != GLFW.GLFW_RELEASE && SymbiosesClient.isPassiveBondedObserver()) {
            boolean actionKey = mc.f_91066_.f_92094_.m_90832_(key, scanCode)
                    || mc.f_91066_.f_92093_.m_90832_(key, scanCode);
            for (KeyMapping hotbar : mc.f_91066_.f_92056_) {
                actionKey |= hotbar.m_90832_(key, scanCode);
            }
            if (actionKey) {
                ci.cancel();
                return;
            }
        }

        // Each bonded shortcut sends one request and swallows the press.
        if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                && SymbiosesClient.matchesSymbiotePowerSetSwitch(key, scanCode)) {
            SymbiosesClient.toggleSymbiotePowerSet();
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                && SymbiosesClient.matchesUnbondKey(key, scanCode)) {
            BondingManager.sendImmediateUnbond();
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                && SymbiosesClient.matchesEatHostKey(key, scanCode)) {
            BondingManager.sendEatHost();
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                && !SymbiosesClient.isFullBodyController() && !SymbiosesClient.isHeadMode()
                && !SymbiosesClient.isRoamingMode()
                && SymbiosesClient.matchesTakeControlKey(key, scanCode)) {
            BondingManager.sendTakeControlToggle();
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.matchesPartialFormKey(key, scanCode)
                && SymbiosesClient.isBonded()
                && !SymbiosesClient.isFullBodyController() && !SymbiosesClient.isHeadMode()
                && !SymbiosesClient.isRoamingMode()) {
            BondingManager.sendPartialFormToggle();
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isEvokerHost() &&
                (SymbiosesClient.isFsangAbilityKey(1, key, scanCode))) {
            BondingManager.sendEvokerAbility(2);
            ci.cancel();
        } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isEvokerHost() &&
                (SymbiosesClient.isFsangAbilityKey(2, key, scanCode))) {
            BondingManager.sendEvokerAbility(3);
            ci.cancel();
        } else {
            if (action == GLFW.GLFW_PRESS && SymbiosesClient.isFsangTransformationKey(key, scanCode)) {
                if (SymbiosesClient.isBonded()) {
                    // Without symbiote power mode, the transformation key goes on to vanilla
                    // uncancelled.
                    if (!SymbiosesClient.isSymbiotePowerMode()) return;
                    // In head mode the key is swallowed and no request is sent.
                    if (SymbiosesClient.isHeadMode()) {
                        ci.cancel();
                    } else {
                        BondingManager.sendFullSymbioteToggle();
                        ci.cancel();
                    }
                    return;
                }
                if (SymbiosesClient.isBeingPossessed()
                        && (SymbiosesClient.isHostControlActive() || SymbiosesClient.isFullBodyHostView())) {
                    ci.cancel();
                    return;
                }
            }
            // Mode 2 leaves every key to vanilla. Mode 1 blocks only f_92094_, f_92093_ and the
            // hotbar keys. Any other mode blocks all presses except F1 to F12, Escape and
            // f_92098_.
            if (SymbiosesClient.isHostControlActive()) {
                int mode = SymbiosesClient.hostPartialControlMode();
                if (mode == 2) return;
                if (mode == 1) {
                    boolean actionKey = mc.f_91066_.f_92094_.m_90832_(key, scanCode)
                            || mc.f_91066_.f_92093_.m_90832_(key, scanCode);
                    for (KeyMapping hotbar : mc.f_91066_.f_92056_) {
                        actionKey |= hotbar.m_90832_(key, scanCode);
                    }
                    if (actionKey) {
                        ci.cancel();
                    }
                    return;
                }
                // Releases always pass, so keys held before control began can still be let go.
                if (action == GLFW.GLFW_RELEASE) return;
                boolean controlKey = (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12)
                        || key == GLFW.GLFW_KEY_ESCAPE
                        || mc.f_91066_.f_92098_.m_90832_(key, scanCode);
                if (!controlKey) {
                    ci.cancel();
                }
            }
        }
    }
}
