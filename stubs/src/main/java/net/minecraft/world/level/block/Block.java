// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Block: only what the symbioses mod calls. Every block is a full cube or (air, no collision) nothing.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Block implements ItemLike {
    public final Properties properties;
    /** The block's item, set when a BlockItem for it is made. */
    public Item item;
    private final BlockState defaultState = new BlockState(this);
    public Block(Properties properties) { this.properties = properties; }
    public BlockState m_49966_() { return defaultState; }
    @Override public Item m_5456_() { Item air = Items.f_41852_; return item != null ? item : air; }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    /**
     * The base block here hands out a block entity that is a menu provider; the game's base block
     * returns null and leaves that to block-entity blocks.
     */
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return level.m_7702_(pos) instanceof MenuProvider m ? m : null; }
    public void m_213646_(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {}
    /** What breaking the block drops: its item. */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        Item i = state.m_60734_().m_5456_(); return i == Items.f_41852_ ? List.of() : List.of(new ItemStack(i));
    }
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // The game also skips drops when the block-drop game rule is off, which is not checked
        // here.
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity e = new ItemEntity(level, pos.m_123341_() + 0.25D + level.f_46441_.m_188500_() * 0.5D, pos.m_123342_() + 0.25D + level.f_46441_.m_188500_() * 0.5D,
                pos.m_123343_() + 0.25D + level.f_46441_.m_188500_() * 0.5D, stack);
        e.m_32010_(10);
        level.m_7967_(e);
    }

    public static class Properties {
        public float destroyTime; public SoundType soundType = SoundType.f_56742_; public boolean hasCollision = true, replaceable, isAir;
        /**
         * The explosion resistance is dropped, unlike the game, which stores it.
         */
        public Properties m_60913_(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; return this; }
        public Properties m_60910_() { hasCollision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { isAir = true; return m_60910_().replaceable(); }
    }
}
