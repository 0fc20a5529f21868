// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what the symbioses mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes (with base values) an entity type starts with. */
public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    public Map<Attribute, AttributeInstance> createInstances() {
        Map<Attribute, AttributeInstance> map = new LinkedHashMap<>();
        baseValues.forEach((a, v) -> map.put(a, new AttributeInstance(a, v)));
        return map;
    }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();
        public Builder m_22266_(Attribute attribute) { return m_22268_(attribute, attribute.m_22082_()); }
        public Builder m_22268_(Attribute attribute, double value) { baseValues.put(attribute, value); return this; }
        /**
         * Vanilla freezes the builder on build and throws on later additions, but this stub allows
         * them.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(baseValues); }
    }
}
