// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerLevel: only what the symbioses mod calls, plus the tick the stand-in server runs.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    public BlockPos spawnPos = new BlockPos(0, 65, 0); // where players join: on the bedrock floor (y 64)
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; server.levels.put(dimension, this); }
    @Override public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    /** An integrated server protects no spawn area, so only the world border bars a cell. */
    public boolean m_7966_(net.minecraft.world.entity.player.Player player, BlockPos pos) { return Math.abs(pos.m_123341_()) < 29999984 && Math.abs(pos.m_123343_()) < 29999984; }
    public BlockPos m_220360_() { return spawnPos; }
    public Entity m_8791_(UUID id) { for (Entity e : live()) if (e.m_20148_().equals(id)) return e; return null; }
    public Iterable<Entity> m_8583_() { return live(); }
    @Override public boolean m_7967_(Entity e) { boolean known = live().contains(e); if (!super.m_7967_(e)) return false; if (!known) chunkSource.f_8325_.addEntity(e); return true; }
    @Override public List<ServerPlayer> m_6907_() { return live().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList(); }
    @Override public void m_6801_(int breakerId, BlockPos pos, int progress) {
        // Unlike Minecraft, which sends this only to players within 32 blocks, every other player
        // of the level gets it.
        for (ServerPlayer p : m_6907_()) if (p.m_19879_() != breakerId && p.f_8906_ != null) p.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(breakerId, pos, progress));
    }
    /**
     * Day time advances every tick here; Minecraft skips that when the daylight-cycle game rule is
     * off.
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) { gameTime++; dayTime++; tickEntities(); }
}
