// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.entity.BlockEntity: keeps its saved data as given.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos f_58858_; private BlockState blockState; private CompoundTag data = new CompoundTag();
    public BlockEntity(BlockPos pos, BlockState state) { f_58858_ = pos.m_7949_(); blockState = state; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { blockState = state; }
    public void m_142466_(CompoundTag tag) { data = tag.m_6426_(); }
    protected void m_183515_(CompoundTag tag) { for (String k : data.m_128431_()) tag.m_128365_(k, data.m_128423_(k).m_6426_()); }
    public CompoundTag m_187480_() { CompoundTag t = new CompoundTag(); m_183515_(t); return t; }
    /**
     * Does nothing here; the game marks the chunk for saving and updates comparator output.
     */
    public void m_6596_() {}
}
