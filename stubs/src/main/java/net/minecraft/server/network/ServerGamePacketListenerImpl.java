// Stand-in for Minecraft 1.20.1 net.minecraft.server.network.ServerGamePacketListenerImpl: only what the symbioses mod calls.
package net.minecraft.server.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's server-side connection: packets sent to the client wait in outbox for the game to deliver. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer f_9743_;
    public final Queue<Packet<?>> outbox = new ConcurrentLinkedQueue<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; player.f_8906_ = this; }

    public void m_9829_(Packet<?> packet) { outbox.add(packet); }

    /** The client reports where its player is: position, rotation and ground state are taken over. */
    @Override public void m_7185_(ServerboundMovePlayerPacket packet) {
        ServerPlayer p = f_9743_;
        double x = packet.m_134129_(p.m_20185_()), y = packet.m_134140_(p.m_20186_()), z = packet.m_134146_(p.m_20189_());
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        p.m_6034_(x, y, z);
        p.m_146922_(packet.m_134131_(p.m_146908_()));
        p.m_146926_(packet.m_134142_(p.m_146909_()));
        p.m_6853_(packet.m_134139_());
    }
}
