// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.CakeBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
    public CakeBlock(Properties properties) { super(properties); }
}
