// Stand-in for Palladium net.threetag.palladium.util.context.DataContext: what a render layer is drawn for (the entity).
package net.threetag.palladium.util.context;

import net.minecraft.world.entity.Entity;

public class DataContext {
    private final Entity entity;

    private DataContext(Entity entity) { this.entity = entity; }

    public static DataContext forEntity(Entity entity) { return new DataContext(entity); }
    public Entity getEntity() { return entity; }
}
