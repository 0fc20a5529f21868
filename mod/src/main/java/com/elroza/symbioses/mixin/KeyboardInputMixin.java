/*
 * Replaces the keyboard movement read for the local player, based on SymbiosesClient state. The
 * HEAD injection checks four cases in order: anchored host, captured, bonded forms, and active
 * host control. The first case that applies writes the Input fields and cancels, so the keyboard
 * read never runs. Adaptive bonded controllers poll the key mappings themselves, while host
 * control copies a ControlPacket from SymbiosesClient.hostControls(). The TAIL injection runs only
 * on calls that were not cancelled.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.KeyboardInput;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin extends Input {

    @Inject(method = "m_214106_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$lockHostInput(boolean applySneakFactor, float sneakingSpeedBonus, CallbackInfo ci) {
        // Anchoring is checked before every other case. The anchored and captured branches zero
        // the same six flags and both axes.
        if (SymbiosesClient.isHostAnchored()) {
            this.f_108573_ = false;
            this.f_108572_ = false;
            this.f_108571_ = false;
            this.f_108570_ = false;
            this.f_108569_ = false;
            this.f_108568_ = false;
            this.f_108566_ = 0.0F;
            this.f_108567_ = 0.0F;
            ci.cancel();
            return;
        }
        if (SymbiosesClient.isCaptured()) {
            this.f_108573_ = false;
            this.f_108572_ = false;
            this.f_108571_ = false;
            this.f_108570_ = false;
            this.f_108569_ = false;
            this.f_108568_ = false;
            this.f_108566_ = 0.0F;
            this.f_108567_ = 0.0F;
            ci.cancel();
            return;
        }

        // Bonded forms other than full body and roaming: adaptive controllers poll the
        // movement keys directly.
        if (SymbiosesClient.isBonded() && !SymbiosesClient.isFullBodyController() && !SymbiosesClient.isRoamingMode()) {
            if (SymbiosesClient.isAdaptiveBondedController()) {
                Minecraft mc = Minecraft.m_91087_();
                this.f_108568_ = mc.f_91066_.f_92085_.m_90857_();
                this.f_108569_ = mc.f_91066_.f_92087_.m_90857_();
                this.f_108570_ = mc.f_91066_.f_92086_.m_90857_();
                this.f_108571_ = mc.f_91066_.f_92088_.m_90857_();
                this.f_108572_ = mc.f_91066_.f_92089_.m_90857_();
                this.f_108573_ = mc.f_91066_.f_92090_.m_90857_();
                // Each axis is built as +1, -1 or 0. For example, with f_108568_ true and
                // f_108569_ false, f_108567_ is 1.0, and holding both keys gives 0.0.
                this.f_108567_ = (this.f_108568_ ? 1.0F : 0.0F) - (this.f_108569_ ? 1.0F : 0.0F);
                this.f_108566_ = (this.f_108570_ ? 1.0F : 0.0F) - (this.f_108571_ ? 1.0F : 0.0F);
                if (mc.f_91074_ != null) {
                    // Sprint with the sprint key or either Ctrl key.
                    mc.f_91074_.m_6858_(mc.f_91066_.f_92091_.m_90857_()
                            || GLFW.glfwGetKey(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                            || GLFW.glfwGetKey(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS);
                }
            } else {
                // Other bonded forms get no movement input.
                this.f_108573_ = false;
                this.f_108572_ = false;
                this.f_108571_ = false;
                this.f_108570_ = false;
                this.f_108569_ = false;
                this.f_108568_ = false;
                this.f_108566_ = 0.0F;
                this.f_108567_ = 0.0F;
            }
            // Every bonded form that reaches this block cancels, whether adaptive or not.
            ci.cancel();
            return;
        }

        // In partial-control mode 1 this block is skipped, and the normal keyboard read runs. In
        // any other mode the host packet supplies every flag.
        if (SymbiosesClient.isHostControlActive() && SymbiosesClient.hostPartialControlMode() != 1) {
            BondingManager.ControlPacket controls = SymbiosesClient.hostControls();
            this.f_108568_ = controls.forward();
            this.f_108569_ = controls.back();
            this.f_108570_ = controls.left();
            this.f_108571_ = controls.right();
            // The axes are rebuilt from the packet booleans with the same +1/-1 rule used by the
            // adaptive case.
            this.f_108567_ = (controls.forward() ? 1.0F : 0.0F) - (controls.back() ? 1.0F : 0.0F);
            this.f_108566_ = (controls.left() ? 1.0F : 0.0F) - (controls.right() ? 1.0F : 0.0F);
            this.f_108572_ = controls.jump();
            this.f_108573_ = controls.sneak();
            Minecraft hostMc = Minecraft.m_91087_();
            if (hostMc.f_91074_ != null) {
                hostMc.f_91074_.m_6858_(controls.sprint());
            }
            ci.cancel();
        }
    }

    @Inject(method = "m_214106_", at = @At("TAIL"), remap = false)
    private void symbioses$disableVanillaNativeWallJump(boolean applySneakFactor, float sneakingSpeedBonus, CallbackInfo ci) {
        // This runs after the keyboard read, so it clears f_108572_ even when the jump key set it.
        // Calls cancelled at HEAD never reach this point.
        if (SymbiosesClient.shouldSuppressNativeSymbioteJump()) {
            this.f_108572_ = false;
        }
    }
}
