// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.BlockItem: only what the symbioses mod calls, plus placing its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; block.item = this; }
    /** Places the block in the clicked cell if that one is replaceable, else in front of the clicked face. */
    @Override public InteractionResult m_6225_(UseOnContext c) {
        Level level = c.m_43725_(); BlockPos pos = c.m_8083_();
        if (!level.m_8055_(pos).m_247087_()) pos = pos.m_121945_(c.m_43719_());
        ItemStack stack = c.m_43722_(); Player player = c.m_43723_();
        if (stack.m_41619_() || !level.m_8055_(pos).m_247087_()) return InteractionResult.FAIL;
        if (!level.m_7731_(pos, block.m_49966_(), 11)) return InteractionResult.FAIL;
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
