// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.MultiPlayerGameMode: the client player's attacks, entity use, block breaking and item use, each also sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private BlockPos destroyPos;
    private float destroyProgress;
    private int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }

    /** Once a tick: the server learns of a changed hotbar slot. */
    public void m_105287_() { ensureHasSentCarriedItem(); }

    private void ensureHasSentCarriedItem() {
        int selected = minecraft.f_91074_.m_150109_().f_35977_;
        if (selected != carriedIndex) { carriedIndex = selected; connection.m_104955_(new ServerboundSetCarriedItemPacket(selected)); }
    }

    public void m_105223_(Player player, Entity target) {
        ensureHasSentCarriedItem();
        connection.m_104955_(ServerboundInteractPacket.attack(target));
        // Vanilla also resets the attack strength ticker here, and it skips the attack in
        // spectator mode.
        player.m_5706_(target);
    }

    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        ensureHasSentCarriedItem();
        connection.m_104955_(ServerboundInteractPacket.interact(target, hand));
        return player.interactOn(target, hand);
    }

    public boolean m_105269_(BlockPos pos, Direction direction) {
        // Only a missing level and air are refused here; vanilla also checks game mode
        // restrictions and the world border.
        if (minecraft.f_91073_ == null || minecraft.f_91073_.m_8055_(pos).m_60795_()) return false;
        ensureHasSentCarriedItem();
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, direction));
        destroyPos = pos;
        destroyProgress = 0.0F;
        return true;
    }

    /** Each tick the attack key stays on the block adds a quarter; the block breaks at full progress. */
    public boolean m_105283_(BlockPos pos, Direction direction) {
        if (!pos.equals(destroyPos)) return m_105269_(pos, direction);
        destroyProgress += 0.25F;
        if (destroyProgress >= 1.0F) {
            connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, direction));
            minecraft.f_91073_.m_46953_(pos, true, minecraft.f_91074_);
            destroyPos = null;
        }
        return true;
    }

    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        connection.m_104955_(new ServerboundUseItemOnPacket(hand, hit));
        ItemStack stack = player.m_21120_(hand);
        // Only the item's use-on runs here; vanilla first lets the clicked block handle the use
        // unless the player sneaks holding items.
        return stack.m_41619_() ? InteractionResult.PASS : stack.m_41661_(new UseOnContext(player, hand, hit));
    }

    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        ensureHasSentCarriedItem();
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        connection.m_104955_(new ServerboundUseItemPacket(hand));
        return stack.m_41682_(minecraft.f_91073_, player, hand).m_19089_();
    }
}
