// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.LeverBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
    public LeverBlock(Properties properties) { super(properties); }
}
