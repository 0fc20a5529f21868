// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.systems.RenderSystem: keeps the shader color; blending and depth writes have no GL to reach.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] shaderColor = {1, 1, 1, 1};

    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void depthMask(boolean write) {}
    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static float[] getShaderColor() { return shaderColor.clone(); }
}
