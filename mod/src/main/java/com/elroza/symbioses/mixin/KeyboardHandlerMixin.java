/*
 * Intercepts two KeyboardHandler entry points at their head and uses SymbiosesClient bond state to
 * decide whether a key event reaches vanilla handling. The code-point hook drops typed characters
 * while host control is active and no screen is open. The key hook runs an ordered chain of
 * checks. It first blocks keys for bonded players and passive observers, then maps bond hotkeys to
 * BondingManager requests, then applies the transformation key rules, and finally filters keys for
 * a controlled host by its partial control mode. Each matched branch cancels the event so vanilla
 * code does not also act on it.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "m_90889_", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void symbioses$lockPossessedHostTyping(long window, int codePoint, int modifiers, CallbackInfo callback) {
        Minecraft client = Minecraft.m_91087_();
        // While m_91403_ returns null, events pass through untouched and no bond state is
        // consulted.
        if (client.m_91403_() == null) return;
        // Characters are swallowed only while f_91080_ is null, so an open screen still receives
        // typed text during host control.
        if (client.f_91080_ == null && SymbiosesClient.isHostControlActive()) callback.cancel();
    }

    /**
     * require = 1 makes mixin application fail if this injection finds no target.
     */
    @Inject(method = "m_90893_", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void symbioses$lockPossessedHostKeyboard(long window, int key, int scanCode, int action, int modifiers, CallbackInfo callback) {
        Minecraft client = Minecraft.m_91087_();
        if (client.m_91403_() == null) return;

        // Key handling only applies while no screen is open.
        if (client.f_91080_ == null) {
            // When a bonded player presses the f_92093_ key, the press is consumed before any
            // other check, so it never reaches vanilla or the hotkeys below.
            if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded()
                    && client.f_91066_.f_92093_.m_90832_(key, scanCode)) {
                callback.cancel();
                return;
            }
            // A true result from cycleAdaptiveAbilityList ends handling here, so that key cannot
            // also trigger a later branch.
            if (action == GLFW.GLFW_PRESS && SymbiosesClient.cycleAdaptiveAbilityList(key, scanCode)) {
                callback.cancel();
                return;
            }
            // For a passive observer, presses and repeats of the f_92094_ key, the f_92093_ key or
            // any key in f_92056_ are cancelled. Releases pass through.
            if (action != GLFW.GLFW_RELEASE && SymbiosesClient.isPassiveBondedObserver()) {
                boolean inventoryKey = client.f_91066_.f_92094_.m_90832_(key, scanCode)
                        || client.f_91066_.f_92093_.m_90832_(key, scanCode);
                // The |= loop checks every mapping without stopping early. A single match is
                // enough to block the key.
                for (KeyMapping keyMapping : client.f_91066_.f_92056_) {
                    inventoryKey |= keyMapping.m_90832_(key, scanCode);
                }
                if (inventoryKey) {
                    callback.cancel();
                    return;
                }
            }
            // The hotkeys form an else-if chain in priority order: power set switch, unbond, eat
            // host, take control, partial form, then the two evoker ability keys. Only the first
            // match fires, so if two of them share a key, the earlier one wins.
            if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded() && SymbiosesClient.matchesSymbiotePowerSetSwitch(key, scanCode)) {
                SymbiosesClient.toggleSymbiotePowerSet();
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded() && SymbiosesClient.matchesUnbondKey(key, scanCode)) {
                BondingManager.sendImmediateUnbond();
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded() && SymbiosesClient.matchesEatHostKey(key, scanCode)) {
                BondingManager.sendEatHost();
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isBonded() && !SymbiosesClient.isFullBodyController() && !SymbiosesClient.isHeadMode() && !SymbiosesClient.isRoamingMode() && SymbiosesClient.matchesTakeControlKey(key, scanCode)) {
                BondingManager.sendTakeControlToggle();
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.matchesPartialFormKey(key, scanCode) && SymbiosesClient.isBonded() && !SymbiosesClient.isFullBodyController() && !SymbiosesClient.isHeadMode() && !SymbiosesClient.isRoamingMode()) {
                BondingManager.sendPartialFormToggle();
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isEvokerHost()
                    && SymbiosesClient.isFsangAbilityKey(1, key, scanCode)) {
                // Evoker host: the ability keys trigger the evoker abilities.
                BondingManager.sendEvokerAbility(2);
                callback.cancel();
            } else if (action == GLFW.GLFW_PRESS && SymbiosesClient.isEvokerHost()
                    && SymbiosesClient.isFsangAbilityKey(2, key, scanCode)) {
                // Ability key 1 sends evoker ability 2, and ability key 2 sends 3. The number sent
                // is one more than the key number.
                BondingManager.sendEvokerAbility(3);
                callback.cancel();
            } else {
                // Reached only when no hotkey above matched. If the player is neither bonded nor a
                // controlled possessed host, the transformation key continues to the host-control
                // filter below.
                if (action == GLFW.GLFW_PRESS && SymbiosesClient.isFsangTransformationKey(key, scanCode)) {
                    // A bonded symbiote in power mode toggles its full form with the transformation key.
                    if (SymbiosesClient.isBonded()) {
                        // Outside power mode the method returns without cancelling. Vanilla then
                        // handles the key, and the host-control filter is skipped.
                        if (!SymbiosesClient.isSymbiotePowerMode()) {
                            return;
                        }
                        // In head mode the key is consumed, but no toggle is sent.
                        if (SymbiosesClient.isHeadMode()) {
                            callback.cancel();
                            return;
                        }
                        BondingManager.sendFullSymbioteToggle();
                        callback.cancel();
                        return;
                    }
                    if (SymbiosesClient.isBeingPossessed()
                            && (SymbiosesClient.isHostControlActive() || SymbiosesClient.isFullBodyHostView())) {
                        // Swallow the transformation key while the host is controlled.
                        callback.cancel();
                        return;
                    }
                }
                // Partial mode 2 lets every key through. Mode 1 blocks only the f_92094_, f_92093_
                // and f_92056_ keys, on any action including release. Any other mode blocks all
                // presses and repeats except F1 to F12, Escape and the f_92098_ key.
                if (SymbiosesClient.isHostControlActive()) {
                    int partialMode = SymbiosesClient.hostPartialControlMode();
                    if (partialMode != 2) {
                        if (partialMode == 1) {
                            boolean inventoryKey = client.f_91066_.f_92094_.m_90832_(key, scanCode)
                                    || client.f_91066_.f_92093_.m_90832_(key, scanCode);
                            for (KeyMapping keyMapping : client.f_91066_.f_92056_) {
                                inventoryKey |= keyMapping.m_90832_(key, scanCode);
                            }
                            if (inventoryKey) {
                                callback.cancel();
                            }
                        } else if (action != GLFW.GLFW_RELEASE) {
                            // GLFW codes for F1 to F12 are consecutive, so one range test covers
                            // all twelve keys.
                            boolean functionKey = key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12;
                            if (!functionKey && key != GLFW.GLFW_KEY_ESCAPE && !client.f_91066_.f_92098_.m_90832_(key, scanCode)) {
                                callback.cancel();
                            }
                        }
                    }
                }
            }
        }
    }
}
