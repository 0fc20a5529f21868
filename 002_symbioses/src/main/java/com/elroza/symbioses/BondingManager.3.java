package com.elroza.symbioses;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityUtil;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {

    /**
     * Keyed by the controlling symbiote player's UUID, not the host's. Finding the bond for a host
     * means scanning the values.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_INTEGRITIES = new HashMap<>();
    /**
     * Progress is kept per symbiote and host pair. putIfAbsent at bonding keeps any earlier bonus
     * when the same pair bonds again.
     */
    private static final Map<BondProgressKey, Integer> BOND_BONUSES = new HashMap<>();
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Set<UUID> PRIVATE_VOICE_SPEAKERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by controller UUID and holding a server tick deadline. A missing entry reads as 0, so
     * no switch window is open.
     */
    private static final Map<UUID, Long> HOST_SWITCH_HAND_UNTIL = new HashMap<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();

    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_ITEM_POWERS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_ACCESSORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Map<UUID, AdaptiveUnlock> PENDING_ADAPTIVE_UNLOCKS = new HashMap<>();
    private static final Map<UUID, ReleasedHost> RECENTLY_RELEASED_HOSTS = new HashMap<>();
    private static final ResourceLocation A_NEW_CORPS_GREEN_LANTERN = ResourceLocation.m_135820_("a_new_corps:greenlantern");
    private static final Map<UUID, DeadHostWindow> RECENT_DEAD_HOSTS = new HashMap<>();
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    private record AdaptiveUnlock(UUID hostId, Set<ResourceLocation> powerIds, long readyTick) {}

    private static SimpleChannel channel;

    /**
     * Holds the controller's flags, item, dimension, position and rotation as they were before
     * bonding. They are saved so they can be put back when the bond ends.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

    public record CameraPacket(int entityId, boolean zombie) {
        /**
         * The field order must match decode.
         */
        static void encode(CameraPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeBoolean(packet.zombie);
        }

        static CameraPacket decode(FriendlyByteBuf buffer) {
            return new CameraPacket(buffer.readInt(), buffer.readBoolean());
        }

        static void handle(CameraPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Client state is changed on the main thread through enqueueWork, not on the network
            // thread.
            context.enqueueWork(() -> SymbiosesClient.setBondCamera(packet.entityId, packet.zombie));
            context.setPacketHandled(true);
        }
    }

    private record DeadHostWindow(UUID hostId, long expiresAtTick) {}

    public record HostIntegrityPacket(int integrity) {
        static void encode(HostIntegrityPacket p, FriendlyByteBuf b) {
            // Must write the same form that decode reads.
            b.m_130130_(p.integrity);
        }

        static HostIntegrityPacket decode(FriendlyByteBuf b) {
            return new HostIntegrityPacket(b.m_130242_());
        }

        static void handle(HostIntegrityPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setHostIntegrity(p.integrity));
            context.setPacketHandled(true);
        }
    }

    public record HostPossessedPacket(boolean possessed, int controllerEntityId) {
        static void encode(HostPossessedPacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.possessed);
            b.writeInt(p.controllerEntityId);
        }

        static HostPossessedPacket decode(FriendlyByteBuf b) {
            return new HostPossessedPacket(b.readBoolean(), b.readInt());
        }

        static void handle(HostPossessedPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setBeingPossessed(p.possessed, p.controllerEntityId));
            context.setPacketHandled(true);
        }
    }

    public record VoiceRoute(UUID recipientPlayerId) {}

    private record ReleasedHost(UUID hostId, long untilTick) {}

    private record BondProgressKey(UUID symbioteId, UUID hostId) {}

    /**
     * Runs at the highest priority so that cancelling the event here comes before handlers with a
     * lower priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(final PlayerInteractEvent.EntityInteract event) {
        // EntityInteract fires once per hand, so only the main-hand call goes on. This stops one
        // click from being handled twice.
        if (event.getLevel().f_46443_ || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // A controlled host interacting with another entity while the switch window is open moves the bond.
        if (event.getEntity() instanceof ServerPlayer currentHost && isHostSwitchTarget(event.getTarget())) {
            // BONDS is keyed by controller, so the current host's bond is found by scanning the
            // values.
            Map.Entry<UUID, Bond> active = BONDS.entrySet().stream()
                    .filter(entry -> entry.getValue().hostId().equals(currentHost.m_20148_())).findFirst()
                    .orElse(null);
            // The comparison is inclusive, so a switch is still allowed on the deadline tick
            // itself.
            if (active != null && HOST_SWITCH_HAND_UNTIL.getOrDefault(active.getKey(), 0L).longValue()
                    >= currentHost.m_20194_().m_129921_()) {
                event.setCanceled(true);
                ServerPlayer controller = currentHost.m_20194_().m_6846_().m_11259_(active.getKey());
                if (controller != null) {
                    switchHost(controller, event.getTarget().m_19879_());
                }
                return;
            }
        }
        // Interacting with a controller bonded to a full-symbiote horse mounts that horse.
        if (event.getEntity() instanceof ServerPlayer rider && event.getTarget() instanceof ServerPlayer controller
                && rider != controller) {
            Bond horseBond = BONDS.get(controller.m_20148_());
            Entity horseHost = horseBond == null ? null : find(controller.m_20194_(), horseBond.hostId());
            if (horseHost instanceof Horse horse && FULL_SYMBIOTE_HOSTS.contains(horse.m_20148_())) {
                event.setCanceled(true);
                rider.m_7998_(horse, true);
                return;
            }
        }
        // Capture needs an empty container in the captor's main hand. A target that is already
        // captured is skipped.
        if (event.getEntity() instanceof ServerPlayer captor && event.getTarget() instanceof ServerPlayer target
                && isEmptyContainer(captor.m_21205_()) && isSymbioteForm(target)
                && !CAPTURED.containsKey(target.m_20148_())) {
            event.setCanceled(true);
            captureSymbiote(captor, target, captor.m_21205_());
            return;
        }
        if (event.getEntity() instanceof ServerPlayer symbiote) {
            Entity host = event.getTarget();
            // The horse interaction is cancelled before any of the checks below. A native symbiote
            // clicking a horse never gets the normal horse interaction, even if bonding is then
            // refused.
            if (host instanceof Horse && isNativeSymbiotePlayer(symbiote)) {
                event.setCanceled(true);
            }
            if (!(host instanceof Zombie || host instanceof Villager || host instanceof net.minecraft.world.entity.monster.Pillager || host instanceof net.minecraft.world.entity.monster.Vindicator || host instanceof net.minecraft.world.entity.monster.Evoker || host instanceof Horse || host instanceof Player)) {
                return;
            }
            // Expired release entries are only cleared lazily, when this symbiote interacts again.
            // The block stays active through untilTick itself.
            ReleasedHost released = RECENTLY_RELEASED_HOSTS.get(symbiote.m_20148_());
            if (released != null && symbiote.m_20194_().m_129921_() > released.untilTick()) {
                RECENTLY_RELEASED_HOSTS.remove(symbiote.m_20148_());
                released = null;
            }
            // A host that was just released cannot be bonded again right away.
            if (host == symbiote || !isSymbioteForm(symbiote)
                    || (released != null && released.hostId().equals(host.m_20148_()))) {
                return;
            }
            // Both sides are checked. The symbiote must not be in any bond, and the target must
            // not be in a bond or be a player in symbiote form.
            if (isExistingBondParticipant(symbiote) || isSymbioteBondParticipant(host)) {
                symbiote.m_213846_(Component.m_237113_("A Symbiote cannot bond to another Symbiote or an occupied host.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }

            event.setCanceled(true);
            // The current form is read before removeMorph runs, because that call would drop it.
            ResourceLocation morphId = currentSymbioteForm(symbiote);
            symbiote.m_5810_();
            beginShapeInventoryProtection(symbiote);
            removeMorph(symbiote);
            // A recovery morph is only stored when the form is a registered symbiote morph.
            if (isRegisteredSymbioteMorph(morphId)) {
                symbiote.getPersistentData().m_128359_("SymbiosesBondRecoveryMorph", morphId.toString());
            }
            // Hosts that are not mobs record an empty stack.
            ItemStack originalHand = host instanceof Mob mob ? mob.m_21205_().m_41777_() : ItemStack.f_41583_;
            // The bond is stored before the try block so that unbond in the catch can find it. Its
            // flags and position are read before they are overwritten further down.
            BONDS.put(symbiote.m_20148_(), new Bond(host.m_20148_(), symbiote.m_20145_(), symbiote.m_20147_(), symbiote.m_20068_(), symbiote.f_19794_, morphId, originalHand, symbiote.m_9236_().m_46472_(), symbiote.m_20182_(), symbiote.m_146908_(), symbiote.m_146909_()));
            try {
                beginSymbioteEvolution(symbiote, host.m_20148_());
                // Any dead-host window is used up here, even when it belongs to another host. The
                // codex is granted only for the same host, up to and including the expiry tick.
                DeadHostWindow deadHost = RECENT_DEAD_HOSTS.remove(symbiote.m_20148_());
                if (deadHost != null && deadHost.hostId.equals(host.m_20148_()) && symbiote.m_20194_().m_129921_() <= deadHost.expiresAtTick) {
                    grantCodex(symbiote, host.m_20148_());
                }
                // Zombie hosts get no death bar. Every other host starts it at 100, stamped with
                // the current game time.
                if (!(host instanceof Zombie)) {
                    CompoundTag data = symbiote.getPersistentData();
                    data.m_128405_("SymbiosesDeathBar", 100);
                    data.m_128356_("SymbiosesDeathBarTick", symbiote.m_20194_().m_129783_().m_46467_());
                    sendDeathBar(symbiote, 100, false);
                }
                // A host bonded before keeps its stored integrity.
                HOST_INTEGRITIES.putIfAbsent(host.m_20148_(), 100);
                BOND_BONUSES.putIfAbsent(new BondProgressKey(symbiote.m_20148_(), host.m_20148_()), 0);
                if (host instanceof ServerPlayer hostPlayer && hasArachnidDna(hostPlayer)) {
                    ARACHNID_UNIQUE_CONTROLLERS.add(symbiote.m_20148_());
                    grantArachnidSymbioteActions(hostPlayer, morphId);
                }
                channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(100));
                PRIVATE_VOICE_SPEAKERS.add(symbiote.m_20148_());
                // Hosts that are not players get a route with a null recipient.
                VOICE_ROUTES.put(symbiote.m_20148_(), new VoiceRoute(host instanceof ServerPlayer voiceHostPlayer ? voiceHostPlayer.m_20148_() : null));
                CONTROLLER_SLOTS.put(symbiote.m_20148_(), symbiote.m_150109_().f_35977_);

                // These flags are only changed after the Bond above has saved their earlier
                // values.
                symbiote.m_6842_(true);
                symbiote.m_20331_(true);
                symbiote.m_20242_(true);
                symbiote.f_19794_ = true;
                parkController(symbiote, host);
                if (host instanceof Mob mobHost) {
                    mobHost.m_6710_(null);
                    mobHost.m_6703_(null);
                }
                channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new CameraPacket(host.m_19879_(), host instanceof Mob));
                if (host instanceof net.minecraft.world.entity.monster.Pillager pillager) {
                    startIllagerInventory(symbiote, pillager, true);
                } else if (host instanceof net.minecraft.world.entity.monster.Vindicator vindicator) {
                    startIllagerInventory(symbiote, vindicator, false);
                } else if (host instanceof net.minecraft.world.entity.monster.Evoker evoker) {
                    startIllagerInventory(symbiote, evoker, false);
                }
                if (host instanceof Mob) {
                    prepareFsangFullForm(symbiote, morphId);
                }
                // If the adaptive bond fails, its partial state is rolled back but the bond itself
                // goes on.
                if (host instanceof ServerPlayer adaptiveHostPlayer) {
                    try {
                        startAdaptiveBond(symbiote, adaptiveHostPlayer);
                    } catch (RuntimeException adaptiveError) {
                        stopAdaptiveBond(symbiote);
                    }
                    prepareFsangFullForm(symbiote, morphId);
                    POSSESSED_PLAYERS.add(adaptiveHostPlayer.m_20148_());
                    channel.send(PacketDistributor.PLAYER.with(() -> adaptiveHostPlayer), new HostPossessedPacket(true, symbiote.m_19879_()));
                    hideControllerEquipmentFromHost(adaptiveHostPlayer, symbiote);
                }
                symbiote.m_213846_(Component.m_237113_("Bonded to " + host.m_5446_().getString()));
            } catch (RuntimeException bondError) {
                unbond(symbiote, false);
                symbiote.m_213846_(Component.m_237113_("Bonding failed safely; your Symbiote form and inventory were restored.")
                        .m_130940_(ChatFormatting.RED));
            }
        }
    }

    private static boolean isSymbioteBondParticipant(Entity entity) {
        if (isExistingBondParticipant(entity)) {
            return true;
        }
        return entity instanceof ServerPlayer player && isSymbioteForm(player);
    }

    private static boolean isExistingBondParticipant(Entity entity) {
        UUID entityId = entity.m_20148_();
        // This is a linear scan over all bonds for the host side.
        return BONDS.containsKey(entityId)
                || BONDS.values().stream().anyMatch(bond -> bond.hostId().equals(entityId));
    }

    private static void startAdaptiveBond(ServerPlayer controller, ServerPlayer host) {
        // Any state left from an earlier adaptive bond is cleared first, so backups below are not
        // stacked on top of old ones.
        stopAdaptiveBond(controller);
        ADAPTIVE_SYMBIOTE_POWER_MODES.put(controller.m_20148_(), true);

        backupPrivateCurios(controller);
        if (controller instanceof PalladiumPlayerExtension controllerExt
                && host instanceof PalladiumPlayerExtension hostExt) {
            // The controller's own accessories are backed up before the host's copy replaces them.
            ADAPTIVE_ACCESSORY_BACKUPS.put(controller.m_20148_(), controllerExt.palladium$getAccessories().toNBT().m_6426_());
            controllerExt.palladium$getAccessories().fromNBT(hostExt.palladium$getAccessories().toNBT().m_6426_());
        }
        backupAdaptiveLanternRing(controller);
        backupAdaptiveHostLanternRing(controller, host);

        // This is a snapshot taken before granting. Powers the controller already had never go
        // into granted.
        Set<ResourceLocation> existing = new HashSet<>(SuperpowerUtil.getSuperpowerIds(controller));
        Set<ResourceLocation> granted = new HashSet<>();
        for (Power power : SuperpowerUtil.getSuperpowers(host)) {
            ResourceLocation powerId = power.getId();
            // Only ids that addSuperpower accepts are recorded. Refused ids get no ability
            // unlocks.
            if (!existing.contains(powerId) && SuperpowerUtil.addSuperpower(controller, powerId)) {
                granted.add(powerId);
                for (AbilityConfiguration ability : power.getAbilities()) {
                    if (AbilityUtil.isUnlocked(host, powerId, ability.getId())) {
                        // Only abilities the host has unlocked are unlocked for the controller, by
                        // a command run as the host.
                        runAsHost(controller, "ability unlock @s " + powerId + " " + ability.getId());
                    }
                }
            }
        }
        // When nothing was granted, no entry is stored, and syncAdaptivePowerHolders below returns
        // early.
        if (!granted.isEmpty()) {
            ADAPTIVE_BOND_POWERS.put(controller.m_20148_(), granted);
            // The unlock becomes ready five ticks later. For example, a bond at tick 1000 gives
            // readyTick 1005.
            PENDING_ADAPTIVE_UNLOCKS.put(controller.m_20148_(), new AdaptiveUnlock(host.m_20148_(), new HashSet<>(granted), controller.m_20194_().m_129921_() + 5L));
            ListTag saved = new ListTag();
            for (ResourceLocation id : granted) {
                saved.add(StringTag.m_129297_(id.toString()));
            }
            // The granted ids are also written to the player's persistent data as strings.
            controller.getPersistentData().m_128365_("SymbiosesAdaptiveBondPowers", saved);
            controller.m_213846_(Component.m_237113_("Adaptive Bonding synchronized " + granted.size()
                    + (granted.size() == 1 ? " power set" : " power sets")).m_130940_(ChatFormatting.DARK_PURPLE));
        }

        syncAdaptivePowerHolders(controller, host);
        captureAdaptiveItemPowers(controller, host);
        suspendAdaptiveHostPowers(controller);
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new AdaptivePowerModeStatePacket(true));
    }

    private static void syncAdaptivePowerHolders(ServerPlayer controller, ServerPlayer host) {
        // Only powers granted by this bond get host state copied in. Powers the controller already
        // owned keep their own state.
        Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
        if (granted == null || granted.isEmpty()) {
            return;
        }
        try {
            java.util.Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
            java.util.Optional<PowerHandler> target = PowerManager.getPowerHandler(controller);
            if (source.isEmpty() || target.isEmpty()) {
                return;
            }
            for (ResourceLocation id : granted) {
                Object sourceValue = source.get().getPowerHolders().get(id);
                Object targetValue = target.get().getPowerHolders().get(id);
                if (sourceValue instanceof IPowerHolder sourceHolder
                        && targetValue instanceof IPowerHolder targetHolder) {
                    // The host holder's full NBT is copied onto the controller's holder.
                    targetHolder.fromNBT(sourceHolder.toNBT(true).m_6426_());
                }
            }
            if (controller instanceof PalladiumPlayerExtension controllerExt
                    && host instanceof PalladiumPlayerExtension hostExt) {
                controllerExt.palladium$getAccessories().fromNBT(hostExt.palladium$getAccessories().toNBT().m_6426_());
            }
        } catch (RuntimeException ignored) {
            // Synchronization failures are ignored.
        }
    }

    private static void captureAdaptiveItemPowers(ServerPlayer controller, ServerPlayer host) {
        try {
            java.util.Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
            boolean hasLanternRing = hasAdaptiveLanternRing(host);
            // Capture goes ahead if the host either has the power holder or wears the ring.
            if ((source.isEmpty() || !source.get().getPowerHolders().containsKey(A_NEW_CORPS_GREEN_LANTERN)) && !hasLanternRing) {
                return;
            }
            boolean alreadyOwned = PowerManager.getPowerHandler(controller)
                    .map(handler -> handler.getPowerHolders().containsKey(A_NEW_CORPS_GREEN_LANTERN))
                    .orElse(false);
            // Nothing is recorded when the controller already owns this power, so it is not
            // treated as an item power.
            if (!alreadyOwned) {
                ADAPTIVE_ITEM_POWERS.computeIfAbsent(controller.m_20148_(), ignored -> new HashSet<>()).add(A_NEW_CORPS_GREEN_LANTERN);
            }
        } catch (RuntimeException ignored) {
            // Power lookup failures are ignored.
        }
    }

    private static boolean hasAdaptiveLanternRing(ServerPlayer player) {
        // A failing Curios lookup counts as no ring.
        try {
            return CuriosApi.getCuriosInventory(player)
                    .map(inventory -> _lambda$hasAdaptiveLanternRing$10(inventory)).orElse(false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void activateAdaptiveItemPowers(ServerPlayer controller, ServerPlayer host) {
        // The ring is mirrored before the early return, so it also runs when no item power ids are
        // recorded.
        mirrorAdaptiveLanternRing(controller, host);

        Set<ResourceLocation> ids = ADAPTIVE_ITEM_POWERS.get(controller.m_20148_());
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try {
            java.util.Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
            java.util.Optional<PowerHandler> target = PowerManager.getPowerHandler(controller);
            if (source.isEmpty() || target.isEmpty()) {
                return;
            }
            for (ResourceLocation id : ids) {
                Object sourceValue = source.get().getPowerHolders().get(id);
                if (!(sourceValue instanceof IPowerHolder sourceHolder)) {
                    continue;
                }
                var power = PowerManager.getInstance(controller.m_9236_()).getPower(id);
                // Ids that this level's power manager does not know are skipped.
                if (power == null) {
                    continue;
                }
                Object targetValue = target.get().getPowerHolders().get(id);
                // A missing holder is added to the controller. An existing holder is overwritten
                // with the host's state.
                if (targetValue == null) {
                    target.get().removeAndAddPowers(Collections.emptyList(), List.of(power));
                } else if (targetValue instanceof IPowerHolder targetHolder) {
                    targetHolder.fromNBT(sourceHolder.toNBT(true).m_6426_());
                }
            }
        } catch (RuntimeException ignored) {
            // Synchronization failures are ignored.
        }
    }

}
