// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket: the client starts or stops flying.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerAbilitiesPacket(boolean flying) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerAbilities(this); }
}
