// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ChunkMap: all chunks are always loaded and every player of a level tracks every entity in it.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    public ChunkMap(ServerLevel level) { this.level = level; }
    /** A new entity is tracked by the level's players; a new player tracks everything already there. */
    public void addEntity(Entity e) {
        for (Entity other : level.m_8583_()) {
            if (other == e) continue;
            if (other instanceof ServerPlayer p) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
            if (e instanceof ServerPlayer p) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, other));
        }
    }
    public void m_140184_(ServerPlayer player) {}
}
