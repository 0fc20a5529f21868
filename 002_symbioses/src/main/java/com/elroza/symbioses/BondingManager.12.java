package com.elroza.symbioses;

import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by the controller's UUID; Bond.hostId names the entity it drives. One controller holds
     * at most one bond.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, Long> CHUNK_TRACKING_CENTERS = new HashMap<>();
    /**
     * Keyed by host UUID, not controller UUID. A host here counts as fully transformed, and the
     * toggle handlers read its absence as a request to transform.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Controller UUID to the UUID of a separate head entity; while an entry exists, the full-body
     * toggle is refused.
     */
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();
    /**
     * Controller UUID to the tick two ticks after the transform was requested.
     */
    private static final Map<UUID, Long> PENDING_FULL_TRANSFORMS = new HashMap<>();
    private static final Map<UUID, Long> HORSE_SUIT_GROWTH_ENDS = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Map<UUID, BellWeaknessState> BELL_WEAKNESSES = new HashMap<>();
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    private static SimpleChannel channel;

    public record AdaptivePowerModePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModePacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.symbioteMode);
        }

        static AdaptivePowerModePacket decode(FriendlyByteBuf b) {
            return new AdaptivePowerModePacket(b.readBoolean());
        }

        static void handle(AdaptivePowerModePacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // Packets without a player sender are dropped but still marked handled. The state
            // change is queued onto the server thread, so the plain HashMaps are never touched
            // from the network thread.
            if (sender != null)
                context.enqueueWork(() -> receiveAdaptivePowerMode(sender, p.symbioteMode));
            context.setPacketHandled(true);
        }
    }

    public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModeStatePacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.symbioteMode);
        }

        static AdaptivePowerModeStatePacket decode(FriendlyByteBuf b) {
            return new AdaptivePowerModeStatePacket(b.readBoolean());
        }

        static void handle(AdaptivePowerModeStatePacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(p.symbioteMode));
            context.setPacketHandled(true);
        }
    }

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics,
            ResourceLocation morphId, ItemStack zombieMainHand, ResourceKey<Level> originalDimension,
            Vec3 originalPosition, float originalYaw, float originalPitch) {
    }

    public record FullSymbioteTogglePacket() {
        static void encode(FullSymbioteTogglePacket p, FriendlyByteBuf b) {
        }

        static FullSymbioteTogglePacket decode(FriendlyByteBuf b) {
            return new FullSymbioteTogglePacket();
        }

        static void handle(FullSymbioteTogglePacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null)
                context.enqueueWork(() -> receiveFullSymbioteToggle(sender));
            context.setPacketHandled(true);
        }
    }

    public record HiddenControllerRenderPacket(int entityId, boolean hidden) {
        static void encode(HiddenControllerRenderPacket p, FriendlyByteBuf b) {
            // The write order here must match the read order in decode: entity id first, then the
            // flag.
            b.m_130130_(p.entityId);
            b.writeBoolean(p.hidden);
        }

        static HiddenControllerRenderPacket decode(FriendlyByteBuf b) {
            return new HiddenControllerRenderPacket(b.m_130242_(), b.readBoolean());
        }

        static void handle(HiddenControllerRenderPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setControllerRenderHidden(p.entityId, p.hidden));
            context.setPacketHandled(true);
        }
    }

    private record RoamingAnchor(ResourceKey<Level> dimension, BlockPos block, Vec3 point, Vec3 normal,
            double length, long createdTick) {
    }

    private record BellWeaknessState(int rings, BlockPos bell, long expiresAtTick) {
    }

    /* Pulls the host back within the anchor's tether length, keeping it outside the anchored surface. */
    private static void constrainHostToRoamingAnchor(ServerPlayer controller, ServerPlayer host, RoamingAnchor anchor) {
        // The tether is measured from the body's vertical middle, not the feet, and converted back
        // to feet further down.
        Vec3 body = host.m_20182_().m_82520_(0.0, host.m_20206_() * 0.5, 0.0);
        Vec3 offset = body.m_82546_(anchor.point);
        double distance = offset.m_82553_();
        // These fields are zeroed on every call, even when the host is still inside the tether and
        // nothing else moves.
        host.f_19789_ = 0.0F;
        controller.f_19789_ = 0.0F;
        // The 0.001 floor keeps the radial division below from blowing up when the body sits on
        // the anchor point.
        if (distance <= anchor.length || distance < 0.001)
            return;

        Vec3 radial = offset.m_82490_(1.0 / distance);
        Vec3 correctedBody = anchor.point.m_82549_(radial.m_82490_(anchor.length));
        double outside = correctedBody.m_82546_(anchor.point).m_82526_(anchor.normal);
        // A value of 0.6 gives a minimum of 0.38 along the surface normal.
        double minimumOutside = host.m_20205_() * 0.5 + 0.08;
        if (outside < minimumOutside)
            correctedBody = correctedBody.m_82549_(anchor.normal.m_82490_(minimumOutside - outside));

        Vec3 correctedFeet = correctedBody.m_82492_(0.0, host.m_20206_() * 0.5, 0.0);
        AABB candidate = host.m_20191_().m_82383_(correctedFeet.m_82546_(host.m_20182_()));
        if (!host.m_9236_().m_45756_(host, candidate)) {
            boolean found = false;
            // Up to 12 nudges of 0.15 each, so at most 1.8 out along the normal. If none clears,
            // the host is left where it is for this tick.
            for (int step = 1; step <= 12; step++) {
                Vec3 testFeet = correctedFeet.m_82549_(anchor.normal.m_82490_(step * 0.15));
                AABB testBox = host.m_20191_().m_82383_(testFeet.m_82546_(host.m_20182_()));
                if (host.m_9236_().m_45756_(host, testBox)) {
                    correctedFeet = testFeet;
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
        }

        Vec3 velocity = host.m_20184_();
        double outward = velocity.m_82526_(radial);
        Vec3 correctedVelocity = outward > 0.0 ? velocity.m_82546_(radial.m_82490_(outward)) : velocity;
        // The inward pull is 0.22 per unit of overshoot, capped at 0.18. An overshoot of 0.5 gives
        // 0.11, and anything past about 0.82 hits the cap.
        correctedVelocity = correctedVelocity.m_82546_(radial.m_82490_(Math.min(0.18, (distance - anchor.length) * 0.22)));
        host.m_6034_(correctedFeet.f_82479_, correctedFeet.f_82480_, correctedFeet.f_82481_);
        host.m_20256_(correctedVelocity);
        host.f_19864_ = true;
    }

    private static void syncChunkTracking(MinecraftServer server) {
        // Runs only on every tenth tick.
        if (server.m_129921_() % 10 != 0)
            return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Entity focus = player;
            Bond bond = BONDS.get(player.m_20148_());
            // Roaming controllers and full-symbiote bonds keep the player as the focus. Otherwise
            // the head is preferred over the host, and either one counts only in the player's own
            // level.
            if (bond != null && !ROAMING_MODES.contains(player.m_20148_()) && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId)) {
                Entity host = find(server, bond.hostId);
                if (host != null && host.m_9236_() == player.m_9236_()) {
                    UUID headId = HEAD_MODES.get(player.m_20148_());
                    Entity head = headId == null ? null : find(server, headId);
                    focus = head != null && head.m_9236_() == player.m_9236_() ? head : host;
                }
            }
            boolean relevant = bond != null || POSSESSED_PLAYERS.contains(player.m_20148_()) || isSymbioteForm(player);
            if (!relevant)
                continue;

            // Block coordinates floored and shifted to chunk coordinates: x = 33.7 gives chunk 2,
            // x = -1.5 gives chunk -1.
            int chunkX = Mth.m_14107_(focus.m_20185_()) >> 4;
            int chunkZ = Mth.m_14107_(focus.m_20189_()) >> 4;
            long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
            // The player is moved and re-tracked only when the focus chunk changes. The
            // cache-center packet is still resent on every tenth tick.
            Long previous = CHUNK_TRACKING_CENTERS.put(player.m_20148_(), chunkKey);
            if (!Objects.equals(previous, chunkKey) && focus.m_9236_() == player.m_9236_()) {
                player.m_6034_(focus.m_20185_(), focus.m_20186_(), focus.m_20189_());
                player.m_284548_().m_7726_().f_8325_.m_140184_(player);
            }
            player.f_8906_.m_9829_(new ClientboundSetChunkCacheCenterPacket(chunkX, chunkZ));
        }
    }

    private static void deactivateControllerHitbox(ServerPlayer player) {
        /* Collapse the hitbox to a zero-size box at the player's feet. */
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        player.m_20011_(new AABB(x, y, z, x, y, z));
    }

    private static void hideControllerEquipmentFromHost(ServerPlayer host, ServerPlayer controller) {
        host.f_8906_.m_9829_(hiddenEquipmentPacket(controller));
    }

    private static void hideControllerEquipmentFromObservers(ServerPlayer controller) {
        ClientboundSetEquipmentPacket hidden = hiddenEquipmentPacket(controller);
        for (ServerPlayer observer : controller.m_20194_().m_6846_().m_11314_()) {
            // The controller is skipped, so its own client keeps showing its real gear.
            if (!observer.m_20148_().equals(controller.m_20148_()))
                observer.f_8906_.m_9829_(hidden);
        }
    }

    private static void setControllerRenderHiddenFromObservers(ServerPlayer controller, boolean hidden) {
        HiddenControllerRenderPacket packet = new HiddenControllerRenderPacket(controller.m_19879_(), hidden);
        for (ServerPlayer observer : controller.m_20194_().m_6846_().m_11314_()) {
            if (!observer.m_20148_().equals(controller.m_20148_()))
                channel.send(PacketDistributor.PLAYER.with(() -> observer), packet);
        }
    }

    private static ClientboundSetEquipmentPacket hiddenEquipmentPacket(ServerPlayer controller) {
        return new ClientboundSetEquipmentPacket(controller.m_19879_(), List.of(
                Pair.of(EquipmentSlot.MAINHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.OFFHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.HEAD, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.CHEST, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.LEGS, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.FEET, ItemStack.f_41583_)));
    }

    private static void restoreControllerEquipmentToObservers(ServerPlayer controller) {
        ClientboundSetEquipmentPacket actual = new ClientboundSetEquipmentPacket(controller.m_19879_(), List.of(
                Pair.of(EquipmentSlot.MAINHAND, controller.m_21205_().m_41777_()),
                Pair.of(EquipmentSlot.OFFHAND, controller.m_21206_().m_41777_()),
                Pair.of(EquipmentSlot.HEAD, controller.m_6844_(EquipmentSlot.HEAD).m_41777_()),
                Pair.of(EquipmentSlot.CHEST, controller.m_6844_(EquipmentSlot.CHEST).m_41777_()),
                Pair.of(EquipmentSlot.LEGS, controller.m_6844_(EquipmentSlot.LEGS).m_41777_()),
                Pair.of(EquipmentSlot.FEET, controller.m_6844_(EquipmentSlot.FEET).m_41777_())));
        for (ServerPlayer observer : controller.m_20194_().m_6846_().m_11314_()) {
            if (!observer.m_20148_().equals(controller.m_20148_()))
                observer.f_8906_.m_9829_(actual);
        }
    }

    private static void hideFullHostEquipment(ServerPlayer host) {
        ClientboundSetEquipmentPacket empty = new ClientboundSetEquipmentPacket(host.m_19879_(), List.of(
                Pair.of(EquipmentSlot.MAINHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.OFFHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.HEAD, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.CHEST, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.LEGS, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.FEET, ItemStack.f_41583_)));
        host.m_284548_().m_7726_().m_8394_(host, empty);
    }

    private static void hideFullHostEquipment(Mob host) {
        ClientboundSetEquipmentPacket empty = new ClientboundSetEquipmentPacket(host.m_19879_(), List.of(
                Pair.of(EquipmentSlot.MAINHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.OFFHAND, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.HEAD, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.CHEST, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.LEGS, ItemStack.f_41583_),
                Pair.of(EquipmentSlot.FEET, ItemStack.f_41583_)));
        ((ServerLevel) host.m_9236_()).m_7726_().m_8394_(host, empty);
    }

    public static void sendFullSymbioteToggle() {
        // Before the channel exists, the request is dropped silently.
        if (channel != null)
            sendToServerSafely(new FullSymbioteTogglePacket());
    }

    public static void sendAdaptivePowerMode(boolean symbioteMode) {
        if (channel != null)
            sendToServerSafely(new AdaptivePowerModePacket(symbioteMode));
    }

    private static void receiveAdaptivePowerMode(ServerPlayer controller, boolean symbioteMode) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Only acts when the bond's host is a player and adaptive powers were recorded for this
        // controller. A rejected request gets no state reply.
        if (bond == null || !(find(controller.m_20194_(), bond.hostId) instanceof ServerPlayer host) || !ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_()))
            return;
        ADAPTIVE_SYMBIOTE_POWER_MODES.put(controller.m_20148_(), symbioteMode);
        if (symbioteMode) {
            suspendAdaptiveHostPowers(controller);
            prepareFsangFullForm(controller, bond.morphId);
        } else {
            runAsHost(controller, "superpower remove fsang_secondary:symbiote_natural");
            resumeAdaptiveHostPowers(controller, host);
            // Leaving symbiote mode while still fully transformed reasserts the transform score
            // after the host powers come back.
            if (FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 1");
            }
        }
        // Echoes the accepted mode so the client mirrors the server's value.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new AdaptivePowerModeStatePacket(symbioteMode));
    }

    private static void receiveFullSymbioteToggle(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null)
            return;
        /* Ten or more bell rings block the toggle. */
        BellWeaknessState bellWeakness = BELL_WEAKNESSES.get(controller.m_20148_());
        if (bellWeakness != null && bellWeakness.rings() >= 10)
            return;
        // For an arachnid host with a unique controller, the toggle is refused while the suit is
        // active or when manual control is off.
        if (find(controller.m_20194_(), bond.hostId) instanceof ServerPlayer arachnidHost
                && hasArachnidDna(arachnidHost) && ARACHNID_UNIQUE_CONTROLLERS.contains(controller.m_20148_())
                && (isFsangSymbioteSuitActive(arachnidHost) || !MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())))
            return;
        // Roaming and head modes must be left before a full-body toggle.
        if (ROAMING_MODES.contains(controller.m_20148_()) || HEAD_MODES.containsKey(controller.m_20148_()))
            return;
        Entity entity = find(controller.m_20194_(), bond.hostId);
        if (entity instanceof LivingEntity livingHost)
            clearPartialForm(controller.m_20148_(), livingHost);
        if (entity instanceof Mob mobHost) {
            receiveFullMobToggle(controller, bond, mobHost);
            return;
        }
        if (!(entity instanceof ServerPlayer host))
            return;
        boolean transforming = !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
        if (!transforming) {
            beginFullBodyRevert(controller, host);
            return;
        }
        int type = symbioteTypeNumber(bond.morphId);
        // A morph without a positive type number aborts before any controller state is changed.
        if (type < 1)
            return;
        // The controller is placed on the host and its flags reset before the form is prepared.
        // The later steps assume this position and state.
        controller.m_8999_(host.m_284548_(), host.m_20185_(), host.m_20186_(), host.m_20189_(), host.m_146908_(), host.m_146909_());
        controller.m_20331_(false);
        controller.m_6842_(false);
        controller.m_20242_(false);
        controller.f_19794_ = false;
        controller.m_6210_();
        if (ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) {
            // When no mode was ever chosen, symbiote mode is assumed.
            boolean symbioteMode = ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true);
            if (symbioteMode)
                suspendAdaptiveHostPowers(controller);
            else
                resumeAdaptiveHostPowers(controller, host);
            channel.send(PacketDistributor.PLAYER.with(() -> controller), new AdaptivePowerModeStatePacket(symbioteMode));
        }
        prepareFsangFullForm(controller, bond.morphId);
        showFullSymbioteInventory(controller);
        // The host is marked full only after the pending-transform deadline is set, two ticks
        // ahead.
        PENDING_FULL_TRANSFORMS.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 2L);
        FULL_SYMBIOTE_HOSTS.add(host.m_20148_());
        applyFullTransformationBuffs(controller);
        // The controller and the host each get their own view of the same transform.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new FullBodyStatePacket(true, true, controller.m_19879_(), false));
        channel.send(PacketDistributor.PLAYER.with(() -> host), new FullBodyStatePacket(true, false, controller.m_19879_(), false));
    }

    private static void receiveFullMobToggle(ServerPlayer controller, Bond bond, Mob host) {
        // The same membership test as the player path, but the revert goes through the
        // mob-specific routine.
        boolean transforming = !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
        if (!transforming) {
            beginFullMobRevert(controller, host);
            return;
        }
        int type = symbioteTypeNumber(bond.morphId);
        if (type < 1)
            return;
        controller.m_8999_((ServerLevel) host.m_9236_(), host.m_20185_(), host.m_20186_(), host.m_20189_(), host.m_146908_(), host.m_146909_());
        controller.m_20331_(false);
        controller.m_6842_(false);
        controller.m_20242_(false);
        controller.f_19794_ = false;
        controller.m_6210_();
        prepareFsangFullForm(controller, bond.morphId);
        showFullSymbioteInventory(controller);
        PENDING_FULL_TRANSFORMS.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 2L);
        FULL_SYMBIOTE_HOSTS.add(host.m_20148_());
        // Observers are told to render the controller again.
        setControllerRenderHiddenFromObservers(controller, false);
        if (host instanceof Horse) {
            /* The horse suit grows in over the next 40 ticks. */
            HORSE_SUIT_GROWTH_ENDS.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 40L);
            host.m_6842_(true);
        } else {
            host.m_6842_(true);
        }
        applyFullTransformationBuffs(controller);
        // The horse flag and tint are sent only for horses; any other mob gets a tint of 0.
        channel.send(PacketDistributor.PLAYER.with(() -> controller),
                new FullBodyStatePacket(true, true, controller.m_19879_(), false,
                        host instanceof Horse, host instanceof Horse ? fsangTweaksSymbioteTint(controller, bond.morphId) : 0));
        if (host instanceof Horse)
            channel.send(PacketDistributor.ALL.noArg(), new HorseSuitStatePacket(
                    controller.m_19879_(),
                    host.m_19879_(),
                    true,
                    fsangTweaksSymbioteTint(controller, bond.morphId),
                    isVenomMorph(bond.morphId),
                    false,
                    false,
                    false,
                    host.m_146908_()));
    }
}
