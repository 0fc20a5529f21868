// Stand-in for Minecraft 1.20.1 net.minecraft.world.food.FoodData: only what the symbioses mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level, saturation and exhaustion (every 4 exhaustion costs a saturation or food point). */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int level) { foodLevel = level; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float level) { saturationLevel = level; }
    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float level) { exhaustionLevel = level; }
    public void m_38703_(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F); }

    public void m_38710_() {
        if (exhaustionLevel <= 4.0F) return;
        exhaustionLevel -= 4.0F;
        if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
        else foodLevel = Math.max(foodLevel - 1, 0);
    }
}
