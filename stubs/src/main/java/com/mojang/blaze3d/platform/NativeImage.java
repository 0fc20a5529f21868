// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.platform.NativeImage: an RGBA image held in a Java array (ABGR ints, red in the low byte).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The clear flag is ignored, and the Java array is zero-filled either way. The real class
     * leaves the memory uncleared when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) {
                int argb = source.getRGB(x, y);
                image.m_84988_(x, y, argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16);
            }
        return image;
    }

    public int m_84982_() { return width; }
    public int m_85084_() { return height; }

    public int m_84985_(int x, int y) { return pixels()[index(x, y)]; }
    public void m_84988_(int x, int y, int abgr) { pixels()[index(x, y)] = abgr; }
    public byte m_166408_(int x, int y) { return (byte) m_84985_(x, y); }
    public byte m_166415_(int x, int y) { return (byte) (m_84985_(x, y) >> 8); }
    public byte m_166418_(int x, int y) { return (byte) (m_84985_(x, y) >> 16); }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        return x + y * width;
    }

    private int[] pixels() { if (pixels == null) throw new IllegalStateException("Image is not allocated."); return pixels; }

    @Override public void close() { pixels = null; }
}
