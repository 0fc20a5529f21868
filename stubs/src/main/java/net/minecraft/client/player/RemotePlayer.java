// Part of the stand-in game (stand-in for Minecraft 1.20.1 net.minecraft.client.player.RemotePlayer): another player as the client sees it; its state comes from the server each tick.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
}
