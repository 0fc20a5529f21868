// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.GameType: only what the symbioses mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
    public int m_46392_() { return ordinal(); }
    public boolean m_46408_() { return this == CREATIVE; }
    public static GameType m_46393_(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }
}
