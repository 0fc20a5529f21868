// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: a player's microphone packet arriving at the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicrophonePacketEvent {
    private final VoicechatServerApi api;
    private final VoicechatConnection sender;
    private final MicrophonePacket packet;
    private boolean cancelled;

    public MicrophonePacketEvent(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) { this.api = api; this.sender = sender; this.packet = packet; }

    public VoicechatServerApi getVoicechat() { return api; }
    public VoicechatConnection getSenderConnection() { return sender; }
    public MicrophonePacket getPacket() { return packet; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
