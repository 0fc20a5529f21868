// Stand-in for Forge 47 net.minecraftforge.registries.ForgeRegistry: insertion-ordered id <-> object maps.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    /** Every registry in creation order, so the game can post a RegisterEvent for each. */
    public static final List<ForgeRegistry<?>> ALL = new ArrayList<>();
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceLocation name, defaultKey;

    ForgeRegistry(String name, String defaultKey) {
        this.name = new ResourceLocation("minecraft", name);
        this.defaultKey = defaultKey == null ? null : new ResourceLocation("minecraft", defaultKey);
        ALL.add(this);
    }

    public ResourceLocation getRegistryName() { return name; }

    @Override public void register(ResourceLocation key, V value) {
        // Registering the same object again under the same key throws here, while Forge's registry
        // only logs a warning in that case.
        if (byKey.containsKey(key) || byValue.containsKey(value)) throw new IllegalStateException("Duplicate registration of " + key + " in " + name);
        byKey.put(key, value);
        byValue.put(value, key);
    }
    @Override public boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }
    @Override public V getValue(ResourceLocation key) { V v = byKey.get(key); return v == null && defaultKey != null ? byKey.get(defaultKey) : v; }
    @Override public ResourceLocation getKey(V value) { ResourceLocation k = byValue.get(value); return k == null ? defaultKey : k; }
    @Override public Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(byKey.keySet()); }
    @Override public Collection<V> getValues() { return Collections.unmodifiableCollection(byKey.values()); }
    @Override public Iterator<V> iterator() { return getValues().iterator(); }
    @Override public String toString() { return "Registry[" + name + "]"; }
}
