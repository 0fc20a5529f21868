// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.ButtonBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) { super(properties); }
}
