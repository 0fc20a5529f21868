// Stand-in for Forge 47 net.minecraftforge.network.NetworkRegistry: creates named channels.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    public static Map<ResourceLocation, SimpleChannel> channels() { return java.util.Collections.unmodifiableMap(CHANNELS); }

    /** Both sides run the same build here, so the handshake is each predicate accepting our own version. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        String v = version.get();
        if (!clientAccepted.test(v) || !serverAccepted.test(v)) throw new IllegalStateException("Channel " + name + " rejects its own version " + v);
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Channel " + name + " already registered");
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }
}
