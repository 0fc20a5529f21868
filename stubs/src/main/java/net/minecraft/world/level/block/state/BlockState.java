// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.state.BlockState: one state per block here (the mod reads no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    public BlockState(Block block) { this.block = block; }
    public Block m_60734_() { return block; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_60795_() { return block.properties.isAir; }
    public boolean m_247087_() { return block.properties.replaceable; }
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }
    /** Share of the block broken per tick at the player's dig speed (bare hands: a block of hardness h takes 30 * h ticks). */
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) { float h = m_60800_(level, pos); return h < 0 ? 0.0F : h == 0 ? 1.0F : player.getDigSpeed(this, pos) / h / 30.0F; }
    /**
     * Only a full cube or nothing, by the collision flag; the game gives each block its own shape.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.properties.hasCollision ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return !m_60812_(level, pos).m_83281_(); }
    public MenuProvider m_60750_(Level level, BlockPos pos) { return block.m_7246_(this, level, pos); }
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit); }
    public void m_222967_(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) { block.m_213646_(this, level, pos, tool, dropXp); }
    public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) { return block.properties.soundType; }
    @Override public String toString() { return "Block{" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block) + "}"; }
}
