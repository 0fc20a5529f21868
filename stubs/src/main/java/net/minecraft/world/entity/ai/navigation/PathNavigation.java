// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.navigation.PathNavigation: only what the symbioses mod calls.
package net.minecraft.world.entity.ai.navigation;

/** A mob's walking plan; no pathfinding runs in the stand-in, so there is never a path to stop. */
public class PathNavigation {
    public void m_26573_() {}
}
