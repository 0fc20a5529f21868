// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.BedBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) { super(properties); }
}
