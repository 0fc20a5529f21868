// Stand-in for Forge 47 net.minecraftforge.registries.RegistryObject: a registry entry looked up by id.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<?> registry;

    RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) { this.id = id; this.registry = registry; }

    public ResourceLocation getId() { return id; }
    public boolean isPresent() { return registry.containsKey(id); }
    @SuppressWarnings("unchecked")
    @Override public T get() {
        if (!isPresent()) throw new NullPointerException("Registry Object not present: " + id);
        return (T) registry.getValue(id);
    }
    @Override public String toString() { return "RegistryObject[" + id + "]"; }
}
