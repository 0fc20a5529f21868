// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.texture.DynamicTexture: a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage m_117991_() { return pixels; }

    @Override public void close() { if (pixels != null) { pixels.close(); pixels = null; } }
}
