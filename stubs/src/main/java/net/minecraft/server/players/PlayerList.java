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
    /** The saved data of players who left (the world's playerdata), read back when they join again. */
    private final java.util.Map<UUID, net.minecraft.nbt.CompoundTag> saved = new java.util.HashMap<>();

    /** Joins a player: its saved data read back, listed here, added to its level, then PlayerLoggedInEvent. */
    public void addPlayer(ServerPlayer p) {
        net.minecraft.nbt.CompoundTag data = saved.remove(p.m_20148_());
        if (data != null) {
            p.m_7678_(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z"), data.m_128457_("Yaw"), data.m_128457_("Pitch"));
            data.m_128469_("ForgeData").m_128431_().forEach(k -> p.getPersistentData().m_128365_(k, data.m_128469_("ForgeData").m_128423_(k)));
            p.m_150109_().m_36035_(data.m_128437_("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
            p.m_150109_().f_35977_ = data.m_128451_("SelectedItemSlot");
            p.m_21153_(data.m_128457_("Health"));
            p.m_36324_().m_38705_(data.m_128451_("foodLevel"));
            p.m_20331_(data.m_128471_("Invulnerable")); p.m_20242_(data.m_128471_("NoGravity"));
            p.m_150110_().f_35936_ = data.m_128471_("mayfly"); p.m_150110_().f_35935_ = data.m_128471_("flying");
        }
        if (!players.contains(p)) players.add(p);
        p.m_284548_().m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }
    /** A player leaves: PlayerLoggedOutEvent, then its data is saved (where it stands, inventory, health, food, flags, Forge's persistent data). */
    public void removePlayer(ServerPlayer p) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        net.minecraft.nbt.CompoundTag data = p.m_20240_(new net.minecraft.nbt.CompoundTag());
        data.m_128347_("X", p.m_20185_()); data.m_128347_("Y", p.m_20186_()); data.m_128347_("Z", p.m_20189_());
        data.m_128350_("Yaw", p.m_146908_()); data.m_128350_("Pitch", p.m_146909_()); data.m_128350_("Health", p.m_21223_());
        data.m_128365_("Inventory", p.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()));
        data.m_128405_("SelectedItemSlot", p.m_150109_().f_35977_); data.m_128405_("foodLevel", p.m_36324_().m_38702_());
        data.m_128379_("mayfly", p.m_150110_().f_35936_); data.m_128379_("flying", p.m_150110_().f_35935_);
        saved.put(p.m_20148_(), data);
        p.m_142687_(Entity.RemovalReason.DISCARDED); players.remove(p);
    }
    /** After death: a new player object for the same profile and connection at the overworld spawn (Clone, then PlayerRespawnEvent). */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old); old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = old.f_8924_.m_129783_();
        ServerPlayer p = new ServerPlayer(old.f_8924_, level, old.m_36316_());
        p.m_20234_(old.m_19879_());
        p.f_8906_ = old.f_8906_;
        if (p.f_8906_ != null) p.f_8906_.f_9743_ = p;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(p, old, !keepEverything));
        players.add(p); level.m_7967_(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p));
        return p;
    }
}
