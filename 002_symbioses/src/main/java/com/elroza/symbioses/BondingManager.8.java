package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge-bus subscriber whose state lives in static maps keyed by controller UUID. Most maps are
 * plain HashMaps and are only reached from event handlers and server tasks; VOICE_ROUTES and the
 * PARACHUTE, ROAMING and FULL_TENDRIL mode sets are concurrent.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Set<UUID> BOND_EFFECT_RECIPIENTS = new HashSet<>();
    private static final Map<UUID, Long> HEAD_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> TENDRIL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HEAL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HOST_HUNGER_RESPITES = new HashMap<>();
    private static final Map<UUID, Integer> UNBOND_COUNTER_VISIBLE = new HashMap<>();
    private static final Set<UUID> ADAPTIVE_FLIGHT_SESSIONS = new HashSet<>();
    private static final Map<UUID, Integer> ADAPTIVE_FLIGHT_STOP_TICKS = new HashMap<>();
    private static final Map<UUID, Long> CHUNK_TRACKING_CENTERS = new HashMap<>();
    private static final Set<UUID> HIDDEN_BONDED_CONTROLLER_HITBOXES = new HashSet<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_BACKUPS = new HashMap<>();
    private static final Map<UUID, UUID> INVENTORY_SWITCH_HOSTS = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_HOST_BACKUPS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_SYMBIOTE_SLOTS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_HOST_SLOTS = new HashMap<>();
    private static final Map<UUID, MiningProgress> MINING = new HashMap<>();
    private static final Map<UUID, EatingProgress> EATING = new HashMap<>();
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, InventoryBackup> INVENTORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, List<ItemStack>> SHARED_INVENTORIES = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    private static final Set<UUID> PARACHUTE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_KILL_MARKERS = new HashMap<>();
    private static final Map<UUID, TendrilCarriedBlock> TENDRIL_CARRIED_BLOCKS = new HashMap<>();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_STARTED = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_LAST_CLICKS = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_LAST_DECAYS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_RESISTANCE_PEAKS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_RESISTANCE_STAGES = new HashMap<>();
    private static final Map<UUID, Long> HOST_CONTROL_TAKEOVERS = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_HALF_ENDS = new HashMap<>();
    private static final Map<UUID, Long> HOST_SWITCH_HAND_UNTIL = new HashMap<>();
    private static final Map<UUID, PartialEffectBackup> PARTIAL_EFFECT_BACKUPS = new HashMap<>();
    private static final Map<UUID, RoamingMineState> ROAMING_MINES = new HashMap<>();
    private static final Map<UUID, RoamingItemState> ROAMING_ITEMS = new HashMap<>();
    private static final Map<UUID, BlockPos> ROAMING_INTERACTION_TARGETS = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();

    /**
     * Drops every per-controller entry except the bond itself. Any new per-controller map must be
     * cleared here too, or its entry outlives the bond and leaks into the next bond for that UUID.
     */
    private static void cleanupBondState(UUID controllerId) {
        HIDDEN_BONDED_CONTROLLER_HITBOXES.remove(controllerId);
        // Evoker cooldown keys are "<controllerId>:<suffix>", so matching on the prefix clears
        // every spell entry for this controller at once.
        String evokerPrefix = controllerId + ":";
        EVOKER_SPELL_COOLDOWNS.keySet().removeIf(key -> key.startsWith(evokerPrefix));
        BOND_EFFECT_RECIPIENTS.remove(controllerId);
        HEAD_BOND_COOLDOWNS.remove(controllerId);
        TENDRIL_BOND_COOLDOWNS.remove(controllerId);
        HEAL_BOND_COOLDOWNS.remove(controllerId);
        HOST_RESISTANCE.remove(controllerId);
        HOST_RESISTANCE_STARTED.remove(controllerId);
        HOST_RESISTANCE_COOLDOWNS.remove(controllerId);
        HOST_RESISTANCE_LAST_CLICKS.remove(controllerId);
        HOST_RESISTANCE_LAST_DECAYS.remove(controllerId);
        HOST_RESISTANCE_PEAKS.remove(controllerId);
        HOST_RESISTANCE_STAGES.remove(controllerId);
        HOST_CONTROL_TAKEOVERS.remove(controllerId);
        HOST_RESISTANCE_HALF_ENDS.remove(controllerId);
        HOST_SWITCH_HAND_UNTIL.remove(controllerId);
        ADAPTIVE_BOND_POWERS.remove(controllerId);
        ADAPTIVE_ITEM_POWERS.remove(controllerId);
        ADAPTIVE_ACCESSORY_BACKUPS.remove(controllerId);
        PRIVATE_CURIOS_BACKUPS.remove(controllerId);
        ADAPTIVE_LANTERN_RING_BACKUPS.remove(controllerId);
        ADAPTIVE_HOST_LANTERN_RING_BACKUPS.remove(controllerId);
        ADAPTIVE_SYMBIOTE_POWER_MODES.remove(controllerId);
        PENDING_ADAPTIVE_UNLOCKS.remove(controllerId);
        FSANG_READY_CONTROLLERS.remove(controllerId);
        FORCED_HEALTH_REVERTS.remove(controllerId);
        HEALING_SYMBIOTES.remove(controllerId);
        SHARED_INVENTORIES.remove(controllerId);
        SHARED_SELECTED_SLOTS.remove(controllerId);
        CONTROLLER_SLOTS.remove(controllerId);
        INVENTORY_BACKUPS.remove(controllerId);
        INVENTORY_SWITCH_BACKUPS.remove(controllerId);
        INVENTORY_SWITCH_HOSTS.remove(controllerId);
        INVENTORY_SWITCH_HOST_BACKUPS.remove(controllerId);
        INVENTORY_SWITCH_SYMBIOTE_SLOTS.remove(controllerId);
        INVENTORY_SWITCH_HOST_SLOTS.remove(controllerId);
        CONTROLS.remove(controllerId);
        MANUAL_SYMBIOTE_CONTROLS.remove(controllerId);
        ARACHNID_UNIQUE_CONTROLLERS.remove(controllerId);
        HOST_HUNGER_RESPITES.remove(controllerId);
        ADAPTIVE_FLIGHT_SESSIONS.remove(controllerId);
        ADAPTIVE_FLIGHT_STOP_TICKS.remove(controllerId);
        CHUNK_TRACKING_CENTERS.remove(controllerId);
        UNBOND_HOLD_TICKS.remove(controllerId);
        UNBOND_COUNTER_VISIBLE.remove(controllerId);
        PENDING_UNBONDS.remove(controllerId);
        VOICE_ROUTES.remove(controllerId);
        ROAMING_MODES.remove(controllerId);
        FULL_TENDRIL_MODES.remove(controllerId);
        FULL_TENDRIL_LENGTHS.remove(controllerId);
        FULL_TENDRIL_GRABS.remove(controllerId);
        FULL_TENDRIL_GRAB_HEARTBEATS.remove(controllerId);
        FULL_TENDRIL_KILL_MARKERS.remove(controllerId);
        TENDRIL_CARRIED_BLOCKS.remove(controllerId);
        HEAD_COVERAGE_CONTROLLERS.remove(controllerId);
        PARTIAL_FORMS.remove(controllerId);
        PARTIAL_EFFECT_BACKUPS.remove(controllerId);
        MINING.remove(controllerId);
        EATING.remove(controllerId);
        ROAMING_MINES.remove(controllerId);
        ROAMING_ITEMS.remove(controllerId);
        ROAMING_GRABS.remove(controllerId);
        ROAMING_GRAB_HEARTBEATS.remove(controllerId);
        TENDRIL_HELD_NO_GRAVITY.remove(controllerId);
        TENDRIL_HELD_NO_PHYSICS.remove(controllerId);
        ROAMING_INTERACTION_TARGETS.remove(controllerId);
        ROAMING_INTERACTION_DEADLINES.remove(controllerId);
        ROAMING_LATCHED_TENDRILS.remove(controllerId);
        ROAMING_ANCHORS.remove(controllerId);
        ROAMING_FLIGHT_BACKUPS.remove(controllerId);
        PARACHUTE_CONTROLLERS.remove(controllerId);
        ACTIVE_PLAYER_CONTROLS.remove(controllerId);
        PENDING_FULL_TRANSFORMS.remove(controllerId);
        PENDING_FULL_REVERTS.remove(controllerId);
        HORSE_SUIT_GROWTH_ENDS.remove(controllerId);
        HORSE_RIDER_MOTION_CONTROLLERS.remove(controllerId);
        HORSE_RIDER_MOTION_STARTED.remove(controllerId);
    }

    /**
     * Returns the removed bond, or null if none existed; the per-controller state is cleared
     * either way.
     */
    private static Bond removeBondAndState(UUID controllerId) {
        Bond removed = BONDS.remove(controllerId);
        cleanupBondState(controllerId);
        return removed;
    }

    @SubscribeEvent
    public static void capturedInteract(PlayerInteractEvent event) {
        // Captured players have every interaction canceled, but only when f_46443_ is false.
        if (!event.getLevel().f_46443_ && CAPTURED.containsKey(event.getEntity().m_20148_()))
            event.setCanceled(true);
    }

    /**
     * A trapped player frees themselves by punching their own trap block: same dimension, same
     * position, an empty m_21205_ stack, and the block must still be MYSTERIOUS_BLOCK.
     */
    @SubscribeEvent
    public static void meteorEscapePunch(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        MeteorTrap trap = METEOR_TRAPS.get(player.m_20148_());
        Block target = ForgeRegistries.BLOCKS.getValue(MYSTERIOUS_BLOCK);
        if (trap == null || target == null || !trap.dimension().equals(level.m_46472_())
                || !trap.block().equals(event.getPos())) return;
        if (!player.m_21205_().m_41619_() || !level.m_8055_(event.getPos()).m_60713_(target)) return;
        event.setCanceled(true);
        // The suppression entry is written before the block is cleared and the trap released, so a
        // symbiote mob that joins during the release is canceled by suppressReservedMeteorMob. Its
        // value is 20 past the current m_129921_ count.
        SUPPRESSED_METEOR_SPAWNS.put(new MeteorBlockKey(level.m_46472_(), event.getPos().m_7949_()),
                player.m_20194_().m_129921_() + 20L);
        level.m_7731_(event.getPos(), Blocks.f_50016_.m_49966_(), 3);
        releaseMeteorTrap(player.m_20194_(), player.m_20148_());
    }

    @SubscribeEvent
    public static void capturedBreak(BlockEvent.BreakEvent event) {
        // Passive bond observers can never break blocks; this returns before the meteor handling.
        if (event.getPlayer() instanceof ServerPlayer player && isPassiveBondObserver(player)) {
            event.setCanceled(true);
            return;
        }
        // Captured players are canceled but not returned, so a trap block they hit is still
        // handled below.
        if (CAPTURED.containsKey(event.getPlayer().m_20148_()))
            event.setCanceled(true);
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Several players can share one trap block; all of them are collected and released
        // together.
        List<UUID> trapped = METEOR_TRAPS.entrySet().stream()
                .filter(entry -> entry.getValue().dimension().equals(level.m_46472_())
                        && entry.getValue().block().equals(event.getPos()))
                .map(Map.Entry::getKey)
                .toList();
        if (trapped.isEmpty()) return;
        event.setCanceled(true);
        SUPPRESSED_METEOR_SPAWNS.put(new MeteorBlockKey(level.m_46472_(), event.getPos().m_7949_()),
                event.getPlayer().m_20194_().m_129921_() + 20L);
        // Clearing the block and releasing the traps are queued on the server instead of running
        // inside the canceled break event. The trapped list is taken first so the task does not
        // read METEOR_TRAPS while releases change it.
        event.getPlayer().m_20194_().execute(() -> {
            level.m_7731_(event.getPos(), Blocks.f_50016_.m_49966_(), 3);
            for (UUID id : trapped)
                releaseMeteorTrap(event.getPlayer().m_20194_(), id);
        });
    }

    @SubscribeEvent
    public static void suppressReservedMeteorMob(EntityJoinLevelEvent event) {
        // Players are never suppressed. Only entity types in the "fsang" namespace whose path
        // contains "symbiote" are checked.
        if (event.getLevel().f_46443_ || event.getEntity() instanceof Player) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (type == null || !"fsang".equals(type.m_135827_())
                || !type.m_135815_().contains("symbiote")) return;
        BlockPos spawnedAt = event.getEntity().m_20183_();
        // A spawn is canceled when it lands within 9.0 (by m_123331_) of any suppressed trap block
        // in the same dimension.
        boolean reservedRelease = SUPPRESSED_METEOR_SPAWNS.keySet().stream()
                .anyMatch(key -> key.dimension().equals(event.getLevel().m_46472_())
                        && key.block().m_123331_(spawnedAt) <= 9.0D);
        if (reservedRelease) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void protectReservedMeteor(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_) return;
        // Right-clicks on any reserved trap block, by anyone, are canceled yet reported as
        // SUCCESS, so the click counts as handled.
        if (METEOR_TRAPS.values().stream().anyMatch(trap -> trap.dimension().equals(event.getLevel().m_46472_())
                && trap.block().equals(event.getPos()))) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public static void changeTarget(LivingChangeTargetEvent event) {
        // Mobs may not switch their target to a controller whose hitbox is suppressed.
        if (event.getEntity() instanceof Mob
                && event.getNewTarget() instanceof ServerPlayer player
                && isProtectedBondedSymbiote(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * The branches are checked in order and the first match cancels the attack. Bonded partners
     * can't damage each other in either direction. A player-controlled host of a controller with
     * adaptive powers ignores f_268415_ damage. Roaming anchors block f_268612_ damage. Trapped
     * players and protected symbiotes take no attacks at all.
     */
    @SubscribeEvent
    public static void attacked(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker != null && areBondedPair(attacker.m_20148_(), event.getEntity().m_20148_())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer host
                && event.getSource().m_269533_(DamageTypeTags.f_268415_)
                && ACTIVE_PLAYER_CONTROLS.contains(host.m_20148_())
                && BONDS.entrySet().stream().anyMatch(entry -> entry.getValue().hostId()
                .equals(host.m_20148_())
                && ADAPTIVE_BOND_POWERS.containsKey(entry.getKey()))) {
            event.setCanceled(true);
        } else if (event.getSource().m_276093_(DamageTypes.f_268612_)
                && roamingAnchorProtects(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player
                && METEOR_TRAPS.containsKey(player.m_20148_())) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer bondedPlayer
                && isProtectedBondedSymbiote(bondedPlayer)) {
            event.setCanceled(true);
        }
    }

    /**
     * Protection follows exactly the same rule as hitbox suppression.
     */
    private static boolean isProtectedBondedSymbiote(ServerPlayer player) {
        return shouldSuppressBondedControllerHitbox(player);
    }

    /**
     * Null gives false. The hitbox is hidden only while the player holds a bond, its host is not a
     * full-symbiote host, and the player is in none of the manual, roaming, full-tendril or head
     * modes.
     */
    public static boolean shouldSuppressBondedControllerHitbox(ServerPlayer player) {
        if (player == null) return false;
        Bond bond = BONDS.get(player.m_20148_());
        return bond != null && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                && !MANUAL_SYMBIOTE_CONTROLS.contains(player.m_20148_())
                && !ROAMING_MODES.contains(player.m_20148_())
                && !FULL_TENDRIL_MODES.contains(player.m_20148_())
                && !HEAD_MODES.containsKey(player.m_20148_());
    }

    private static void syncBondedControllerHitbox(ServerPlayer controller) {
        UUID id = controller.m_20148_();
        boolean hidden = shouldSuppressBondedControllerHitbox(controller);
        // add and remove report whether the set changed, so m_6210_ runs only on a real transition
        // and not on every sync.
        boolean changed = hidden
                ? HIDDEN_BONDED_CONTROLLER_HITBOXES.add(id)
                : HIDDEN_BONDED_CONTROLLER_HITBOXES.remove(id);
        if (changed) controller.m_6210_();
    }

    /**
     * Order of the two arguments does not matter; either may be the controller.
     */
    private static boolean areBondedPair(UUID first, UUID second) {
        return BONDS.entrySet().stream().anyMatch(entry ->
                (entry.getKey().equals(first) && entry.getValue().hostId().equals(second))
                        || (entry.getKey().equals(second) && entry.getValue().hostId().equals(first)));
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Suppressed controllers take no damage at all. The return also skips the multipliers and
        // the host-hurt sound.
        if (event.getEntity() instanceof ServerPlayer player
                && shouldSuppressBondedControllerHitbox(player)) {
            event.setCanceled(true);
            return;
        }
        // Damage with the f_268549_ tag is cut to 52% for anyone covered by a parachute, e.g. 10
        // becomes 5.2.
        if (event.getSource().m_269533_(DamageTypeTags.f_268549_)
                && hasActiveParachuteProtection(event.getEntity().m_20148_()))
            event.setAmount(event.getAmount() * 0.52F);
        Entity attacker = event.getSource().m_7639_();
        // Head chomp applies only to a direct hit (the direct entity is the attacker itself) with
        // an empty m_21205_ stack.
        if (attacker instanceof ServerPlayer controller
                && event.getSource().m_7640_() == controller
                && controller.m_21205_().m_41619_() && canUseHeadChomp(controller)) {
            // With no window stored the default is Long.MIN_VALUE, so the window counts as closed.
            long expires = HEAD_CHOMP_WINDOWS.getOrDefault(controller.m_20148_(), Long.MIN_VALUE);
            if (controller.m_20194_().m_129921_() <= expires
                    && !isBondedHost(controller, event.getEntity())) {
                // An open window is used up by one hit, which deals a flat 20 and records the
                // victim's kill against this controller. Otherwise, including hits on the bonded
                // host, the hit is tripled, e.g. 4 becomes 12.
                HEAD_CHOMP_WINDOWS.remove(controller.m_20148_());
                event.setAmount(20.0F);
                HEAD_CHOMP_KILLS.put(event.getEntity().m_20148_(), controller.m_20148_());
            } else {
                event.setAmount(event.getAmount() * 3.0F);
            }
        }
        // Stacks with the chomp multiplier: a hit that is tripled above and also comes from a
        // partial-mode-1 host is multiplied by nine, e.g. 2 becomes 18.
        if (attacker instanceof ServerPlayer hostAttacker
                && hostAttacker.m_21205_().m_41619_()
                && partialModeForHost(hostAttacker.m_20148_()) == 1) {
            event.setAmount(event.getAmount() * 3.0F);
        }
        // Every controller bonded to the hurt entity hears a cue, with a different sound when the
        // entity is a Zombie. Controllers not found by m_11259_ are skipped.
        BONDS.forEach((controllerId, bond) -> {
            if (bond.hostId().equals(event.getEntity().m_20148_())) {
                ServerPlayer controllerPlayer = event.getEntity().m_20194_().m_6846_()
                        .m_11259_(controllerId);
                if (controllerPlayer != null) controllerPlayer.m_6330_(event.getEntity()
                        instanceof Zombie ? SoundEvents.f_12608_ : SoundEvents.f_12323_,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        });
    }

    /**
     * One parachute controller protects both itself and its bonded host. Parachute entries with no
     * bond behind them are ignored.
     */
    private static boolean hasActiveParachuteProtection(UUID playerId) {
        return PARACHUTE_CONTROLLERS.stream().anyMatch(controllerId -> {
            Bond bond = BONDS.get(controllerId);
            return bond != null && (bond.hostId().equals(playerId) || controllerId.equals(playerId));
        });
    }

}
