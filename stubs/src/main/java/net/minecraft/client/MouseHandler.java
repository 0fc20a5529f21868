// Stand-in for Minecraft 1.20.1 net.minecraft.client.MouseHandler: takes GLFW mouse events, drives the mouse key mappings, hotbar scrolling and turning the player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

/**
 * With a screen open, only presses reach it, in raw window pixels rather than GUI-scaled ones;
 * Minecraft also forwards releases, moves and scrolls to the screen.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos, accumulatedDX, accumulatedDY;
    private boolean mouseGrabbed, ignoreFirstMove = true;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public void m_91530_(long window, int button, int action, int modifiers) {
        if (window != minecraft.m_91268_().m_85439_()) return;
        boolean pressed = action == GLFW.GLFW_PRESS;
        if (minecraft.f_91080_ != null) {
            if (pressed) minecraft.f_91080_.m_6375_(xpos, ypos, button);
            return;
        }
        if (!mouseGrabbed && pressed) m_91601_();
        InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
        KeyMapping.m_90837_(key, pressed);
        if (pressed) KeyMapping.m_90835_(key);
    }

    public void m_91526_(long window, double xOffset, double yOffset) {
        if (window != minecraft.m_91268_().m_85439_() || yOffset == 0 || minecraft.f_91080_ != null || minecraft.f_91074_ == null) return;
        var inventory = minecraft.f_91074_.m_150109_();
        inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - (int) Math.signum(yOffset), 9);
    }

    public void m_91561_(long window, double x, double y) {
        if (window != minecraft.m_91268_().m_85439_()) return;
        if (ignoreFirstMove) ignoreFirstMove = false;
        else if (mouseGrabbed && minecraft.m_91302_()) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
        // Turns the player on each move event; Minecraft turns once per frame and applies invert-Y
        // and smooth camera.
        m_91523_();
    }

    public void m_91523_() {
        if (mouseGrabbed && minecraft.f_91074_ != null && minecraft.m_91302_()) {
            double s = minecraft.f_91066_.sensitivity * 0.6 + 0.2, factor = s * s * s * 8.0;
            var player = minecraft.f_91074_;
            player.m_146922_(player.m_146908_() + (float) (accumulatedDX * factor * 0.15));
            player.m_146926_(Math.max(-90.0F, Math.min(90.0F, player.m_146909_() + (float) (accumulatedDY * factor * 0.15))));
        }
        accumulatedDX = accumulatedDY = 0;
    }

    public void m_91601_() { if (minecraft.m_91302_() && minecraft.f_91080_ == null) { mouseGrabbed = ignoreFirstMove = true; accumulatedDX = accumulatedDY = 0; center(); } }
    public void m_91602_() { if (mouseGrabbed) center(); mouseGrabbed = false; }
    private void center() { xpos = minecraft.m_91268_().m_85443_() / 2.0; ypos = minecraft.m_91268_().m_85444_() / 2.0; }
    public boolean m_91600_() { return mouseGrabbed; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
}
