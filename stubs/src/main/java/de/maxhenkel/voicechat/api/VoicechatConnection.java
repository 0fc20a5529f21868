// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.VoicechatConnection: one player's voice connection.
package de.maxhenkel.voicechat.api;

public class VoicechatConnection {
    private final ServerPlayer player;
    private boolean connected = true;

    public VoicechatConnection(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
}
