// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.NoteBlock: the mod only tells this kind of block apart.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
    public NoteBlock(Properties properties) { super(properties); }
}
