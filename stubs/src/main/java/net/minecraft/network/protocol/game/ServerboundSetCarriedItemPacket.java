// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: the client selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleSetCarriedItem(this); }
}
