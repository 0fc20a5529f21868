// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerPlayerGameMode: only what the symbioses mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** A server player's game mode (which sets its abilities) and its right clicks on blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; }
    public boolean m_9295_() { return gameModeForPlayer.m_46408_(); }

    public boolean m_143473_(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities a = f_9245_.m_150110_();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        a.f_35936_ = creative || spectator;
        a.f_35937_ = creative;
        a.f_35938_ = type != GameType.ADVENTURE && !spectator;
        a.f_35934_ = creative || spectator;
        a.f_35935_ = spectator || creative && a.f_35935_;
        f_9245_.m_6885_();
        return true;
    }

    /** The player breaks a block: Forge's BreakEvent may stop it; drops only outside creative. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, f_9245_))) return false;
        return level.m_46953_(pos, !m_9295_(), f_9245_);
    }

    /** A right click on a block: Forge's event first, then the block's own use, then the held item's use on it. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
        if (result.m_19077_()) return result;
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (m_9295_()) stack.m_41764_(count);
        return result;
    }
}
