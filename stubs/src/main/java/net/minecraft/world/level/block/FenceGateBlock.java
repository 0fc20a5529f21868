// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.FenceGateBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties properties) { super(properties); }
}
