package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}
    private record FlightBackup(boolean mayfly, boolean flying) {}
    private record MiningProgress(BlockPos pos, float progress, int breakerId) {}
    /**
     * Bonds are keyed by controller, and each holds the host id plus the flags, morph, held item
     * and location to put back when the bond ends.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, Long> HEAD_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> TENDRIL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, MiningProgress> MINING = new HashMap<>();
    /**
     * Holds host ids, not controller ids. It is checked with bond.hostId(), and a host in this set
     * blocks head and roaming mode.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    /** Controller -> spawned symbiote head entity. */
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    /** Controller -> full-suit tendril length percent. */
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();
    /**
     * Any non-zero value here blocks head mode for that controller.
     */
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Map<UUID, RoamingMineState> ROAMING_MINES = new HashMap<>();
    private static final Map<UUID, BlockPos> ROAMING_INTERACTION_TARGETS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_INTERACTION_DEADLINES = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, FlightBackup> ROAMING_FLIGHT_BACKUPS = new HashMap<>();
    private static final Set<UUID> ROAMING_LATCHED_TENDRILS = new HashSet<>();
    /**
     * Keyed by host. Roaming entry removes the host from this set.
     */
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static SimpleChannel channel;

    /**
     * The wire order is a boolean, then an int, and decode must read in the same order. The entity
     * id is -1 when the head is dismissed.
     */
    public record HeadModeStatePacket(boolean active, int entityId) {
        static void encode(HeadModeStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.entityId);
        }

        static HeadModeStatePacket decode(FriendlyByteBuf buffer) {
            return new HeadModeStatePacket(buffer.readBoolean(), buffer.readInt());
        }

        static void handle(HeadModeStatePacket packet, Supplier<NetworkEvent.Context> source) {
            var context = source.get();
            // The client-side update is queued with enqueueWork instead of running directly in the
            // network handler.
            context.enqueueWork(() -> SymbiosesClient.setHeadMode(packet.active, packet.entityId));
            context.setPacketHandled(true);
        }
    }

    public record HeadModeTogglePacket() {
        static void encode(HeadModeTogglePacket packet, FriendlyByteBuf buffer) {}

        static HeadModeTogglePacket decode(FriendlyByteBuf buffer) {
            return new HeadModeTogglePacket();
        }

        static void handle(HeadModeTogglePacket packet, Supplier<NetworkEvent.Context> source) {
            var context = source.get();
            var controller = context.getSender();
            // A packet with no sending player is still marked handled but does nothing.
            if (controller != null) {
                context.enqueueWork(() -> toggleHeadMode(controller));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * The controls are written between the flag and the two angles, so encode and decode must keep
     * this exact order.
     */
    public record HostControlPacket(boolean active, ControlPacket controls, float yaw, float pitch) {
        static void encode(HostControlPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            ControlPacket.encode(packet.controls, buffer);
            buffer.writeFloat(packet.yaw);
            buffer.writeFloat(packet.pitch);
        }

        static HostControlPacket decode(FriendlyByteBuf buffer) {
            return new HostControlPacket(buffer.readBoolean(), ControlPacket.decode(buffer),
                    buffer.readFloat(), buffer.readFloat());
        }

        static void handle(HostControlPacket packet, Supplier<NetworkEvent.Context> source) {
            var context = source.get();
            context.enqueueWork(() -> SymbiosesClient.updateHostControls(
                    packet.active, packet.controls, packet.yaw, packet.pitch));
            context.setPacketHandled(true);
        }
    }

    public record RoamingModeStatePacket(boolean active) {
        static void encode(RoamingModeStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
        }

        static RoamingModeStatePacket decode(FriendlyByteBuf buffer) {
            return new RoamingModeStatePacket(buffer.readBoolean());
        }

        static void handle(RoamingModeStatePacket packet, Supplier<NetworkEvent.Context> source) {
            var context = source.get();
            context.enqueueWork(() -> SymbiosesClient.setRoamingMode(packet.active));
            context.setPacketHandled(true);
        }
    }

    private static void clearMining(ServerPlayer controller) {
        // The entry is removed first, so a second call finds nothing and returns early.
        var progress = MINING.remove(controller.m_20148_());
        if (progress == null || controller.m_284548_() == null) {
            return;
        }
        // A stage of -1 removes the crack overlay shown for this breaker id.
        controller.m_284548_().m_6801_(progress.breakerId, progress.pos, -1);
        var bond = BONDS.get(controller.m_20148_());
        // Only a player host has a connection, so only a player host gets the matching clear
        // packet.
        if ((bond == null ? null : find(controller.m_20194_(), bond.hostId())) instanceof ServerPlayer host) {
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(controller.m_19879_(), progress.pos, -1));
        }
    }

    private static void sendHostState(ServerPlayer controller, ServerPlayer host) {
        // Sends hotbar slots 0 to 8 only.
        var items = new ArrayList<ItemStack>(9);
        for (int slot = 0; slot < 9; slot++) {
            items.add(host.m_150109_().m_8020_(slot).m_41777_());
        }
        channel.send(PacketDistributor.PLAYER.with(() -> controller),
                new HostStatePacket(items, host.m_150109_().f_35977_,
                        host.m_36324_().m_38702_(), host.m_36403_(0.5F)));
    }

    /** Spawns or dismisses the symbiote head of a bonded controller. */
    private static void toggleHeadMode(ServerPlayer controller) {
        var bond = BONDS.get(controller.m_20148_());
        // Head mode needs a bond, a host that is not a full symbiote, no roaming, and a partial
        // form of 0.
        if (bond == null || FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                || ROAMING_MODES.contains(controller.m_20148_())
                || PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0) != 0) {
            return;
        }
        // A previous head id means the call dismisses. Removing it first means a repeated toggle
        // takes the spawn branch.
        var headId = HEAD_MODES.remove(controller.m_20148_());
        if (headId != null) {
            resetInventorySuitUpSwitch(controller);
            // The private inventory and curios are saved before the host inventory is shown again,
            // so the head-mode contents are not overwritten.
            savePrivateInventory(controller);
            savePrivateCurios(controller);
            var head = find(controller.m_20194_(), headId);
            if (head != null) {
                head.m_146870_();
            }
            var host = find(controller.m_20194_(), bond.hostId());
            if (host instanceof ServerPlayer hostPlayer) {
                showHostInventory(controller, hostPlayer);
            } else if (hasTemporaryIllagerInventory(host)) {
                showMobHostInventory(controller);
            }
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new HeadModeStatePacket(false, -1));
        } else {
            var host = find(controller.m_20194_(), bond.hostId());
            if (host instanceof LivingEntity livingHost && livingHost.m_6084_()) {
                if (hasTemporaryIllagerInventory(host)) {
                    saveMobHostInventory(controller);
                }
                var head = (SymbioteHeadEntity) Symbioses.SYMBIOTE_HEAD.get().m_20615_(host.m_9236_());
                // If spawning gives null, nothing is recorded and the client gets no state packet.
                if (head != null) {
                    head.setOwner(controller.m_20148_());
                    head.setHostEntityId(host.m_19879_());
                    // Only a trailing "_symbiote" is stripped. For example, "x_symbiote" becomes
                    // "x" and "x_symbiote_y" is left as it is.
                    head.setSymbioteType(bond.morphId().m_135815_().replaceFirst("_symbiote$", ""));
                    // The value is floored at 1.0, so a controller value of 0 still gives the head
                    // a positive value.
                    head.m_21153_(Math.max(1.0F, controller.m_21223_()));
                    // Place the head just behind the host at eye height.
                    var back = host.m_20154_().m_82490_(-0.65);
                    head.m_7678_(livingHost.m_20185_() + back.f_82479_,
                            livingHost.m_20186_() + livingHost.m_20192_(), livingHost.m_20189_() + back.f_82481_,
                            controller.m_146908_(), controller.m_146909_());
                    ((ServerLevel) host.m_9236_()).m_7967_(head);
                    // The head is recorded only after it has been added to the level, so a failed
                    // spawn leaves no stale entry.
                    HEAD_MODES.put(controller.m_20148_(), head.m_20148_());
                    addBondBonus(controller, HEAD_BOND_COOLDOWNS, 5);
                    showPrivateInventory(controller);
                    showPrivateCurios(controller);
                    channel.send(PacketDistributor.PLAYER.with(() -> controller),
                            new HeadModeStatePacket(true, head.m_19879_()));
                }
            }
        }
    }

    /**
     * Before the channel exists, the toggle is dropped silently.
     */
    public static void sendHeadModeToggle() {
        if (channel != null) {
            sendToServerSafely(new HeadModeTogglePacket());
        }
    }

    private static void toggleRoamingMode(ServerPlayer controller) {
        var bond = BONDS.get(controller.m_20148_());
        // The host must resolve to a living entity that passes the m_6084_ check. Otherwise the
        // toggle does nothing in either direction.
        if (bond == null || HEAD_MODES.containsKey(controller.m_20148_())
                || FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                || !(find(controller.m_20194_(), bond.hostId()) instanceof LivingEntity host) || !host.m_6084_()) {
            return;
        }
        // A true result from remove means roaming was on, so this branch ends it.
        if (ROAMING_MODES.remove(controller.m_20148_())) {
            resetInventorySuitUpSwitch(controller);
            returnCarriedTendrilBlock(controller);
            ROAMING_MINES.remove(controller.m_20148_());
            releaseRoamingItem(controller.m_20148_(), controller);
            clearMining(controller);
            ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
            ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
            ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_());
            // The anchor is released only when one exists.
            if (ROAMING_ANCHORS.containsKey(controller.m_20148_())) {
                releaseRoamingAnchor(controller);
            }
            restoreRoamingFlight(controller);
            clearRoamingTendril(controller, host);
            savePrivateInventory(controller);
            savePrivateCurios(controller);
            if (host instanceof ServerPlayer hostPlayer) {
                showHostInventory(controller, hostPlayer);
            } else if (hasTemporaryIllagerInventory(host)) {
                showMobHostInventory(controller);
            }
            // The parked bonded state is restored: the three flags and the field are set to true
            // before parkController runs.
            controller.m_6842_(true);
            controller.m_20331_(true);
            controller.m_20242_(true);
            controller.f_19794_ = true;
            parkController(controller, host);
            // The controller is made visible to observers again only after parking.
            setControllerRenderHiddenFromObservers(controller, false);
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new RoamingModeStatePacket(false));
        } else {
            ROAMING_MODES.add(controller.m_20148_());
            addBondBonus(controller, TENDRIL_BOND_COOLDOWNS, 5);
            // Remember the flight abilities so they can be restored when roaming ends.
            ROAMING_FLIGHT_BACKUPS.put(controller.m_20148_(), new FlightBackup(
                    controller.m_150110_().f_35936_, controller.m_150110_().f_35935_));
            // Stale roaming state from an earlier session is cleared before the new one starts.
            ROAMING_MINES.remove(controller.m_20148_());
            releaseRoamingItem(controller.m_20148_(), controller);
            ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
            ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
            ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_());
            ROAMING_ANCHORS.remove(controller.m_20148_());
            showPrivateInventory(controller);
            showPrivateCurios(controller);
            // The controller is moved to the host's position and level before its movement flags
            // are relaxed.
            controller.m_8999_((ServerLevel) host.m_9236_(), host.m_20185_(), host.m_20186_(), host.m_20189_(),
                    controller.m_146908_(), controller.m_146909_());
            controller.m_6842_(true);
            controller.m_20331_(true);
            controller.m_20242_(false);
            controller.f_19794_ = false;
            controller.m_6210_();
            // These ability fields are overwritten only after the backup above has captured them.
            controller.m_150110_().f_35936_ = true;
            controller.m_150110_().f_35935_ = true;
            controller.m_6885_();
            // The host stops being player-controlled. A player host is sent IDLE controls with its
            // own angles, so its client stops applying controller input.
            ACTIVE_PLAYER_CONTROLS.remove(host.m_20148_());
            CONTROLS.remove(controller.m_20148_());
            if (host instanceof ServerPlayer hostPlayer) {
                channel.send(PacketDistributor.PLAYER.with(() -> hostPlayer),
                        new HostControlPacket(false, ControlPacket.IDLE,
                                host.m_146908_(), host.m_146909_()));
            }
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new RoamingModeStatePacket(true));
            // Observers stop seeing the controller only after the roaming state packet has been
            // sent.
            setControllerRenderHiddenFromObservers(controller, true);
        }
    }

    /** Turns full-suit tendril mode on or off for a controller bonded to a full symbiote host. */
    private static void toggleFullTendrilMode(ServerPlayer controller) {
        var bond = BONDS.get(controller.m_20148_());
        if (bond == null || !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())) {
            return;
        }
        final boolean active;
        // A true result from remove means the mode was on, so this call turns it off.
        if (FULL_TENDRIL_MODES.remove(controller.m_20148_())) {
            resetInventorySuitUpSwitch(controller);
            returnCarriedTendrilBlock(controller);
            clearFullSuitTendril(controller, controller);
            active = false;
        } else {
            FULL_TENDRIL_MODES.add(controller.m_20148_());
            // Every enable resets the length to 20 percent, which is a reach of 10.4 blocks.
            FULL_TENDRIL_LENGTHS.put(controller.m_20148_(), 20);
            active = true;
        }
        // A null morph counts as not carnage.
        var carnage = bond.morphId() != null && bond.morphId().m_135815_().startsWith("carnage_");
        var packet = new FullTendrilStatePacket(active,
                FULL_TENDRIL_LENGTHS.getOrDefault(controller.m_20148_(), 20), carnage);
        channel.send(PacketDistributor.PLAYER.with(() -> controller), packet);
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller), packet);
        controller.m_213846_(Component.m_237113_(active
                ? "Full Suit Tendril Mode enabled" : "Full Suit Tendril Mode disabled"));
    }

    /** Keeps a grabbed target held at the controller's gaze point while full-suit tendril mode is on. */
    private static void tickFullSuitTendril(ServerPlayer controller, Entity host) {
        if (!FULL_TENDRIL_MODES.contains(controller.m_20148_())) {
            return;
        }
        // A carried block takes priority over any grab, so the grab heartbeat is not checked while
        // carrying.
        var carried = TENDRIL_CARRIED_BLOCKS.get(controller.m_20148_());
        if (carried != null) {
            // A carried block takes over the tendril visual.
            sendCarriedTendrilBlockVisual(controller, controller, true, carried);
            return;
        }
        var grabbedId = FULL_TENDRIL_GRABS.get(controller.m_20148_());
        if (grabbedId == null) {
            return;
        }
        // A missing heartbeat counts as 0, so such a grab is released once the counter passes 100.
        var now = controller.m_20194_().m_129921_();
        if (now - FULL_TENDRIL_GRAB_HEARTBEATS.getOrDefault(controller.m_20148_(), 0L) > 100L) {
            // The client stopped refreshing the grab: release instead of holding forever.
            releaseTendrilTarget(find(controller.m_20194_(), grabbedId));
            FULL_TENDRIL_GRABS.remove(controller.m_20148_());
            FULL_TENDRIL_GRAB_HEARTBEATS.remove(controller.m_20148_());
            clearFullSuitTendril(controller, controller);
            return;
        }
        var grabbed = find(controller.m_20194_(), grabbedId);
        if (grabbed == null || !grabbed.m_6084_() || grabbed == controller || grabbed == controller
                || grabbed.m_9236_() != controller.m_9236_()) {
            releaseTendrilTarget(find(controller.m_20194_(), grabbedId));
            FULL_TENDRIL_GRABS.remove(controller.m_20148_());
            FULL_TENDRIL_GRAB_HEARTBEATS.remove(controller.m_20148_());
            clearFullSuitTendril(controller, controller);
            return;
        }
        var reach = fullTendrilReach(controller);
        var point = controller.m_146892_().m_82549_(controller.m_20154_().m_82490_(reach));
        holdTendrilTarget(grabbed, point);
        // The visual aims at half the grabbed target's height above its position.
        sendFullSuitTendril(controller, controller, grabbed.m_20182_().m_82520_(
                0.0, grabbed.m_20206_() * 0.5, 0.0), -1, false);
    }

    /** Sends the full-suit tendril visual to the body and everyone tracking it. */
    private static void sendFullSuitTendril(ServerPlayer controller, ServerPlayer body,
            Vec3 target, int holdMillis, boolean swing) {
        var bond = BONDS.get(controller.m_20148_());
        if (bond == null) {
            return;
        }
        var tint = fsangTweaksSymbioteTint(controller, bond.morphId());
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> body),
                new RoamingTendrilPacket(body.m_19879_(), target, controller.m_20154_(), tint, 120,
                        holdMillis, body.m_21205_().m_41777_(), swing));
    }

    /** Reach in blocks: 0.5 plus up to 49.5 scaled by the length percent. */
    private static double fullTendrilReach(ServerPlayer controller) {
        // The percent is not clamped here. 20 gives 0.5 + 49.5 × 20 / 100 = 10.4, 100 gives 50.0,
        // and 0 gives 0.5. The division by 100.0 keeps this in floating point.
        return 0.5 + 49.5 * FULL_TENDRIL_LENGTHS.getOrDefault(controller.m_20148_(), 20) / 100.0;
    }

    /** Releases any grabbed target and clears the tendril visual for the body and its trackers. */
    private static void clearFullSuitTendril(ServerPlayer controller, ServerPlayer body) {
        // A grab is released before the visual is cleared. A missing grab still clears the visual.
        var grabbedId = FULL_TENDRIL_GRABS.remove(controller.m_20148_());
        if (grabbedId != null) {
            releaseTendrilTarget(find(controller.m_20194_(), grabbedId));
        }
        FULL_TENDRIL_GRAB_HEARTBEATS.remove(controller.m_20148_());
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> body),
                new RoamingTendrilPacket(body.m_19879_(), Vec3.f_82478_, Vec3.f_82478_, 0, -1, 0,
                        ItemStack.f_41583_, false));
    }

    /** Handles a full-suit tendril action: 0 attacks a target in reach, 1 grabs it, anything else
     *  throws the held target. */
    private static void receiveFullTendrilAction(ServerPlayer controller, FullTendrilActionPacket packet) {
        if (!FULL_TENDRIL_MODES.contains(controller.m_20148_())) {
            return;
        }
        var bond = BONDS.get(controller.m_20148_());
        var body = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        // The body must be a full symbiote host, not just any bonded host.
        if (body == null || !FULL_SYMBIOTE_HOSTS.contains(body.m_20148_())) {
            return;
        }
        var target = controller.m_9236_().m_6815_(packet.entityId());
        if (packet.action() == 0) {
            if (target != null && target.m_6084_() && target != controller && target != controller
                    && target.m_20280_(controller) <= fullTendrilReach(controller) * fullTendrilReach(controller)) {
                // The marker expires 40 counts after the attack.
                FULL_TENDRIL_KILL_MARKERS.put(target.m_20148_(), controller.m_20194_().m_129921_() + 40L);
                controller.m_5706_(target);
                sendFullSuitTendril(controller, controller, target.m_20182_().m_82520_(
                        0.0, target.m_20206_() * 0.5, 0.0), 240, true);
            }
        } else if (packet.action() == 1) {
            if (target != null && target.m_6084_() && target != controller && target != controller
                    && target.m_20280_(controller) <= fullTendrilReach(controller) * fullTendrilReach(controller)) {
                FULL_TENDRIL_GRABS.put(controller.m_20148_(), target.m_20148_());
                // The heartbeat starts at the grab time, so the 100-count timeout is measured from
                // the grab until the client refreshes it.
                FULL_TENDRIL_GRAB_HEARTBEATS.put(controller.m_20148_(), (long) controller.m_20194_().m_129921_());
            }
        } else {
            // Every action other than 0 or 1 throws. The visual is cleared even when nothing was
            // held.
            var releasedId = FULL_TENDRIL_GRABS.remove(controller.m_20148_());
            if (releasedId != null) {
                throwTendrilTarget(controller, find(controller.m_20194_(), releasedId));
            }
            FULL_TENDRIL_GRAB_HEARTBEATS.remove(controller.m_20148_());
            clearFullSuitTendril(controller, controller);
        }
    }

    public static void sendRoamingModeToggle() {
        if (channel != null) {
            sendToServerSafely(new RoamingModeTogglePacket());
        }
    }

    public static void sendFullTendrilModeToggle() {
        if (channel != null) {
            sendToServerSafely(new FullTendrilModeTogglePacket());
        }
    }

    public static void sendHorseKickOff() {
        sendToServerSafely(new HorseKickOffPacket());
    }

    /** Full-suit tendril action: 0 = attack, 1 = grab, anything else = throw the held target. */
    public static void sendFullTendrilAction(int action, int entityId) {
        if (channel != null) {
            sendToServerSafely(new FullTendrilActionPacket(action, entityId));
        }
    }

    /** Tendril length in percent of the maximum reach. */
    public static void sendFullTendrilLength(int percent) {
        if (channel != null) {
            sendToServerSafely(new FullTendrilLengthPacket(percent));
        }
    }

    public static void sendFullTendrilPlace(BlockPos pos, Direction face, Vec3 hit) {
        if (channel != null) {
            sendToServerSafely(new FullTendrilPlacePacket(pos, face, hit));
        }
    }

    public static void sendFullTendrilMine(boolean active, BlockPos pos) {
        if (channel != null) {
            sendToServerSafely(new FullTendrilMinePacket(active, pos));
        }
    }

    public static void sendTendrilBlockCarry(BlockPos pos, Direction face) {
        if (channel != null) {
            sendToServerSafely(new TendrilBlockCarryPacket(pos, face));
        }
    }

}
