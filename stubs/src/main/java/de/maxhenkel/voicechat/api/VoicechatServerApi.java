// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.VoicechatServerApi: the voice server: connections per player, plugins, and the packets it sends.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.*;
import net.minecraft.world.entity.Entity;

public class VoicechatServerApi implements VoicechatApi {
    public record Sent(UUID recipient, StaticSoundPacket packet) {}
    /** The voice chat's default voice distance, in blocks. */
    public static final double DISTANCE = 48.0D;

    private final Map<UUID, VoicechatConnection> connections = new LinkedHashMap<>();
    private final EventRegistration events = new EventRegistration();
    /** Every static sound packet sent, in order. */
    public final List<Sent> sent = new ArrayList<>();

    public void addPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(events);
        System.out.println("[voice] plugin " + plugin.getPluginId() + " initialized, events registered");
    }

    public VoicechatConnection connect(UUID uuid, Object player) {
        VoicechatConnection connection = new VoicechatConnection(new ServerPlayer(uuid, player));
        connections.put(uuid, connection);
        return connection;
    }

    public VoicechatConnection getConnectionOf(UUID uuid) { return connections.get(uuid); }

    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        UUID to = connection.getPlayer().getUuid();
        sent.add(new Sent(to, packet));
    }

    /**
     * A microphone packet arrived (sender null: from no player connection): posts the event; unless a listener cancelled it,
     * the voice goes to the connected players in the speaker's level within the voice distance. Returns those, or null when cancelled.
     */
    public List<UUID> onMicrophone(VoicechatConnection sender, UUID channel, byte[] opusData) {
        MicrophonePacketEvent event = new MicrophonePacketEvent(this, sender, new MicrophonePacket(channel, opusData));
        events.post(event);
        if (event.isCancelled()) return null;
        Entity from = sender == null || sender.getPlayer() == null ? null : (Entity) sender.getPlayer().getPlayer();
        return connections.values().stream().filter(c -> c != sender && c.isConnected() && from != null && c.getPlayer().getPlayer() instanceof Entity e
                && e.m_9236_() == from.m_9236_() && e.m_20182_().m_82554_(from.m_20182_()) <= DISTANCE).map(c -> c.getPlayer().getUuid()).toList();
    }
}
