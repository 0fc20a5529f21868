// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.RespawnAnchorBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(Properties properties) { super(properties); }
}
