// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.AbstractContainerMenu: only what the symbioses mod calls.
package net.minecraft.world.inventory;

/** An open container screen's server side; the stand-in sends no slot updates, it only counts state changes. */
public abstract class AbstractContainerMenu {
    private int stateId;
    public int m_182423_() { stateId = stateId + 1 & 32767; return stateId; }
    public void m_38946_() {}
}
