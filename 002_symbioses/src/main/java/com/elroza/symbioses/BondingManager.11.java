package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.util.property.EntityPropertyHandler;
import net.threetag.palladium.util.property.PalladiumProperty;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Map<UUID, UUID> NATIVE_SYMBIOTE_BODIES = new HashMap<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, TendrilCarriedBlock> TENDRIL_CARRIED_BLOCKS = new HashMap<>();
    private static final Map<UUID, RoamingMineState> ROAMING_MINES = new HashMap<>();
    private static final Map<UUID, BlockPos> ROAMING_INTERACTION_TARGETS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_INTERACTION_DEADLINES = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Set<UUID> ROAMING_LATCHED_TENDRILS = new HashSet<>();
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static SimpleChannel channel;
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
                        float originalPitch) {
    }
    public record HostControlPacket(boolean active, ControlPacket controls, float yaw, float pitch) {
        /**
         * Field order here must match decode exactly: active, controls, yaw, pitch.
         */
        static void encode(HostControlPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            ControlPacket.encode(packet.controls, buffer);
            buffer.writeFloat(packet.yaw);
            buffer.writeFloat(packet.pitch);
        }
        static HostControlPacket decode(FriendlyByteBuf buffer) {
            return new HostControlPacket(buffer.readBoolean(), ControlPacket.decode(buffer), buffer.readFloat(),
                    buffer.readFloat());
        }
        static void handle(HostControlPacket packet, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context context = source.get();
            // The client update runs through enqueueWork rather than directly on the network
            // thread.
            context.enqueueWork(() -> SymbiosesClient.updateHostControls(packet.active, packet.controls, packet.yaw,
                    packet.pitch));
            context.setPacketHandled(true);
        }
    }
    public record NativeSymbioteObserverPacket(int entityId, boolean active) {
        static void encode(NativeSymbioteObserverPacket packet, FriendlyByteBuf buffer) {
            // decode must read these two values in the same order they are written here.
            buffer.m_130130_(packet.entityId);
            buffer.writeBoolean(packet.active);
        }
        static NativeSymbioteObserverPacket decode(FriendlyByteBuf buffer) {
            return new NativeSymbioteObserverPacket(buffer.m_130242_(), buffer.readBoolean());
        }
        static void handle(NativeSymbioteObserverPacket packet, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context context = source.get();
            context.enqueueWork(() -> SymbiosesClient.setNativeSymbioteEntity(packet.entityId, packet.active));
            context.setPacketHandled(true);
        }
    }
    public record NativeSymbioteStatePacket(boolean active) {
        static void encode(NativeSymbioteStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }
        static NativeSymbioteStatePacket decode(FriendlyByteBuf buffer) {
            return new NativeSymbioteStatePacket(buffer.readBoolean());
        }
        static void handle(NativeSymbioteStatePacket packet, Supplier<NetworkEvent.Context> source) {
            NetworkEvent.Context context = source.get();
            context.enqueueWork(() -> SymbiosesClient.setNativeSymbioteForm(packet.active));
            context.setPacketHandled(true);
        }
    }
    private record RoamingAnchor(ResourceKey<Level> dimension, BlockPos block, Vec3 point, Vec3 normal, double length,
                                 long createdTick) {
    }
    private record TendrilCarriedBlock(ResourceKey<Level> dimension, BlockPos source, BlockState state,
                                       CompoundTag blockEntityData, ItemStack visualItem) {
    }
    private record RoamingMineState(BlockPos target, long arrivalTick, long lastPacketTick) {
    }
    private static void removeNativeSymbioteBody(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        NATIVE_SYMBIOTE_BODIES.remove(player.m_20148_());

        if (data.m_128403_("SymbiosesNativeBody")) {
            Entity body = player.m_284548_().m_8791_(data.m_128342_("SymbiosesNativeBody"));
            if (body != null) body.m_146870_();
        }
        // Also discard any stray bodies still tagged with this player as their owner.
        for (Entity entity : player.m_284548_().m_142646_().m_142273_()) {
            if (entity instanceof SymbioteEntity && entity.getPersistentData().m_128403_("SymbiosesNativeOwner")
                    && player.m_20148_().equals(entity.getPersistentData().m_128342_("SymbiosesNativeOwner")))
                entity.m_146870_();
        }
        data.m_128473_("SymbiosesNativeBody");
    }
    private static int fsangTweaksSymbioteTint(ServerPlayer player, ResourceLocation morphId) {
        // Only a trailing "_symbiote" is stripped, once, so "venom_symbiote" and "venom" both give
        // the slug "venom".
        String slug = morphId.m_135815_().replaceFirst("_symbiote$", "");
        int fallback = Symbioses.colorOfSlug(slug);
        Optional<EntityPropertyHandler> handler = EntityPropertyHandler.getHandler(player);
        // Falls back to the slug colour whenever Palladium has no handler, any of the three
        // properties is missing or unregistered, or a value is not a Number.
        if (handler.isEmpty()) return fallback;

        PalladiumProperty red = handler.get().getPropertyByName("fsi_symbiote_r");
        PalladiumProperty green = handler.get().getPropertyByName("fsi_symbiote_g");
        PalladiumProperty blue = handler.get().getPropertyByName("fsi_symbiote_b");
        if (red == null || green == null || blue == null
                || !handler.get().isRegistered(red)
                || !handler.get().isRegistered(green)
                || !handler.get().isRegistered(blue)) return fallback;

        Object tintRed = handler.get().get(red);
        Object tintGreen = handler.get().get(green);
        Object tintBlue = handler.get().get(blue);
        if (!(tintRed instanceof Number) || !(tintGreen instanceof Number)
                || !(tintBlue instanceof Number)) return fallback;

        // Each channel goes through Mth.m_14045_ with bounds 0 and 255 before shifting, so red
        // fills bits 16–23, green 8–15 and blue 0–7; for example 255, 128, 0 packs to 0xFF8000.
        int tint = (Mth.m_14045_(((Number) tintRed).intValue(), 0, 255) << 16)
                | (Mth.m_14045_(((Number) tintGreen).intValue(), 0, 255) << 8)
                | Mth.m_14045_(((Number) tintBlue).intValue(), 0, 255);
        // Pure white counts as "no custom tint".
        return tint == 0xFFFFFF ? fallback : tint;
    }
    private static boolean isVenomMorph(ResourceLocation morphId) {
        // A null morph is never Venom. The namespace is ignored, so any "venom" or
        // "venom_symbiote" path matches.
        return morphId != null && "venom".equals(morphId.m_135815_().replaceFirst("_symbiote$", ""));
    }
    private static void applyNativeBodyTint(ServerPlayer player, SymbioteEntity body, ResourceLocation morphId, String name) {
        int tint = fsangTweaksSymbioteTint(player, morphId);
        if (body.getNativeTint() != tint) body.setNativeTint(tint);

        if (body.m_7770_() == null
                || !Objects.equals(body.m_7770_().m_7383_().m_131135_(), TextColor.m_131266_(tint)))
            body.m_6593_(Component.m_237113_(name).m_130938_(style -> style.m_178520_(tint)));
    }
    private static void syncNativeSymbioteBodies(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ResourceLocation morph = currentSymbioteForm(player);
            // Bonded or captured players keep their native body untouched; it is removed only when
            // the player no longer has a symbiote form.
            if (morph == null || BONDS.containsKey(player.m_20148_()) || CAPTURED.containsKey(player.m_20148_())) {
                if (morph == null) removeNativeSymbioteBody(player);
                continue;
            }
            // While a native climb state exists, the climb logic owns these flags and they are
            // left alone here.
            if (!player.f_8941_.m_9295_() && !NATIVE_CLIMB_STATES.containsKey(player.m_20148_())) {
                player.m_20242_(false);
                player.f_19794_ = false;
                // m_6885_ runs only when one of the two ability flags was actually set, so it is
                // not repeated every tick.
                if (player.m_150110_().f_35936_ || player.m_150110_().f_35935_) {
                    player.m_150110_().f_35936_ = false;
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }
            // The in-memory map wins; the id kept in persistent data is the fallback when the map
            // has no entry. With neither, the form is reapplied below.
            Entity entity = NATIVE_SYMBIOTE_BODIES.containsKey(player.m_20148_()) ? player.m_284548_().m_8791_(NATIVE_SYMBIOTE_BODIES.get(player.m_20148_()))
                    : player.getPersistentData().m_128403_("SymbiosesNativeBody") ? player.m_284548_().m_8791_(player.getPersistentData().m_128342_("SymbiosesNativeBody")) : null;

            if (entity instanceof SymbioteEntity body && !body.m_213877_()) {
                if (player.m_20145_()) {
                    // The name comes from the first definition whose type matches the body. With
                    // no match, the name becomes "Symbiote Symbiote".
                    Symbioses.SymbioteDefinition definition = Symbioses.DEFINITIONS.values().stream()
                            .filter(value -> value.type().get() == body.m_6095_()).findFirst().orElse(null);
                    String bodyName = (definition == null ? "Symbiote" : definition.name()) + " Symbiote";
                    applyNativeBodyTint(player, body, morph, bodyName);
                    syncNativeSymbiotePlayerBox(player);
                    // The hidden-render and observer packets go out every 20 ticks, so players who
                    // arrive later still receive them.
                    if (server.m_129921_() % 20 == 0) {
                        setControllerRenderHiddenFromObservers(player, true);
                        broadcastNativeSymbioteObserver(player, true);
                    }
                } else applyNativeSymbioteForm(player, morph);
            } else applyNativeSymbioteForm(player, morph);
        }
    }
    private static void syncNativeSymbiotePlayerBox(ServerPlayer player) {
        player.m_6210_();
    }
    private static void sendNativeSymbioteState(ServerPlayer player, boolean active) {
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> player), new NativeSymbioteStatePacket(active));
    }
    private static void broadcastNativeSymbioteObserver(ServerPlayer player, boolean active) {
        // Nothing is sent until the channel has been assigned.
        if (channel == null) return;

        NativeSymbioteObserverPacket packet = new NativeSymbioteObserverPacket(player.m_19879_(), active);
        for (ServerPlayer observer : player.m_20194_().m_6846_().m_11314_())
            channel.send(PacketDistributor.PLAYER.with(() -> observer), packet);
    }
    private static boolean isRegisteredSymbioteMorph(ResourceLocation morphId) {
        // Only ids in the "symbioses" namespace count, and the registered entity type must also
        // belong to one of the definitions.
        if (morphId == null || !"symbioses".equals(morphId.m_135827_())) return false;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(morphId);
        return type != null && Symbioses.DEFINITIONS.values().stream().anyMatch(definition -> definition.type().get() == type);
    }
    /**
     * Online players are checked first, then every loaded level in turn. Returns null when the id
     * is found nowhere.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) return player;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) return entity;
        }
        return null;
    }
    private static void parkController(ServerPlayer player, Entity host) {
        Vec3 parked = host.m_20182_();
        // Adaptive bonds park the controller slightly in front of the host instead of inside it.
        if (host instanceof ServerPlayer && ADAPTIVE_BOND_POWERS.containsKey(player.m_20148_())) {
            Vec3 forward = host.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            // Looking straight up or down leaves almost no horizontal component, and normalising
            // that would be unstable, so the offset is skipped. For example, a look vector of
            // (0.6, -0.8, 0) flattens to (0.6, 0, 0) and the controller is parked 1.1 along +X.
            if (forward.m_82556_() > 0.0001D) {
                parked = parked.m_82549_(forward.m_82541_().m_82490_(1.1D));
            }
        }
        // A different level needs the cross-level call; within the same level a plain position set
        // is enough.
        if (player.m_9236_() != host.m_9236_()) {
            player.m_8999_((ServerLevel) host.m_9236_(), parked.f_82479_, parked.f_82480_, parked.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            player.m_6034_(parked.f_82479_, parked.f_82480_, parked.f_82481_);
        }
        // Velocity is zeroed so the parked controller does not drift off the host between ticks.
        player.m_20256_(Vec3.f_82478_);
        deactivateControllerHitbox(player);
    }
    private static void enforceHiddenBondedController(ServerPlayer controller, Entity host) {
        controller.m_6842_(true);
        controller.m_20331_(true);
        if (!ROAMING_MODES.contains(controller.m_20148_())) {
            controller.m_20242_(true);
            controller.f_19794_ = true;
        }
        // Roaming controllers are never pulled back to the host. The others are re-parked once
        // m_20275_ to the host exceeds 0.25.
        if (!ROAMING_MODES.contains(controller.m_20148_())
                && controller.m_20275_(host.m_20185_(), host.m_20186_(), host.m_20189_()) > 0.25D) {
            parkController(controller, host);
        }
        deactivateControllerHitbox(controller);
        // Equipment hiding is throttled to every fifth tick to limit packet traffic.
        if ((controller.m_20194_().m_129921_() % 5) == 0) {
            hideControllerEquipmentFromObservers(controller);
        }
    }
    private static void tickRoamingMode(ServerPlayer controller, ServerPlayer host) {
        // While roaming, the host has no active player controls. Every fifth tick it is sent an
        // idle control packet so its client stops applying input.
        ACTIVE_PLAYER_CONTROLS.remove(host.m_20148_());
        long tick = controller.m_20194_().m_129921_();
        if ((tick % 5) == 0) {
            channel.send(PacketDistributor.PLAYER.with(() -> host),
                    new HostControlPacket(false, ControlPacket.IDLE, host.m_146908_(), host.m_146909_()));
        }

        controller.m_6842_(true);
        if ((tick % 5) == 0) {
            hideControllerEquipmentFromObservers(controller);
        }
        if ((tick % 20) == 0) {
            setControllerRenderHiddenFromObservers(controller, true);
        }
        controller.m_20331_(true);
        controller.f_19794_ = false;
        controller.m_20242_(false);
        // Mirror the host's health and food onto the roaming controller.
        controller.m_21153_(Math.max(1.0F, Math.min(controller.m_21233_(), host.m_21223_())));
        controller.m_36324_().m_38705_(host.m_36324_().m_38702_());
        controller.m_36324_().m_38717_(host.m_36324_().m_38722_());
        controller.m_36324_().m_150378_(host.m_36324_().m_150380_());
        controller.m_150110_().f_35936_ = true;
        controller.m_150110_().f_35935_ = true;
        controller.m_6885_();
        controller.f_19789_ = 0.0F;

        RoamingAnchor anchor = ROAMING_ANCHORS.get(controller.m_20148_());
        if (anchor != null) {
            // The anchor is dropped, together with its latched tendril, once the host changes
            // dimension or the anchored block's state passes m_60795_.
            if (!anchor.dimension.equals(host.m_9236_().m_46472_()) || host.m_9236_().m_8055_(anchor.block).m_60795_()) {
                ROAMING_ANCHORS.remove(controller.m_20148_());
                ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_());
                clearRoamingTendril(controller, host);
                sendAnchorHostState(controller, false);
            } else {
                constrainHostToRoamingAnchor(controller, host, anchor);
            }
        }

        RoamingMineState mining = ROAMING_MINES.get(controller.m_20148_());
        if (mining != null) {
            // A mine request expires when no packet has refreshed it for more than 5 ticks. Until
            // the arrival tick, mining only waits.
            if (tick - mining.lastPacketTick > 5L) {
                ROAMING_MINES.remove(controller.m_20148_());
                clearMining(controller);
            } else if (tick >= mining.arrivalTick) {
                minePlayerBlock(controller, controller, mining.target);
            }
        }
        tickRoamingGrab(controller, host);
        boolean carryingTendrilBlock = TENDRIL_CARRIED_BLOCKS.containsKey(controller.m_20148_());
        if (carryingTendrilBlock) {
            tickRoamingCarriedBlock(controller, host, tick);
        }

        // Interaction tendrils are handled only when no block is carried and no anchor is set.
        if (!carryingTendrilBlock) {
            BlockPos interactionTarget = ROAMING_INTERACTION_TARGETS.get(controller.m_20148_());
            if (anchor == null) {
                if (interactionTarget != null && controller.f_36096_ != controller.f_36095_) {
                    // Set.add is true only the first time, so the latched tendril is sent once per
                    // latch rather than every tick.
                    if (ROAMING_LATCHED_TENDRILS.add(controller.m_20148_())) {
                        sendRoamingTendril(controller, interactionTarget, 120, Integer.MAX_VALUE);
                    }
                    ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
                } else if (ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_())) {
                    clearRoamingTendril(controller, host);
                    ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
                    ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
                } else if (interactionTarget != null
                        && tick > ROAMING_INTERACTION_DEADLINES.getOrDefault(controller.m_20148_(), tick)) {
                    ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
                    ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
                }
            }
        }
        // Keep the roaming controller within its tether range of the host.
        Vec3 offset = controller.m_20182_().m_82546_(host.m_20182_());
        double distance = offset.m_82553_();
        // Beyond 50 blocks the controller is teleported back onto the same line at 49.5. A
        // controller at 60 blocks east of the host lands 49.5 east.
        if (distance > 50.0D) {
            Vec3 edge = host.m_20182_().m_82549_(offset.m_82541_().m_82490_(49.5D));
            controller.m_8999_(host.m_284548_(), edge.f_82479_, edge.f_82480_, edge.f_82481_, controller.m_146908_(), controller.m_146909_());
            controller.m_20256_(Vec3.f_82478_);
        } else if (distance > 49.0D && distance > 0.001D) {
            Vec3 velocity = controller.m_20184_();
            Vec3 outward = offset.m_82490_(1.0D / distance);
            double outwardSpeed = velocity.m_82526_(outward);
            if (outwardSpeed > 0.0D) {
                controller.m_20256_(velocity.m_82546_(outward.m_82490_(outwardSpeed)));
                controller.f_19864_ = true;
            }
        }
        // The hitbox shrinks to a 0.34 cube centred 0.18 along the look vector from m_146892_.
        Vec3 tendrilTip = controller.m_146892_().m_82549_(controller.m_20154_().m_82490_(0.18D));
        controller.m_20011_(AABB.m_165882_(tendrilTip, 0.34D, 0.34D, 0.34D));
        controller.f_36095_.m_38946_();
    }
    private static void sendRoamingHeldItemVisual(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        ItemStack held = controller.m_21205_();
        // With no bonded host or an empty hand, the tendril visual is cleared instead of drawn.
        if (host == null || held.m_41619_()) {
            clearRoamingTendril(controller, host);
            return;
        }

        Vec3 hand = controller.m_146892_().m_82549_(controller.m_20154_().m_82490_(0.55D)).m_82520_(0.0D, -0.42D, 0.0D);
        sendRoamingTendril(controller, hand, 90, -1, false);
    }
    private static void tickRoamingCarriedBlock(ServerPlayer controller, ServerPlayer host, long tick) {
        TendrilCarriedBlock carried = TENDRIL_CARRIED_BLOCKS.get(controller.m_20148_());
        // The carried-block visual is resent only every third tick.
        if (carried == null || tick % 3L != 0L) return;

        sendCarriedTendrilBlockVisual(controller, host, false, carried);
    }
}
