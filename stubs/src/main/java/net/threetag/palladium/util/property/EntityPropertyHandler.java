// Stand-in for Palladium net.threetag.palladium.util.property.EntityPropertyHandler: the registered properties of one entity and their values.
package net.threetag.palladium.util.property;

import com.google.common.collect.MapMaker;
import java.util.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityPropertyHandler {
    private static final Map<Entity, EntityPropertyHandler> HANDLERS = new MapMaker().weakKeys().makeMap();
    private final Map<PalladiumProperty<?>, Object> values = new LinkedHashMap<>();

    public static Optional<EntityPropertyHandler> getHandler(Entity entity) {
        return entity == null ? Optional.empty() : Optional.of(HANDLERS.computeIfAbsent(entity, EntityPropertyHandler::create));
    }

    private static EntityPropertyHandler create(Entity entity) {
        EntityPropertyHandler handler = new EntityPropertyHandler();
        if (entity instanceof Player) for (PalladiumProperty<Boolean> key : List.of(PalladiumProperties.FORWARD_KEY_DOWN, PalladiumProperties.BACKWARDS_KEY_DOWN,
                PalladiumProperties.LEFT_KEY_DOWN, PalladiumProperties.RIGHT_KEY_DOWN, PalladiumProperties.JUMP_KEY_DOWN)) handler.register(key, false);
        return handler;
    }

    public <T> void register(PalladiumProperty<T> property, T value) { values.putIfAbsent(property, value); }
    public boolean isRegistered(PalladiumProperty<?> property) { return values.containsKey(property); }

    public PalladiumProperty<?> getPropertyByName(String name) {
        return values.keySet().stream().filter(p -> p.getKey().equals(name)).findFirst().orElse(null);
    }

    /** Values are kept only for registered properties, as in Palladium. */
    public <T> void set(PalladiumProperty<T> property, T value) { if (isRegistered(property)) values.put(property, value); }
    @SuppressWarnings("unchecked")
    public <T> T get(PalladiumProperty<T> property) { return (T) values.get(property); }
}
