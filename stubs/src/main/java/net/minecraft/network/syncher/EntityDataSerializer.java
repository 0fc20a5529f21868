// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.EntityDataSerializer: only what the symbioses mod calls.
package net.minecraft.network.syncher;

/** Names the value type of a synched entity data slot. */
public interface EntityDataSerializer<T> {
    static <T> EntityDataSerializer<T> of(Class<T> type) { return new EntityDataSerializer<>() { public String toString() { return type.getSimpleName(); } }; }
}
