// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: the client starts, aborts or finishes breaking a block, or drops one held item.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<ServerGamePacketListener> {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ITEM }
    @Override public void handle(ServerGamePacketListener listener) { listener.handlePlayerAction(this); }
}
