// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.EntityDataSerializers: only what the symbioses mod calls.
package net.minecraft.network.syncher;

/**
 * Unlike Minecraft's serializers, these only name a type.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.of(Integer.class);
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.of(Float.class);
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.of(String.class);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.of(Boolean.class);
}
