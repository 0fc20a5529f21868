// Stand-in for Minecraft 1.20.1 net.minecraft.util.RandomSource: only what the symbioses mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }
    static RandomSource m_216335_(long seed) { Random r = new Random(seed); return new RandomSource() { public Random random() { return r; } }; }
    /**
     * Absent from the game's interface; defaults draw from it.
     */
    Random random();
    default double m_188500_() { return random().nextDouble(); }
    default float m_188501_() { return random().nextFloat(); }
    default boolean m_188499_() { return random().nextBoolean(); }
}
