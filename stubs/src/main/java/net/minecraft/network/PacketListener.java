// Stand-in for Minecraft 1.20.1 net.minecraft.network.PacketListener: marker for the side that handles a packet.
package net.minecraft.network;

public interface PacketListener {}
