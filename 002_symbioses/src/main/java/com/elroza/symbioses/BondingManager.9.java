package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Per-player state lives in static maps shared by every event handler. BONDS is keyed by the
 * controller, and the Bond inside names the host. A host may appear under more than one
 * controller, so host lookups scan BONDS.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_INTEGRITIES = new HashMap<>();
    private static final Map<UUID, Long> HOST_HUNGER_RESPITES = new HashMap<>();
    private static final Map<UUID, Integer> UNBOND_COUNTER_VISIBLE = new HashMap<>();
    private static final Set<UUID> ADAPTIVE_FLIGHT_SESSIONS = new HashSet<>();
    private static final Map<UUID, Integer> ADAPTIVE_FLIGHT_STOP_TICKS = new HashMap<>();
    private static final Map<UUID, Long> CHUNK_TRACKING_CENTERS = new HashMap<>();
    private static final Map<UUID, EatingProgress> EATING = new HashMap<>();
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PARACHUTE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> FULL_TENDRIL_KILL_MARKERS = new HashMap<>();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Map<UUID, Long> PENDING_FULL_REVERTS = new HashMap<>();
    private static final Set<UUID> FORCED_HEALTH_REVERTS = new HashSet<>();
    private static final Map<UUID, Integer> UNBOND_HOLD_TICKS = new HashMap<>();
    private static final Set<UUID> PENDING_UNBONDS = new HashSet<>();
    private static final Map<UUID, Long> UNBOND_REBOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, ReleasedHost> RECENTLY_RELEASED_HOSTS = new HashMap<>();
    private static final Map<UUID, UUID> HEAD_CHOMP_KILLS = new HashMap<>();
    private static final Map<UUID, BellWeaknessState> BELL_WEAKNESSES = new HashMap<>();
    private static final Map<UUID, BellEjection> PENDING_BELL_EJECTIONS = new HashMap<>();
    private static final Map<UUID, DeadHostWindow> RECENT_DEAD_HOSTS = new HashMap<>();
    private static SimpleChannel channel;

    @SubscribeEvent
    public static void damaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Bond bond = BONDS.get(player.m_20148_());
            if (bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId)) {
                // A hit that would leave a full-symbiote controller at 1 health or less is cut so
                // it leaves exactly 1. At 6 health, a 10-damage hit becomes 5. Below 1 health, the
                // amount clamps to 0. The PENDING_FULL_REVERTS check stops a revert already in
                // progress from being started again.
                float incomingHealth = player.m_21223_() - event.getAmount();
                if (!(incomingHealth > 1.0F) && !PENDING_FULL_REVERTS.containsKey(player.m_20148_())) {
                    event.setAmount(Math.max(0.0F, player.m_21223_() - 1.0F));
                    player.m_20331_(true);
                    FORCED_HEALTH_REVERTS.add(player.m_20148_());
                    Entity host = find(player.m_20194_(), bond.hostId);
                    if (host instanceof ServerPlayer hostPlayer) {
                        beginFullBodyRevert(player, hostPlayer);
                    } else if (host instanceof Mob mobHost) {
                        beginFullMobRevert(player, mobHost);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void partialLegFallImmunity(LivingFallEvent event) {
        // The fall is cancelled for the controller itself or for the host it is bonded to.
        if (partialLegsProtects(event.getEntity().m_20148_()) || roamingAnchorProtects(event.getEntity().m_20148_())) event.setCanceled(true);
    }

    /**
     * Scans every anchor so the bonded host is covered as well as the anchored controller.
     */
    private static boolean roamingAnchorProtects(UUID entityId) {
        if (ROAMING_ANCHORS.containsKey(entityId)) return true;
        for (UUID playerId : ROAMING_ANCHORS.keySet()) {
            Bond bond = BONDS.get(playerId);
            if (bond != null && bond.hostId.equals(entityId)) return true;
        }
        return false;
    }

    /**
     * Only a partial form value of exactly 2 protects. Both the controller with that form and its
     * bonded host are covered.
     */
    private static boolean partialLegsProtects(UUID entityId) {
        Integer direct = PARTIAL_FORMS.get(entityId);
        if (direct != null && direct == 2) return true;
        for (var entry : PARTIAL_FORMS.entrySet()) {
            if (entry.getValue() == 2) {
                Bond bond = BONDS.get(entry.getKey());
                if (bond != null && bond.hostId.equals(entityId)) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void toss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            Bond bond = BONDS.get(player.m_20148_());
            if (bond != null) {
                // Bonded controllers may drop items only in manual control, when their host is
                // fully transformed, or while roaming. Every other toss is cancelled.
                if (!MANUAL_SYMBIOTE_CONTROLS.contains(player.m_20148_())
                        && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId)
                        && !ROAMING_MODES.contains(player.m_20148_())) {
                    event.setCanceled(true);
                    return;
                }
                // While roaming, the drop is left exactly as vanilla made it.
                if (ROAMING_MODES.contains(player.m_20148_())) return;
                // Dropped items leave from the host's eyes and facing, not the
                // invisible controller's.
                Entity entity = find(player.m_20194_(), bond.hostId);
                if (!(entity instanceof LivingEntity host)) return;
                ItemEntity dropped = event.getEntity();
                Vec3 look = host.m_20154_();
                // The drop spawns 0.35 blocks ahead of the host's eyes along its look vector and
                // 0.25 lower. It is thrown at 0.3 times the look vector plus 0.1 upward.
                Vec3 origin = host.m_146892_().m_82549_(look.m_82490_(0.35)).m_82520_(0, -0.25, 0);
                dropped.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
                dropped.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
                dropped.f_19812_ = true;

                if (entity instanceof ServerPlayer hostPlayer && FULL_SYMBIOTE_HOSTS.contains(hostPlayer.m_20148_())) {
                    // Full transformation: persist the controller's private inventory.
                    savePrivateInventory(player);
                } else if (entity instanceof ServerPlayer hostPlayer) {
                    // Take the tossed items out of the host player's inventory.
                    removeDroppedFromHost(hostPlayer, dropped.m_32055_());
                }
            }
        }
    }

    /**
     * Takes the dropped count out of the host player's inventory, selected slot first, then the
     * other slots in ascending order. If the host holds fewer matching items than were dropped,
     * the shortfall is ignored. Example: dropping 10 with 4 in the selected slot and 16 in slot 3
     * empties the selected slot and takes 6 from slot 3.
     */
    private static void removeDroppedFromHost(ServerPlayer host, ItemStack dropped) {
        if (dropped.m_41619_()) return;
        int needed = dropped.m_41613_();
        int selected = host.m_150109_().f_35977_;
        ItemStack hotbar = host.m_150109_().m_8020_(selected);
        if (ItemStack.m_150942_(hotbar, dropped)) {
            int removed = Math.min(needed, hotbar.m_41613_());
            hotbar.m_41774_(removed);
            needed -= removed;
        }
        // Take the rest from the other slots; the selected slot was handled above.
        for (int slot = 0; needed > 0 && slot < host.m_150109_().m_6643_(); slot++) {
            if (slot == selected) continue;
            ItemStack candidate = host.m_150109_().m_8020_(slot);
            if (!ItemStack.m_150942_(candidate, dropped)) continue;
            int removed = Math.min(needed, candidate.m_41613_());
            candidate.m_41774_(removed);
            needed -= removed;
        }
        host.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getEntity().m_20194_() == null) return;
        // The head-chomp marker is consumed even if the killer has gone offline. A kill with a
        // marker never also pays the full-transformation reward.
        UUID headChompController = HEAD_CHOMP_KILLS.remove(event.getEntity().m_20148_());
        if (headChompController != null) {
            ServerPlayer killer = event.getEntity().m_20194_().m_6846_().m_11259_(headChompController);
            if (killer != null) rewardHeadChomp(killer);
        } else {
            rewardFullTransformationKill(event);
        }
        UUID hostId = event.getEntity().m_20148_();
        // Every controller bonded to this entity gets a 2400-tick window naming the dead host.
        // This is recorded before the bonds are removed below.
        long expires = event.getEntity().m_20194_().m_129921_() + 2400L;
        HOST_INTEGRITIES.remove(hostId);
        for (var entry : BONDS.entrySet()) {
            if (entry.getValue().hostId.equals(hostId)) RECENT_DEAD_HOSTS.put(entry.getKey(), new DeadHostWindow(hostId, expires));
        }

        // Remember the form an unbonded player died in so it can be recovered
        // after respawn.
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            // The recovery form is stored only when the dead player was not itself controlling a
            // host.
            if (!BONDS.containsKey(deadPlayer.m_20148_())) {
                ResourceLocation nativeForm = currentSymbioteForm(deadPlayer);
                if (nativeForm != null) {
                    deadPlayer.getPersistentData().m_128359_("SymbiosesNativeDeathRecoveryMorph", nativeForm.toString());
                }
            }
            removeBondAndState(hostId);
        }

        // Controllers are collected into a list first, because removeBondAndState changes BONDS
        // while the loop runs.
        List<UUID> revertedControllers = BONDS.entrySet().stream()
                .filter(entry -> entry.getValue().hostId.equals(hostId))
                .map(Map.Entry::getKey).toList();
        for (UUID controllerId : revertedControllers) {
            ServerPlayer controller = event.getEntity().m_20194_().m_6846_().m_11259_(controllerId);

            if (controller != null) restore(controller, true);
            // Restore runs while the bond still exists; it is removed afterwards.
            removeBondAndState(controllerId);
            // Releasing a controller through host death leaves it no released-host record and no
            // rebond cooldown.
            RECENTLY_RELEASED_HOSTS.remove(controllerId);
            UNBOND_REBOND_COOLDOWNS.remove(controllerId);
        }
    }

    /**
     * Pays only a full-transformation controller for killing something other than itself. A
     * tendril-kill marker that is still valid at the current tick voids the reward. An expired
     * marker is simply discarded.
     */
    private static void rewardFullTransformationKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !isFullTransformationController(player.m_20148_())
                || event.getEntity() == player) return;
        Long tendrilKillUntil = FULL_TENDRIL_KILL_MARKERS.remove(event.getEntity().m_20148_());
        if (tendrilKillUntil != null && tendrilKillUntil >= player.m_20194_().m_129921_()) return;

        LivingEntity target = event.getEntity();
        boolean guaranteed = target instanceof Player
                || target instanceof Villager
                || target instanceof Pillager
                || target instanceof WanderingTrader
                || target instanceof Dolphin
                || target instanceof Evoker
                || target instanceof Vindicator;
        // The stored value is clamped to 0..10, and a missing key counts as a full 10. Example: at
        // 8, a guaranteed kill adds 5 and stores 10.
        int gain = guaranteed ? 5 : 1;
        // Player and animal kills only recharge on a coin flip.
        boolean eligible = !(target instanceof Player || target instanceof Animal)
                || player.m_217043_().m_188499_();
        CompoundTag data = player.getPersistentData();
        int current = Math.max(0, Math.min(10, data.m_128441_("SymbiosesPhenethylamine")
                ? data.m_128451_("SymbiosesPhenethylamine") : 10));
        // The three effects last 2400 ticks. They apply only when an eligible player kill would
        // push the value past 10, for example at 6 plus 5.
        if (eligible && current + gain > 10 && target instanceof Player) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2400, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2400, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 2400, 0));
        }
        if (eligible) {
            int updated = Math.min(10, current + gain);
            data.m_128405_("SymbiosesPhenethylamine", updated);
            sendPhenethylamine(player, updated, true);
        }

        // Killing anything other than preferred prey costs the symbiote a little health.
        if (!guaranteed && player.m_6084_()) player.m_6469_(player.m_269291_().m_269264_(), 2.0F);
    }

    /**
     * Returns false without changing anything when the player holds no bond. Effects are stripped
     * from the host first. The 100-tick released-host record is written while the bond can still
     * be read. restore runs before removeBondAndState so it can see the bond. The rest of this
     * controller's per-player entries are then cleared and the client counter is reset to 0.
     */
    public static boolean unbond(ServerPlayer player, boolean notify) {
        if (!BONDS.containsKey(player.m_20148_())) {
            if (notify) player.m_213846_(Component.m_237113_("You are not bonded to a host"));
            return false;
        }
        returnCarriedTendrilBlock(player);
        Bond bond = BONDS.get(player.m_20148_());
        Entity releasedHost = bond == null ? null : find(player.m_20194_(), bond.hostId);
        if (releasedHost instanceof LivingEntity living) {
            clearEvolutionStrength(living);
            living.m_21195_(MobEffects.f_19604_);
            living.m_21195_(MobEffects.f_19613_);
            living.m_21195_(MobEffects.f_19597_);
            living.m_21195_((MobEffect) Symbioses.SYMBIOTE_UNSTABLE.get());
        }
        clearEvolutionStrength(player);
        if (bond != null) {
            // Keep the released host briefly remembered after the bond ends.
            RECENTLY_RELEASED_HOSTS.put(player.m_20148_(), new ReleasedHost(
                    bond.hostId, player.m_20194_().m_129921_() + 100L));
        }
        restore(player, notify);
        removeBondAndState(player.m_20148_());
        BELL_WEAKNESSES.remove(player.m_20148_());
        PENDING_BELL_EJECTIONS.remove(player.m_20148_());
        // The exposure update goes to the host if it is still a living entity, otherwise to the
        // controller.
        sendBellExposure(player, releasedHost instanceof LivingEntity living ? living : player, false, 0);
        VOICE_ROUTES.remove(player.m_20148_());
        CONTROLS.remove(player.m_20148_());
        HOST_HUNGER_RESPITES.remove(player.m_20148_());
        UNBOND_COUNTER_VISIBLE.remove(player.m_20148_());
        ADAPTIVE_FLIGHT_SESSIONS.remove(player.m_20148_());
        ADAPTIVE_FLIGHT_STOP_TICKS.remove(player.m_20148_());
        PARACHUTE_CONTROLLERS.remove(player.m_20148_());
        CHUNK_TRACKING_CENTERS.remove(player.m_20148_());
        EATING.remove(player.m_20148_());
        CONTROLLER_SLOTS.remove(player.m_20148_());
        UNBOND_HOLD_TICKS.remove(player.m_20148_());
        PENDING_UNBONDS.remove(player.m_20148_());
        UNBOND_REBOND_COOLDOWNS.remove(player.m_20148_());
        channel.send(PacketDistributor.PLAYER.with(() -> player), new UnbondCounterPacket(0));
        clearMining(player);
        return true;
    }

    /**
     * Works from either side of a bond: a controller unbonds itself, and a host unbonds the first
     * online controller found for it. Always reports success with 1, even when no bond existed.
     */
    public static int returnOriginalBody(ServerPlayer player, CommandSourceStack source) {
        if (BONDS.containsKey(player.m_20148_())) {
            unbond(player, false);
        } else {
            ServerPlayer controller = BONDS.entrySet().stream()
                    .filter(entry -> entry.getValue().hostId.equals(player.m_20148_()))
                    .map(entry -> player.m_20194_().m_6846_().m_11259_(entry.getKey()))
                    .filter(Objects::nonNull).findFirst().orElse(null);
            if (controller != null) unbond(controller, false);
        }
        // Drop any remaining symbiote form and power from the player.
        beginShapeInventoryProtection(player);
        // Morph removal sits between the inventory protection calls so the shape change does not
        // disturb the inventory.
        removeMorph(player);
        finishShapeInventoryProtection(player);
        removePersistentSymbiotePower(player);
        // Clear the body flags a bond may have left behind.
        player.m_6842_(false);
        player.m_20331_(false);
        player.m_20242_(false);
        player.f_19794_ = false;
        player.m_6210_();
        channel.send(PacketDistributor.PLAYER.with(() -> player), new CameraPacket(-1, false));
        source.m_288197_(() -> Component.m_237113_(
                "Restored " + player.m_36316_().getName() + " to their original player body"), true);
        return 1;
    }

    /**
     * Accepts either a controller or a host. Returns 0, the command failure value, when no online
     * controller is found or unbond refuses.
     */
    public static int unbondTarget(ServerPlayer target, CommandSourceStack source) {
        ServerPlayer controller = target;
        if (!BONDS.containsKey(target.m_20148_())) {
            controller = BONDS.entrySet().stream()
                    .filter(entry -> entry.getValue().hostId.equals(target.m_20148_()))
                    .map(entry -> target.m_20194_().m_6846_().m_11259_(entry.getKey()))
                    .filter(Objects::nonNull).findFirst().orElse(null);
        }
        if (controller == null || !unbond(controller, false)) {
            source.m_81352_(Component.m_237113_(target.m_36316_().getName() + " is not a bonded symbiote or bonded host"));
            return 0;
        }
        // The controller's name is read after unbond, and the controller object is still the same
        // player.
        String name = controller.m_36316_().getName();
        controller.m_213846_(Component.m_237113_("Your Symbiote bond was released by command"));
        source.m_288197_(() -> Component.m_237113_("Released the Symbiote bond for " + name), true);
        return 1;
    }

    /**
     * Snapshot of the controller's body before bonding, which restoring puts back: flags, morph,
     * held item, dimension, position and view angles.
     */
    private record Bond(UUID hostId,
                        boolean wasInvisible,
                        boolean wasInvulnerable,
                        boolean hadNoGravity,
                        boolean hadNoPhysics,
                        ResourceLocation morphId,
                        ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension,
                        Vec3 originalPosition,
                        float originalYaw,
                        float originalPitch) {}

    public record CameraPacket(int entityId, boolean zombie) {
        /**
         * Field order must match decode: int, then boolean.
         */
        static void encode(CameraPacket message, FriendlyByteBuf buf) {
            buf.writeInt(message.entityId);
            buf.writeBoolean(message.zombie);
        }

        static CameraPacket decode(FriendlyByteBuf buf) {
            return new CameraPacket(buf.readInt(), buf.readBoolean());
        }

        static void handle(CameraPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            // The client update is queued as work rather than run directly in the handler.
            ctx.enqueueWork(() -> SymbiosesClient.setBondCamera(message.entityId, message.zombie));
            ctx.setPacketHandled(true);
        }
    }

    private record DeadHostWindow(UUID hostId, long expiresAtTick) {}

    public record UnbondCounterPacket(int count) {
        static void encode(UnbondCounterPacket message, FriendlyByteBuf buf) {
            // The count is written and read with the paired calls shown, so both must change
            // together.
            buf.m_130130_(message.count);
        }

        static UnbondCounterPacket decode(FriendlyByteBuf buf) {
            return new UnbondCounterPacket(buf.m_130242_());
        }

        static void handle(UnbondCounterPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context ctx = contextSupplier.get();
            ctx.enqueueWork(() -> SymbiosesClient.setUnbondCounter(message.count));
            ctx.setPacketHandled(true);
        }
    }

    private record ReleasedHost(UUID hostId, long untilTick) {}

}
