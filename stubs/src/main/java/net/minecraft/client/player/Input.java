// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.Input: the movement the player asks for this tick.
package net.minecraft.client.player;

public class Input {
    public float f_108566_, f_108567_;
    public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;

    public void m_214106_(boolean slowDown, float sneakingSpeedBonus) {}
}
