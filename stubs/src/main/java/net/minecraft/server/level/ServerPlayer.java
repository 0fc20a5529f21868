// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerPlayer: only what the symbioses mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

/** A player on the server: its connection, its game mode, and teleporting between levels. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    /** Set by the stand-in game: hands a chat line to the player's client; null when it has none, else whether the client hid it. */
    public static java.util.function.BiFunction<ServerPlayer, net.minecraft.network.chat.Component, Boolean> toClient = (p, m) -> null;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_().m_7495_(), 0.0F, profile); // Player stands on the block above the one given: the spawn
        f_8924_ = server;
        f_8941_ = new ServerPlayerGameMode(this);
    }

    /** Commands run by the player: with permission level 4 when an operator, else 0. */
    @Override public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(f_8924_, this, m_20182_(), f_8924_.m_6846_().m_11303_(m_36316_()) ? 4 : 0, m_36316_().getName(), false);
    }

    /** Chat and system lines go to the player's client, which may hide them; action bar lines and players without a client print as before. */
    @Override public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        Boolean hidden = actionBar ? null : toClient.apply(this, message);
        if (hidden == null) super.m_5661_(message, actionBar);
        else System.out.println("[chat " + m_36316_().getName() + (hidden ? " hidden] " : "] ") + message.getString());
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); }

    /** Moves the player; into another level it is taken out of the old level's entities and added to the new one. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        ServerLevel old = m_284548_();
        if (level != old) {
            m_142687_(RemovalReason.CHANGED_DIMENSION);
            old.m_142646_().m_142273_();
            m_146912_();
            m_284127_(level);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
    }
}
