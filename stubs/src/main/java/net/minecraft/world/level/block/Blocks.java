// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Blocks: the vanilla blocks the symbioses mod names, registered under their minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(new Block.Properties().air()));
    public static final Block f_50752_ = register("bedrock", new Block(new Block.Properties().m_60913_(-1.0F, 3600000.0F)));
    public static final Block f_49990_ = register("water", new Block(new Block.Properties().m_60910_().replaceable().m_60913_(100.0F, 100.0F)));
    private static Block register(String id, Block block) { ForgeRegistries.BLOCKS.register(new ResourceLocation(id), block); return block; }
}
