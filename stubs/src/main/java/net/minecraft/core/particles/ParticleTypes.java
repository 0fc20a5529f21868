// Stand-in for Minecraft 1.20.1 net.minecraft.core.particles.ParticleTypes: only what the symbioses mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123765_ = new SimpleParticleType("minecraft:squid_ink");
}
