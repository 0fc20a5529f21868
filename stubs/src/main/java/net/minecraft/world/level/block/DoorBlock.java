// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.DoorBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(Properties properties) { super(properties); }
}
