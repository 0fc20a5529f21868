// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundInteractPacket: the client attacks or uses an entity (by id); hand null = attack.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public record ServerboundInteractPacket(int entityId, InteractionHand hand) implements Packet<ServerGamePacketListener> {
    public static ServerboundInteractPacket attack(Entity target) { return new ServerboundInteractPacket(target.m_19879_(), null); }
    public static ServerboundInteractPacket interact(Entity target, InteractionHand hand) { return new ServerboundInteractPacket(target.m_19879_(), hand); }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleInteract(this); }
}
