// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerChunkCache: only what the symbioses mod calls.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator = new ChunkGenerator();
    public ServerChunkCache(ServerLevel level) { this.level = level; f_8325_ = new ChunkMap(level); }
    public ChunkGenerator m_8481_() { return generator; }
    /** Every player of the level tracks every entity here, so all of them get it (the entity itself too, if a player). */
    public void m_8394_(Entity entity, Packet<?> packet) { for (ServerPlayer p : level.m_6907_()) if (p.f_8906_ != null) p.f_8906_.m_9829_(packet); }
}
