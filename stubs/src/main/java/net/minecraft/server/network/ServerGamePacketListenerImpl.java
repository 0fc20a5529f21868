// Stand-in for Minecraft 1.20.1 net.minecraft.server.network.ServerGamePacketListenerImpl: only what the symbioses mod calls.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.server.level.ServerPlayer;

/** A player's server-side connection: packets sent to the client wait in outbox for the game to deliver. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer f_9743_;
    public final Queue<Packet<?>> outbox = new ConcurrentLinkedQueue<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; player.f_8906_ = this; }

    public void m_9829_(Packet<?> packet) { outbox.add(packet); }

    /** The client reports where its player is: position, rotation, ground state and whether it ran into a block sideways are taken over. */
    @Override public void m_7185_(ServerboundMovePlayerPacket packet) {
        ServerPlayer p = f_9743_;
        double x = packet.m_134129_(p.m_20185_()), y = packet.m_134140_(p.m_20186_()), z = packet.m_134146_(p.m_20189_());
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        p.m_6034_(x, y, z);
        p.m_146922_(packet.m_134131_(p.m_146908_()));
        p.m_146926_(packet.m_134142_(p.m_146909_()));
        p.m_6853_(packet.m_134139_());
        p.f_19862_ = packet.horizontalCollision();
    }

    @Override public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = f_9743_.m_284548_().m_6815_(packet.entityId());
        if (target == null || target == f_9743_) return;
        if (packet.hand() == null) f_9743_.m_5706_(target); else f_9743_.interactOn(target, packet.hand());
    }

    /** Forge's RightClickItem first; then the item's use, whose resulting stack goes back into the hand. */
    @Override public void handleUseItem(ServerboundUseItemPacket packet) {
        ServerPlayer p = f_9743_;
        ItemStack stack = p.m_21120_(packet.hand());
        if (stack.m_41619_() || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, packet.hand()))) return;
        ItemStack result = stack.m_41682_(p.m_9236_(), p, packet.hand()).m_19095_();
        if (result != stack) p.m_21008_(packet.hand(), result);
    }

    @Override public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        f_9743_.f_8941_.m_7179_(f_9743_, f_9743_.m_9236_(), f_9743_.m_21120_(packet.hand()), packet.hand(), packet.hit());
    }

    /** Starting to break posts Forge's LeftClickBlock (creative breaks at once); finishing breaks the block. */
    @Override public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.action()) {
            case START_DESTROY_BLOCK -> {
                if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(f_9743_, packet.pos(), packet.direction())) && f_9743_.f_8941_.m_9295_())
                    f_9743_.f_8941_.destroyBlock(packet.pos());
            }
            case STOP_DESTROY_BLOCK -> f_9743_.f_8941_.destroyBlock(packet.pos());
            case DROP_ITEM -> { // one of the held stack is taken out and thrown; a cancelled ItemTossEvent loses it, as Forge says
                ItemStack held = f_9743_.m_150109_().m_36056_(), one = held.m_41777_();
                if (held.m_41619_()) return;
                one.m_41764_(1);
                held.m_41774_(1);
                f_9743_.m_36176_(one, true);
            }
            default -> {}
        }
    }

    @Override public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) { if (packet.slot() >= 0 && packet.slot() < 9) f_9743_.m_150109_().f_35977_ = packet.slot(); }

    /** The client starts or stops flying: only a player who may fly flies. */
    @Override public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) { f_9743_.m_150110_().f_35935_ = packet.flying() && f_9743_.m_150110_().f_35936_; }
}
