// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.ChunkPos: only what the symbioses mod calls.
package net.minecraft.world.level;

public class ChunkPos {
    public static long m_45589_(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; }
}
