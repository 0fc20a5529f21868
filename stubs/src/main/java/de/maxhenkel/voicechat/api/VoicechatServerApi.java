// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.VoicechatServerApi: the voice server: connections per player, plugins, and the packets it sends.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.*;

public class VoicechatServerApi implements VoicechatApi {
    public record Sent(UUID recipient, StaticSoundPacket packet) {}

    private final Map<UUID, VoicechatConnection> connections = new LinkedHashMap<>();
    private final EventRegistration events = new EventRegistration();
    /** Every static sound packet sent, in order. */
    public final List<Sent> sent = new ArrayList<>();

    public void addPlugin(VoicechatPlugin plugin) { plugin.initialize(this); plugin.registerEvents(events); }

    public VoicechatConnection connect(UUID uuid, Object player) {
        VoicechatConnection connection = new VoicechatConnection(new ServerPlayer(uuid, player));
        connections.put(uuid, connection);
        return connection;
    }

    public VoicechatConnection getConnectionOf(UUID uuid) { return connections.get(uuid); }

    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        UUID to = connection.getPlayer().getUuid();
        sent.add(new Sent(to, packet));
        System.out.println("[voice] static " + packet.getOpusEncodedData().length + " bytes from " + packet.getChannelId() + " to " + to);
    }

    /** A player spoke: posts the microphone event; returns false when a listener cancelled it (no normal broadcast). */
    public boolean onMicrophone(UUID sender, byte[] opusData) {
        MicrophonePacketEvent event = new MicrophonePacketEvent(this, connections.get(sender), new MicrophonePacket(sender, opusData));
        events.post(event);
        return !event.isCancelled();
    }
}
