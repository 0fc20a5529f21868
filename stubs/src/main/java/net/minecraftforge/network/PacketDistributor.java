// Stand-in for Forge 47 net.minecraftforge.network.PacketDistributor: which players a server packet goes to.
package net.minecraftforge.network;

import java.util.*;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(Objects.requireNonNull(p, "player")));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players(ServerLifecycleHooks.getCurrentServer()));
    /** Tracking is taken as being in the same level as the entity; a player entity also gets its own packet. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> {
        Set<ServerPlayer> out = new LinkedHashSet<>();
        if (e instanceof ServerPlayer self) out.add(self);
        for (ServerPlayer p : players(e.m_20194_())) if (p.m_9236_() == e.m_9236_()) out.add(p);
        return new ArrayList<>(out);
    });

    private final Function<T, List<ServerPlayer>> targets;
    private PacketDistributor(Function<T, List<ServerPlayer>> targets) { this.targets = targets; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(input.get())); }
    public PacketTarget noArg() { return new PacketTarget(() -> targets.apply(null)); }

    /**
     * With no running server this gives no players, so ALL reaches nobody, while Forge's ALL would
     * fail on the missing server.
     */
    private static List<ServerPlayer> players(MinecraftServer server) { return server == null ? List.of() : server.m_6846_().m_11314_(); }

    public record PacketTarget(Supplier<List<ServerPlayer>> players) {}
}
