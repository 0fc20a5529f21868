// Stand-in for Minecraft 1.20.1 net.minecraft.world.Clearable: only what the symbioses mod calls.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();

    /** Empties the object if it holds contents; anything else is left alone. */
    static void m_18908_(Object object) { if (object instanceof Clearable clearable) clearable.m_6211_(); }
}
