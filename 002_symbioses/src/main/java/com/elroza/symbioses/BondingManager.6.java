package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by the controlling player's UUID, and each Bond names its host by UUID. A host is
     * found by scanning these values, so the code assumes one bond per controller.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PARACHUTE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Map<String, Long> EVOKER_SPELL_COOLDOWNS = new HashMap<>();
    private static final Set<UUID> PENDING_UNBONDS = new HashSet<>();
    private static final Map<UUID, BellEjection> PENDING_BELL_EJECTIONS = new HashMap<>();
    private static final Map<MeteorBlockKey, Long> SUPPRESSED_METEOR_SPAWNS = new HashMap<>();
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Every send below goes through this field, so it must be assigned before the first server
     * tick that has a bond.
     */
    private static SimpleChannel channel;

    private static void sendAnchorHostState(ServerPlayer controller, boolean anchored) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Returns quietly when the controller has no bond or when the host is not a player. Mob
        // hosts never receive this packet.
        if (bond == null || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        channel.send(PacketDistributor.PLAYER.with(() -> host), new AnchorHostStatePacket(anchored));
        // Anchoring also resets the host's mirrored controller input to idle.
        if (anchored) {
            channel.send(PacketDistributor.PLAYER.with(() -> host),
                    new HostControlPacket(false, ControlPacket.IDLE, host.m_146908_(), host.m_146909_()));
        }
    }

    /**
     * Immutable. To change any field, a new Bond must be put into BONDS.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId,
                        ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition,
                        float originalYaw, float originalPitch) {}

    /**
     * previousAttack and previousUse let the tick tell a fresh press from a held button.
     * lastPacketTick is what the ten-tick staleness check in prepareAdaptiveHostFlight measures.
     */
    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick,
                                boolean previousAttack, boolean previousUse) {}
    public record AnchorHostStatePacket(boolean anchored) {
        static void encode(AnchorHostStatePacket p, FriendlyByteBuf b) { b.writeBoolean(p.anchored); }
        static AnchorHostStatePacket decode(FriendlyByteBuf b) { return new AnchorHostStatePacket(b.readBoolean()); }
        /**
         * The client update runs through enqueueWork rather than on the network thread, and the
         * packet is marked handled right away.
         */
        static void handle(AnchorHostStatePacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHostAnchored(p.anchored));
            ctx.setPacketHandled(true);
        }
    }

    public record BondStrengthPacket(int percent) {
        static void encode(BondStrengthPacket p, FriendlyByteBuf b) { b.m_130130_(p.percent); }
        static BondStrengthPacket decode(FriendlyByteBuf b) { return new BondStrengthPacket(b.m_130242_()); }
        static void handle(BondStrengthPacket p, Supplier<NetworkEvent.Context> s) {
            NetworkEvent.Context ctx = s.get();
            ctx.enqueueWork(() -> SymbiosesClient.setBondStrength(p.percent));
            ctx.setPacketHandled(true);
        }
    }

    public record HostControlPacket(boolean active, ControlPacket controls, float yaw, float pitch) {
        /**
         * The write order here (active, controls, yaw, pitch) must match decode exactly.
         */
        static void encode(HostControlPacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.active);
            ControlPacket.encode(p.controls, b);
            b.writeFloat(p.yaw);
            b.writeFloat(p.pitch);
        }
        static HostControlPacket decode(FriendlyByteBuf b) {
            // Java evaluates these arguments left to right, so the reads follow the same order as
            // encode.
            return new HostControlPacket(b.readBoolean(), ControlPacket.decode(b), b.readFloat(), b.readFloat());
        }
        static void handle(HostControlPacket p, Supplier<NetworkEvent.Context> f) {
            NetworkEvent.Context ctx = f.get();
            ctx.enqueueWork(() -> SymbiosesClient.updateHostControls(p.active, p.controls, p.yaw, p.pitch));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Holds a ServerLevel reference until the ejection runs, which happens when executeAtTick is
     * reached.
     */
    private record BellEjection(long executeAtTick, Vec3 launch, ServerLevel level, Vec3 pivot, float yaw, float pitch) {}

    // Blocks with menus, block entities or click interactions are not usable as anchors.
    private static boolean isRoamingAnchorSurface(BlockState state, Level level, BlockPos pos) {
        // A block that returns anything from either lookup is refused before its class is even
        // checked.
        if (state.m_60750_(level, pos) != null || level.m_7702_(pos) != null) return false;
        Block block = state.m_60734_();
        return !(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock)
                && !(block instanceof ButtonBlock) && !(block instanceof LeverBlock)
                && !(block instanceof FenceGateBlock) && !(block instanceof BedBlock)
                && !(block instanceof BellBlock) && !(block instanceof NoteBlock)
                && !(block instanceof CakeBlock) && !(block instanceof RespawnAnchorBlock);
    }

    @SubscribeEvent
    public static void roamingBlockBroken(BlockEvent.BreakEvent event) {}

    private static void sendRoamingTendril(ServerPlayer controller, Vec3 target, int travelMs, int holdMs) {
        sendRoamingTendril(controller, target, travelMs, holdMs, false);
    }

    private static void sendRoamingTendril(ServerPlayer controller, BlockPos target, int travelMs, int holdMs) {
        sendRoamingTendril(controller, Vec3.m_82512_(target), travelMs, holdMs, false);
    }

    private static void sendRoamingTendril(ServerPlayer controller, BlockPos target, int travelMs, int holdMs, boolean swinging) {
        sendRoamingTendril(controller, Vec3.m_82512_(target), travelMs, holdMs, swinging);
    }

    /**
     * Sends nothing unless the controller is in ROAMING_MODES, is still bonded, and the host is in
     * the same level object as the controller.
     */
    private static void sendRoamingTendril(ServerPlayer controller, Vec3 target, int travelMs, int holdMs, boolean swinging) {
        if (!ROAMING_MODES.contains(controller.m_20148_())) return;
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null) return;
        Entity host = find(controller.m_20194_(), bond.hostId());
        if (host == null || host.m_9236_() != controller.m_9236_()) return;
        int color = fsangTweaksSymbioteTint(controller, bond.morphId());
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host),
                new RoamingTendrilPacket(host.m_19879_(), target, controller.m_20154_(), color, travelMs, holdMs, controller.m_21205_().m_41777_(), swinging));
    }

    /**
     * A travel time of -1 and a colour of 0 mark this as the clear form of RoamingTendrilPacket.
     */
    private static void clearRoamingTendril(ServerPlayer controller, Entity host) {
        if (host == null || host.m_9236_() != controller.m_9236_()) return;
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host),
                new RoamingTendrilPacket(host.m_19879_(), Vec3.f_82478_, Vec3.f_82478_, 0, -1, 0, ItemStack.f_41583_, false));
    }

    private static void tickRoamingHeadTendrils(MinecraftServer server) {
        // Runs on even ticks only, which halves the rate of these packets.
        if (server.m_129921_() % 2L != 0L) return;
        for (UUID id : ROAMING_MODES) {
            ServerPlayer controller = server.m_6846_().m_11259_(id);
            Bond bond = BONDS.get(id);
            if (controller == null || bond == null) continue;
            Entity host = find(server, bond.hostId());
            if (host == null || host.m_9236_() != controller.m_9236_()) continue;
            // The tip sits 0.7 units out from the controller along the same vector that is sent as
            // the direction.
            Vec3 headTip = controller.m_146892_().m_82549_(controller.m_20154_().m_82490_(0.7D));
            int color = fsangTweaksSymbioteTint(controller, bond.morphId());
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host),
                    new RoamingTendrilPacket(host.m_19879_(), headTip, controller.m_20154_(), color, 80, -1,
                            controller.m_21205_().m_41777_(), false));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Without the phase filter, all of this would run twice per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        tickHostResistance(server);
        refreshPrivateVoiceSpeakers(server);
        tickRejoinMorphRecoveries(server);
        syncNativeSymbioteBodies(server);
        tickHealingSymbiotes(server);
        tickCaptured(server);
        tickRoamingItems(server);
        tickRoamingHeadTendrils(server);
        tickMeteorTraps(server);
        tickPhenethylamine(server);
        tickDeathBars(server);
        tickCodexBonuses(server);
        tickAdaptiveUnlocks(server);
        tickAdaptiveBondPowers(server);
        syncChunkTracking(server);
        // Removal must go through iterator.remove(). Changing BONDS directly while this loop runs
        // throws ConcurrentModificationException on the next step.
        Iterator<Map.Entry<UUID, Bond>> iterator = BONDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Bond> bond = iterator.next();
            ServerPlayer symbiote = server.m_6846_().m_11259_(bond.getKey());
            Entity host = find(server, bond.getValue().hostId());
            // With the controller offline there is no player to restore. Only host-side state is
            // cleared, and a player host is told it is no longer possessed.
            if (symbiote == null) {
                VOICE_ROUTES.remove(bond.getKey());
                if (host instanceof LivingEntity livingHost) {
                    clearPartialForm(bond.getKey(), livingHost);
                    clearEvolutionStrength(livingHost);
                }
                if (host instanceof ServerPlayer hostPlayer) {
                    POSSESSED_PLAYERS.remove(hostPlayer.m_20148_());
                    channel.send(PacketDistributor.PLAYER.with(() -> hostPlayer), new HostPossessedPacket(false, -1));
                }
                iterator.remove();
                cleanupBondState(bond.getKey());
                continue;
            }
            // When the host cannot be found or m_6084_ is false, the controller is restored and
            // the bond is dropped for good.
            if (host == null || !host.m_6084_()) {
                restore(symbiote, true);
                iterator.remove();
                cleanupBondState(bond.getKey());
                continue;
            }
            syncBondedControllerHitbox(symbiote);
            // A grab lasts only while its mode set still holds the controller. The map entry is
            // removed even when nothing was grabbed.
            if (!FULL_TENDRIL_MODES.contains(symbiote.m_20148_())) {
                releaseTendrilTarget(server, FULL_TENDRIL_GRABS.remove(symbiote.m_20148_()));
            }
            if (!ROAMING_MODES.contains(symbiote.m_20148_())) {
                releaseTendrilTarget(server, ROAMING_GRABS.remove(symbiote.m_20148_()));
            }
            if (host instanceof LivingEntity livingHost) {
                applyHostIntegrity(symbiote, livingHost);
                applyBondBenefits(symbiote, livingHost, bond.getValue());
                applySymbioteEvolution(symbiote, livingHost, bond.getValue());
                // Parachute mode caps the fall speed and keeps both bodies under slow falling.
                if (PARACHUTE_CONTROLLERS.contains(symbiote.m_20148_())) {
                    Vec3 velocity = livingHost.m_20184_();
                    // Only downward speeds faster than 0.08 are clamped. Upward and horizontal
                    // motion pass through unchanged.
                    if (velocity.f_82480_ < -0.08D) {
                        livingHost.m_20334_(velocity.f_82479_, -0.08D, velocity.f_82481_);
                    }
                    // The 40-tick effect is renewed every tick, so it never lapses while the mode
                    // is on and runs out about 40 ticks after the mode ends.
                    livingHost.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, true, false, true));
                    symbiote.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, true, false, true));
                }
                // Sent on every 20th tick, and only for living hosts.
                if (server.m_129921_() % 20L == 0L) {
                    channel.send(PacketDistributor.PLAYER.with(() -> symbiote),
                            new BondStrengthPacket(bondPercent(symbiote, bond.getValue())));
                }
            }
            if (host instanceof ServerPlayer hostPlayer) {
                // Roaming mode handles a player host entirely, so none of the control logic below
                // runs for it.
                if (ROAMING_MODES.contains(symbiote.m_20148_())) {
                    tickRoamingMode(symbiote, hostPlayer);
                    continue;
                }
                // The inventory is shared only under manual control, outside head mode and
                // full-symbiote mode.
                if (!HEAD_MODES.containsKey(symbiote.m_20148_())
                        && !FULL_SYMBIOTE_HOSTS.contains(hostPlayer.m_20148_())
                        && MANUAL_SYMBIOTE_CONTROLS.contains(symbiote.m_20148_())) {
                    syncSharedInventory(symbiote, hostPlayer);
                }
                if (server.m_129921_() % 5L == 0L) {
                    if (FULL_SYMBIOTE_HOSTS.contains(hostPlayer.m_20148_())) {
                        hideFullHostEquipment(hostPlayer);
                    } else {
                        hideControllerEquipmentFromHost(hostPlayer, symbiote);
                    }
                }
                // Resent every 20 ticks to keep the host client's possession flag current. The
                // offline branch above sends the false form.
                if (server.m_129921_() % 20L == 0L) {
                    channel.send(PacketDistributor.PLAYER.with(() -> hostPlayer),
                            new HostPossessedPacket(true, symbiote.m_19879_()));
                }
                // Full-body hosts skip the control logic below. Mob hosts in full mode do the same
                // a few lines down.
                if (FULL_SYMBIOTE_HOSTS.contains(hostPlayer.m_20148_())) {
                    tickFullBodySwap(server, symbiote, hostPlayer);
                    tickFullSuitTendril(symbiote, hostPlayer);
                    continue;
                }
            }
            if (host instanceof Mob mobHost && FULL_SYMBIOTE_HOSTS.contains(mobHost.m_20148_())) {
                tickFullMobSwap(server, symbiote, mobHost);
                tickFullSuitTendril(symbiote, mobHost);
                continue;
            }
            enforceHiddenBondedController(symbiote, host);
            if (host instanceof LivingEntity livingHost) {
                ControlState state = CONTROLS.get(symbiote.m_20148_());
                if (state != null && state.packet.use) {
                    // A player host uses its own held item. A mob host uses the controller's.
                    ItemStack held = host instanceof ServerPlayer hostPlayer ? hostPlayer.m_21205_() : symbiote.m_21205_();
                    // When the stack passes m_41614_ and the host is below m_21233_, eating
                    // continues every tick the button is held. Otherwise the item is used only
                    // once, on the press itself.
                    if (held.m_41614_() && livingHost.m_21223_() < livingHost.m_21233_()) {
                        tickEating(symbiote, livingHost, held);
                    } else if (!state.previousUse) {
                        cancelEating(symbiote, livingHost);
                        useSelectedItem(symbiote, livingHost);
                    }
                } else {
                    cancelEating(symbiote, livingHost);
                    // On release, any item the user was still using is stopped as well.
                    if (state != null && state.previousUse) {
                        ServerPlayer itemUser = host instanceof ServerPlayer hostPlayer ? hostPlayer : symbiote;
                        if (itemUser.m_6117_()) {
                            itemUser.m_21253_();
                        }
                    }
                }
                // Only non-player hosts swing here, at most on every 6th tick while attack is
                // held.
                if (!(host instanceof ServerPlayer) && state != null && state.packet.attack
                        && server.m_129921_() % 6L == 0L) {
                    livingHost.m_21011_(InteractionHand.MAIN_HAND, true);
                }
                if (host instanceof ServerPlayer hostPlayer && server.m_129921_() % 5L == 0L) {
                    sendHostState(symbiote, hostPlayer);
                }
            }
            // Mob hosts end their iteration here. Head mode and full control are mutually
            // exclusive.
            if (host instanceof Mob mob) {
                syncHeldItemAndPickups(symbiote, mob);
                if (HEAD_MODES.containsKey(symbiote.m_20148_())) {
                    applyMobHeadControl(server, symbiote, mob);
                    continue;
                }
                applyControl(server, symbiote, mob);
                continue;
            }
            if (host instanceof ServerPlayer hostPlayer) {
                applyPlayerControl(server, symbiote, hostPlayer);
                // A missing mode entry counts as true, so this runs only when the mode was stored
                // as false.
                if (ADAPTIVE_BOND_POWERS.containsKey(symbiote.m_20148_())
                        && !ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(symbiote.m_20148_(), true)) {
                    clearBondedGrabTarget(symbiote, hostPlayer);
                    relayControllerActionAnimation(symbiote, hostPlayer);
                }
            }
        }
        if (!PENDING_UNBONDS.isEmpty()) {
            // Iterates a copy, so unbond() may touch PENDING_UNBONDS without breaking the loop.
            // The set is cleared afterwards, so a request whose controller is offline is dropped
            // rather than retried.
            for (UUID id : new HashSet<>(PENDING_UNBONDS)) {
                ServerPlayer controller = server.m_6846_().m_11259_(id);
                if (controller != null) {
                    unbond(controller, true);
                }
            }
            PENDING_UNBONDS.clear();
        }
        if (!PENDING_BELL_EJECTIONS.isEmpty()) {
            for (Map.Entry<UUID, BellEjection> entry : new HashMap<>(PENDING_BELL_EJECTIONS).entrySet()) {
                // An ejection is due once executeAtTick is at or below the current tick.
                if (entry.getValue().executeAtTick() > server.m_129921_()) continue;
                // The entry is removed before unbonding, so a failed unbond is not retried. The
                // teleport and launch happen only when unbond returns true.
                PENDING_BELL_EJECTIONS.remove(entry.getKey());
                ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
                if (controller != null && unbond(controller, false)) {
                    BellEjection ejection = entry.getValue();
                    controller.m_8999_(ejection.level(), ejection.pivot().f_82479_, ejection.pivot().f_82480_,
                            ejection.pivot().f_82481_, ejection.yaw(), ejection.pitch());
                    controller.m_20256_(ejection.launch());
                    controller.f_19864_ = true;
                }
            }
        }
        tickBellWeaknesses(server);
        // The stored value is an expiry tick, and the entry is kept through that tick. For
        // example, a value of 500 is removed at tick 501.
        SUPPRESSED_METEOR_SPAWNS.entrySet().removeIf(spawn -> spawn.getValue() < server.m_129921_());
        // The stored value is a start tick, and the entry is dropped once it is more than 1200
        // ticks old. For example, a value of 5000 is removed at tick 6201.
        EVOKER_SPELL_COOLDOWNS.entrySet().removeIf(cooldown -> server.m_129921_() - cooldown.getValue() > 1200L);
    }

    /**
     * Runs at the START phase with the lowest priority, for server players only. It scans every
     * bond for one whose host is this player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void prepareAdaptiveHostFlight(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer host)) return;
        for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
            if (!entry.getValue().hostId().equals(host.m_20148_())) continue;
            ServerPlayer symbiote = host.m_20194_().m_6846_().m_11259_(entry.getKey());
            // The first bond naming this host decides. Any failed check returns from the handler
            // instead of trying another bond, and a missing partial form counts as 0.
            if (symbiote == null || FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())
                    || PARTIAL_FORMS.getOrDefault(symbiote.m_20148_(), 0) == 1) return;
            ControlState state = CONTROLS.get(symbiote.m_20148_());
            // A packet older than 10 ticks is ignored. For example, a packet from tick 100 still
            // applies at tick 110 but not at tick 111.
            if (state == null || host.m_20194_().m_129921_() - state.lastPacketTick > 10L) return;
            ControlPacket p = state.packet;
            if (!p.adaptiveFlying) return;
            copyFsangFlightSpeed(symbiote, host);
            copyComputedFlightSpeed(symbiote, host);
            relayPalladiumMovement(host, p);
            host.m_6858_(p.sprint);
            return;
        }
    }

}
