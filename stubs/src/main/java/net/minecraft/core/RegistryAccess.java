// Stand-in for Minecraft 1.20.1 net.minecraft.core.RegistryAccess: only what the symbioses mod calls (one access shared by all levels).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>());
    }
}
