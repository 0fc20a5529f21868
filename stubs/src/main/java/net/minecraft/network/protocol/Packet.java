// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.Packet: a game packet; the stand-in connection hands it to the other side as is.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** The receiving side's handling of the packet (serverbound packets call their handler on the listener). */
    default void handle(T listener) {}
}
