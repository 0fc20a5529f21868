// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.platform.Window: a window of fixed size with no native surface.
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private final int width, height, guiScale;

    public Window(long handle, int width, int height, int guiScale) { this.handle = handle; this.width = width; this.height = height; this.guiScale = guiScale; }

    public long m_85439_() { return handle; }
    public int m_85443_() { return width; }
    public int m_85444_() { return height; }
    public int m_85445_() { return width / guiScale; }
    public int m_85446_() { return height / guiScale; }
    /** Records a GLFW key event as the window would see it, for InputConstants.m_84830_. */
    public void keyState(int key, boolean down) { InputConstants.setDown(handle, key, down); }
}
