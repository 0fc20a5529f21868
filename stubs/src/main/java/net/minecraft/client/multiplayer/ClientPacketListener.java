// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientPacketListener: the client's side of the connection to the server; present while a world is joined.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Consumer<Packet<?>> connection;

    /** connection: hands a packet to the server (in the one JVM of the stand-in game). */
    public ClientPacketListener(Consumer<Packet<?>> connection) { this.connection = connection; }

    public void m_104955_(Packet<?> packet) { connection.accept(packet); }
}
