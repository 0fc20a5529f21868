// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.entity.LevelEntityGetter: only what the symbioses mod calls.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    Iterable<T> m_142273_();
}
