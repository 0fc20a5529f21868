// Stand-in for Forge 47 net.minecraftforge.registries.IForgeRegistry: id <-> object registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    void register(ResourceLocation key, V value);
    boolean containsKey(ResourceLocation key);
    /** Unknown keys give the registry's default value (air, pig) or null when it has none. */
    V getValue(ResourceLocation key);
    ResourceLocation getKey(V value);
    Set<ResourceLocation> getKeys();
    Collection<V> getValues();
}
