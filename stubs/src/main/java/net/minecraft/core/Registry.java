// Stand-in for Minecraft 1.20.1 net.minecraft.core.Registry: a plain id -> value map (the data-driven registries, e.g. structures).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    public <V extends T> V register(ResourceLocation id, V value) { byId.put(id, new Holder.Reference<>(value)); return value; }
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.m_135782_())); }
}
