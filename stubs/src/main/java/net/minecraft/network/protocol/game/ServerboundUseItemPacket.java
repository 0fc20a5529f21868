// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundUseItemPacket: the client uses the item in a hand (not on a block).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleUseItem(this); }
}
