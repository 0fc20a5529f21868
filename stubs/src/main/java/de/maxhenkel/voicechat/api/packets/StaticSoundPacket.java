// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.packets.StaticSoundPacket: non-positional audio for one listener.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class StaticSoundPacket {
    private final UUID channelId;
    private final byte[] opusEncodedData;

    public StaticSoundPacket(UUID channelId, byte[] opusEncodedData) { this.channelId = channelId; this.opusEncodedData = opusEncodedData; }

    public UUID getChannelId() { return channelId; }
    public byte[] getOpusEncodedData() { return opusEncodedData; }
}
