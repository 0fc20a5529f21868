// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.TrapDoorBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) { super(properties); }
}
