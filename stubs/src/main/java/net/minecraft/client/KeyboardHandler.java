// Stand-in for Minecraft 1.20.1 net.minecraft.client.KeyboardHandler: takes GLFW key and character events and drives the key mappings and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.m_91268_().m_85439_()) return;
        minecraft.m_91268_().keyState(key, action != GLFW.GLFW_RELEASE);
        if (minecraft.f_91080_ != null) {
            // Minecraft gives Escape to the screen, which may refuse to close; here any screen
            // closes.
            if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_ESCAPE) minecraft.m_91152_(null);
            else if (action != GLFW.GLFW_RELEASE) minecraft.f_91080_.m_7933_(key, scanCode, modifiers);
            return;
        }
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F1) minecraft.f_91066_.f_92062_ = !minecraft.f_91066_.f_92062_;
        // Minecraft cycles perspective via a rebindable key mapping, not fixed F5.
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_F5) minecraft.f_91066_.m_92157_(minecraft.f_91066_.m_92176_().m_90614_());
        InputConstants.Key mapped = InputConstants.m_84827_(key, scanCode);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.m_90837_(mapped, false);
        } else {
            KeyMapping.m_90837_(mapped, true);
            if (action == GLFW.GLFW_PRESS) KeyMapping.m_90835_(mapped);
        }
    }

    public void m_90889_(long window, int codePoint, int modifiers) {
        if (window == minecraft.m_91268_().m_85439_() && minecraft.f_91080_ != null) minecraft.f_91080_.m_5534_((char) codePoint, modifiers);
    }
}
