// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.ClipContext: only what the symbioses mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    /**
     * The entity is only kept, not made into a collision context as in the game.
     */
    final Vec3 from, to; final Block block; final Fluid fluid; final Entity entity;
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity; }
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
