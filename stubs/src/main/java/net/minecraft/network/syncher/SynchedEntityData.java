// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.SynchedEntityData: only what the symbioses mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/** Values of an entity's synched slots, keyed by accessor id; ids count up along the class hierarchy. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> items = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) if (LAST_IDS.containsKey(c)) { id = LAST_IDS.get(c) + 1; break; }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id);
        LAST_IDS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Unknown data value id " + key.m_135015_() + " for " + entity);
        return (T) items.get(key.m_135015_());
    }

    /** The stand-in game's entity tracking: takes every value of the server entity's data. */
    public void assignValues(SynchedEntityData from) { items.putAll(from.items); }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_135370_(key);
        items.put(key.m_135015_(), value);
    }
}
