// Stand-in for Forge 47 net.minecraftforge.network.simple.SimpleChannel: messages by id, encoded for real, delivered through queues.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Delivery: sendToServer/send only encode into a queue. The game loop drains TO_SERVER with
 * deliverToServer() (context sender = the packet's player) and TO_CLIENT with deliverToClient()
 * (sender null). localPlayer supplies the server-side player of the client that runs now.
 */
public class SimpleChannel {
    public record Packet(SimpleChannel channel, ServerPlayer player, byte[] data) {}
    public static final Queue<Packet> TO_SERVER = new ConcurrentLinkedQueue<>(), TO_CLIENT = new ConcurrentLinkedQueue<>();
    public static Supplier<ServerPlayer> localPlayer = () -> null;

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }
    public int messageCount() { return byId.size(); }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (id < 0 || id > 255 || byId.containsKey(id) || byType.containsKey(type)) throw new IllegalArgumentException("Bad or duplicate message id " + id + " / " + type.getName() + " on " + name);
        Message<M> m = new Message<>(id, type, encoder, decoder, handler);
        byId.put(id, m);
        byType.put(type, m);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = localPlayer.get();
        if (sender == null) throw new IllegalStateException("No client connected to a server");
        TO_SERVER.add(new Packet(this, sender, encode(message)));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] data = encode(message);
        for (ServerPlayer p : target.players().get()) TO_CLIENT.add(new Packet(this, p, data));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(m.id);
        m.encoder.accept(message, new FriendlyByteBuf(raw));
        byte[] out = new byte[raw.readableBytes()];
        raw.readBytes(out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private <M> void handle(byte[] data, ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(data);
        Message<M> m = (Message<M>) byId.get((int) raw.readUnsignedByte());
        if (m == null) throw new IllegalStateException("Unknown message id " + data[0] + " on " + name);
        M message = m.decoder.apply(new FriendlyByteBuf(raw));
        if (raw.isReadable()) System.out.println("[net] " + raw.readableBytes() + " bytes left after decoding " + m.type.getSimpleName());
        NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
        m.handler.accept(message, () -> ctx);
        ctx.runQueuedWork();
    }

    /** Server side: handles every queued client->server packet; getSender() is the sending player. */
    public static void deliverToServer() { for (Packet p; (p = TO_SERVER.poll()) != null; ) p.channel.handle(p.data, p.player); }

    /** Client side: handles the packets addressed to the player of the client that runs now; the others wait for their client. */
    public static void deliverToClient() {
        ServerPlayer local = localPlayer.get();
        for (Iterator<Packet> i = TO_CLIENT.iterator(); i.hasNext(); ) {
            Packet p = i.next();
            if (p.player == local) { i.remove(); p.channel.handle(p.data, null); }
        }
    }
}
