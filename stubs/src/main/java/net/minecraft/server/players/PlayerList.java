// Stand-in for Minecraft 1.20.1 net.minecraft.server.players.PlayerList: the players on the server, joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    /** Operators (permission level 4); the stand-in game makes the local player one. */
    public void op(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }
    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }
    /** Joins a player: listed here, added to its level, then PlayerLoggedInEvent. */
    public void addPlayer(ServerPlayer p) {
        if (!players.contains(p)) players.add(p);
        p.m_284548_().m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }
    public void removePlayer(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        p.m_142687_(Entity.RemovalReason.DISCARDED); players.remove(p);
    }
    /** After death: a new player object for the same profile and connection at the overworld spawn (Clone, then PlayerRespawnEvent). */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old); old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = old.f_8924_.m_129783_();
        ServerPlayer p = new ServerPlayer(old.f_8924_, level, old.m_36316_());
        p.f_8906_ = old.f_8906_;
        if (p.f_8906_ != null) p.f_8906_.f_9743_ = p;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, !keepEverything));
        players.add(p); level.m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p));
        return p;
    }
}
