// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Abilities: only what the symbioses mod calls.
package net.minecraft.world.entity.player;

/** invulnerable, flying, mayfly, instabuild; mayBuild. */
public class Abilities {
    public boolean f_35934_, f_35935_, f_35936_, f_35937_;
    public boolean f_35938_ = true;
}
