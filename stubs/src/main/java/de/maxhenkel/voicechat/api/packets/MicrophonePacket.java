// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.packets.MicrophonePacket: opus audio from one player's microphone.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public class MicrophonePacket {
    private final UUID sender;
    private final byte[] opusEncodedData;

    public MicrophonePacket(UUID sender, byte[] opusEncodedData) { this.sender = sender; this.opusEncodedData = opusEncodedData; }

    public byte[] getOpusEncodedData() { return opusEncodedData; }
    public StaticSoundPacket toStaticSoundPacket() { return new StaticSoundPacket(sender, opusEncodedData); }
}
