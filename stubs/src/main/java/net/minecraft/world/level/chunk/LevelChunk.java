// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.chunk.LevelChunk: every chunk is always loaded and holds nothing of its own here.
package net.minecraft.world.level.chunk;

public class LevelChunk {}
