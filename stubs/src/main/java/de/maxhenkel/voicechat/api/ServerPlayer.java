// Stand-in for Simple Voice Chat API de.maxhenkel.voicechat.api.ServerPlayer: the voice chat's view of a game player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public class ServerPlayer {
    private final UUID uuid;
    private final Object player;

    public ServerPlayer(UUID uuid, Object player) { this.uuid = uuid; this.player = player; }

    public UUID getUuid() { return uuid; }
    /** The game's player object. */
    public Object getPlayer() { return player; }
}
