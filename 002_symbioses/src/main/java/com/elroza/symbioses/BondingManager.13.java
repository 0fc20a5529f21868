package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {

    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_BACKUPS = new HashMap<>();
    private static final Map<UUID, UUID> INVENTORY_SWITCH_HOSTS = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_HOST_BACKUPS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_SYMBIOTE_SLOTS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_HOST_SLOTS = new HashMap<>();
    /**
     * This set is keyed by host id, unlike the other maps here, which are keyed by controller id.
     * A host leaves it when its mob swap deactivates.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> HOST_CONTROL_TAKEOVERS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_TRANSFORMS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_REVERTS = new HashMap<>();
    private static final Map<UUID, Long> HORSE_SUIT_GROWTH_ENDS = new HashMap<>();
    private static final Set<UUID> HORSE_RIDER_MOTION_CONTROLLERS = new HashSet<>();
    private static final Map<UUID, Long> HORSE_RIDER_MOTION_STARTED = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Set<UUID> FORCED_HEALTH_REVERTS = new HashSet<>();
    private static final Map<UUID, Long> HEALING_SYMBIOTES = new HashMap<>();
    private static SimpleChannel channel;

    /**
     * This is a server-to-client packet. Its single boolean is handed to the client's adaptive
     * power mode on the main thread.
     */
    public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModeStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.symbioteMode);
        }

        static AdaptivePowerModeStatePacket decode(FriendlyByteBuf buffer) {
            return new AdaptivePowerModeStatePacket(buffer.readBoolean());
        }

        static void handle(AdaptivePowerModeStatePacket packet, Supplier<NetworkEvent.Context> routingContext) {
            NetworkEvent.Context messageContext = routingContext.get();
            messageContext.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(packet.symbioteMode));
            messageContext.setPacketHandled(true);
        }
    }

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable,
                        boolean hadNoGravity, boolean hadNoPhysics,
                        ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition,
                        float originalYaw, float originalPitch) {
    }

    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick,
                                 boolean previousAttack, boolean previousUse) {
    }

    public record HostControlPacket(boolean active, ControlPacket controls, float yaw,
                                    float pitch) {
        static void encode(HostControlPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            ControlPacket.encode(packet.controls, buffer);
            buffer.writeFloat(packet.yaw);
            buffer.writeFloat(packet.pitch);
        }

        static HostControlPacket decode(FriendlyByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so these reads follow the order
            // encode writes them: active, controls, yaw, pitch. Reordering either side changes the
            // wire format.
            return new HostControlPacket(buffer.readBoolean(), ControlPacket.decode(buffer),
                    buffer.readFloat(), buffer.readFloat());
        }

        static void handle(HostControlPacket packet, Supplier<NetworkEvent.Context> routingContext) {
            NetworkEvent.Context messageContext = routingContext.get();
            messageContext.enqueueWork(() -> SymbiosesClient.updateHostControls(
                    packet.active, packet.controls, packet.yaw, packet.pitch));
            messageContext.setPacketHandled(true);
        }
    }

    /**
     * This is per-tick upkeep for a player controlling a mob host. It handles the pending
     * transform and revert deadlines, pins the host to the controller's position and rotation, and
     * for horses syncs riders and suit state.
     */
    private static void tickFullMobSwap(MinecraftServer server, ServerPlayer controller, Mob host) {
        updateUnbondHold(controller, false);
        ControlState input = CONTROLS.get(controller.m_20148_());
        // A horse host can be fed by holding use with an edible item while it is hurt.
        if (host instanceof Horse && input != null && input.packet.use()
                && controller.m_21205_().m_41614_()
                && host.m_21223_() < host.m_21233_()) {
            tickEating(controller, host, controller.m_21205_());
        } else if (input == null || !input.packet.use()) {
            cancelEating(controller, host);
        }
        Long activationTick = PENDING_FULL_TRANSFORMS.get(controller.m_20148_());
        if (activationTick != null && server.m_129921_() >= activationTick) {
            // Horse hosts never get the transform score, but the pending entry is cleared either
            // way so activation happens once.
            if (!(host instanceof Horse)) {
                runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 1");
            }
            PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
        }
        Long revertTick = PENDING_FULL_REVERTS.get(controller.m_20148_());
        if (revertTick != null && server.m_129921_() >= revertTick) {
            deactivateFullMobSwap(controller, host);
            // Returning skips the host upkeep below, which would otherwise re-hide and re-lock the
            // host that was just released.
            return;
        } else if (controller.m_21223_() <= 1.0F
                && !PENDING_FULL_REVERTS.containsKey(controller.m_20148_())) {
            controller.m_20331_(true);
            FORCED_HEALTH_REVERTS.add(controller.m_20148_());
            beginFullMobRevert(controller, host);
        }
        host.m_21557_(true);
        if (host instanceof Horse) {
            Long growthEnd = HORSE_SUIT_GROWTH_ENDS.get(controller.m_20148_());
            host.m_6842_(true);
            if (growthEnd == null || server.m_129921_() >= growthEnd) {
                HORSE_SUIT_GROWTH_ENDS.remove(controller.m_20148_());
            }
        } else {
            host.m_6842_(true);
        }
        host.m_20331_(true);
        host.m_20242_(true);
        host.f_19794_ = true;
        host.m_20256_(Vec3.f_82478_);
        host.m_6034_(controller.m_20185_(), controller.m_20186_(), controller.m_20189_());
        host.m_146922_(controller.m_146908_());
        host.m_5616_(controller.m_6080_());
        host.m_146926_(controller.m_146909_());
        if (host instanceof Horse horse) {
            horse.m_20256_(controller.m_20184_());
            // Keep every rider seated on the horse suit and moving with the controller.
            for (Entity passenger : horse.m_20197_()) {
                horse.m_7332_(passenger);
                passenger.m_20256_(controller.m_20184_());
                passenger.f_19864_ = true;
            }
        }
        if (host instanceof Horse) {
            NATIVE_CLIMB_STATES.remove(controller.m_20148_());
            controller.m_20242_(false);
            controller.f_19794_ = false;
            setHorseSuitBoundingBox(controller);
            applyHorseSuitMovement(controller);
        }
        // Equipment is hidden again every 5 ticks rather than every tick.
        if (server.m_129921_() % 5 == 0) {
            // Equipment stays visible while the horse suit is still growing.
            boolean horseGrowthActive = host instanceof Horse
                    && server.m_129921_() < HORSE_SUIT_GROWTH_ENDS
                    .getOrDefault(controller.m_20148_(), Long.MIN_VALUE).longValue();
            if (!horseGrowthActive) {
                hideFullHostEquipment(host);
            }
        }
        if (host instanceof Horse && server.m_129921_() % 2 == 0) {
            Bond bond = BONDS.get(controller.m_20148_());
            int tint = bond == null ? 1315860
                    : fsangTweaksSymbioteTint(controller, bond.morphId());
            ControlState control = CONTROLS.get(controller.m_20148_());
            // Input counts as fresh for 10 ticks. For example, a packet at tick 500 keeps counting
            // through tick 510.
            boolean freshControl = control != null
                    && server.m_129921_() - control.lastPacketTick <= 10L;
            // Because && binds tighter than ||, controller velocity above 0.001 counts as moving
            // even when no fresh control packet has arrived.
            boolean moving = freshControl && (control.packet.forward() || control.packet.back()
                    || control.packet.left() || control.packet.right())
                    || controller.m_20184_().m_165925_() > 0.001;
            // Sprinting or being off the ground also counts without fresh input. Only the sprint
            // key needs a packet from the last 10 ticks.
            boolean riderMotion = controller.m_20142_()
                    || freshControl && control.packet.sprint()
                    || !controller.m_20096_();
            if (riderMotion) {
                HORSE_RIDER_MOTION_CONTROLLERS.add(controller.m_20148_());
                // putIfAbsent keeps the first start tick, so the 200-tick check measures the whole
                // run. These checks run only on even ticks.
                HORSE_RIDER_MOTION_STARTED.putIfAbsent(controller.m_20148_(), (long) server.m_129921_());
            } else if (HORSE_RIDER_MOTION_CONTROLLERS.remove(controller.m_20148_())) {
                // Riders that endured at least 200 ticks of motion get a short effect when it stops.
                Long started = HORSE_RIDER_MOTION_STARTED.remove(controller.m_20148_());
                // For example, motion from tick 1000 to tick 1200 qualifies. The effect lasts 20
                // ticks at amplifier 0.
                if (started != null && server.m_129921_() - started >= 200L) {
                    for (Entity passenger : host.m_20197_()) {
                        if (passenger instanceof LivingEntity living) {
                            living.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 20, 0));
                        }
                    }
                }
            }
            channel.send(PacketDistributor.ALL.noArg(), new HorseSuitStatePacket(
                    controller.m_19879_(), host.m_19879_(), true,
                    tint, bond != null && isVenomMorph(bond.morphId()), moving,
                    controller.m_20142_(), riderMotion, host.m_146908_()));
        }
    }

    public static boolean mustKeepHorseSuitHostVisible(Horse horse) {
        if (horse != null && !horse.m_9236_().f_46443_ && FULL_SYMBIOTE_HOSTS.contains(horse.m_20148_())) {
            // This answers from the first bond that names this horse as host. Later bonds for the
            // same horse are not consulted.
            for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
                if (!entry.getValue().hostId().equals(horse.m_20148_())) {
                    continue;
                }
                Long end = HORSE_SUIT_GROWTH_ENDS.get(entry.getKey());
                // The host stays visible only while the server tick is before the recorded end. No
                // end or no server gives false.
                return end != null && horse.m_20194_() != null && horse.m_20194_().m_129921_() < end;
            }
            return false;
        }
        return false;
    }

    private static void beginFullMobRevert(ServerPlayer controller, Mob host) {
        if (!PENDING_FULL_REVERTS.containsKey(controller.m_20148_())) {
            // Dropping a pending activation keeps a transform from firing after the revert has
            // started.
            PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
            runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
            // The revert runs 18 ticks after it begins. If it begins at tick 1000, deactivation
            // happens on the first tick at or after 1018. The containsKey guard stops repeated
            // calls from pushing the deadline back.
            PENDING_FULL_REVERTS.put(controller.m_20148_(),
                    controller.m_20194_().m_129921_() + 18L);
        }
    }

    private static void deactivateFullMobSwap(ServerPlayer controller, Mob host) {
        clearHalfFace(controller, host);
        PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
        PENDING_FULL_REVERTS.remove(controller.m_20148_());
        HORSE_SUIT_GROWTH_ENDS.remove(controller.m_20148_());
        HORSE_RIDER_MOTION_CONTROLLERS.remove(controller.m_20148_());
        HORSE_RIDER_MOTION_STARTED.remove(controller.m_20148_());
        FULL_SYMBIOTE_HOSTS.remove(host.m_20148_());
        if (host instanceof Horse) {
            // A host id of -1 with every flag false marks this controller's horse suit as
            // inactive.
            channel.send(PacketDistributor.ALL.noArg(),
                    new HorseSuitStatePacket(controller.m_19879_(), -1, false,
                            0, false, false, false, false, 0F));
        }
        if (host instanceof Horse) {
            clearHorseSuitMovement(controller);
        }
        // This is read before the buffs are removed and clamped to at least 1.0, so a forced
        // revert never restores a value below 1.0.
        float symbioteHealth = Math.max(1.0F, controller.m_21223_());
        removeFullTransformationBuffs(controller);
        // Only forced reverts restore this value and enter HEALING_SYMBIOTES. A scheduled revert
        // leaves the value as it is after the buffs are removed.
        if (FORCED_HEALTH_REVERTS.remove(controller.m_20148_())) {
            controller.m_21153_(symbioteHealth);
            HEALING_SYMBIOTES.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 10L);
        }
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        savePrivateInventory(controller);
        showMobHostInventory(controller);
        host.m_7678_(controller.m_20185_(), controller.m_20186_(), controller.m_20189_(),
                controller.m_146908_(), controller.m_146909_());
        host.m_21557_(false);
        host.m_6842_(false);
        host.m_20331_(false);
        host.m_20242_(false);
        host.f_19794_ = false;
        host.m_6210_();
        controller.m_6842_(true);
        controller.m_20331_(true);
        controller.m_20242_(true);
        controller.f_19794_ = true;
        parkController(controller, host);
        setControllerRenderHiddenFromObservers(controller, false);
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new FullBodyStatePacket(false,
                true, controller.m_19879_(), false));
    }

    /**
     * This is per-tick upkeep for a player host. Unless a takeover is active the host follows the
     * controller; during a takeover the controller follows the host.
     */
    private static void tickFullBodySwap(MinecraftServer server, ServerPlayer controller,
                                         ServerPlayer host) {
        // The host is hidden from observers again every 20 ticks.
        if (server.m_129921_() % 20 == 0) {
            setControllerRenderHiddenFromObservers(host, true);
        }
        Long activationTick = PENDING_FULL_TRANSFORMS.get(controller.m_20148_());
        if (activationTick != null && server.m_129921_() >= activationTick) {
            runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 1");
            PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
            channel.send(
                    PacketDistributor.PLAYER.with(() -> controller),
                    new AdaptivePowerModeStatePacket(ADAPTIVE_SYMBIOTE_POWER_MODES
                            .getOrDefault(controller.m_20148_(), true).booleanValue()));
        }
        Long revertTick = PENDING_FULL_REVERTS.get(controller.m_20148_());
        if (revertTick != null && server.m_129921_() >= revertTick) {
            deactivateFullBodySwap(controller, host, false);
            return;
        } else if (!PENDING_FULL_REVERTS.containsKey(controller.m_20148_())) {
            runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 1");
        }
        if (ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) {
            copyFsangFlightSpeed(host, controller);
        } else if (!controller.f_8941_.m_9290_().m_46408_()) {
            controller.m_150110_().f_35936_ = false;
            controller.m_150110_().f_35935_ = false;
            controller.m_6885_();
        }
        if (controller.m_21223_() <= 1.0F
                && !PENDING_FULL_REVERTS.containsKey(controller.m_20148_())) {
            controller.m_20331_(true);
            FORCED_HEALTH_REVERTS.add(controller.m_20148_());
            beginFullBodyRevert(controller, host);
        }
        // A takeover lasts while its stored deadline tick is later than now. A missing entry reads
        // as 0, which means no takeover.
        boolean hostTakeover =
                HOST_CONTROL_TAKEOVERS.getOrDefault(controller.m_20148_(), 0L).longValue()
                        > server.m_129921_();
        host.m_6842_(!hostTakeover);
        host.m_20331_(true);
        host.m_20242_(!hostTakeover);
        host.f_19794_ = !hostTakeover;
        if (!hostTakeover) {
            host.m_20256_(Vec3.f_82478_);
        }
        controller.m_36324_()
                .m_38705_(host.m_36324_().m_38702_());
        controller.m_36324_()
                .m_38717_(host.m_36324_().m_38722_());
        controller.m_36324_().m_150378_(0.0F);
        if (hostTakeover) {
            // While the host has taken over, the controller follows the host instead.
            host.m_6210_();
            controller.m_6842_(true);
            controller.m_20331_(true);
            controller.m_20242_(true);
            controller.f_19794_ = true;
            controller.m_8999_(host.m_284548_(), host.m_20185_(), host.m_20186_(), host.m_20189_(),
                    host.m_146908_(), host.m_146909_());
            controller.m_20256_(Vec3.f_82478_);
            channel.send(PacketDistributor.PLAYER.with(() -> host),
                    new HostControlPacket(false, ControlPacket.IDLE, host.m_146908_(),
                            host.m_146909_()));
        } else {
            host.m_8999_(controller.m_284548_(), controller.m_20185_(), controller.m_20186_(),
                    controller.m_20189_(), controller.m_146908_(), controller.m_146909_());
            deactivateControllerHitbox(host);
            channel.send(PacketDistributor.PLAYER.with(() -> host),
                    new HostControlPacket(true, ControlPacket.IDLE, controller.m_146908_(),
                            controller.m_146909_()));
        }
        // Host state and equipment hiding are resent every 5 ticks.
        if (server.m_129921_() % 5 == 0) {
            sendHostState(controller, host);
            hideFullHostEquipment(host);
            hideControllerEquipmentFromObservers(controller);
        }
    }

    private static void beginFullBodyRevert(ServerPlayer controller, ServerPlayer host) {
        if (!PENDING_FULL_REVERTS.containsKey(controller.m_20148_())) {
            PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
            runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
            PENDING_FULL_REVERTS.put(controller.m_20148_(),
                    controller.m_20194_().m_129921_() + 18L);
        }
    }

    private static void toggleInventorySuitUpSwitch(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        Entity target = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        // Only a bonded player host that is in Suit Up mode can share its inventory.
        if (!(target instanceof ServerPlayer host)) {
            controller.m_213846_(Component.m_237113_(
                    "Inventory Suit-up Switch requires a player host.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
            controller.m_213846_(Component.m_237113_(
                    "Inventory Suit-up Switch requires Suit Up mode.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        // A second toggle while a switch is open ends it instead of starting another.
        if (INVENTORY_SWITCH_BACKUPS.containsKey(controller.m_20148_())) {
            finishInventorySuitUpSwitch(controller, host);
            controller.m_213846_(Component.m_237113_("Returned to Symbiote inventory."));
            return;
        }
        ListTag symbioteInventory = controller.m_150109_()
                .m_36026_(new ListTag()).m_6426_();
        // The controller's own inventory, the host id, the host inventory and both selected slots
        // are all stored before the host's items are loaded. Finishing can then restore either
        // side.
        INVENTORY_SWITCH_BACKUPS.put(controller.m_20148_(), symbioteInventory);
        INVENTORY_SWITCH_HOSTS.put(controller.m_20148_(), host.m_20148_());
        INVENTORY_SWITCH_HOST_BACKUPS.put(controller.m_20148_(),
                host.m_150109_().m_36026_(new ListTag()).m_6426_());
        INVENTORY_SWITCH_SYMBIOTE_SLOTS.put(controller.m_20148_(),
                controller.m_150109_().f_35977_);
        INVENTORY_SWITCH_HOST_SLOTS.put(controller.m_20148_(),
                host.m_150109_().f_35977_);
        controller.m_150109_().m_36035_(host.m_150109_().m_36026_(new ListTag()).m_6426_());
        controller.m_150109_().f_35977_ = host.m_150109_().f_35977_;
        controller.f_36095_.m_38946_();
        controller.m_213846_(Component.m_237113_("Using host inventory."));
    }

    private static void finishInventorySuitUpSwitch(ServerPlayer controller,
                                                    ServerPlayer expectedHost) {
        // All five entries are removed before any check, so a missing host still ends the switch
        // instead of leaving it half open.
        ListTag backup = INVENTORY_SWITCH_BACKUPS.remove(controller.m_20148_());
        UUID hostId = INVENTORY_SWITCH_HOSTS.remove(controller.m_20148_());
        ListTag hostBackup = INVENTORY_SWITCH_HOST_BACKUPS.remove(controller.m_20148_());
        Integer symbioteSlot = INVENTORY_SWITCH_SYMBIOTE_SLOTS.remove(controller.m_20148_());
        Integer hostSlot = INVENTORY_SWITCH_HOST_SLOTS.remove(controller.m_20148_());
        // The stored host id takes precedence. The passed host is used only when no id was
        // recorded.
        Entity found = hostId == null ? expectedHost : find(controller.m_20194_(), hostId);
        // Without a backup or an online player host, neither inventory is changed.
        if (backup == null || !(found instanceof ServerPlayer host)) {
            return;
        }
        ListTag activeInventory = controller.m_150109_().m_36026_(new ListTag()).m_6426_();
        // If the Symbiote inventory is already back in place, return the saved host snapshot
        // instead of handing the Symbiote's items to the host.
        boolean controllerWasRestoredEarly = activeInventory.equals(backup);
        host.m_150109_().m_36035_((controllerWasRestoredEarly && hostBackup != null
                ? hostBackup : activeInventory).m_6426_());
        host.m_150109_().f_35977_ = controllerWasRestoredEarly && hostSlot != null
                ? hostSlot.intValue() : controller.m_150109_().f_35977_;
        host.f_36095_.m_38946_();
        controller.m_150109_().m_36035_(backup);
        // Without a saved slot the controller keeps its current selection.
        if (symbioteSlot != null) {
            controller.m_150109_().f_35977_ = symbioteSlot;
        }
        controller.f_36095_.m_38946_();
    }
}
