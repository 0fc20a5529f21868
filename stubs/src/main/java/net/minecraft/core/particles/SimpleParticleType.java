// Stand-in for Minecraft 1.20.1 net.minecraft.core.particles.SimpleParticleType: a particle known only by its id.
package net.minecraft.core.particles;

public record SimpleParticleType(String id) implements ParticleOptions {}
