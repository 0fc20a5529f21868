// Stand-in for Minecraft 1.20.1 net.minecraft.util.Mth: only what the symbioses mod calls.
package net.minecraft.util;

public class Mth {
    /**
     * Exact sine here, unlike the game's Mth.sin, which reads an approximate lookup table.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14177_(float deg) { float d = deg % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
}
