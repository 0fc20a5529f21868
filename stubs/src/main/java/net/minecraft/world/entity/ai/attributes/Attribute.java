// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.attributes.Attribute: only what the symbioses mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A named number an entity has (its value clamped to min..max), e.g. max health. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue, minValue, maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue;
    }
    public double m_22082_() { return defaultValue; }
    public double m_6740_(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
    @Override public String toString() { return descriptionId; }
}
