// Stand-in for Palladium net.threetag.palladium.util.property.PalladiumProperty: a named value stored per entity.
package net.threetag.palladium.util.property;

import net.minecraft.world.entity.Entity;

public class PalladiumProperty<T> {
    private final String key;

    public PalladiumProperty(String key) { this.key = key; }

    public String getKey() { return key; }
    public void set(Entity entity, T value) { EntityPropertyHandler.getHandler(entity).ifPresent(h -> h.set(this, value)); }
}
