// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private final boolean slim;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.slim = (profile.getId().hashCode() & 1) == 1;
    }

    /** The default skin chosen from the profile id, as vanilla does without a downloaded skin. */
    public ResourceLocation m_108560_() { return new ResourceLocation("minecraft", "textures/entity/player/" + (slim ? "slim" : "wide") + "/" + (slim ? "alex" : "steve") + ".png"); }

    public String m_108564_() { return slim ? "slim" : "default"; }
}
