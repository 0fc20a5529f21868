// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.context.UseOnContext: only what the symbioses mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The hand only picks the held stack and is not kept, unlike the game's context.
 */
public class UseOnContext {
    private final Player player; private final BlockHitResult hit; private final Level level; private final ItemStack stack;
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) { this.player = player; this.hit = hit; this.level = player.m_9236_(); this.stack = player.m_21120_(hand); }
    public BlockPos m_8083_() { return hit.m_82425_(); }
    public Direction m_43719_() { return hit.m_82434_(); }
    public Level m_43725_() { return level; }
    public Player m_43723_() { return player; }
    public ItemStack m_43722_() { return stack; }
}
