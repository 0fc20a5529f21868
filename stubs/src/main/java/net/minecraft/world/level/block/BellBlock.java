// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.BellBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class BellBlock extends Block {
    public BellBlock(Properties properties) { super(properties); }
}
