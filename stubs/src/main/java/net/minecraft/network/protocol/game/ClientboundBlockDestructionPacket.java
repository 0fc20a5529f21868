// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket: only what the symbioses mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/**
 * handle does nothing here; the game's calls the client listener.
 */
public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
    private final int id, progress; private final BlockPos pos;
    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) { this.id = id; this.pos = pos; this.progress = progress; }
    public int m_131684_() { return id; }
    public BlockPos m_131686_() { return pos; }
    public int m_131687_() { return progress; }
}
