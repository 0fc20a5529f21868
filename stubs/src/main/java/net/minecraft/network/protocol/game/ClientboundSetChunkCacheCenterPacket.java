// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket: only what the symbioses mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheCenterPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    public ClientboundSetChunkCacheCenterPacket(int x, int z) { this.x = x; this.z = z; }
    public int m_132578_() { return x; }
    public int m_132583_() { return z; }
}
