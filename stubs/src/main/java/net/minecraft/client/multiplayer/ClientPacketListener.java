// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientPacketListener: the client's side of the connection to the server; present while a world is joined.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
