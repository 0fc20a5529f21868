package com.elroza.symbioses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Tracks symbiote bonds, controls, modes and timers for each player.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {

    /**
     * powerIds is kept as the reference passed in. A change to that set after construction is
     * visible through this record.
     */
    private record AdaptiveUnlock(UUID hostId, Set<ResourceLocation> powerIds, long readyTick) {
    }

    private record Bond(
            UUID hostId,
            boolean wasInvisible,
            boolean wasInvulnerable,
            boolean hadNoGravity,
            boolean hadNoPhysics,
            ResourceLocation morphId,
            ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension,
            Vec3 originalPosition,
            float originalYaw,
            float originalPitch) {
    }

    /**
     * A mutable class rather than a record. The five final fields are fixed when the state is
     * captured, while punches, integrity, lastPunchTick, missingContainerTicks, lastLevel and
     * lastPosition change in place.
     */
    private static final class CapturedState {
        final GameType gameMode;
        final boolean wasInvisible;
        final boolean wasInvulnerable;
        final boolean hadNoGravity;
        final boolean hadNoPhysics;
        int punches;
        int integrity = 100;
        /**
         * Starts at -2^62, far before any real tick. A difference such as now minus this stays
         * within long range for any tick below 2^62, whereas Long.MIN_VALUE as the start would
         * overflow on that subtraction.
         */
        long lastPunchTick = -4611686018427387904L;
        int missingContainerTicks;
        /**
         * Java leaves object fields null by default, so lastLevel and lastPosition are null until
         * first set and need a check before use.
         */
        ServerLevel lastLevel;
        Vec3 lastPosition;

        CapturedState(final GameType gameMode, final boolean wasInvisible, final boolean wasInvulnerable,
                      final boolean hadNoGravity, final boolean hadNoPhysics) {
            this.gameMode = gameMode;
            this.wasInvisible = wasInvisible;
            this.wasInvulnerable = wasInvulnerable;
            this.hadNoGravity = hadNoGravity;
            this.hadNoPhysics = hadNoPhysics;
        }
    }

    /**
     * Records are immutable, so a newer packet, tick or button state means replacing the CONTROLS
     * entry with a new ControlState.
     */
    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick, boolean previousAttack,
            boolean previousUse) {
    }

    private record DeadHostWindow(UUID hostId, long expiresAtTick) {
    }

    private record EatingProgress(UUID hostId, Item item, int ticks) {
    }

    private record FlightBackup(boolean mayfly, boolean flying) {
    }

    /**
     * The record keeps the list reference it is given without copying it. List and ItemStack are
     * mutable, so a later change to either shows up in the backup.
     */
    private record InventoryBackup(List<ItemStack> items, int selected) {
    }

    /**
     * Equal dimension and block give equal keys, so SUPPRESSED_METEOR_SPAWNS holds at most one
     * entry per block per dimension. The hash depends on the BlockPos coordinates, so a key built
     * from a BlockPos.MutableBlockPos that is later moved can no longer be found.
     */
    private record MeteorBlockKey(ResourceKey<Level> dimension, BlockPos block) {
    }

    private record MeteorTrap(ResourceKey<Level> dimension, BlockPos block, boolean wasInvulnerable,
            boolean hadNoGravity, boolean hadNoPhysics) {
    }

    private record MiningProgress(BlockPos pos, float progress, int breakerId) {
    }

    private record NativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left,
            boolean right, long receivedTick) {
        // No keys held, received at no real tick.
        private static final NativeClimbInput IDLE = new NativeClimbInput(false, false, false, false, false, false,
                Long.MIN_VALUE);
    }

    private record NativeClimbState(Direction surface, BlockPos block) {
    }

    private record PartialEffectBackup(MobEffectInstance speed, MobEffectInstance jump) {
    }

    private record RejoinMorphRecovery(ResourceLocation morphId, long readyTick, int repairsRemaining) {
    }

    private record RoamingAnchor(ResourceKey<Level> dimension, BlockPos block, Vec3 point, Vec3 normal, double length,
            long createdTick) {
    }

    private record TendrilCarriedBlock(
            ResourceKey<Level> dimension,
            BlockPos source,
            BlockState state,
            CompoundTag blockEntityData,
            ItemStack visualItem) {
    }

    private record RoamingItemState(UUID itemId, long finishTick) {
    }

    private record RoamingMineState(BlockPos target, long arrivalTick, long lastPacketTick) {
    }

    public record VoiceRoute(UUID recipientPlayerId) {
    }

    private record BellWeaknessState(int rings, BlockPos bell, long expiresAtTick) {
    }

    private record BellEjection(long executeAtTick, Vec3 launch, ServerLevel level, Vec3 pivot, float yaw, float pitch) {
    }

    private record ReleasedHost(UUID hostId, long untilTick) {
    }

    /**
     * Record equality compares both UUIDs, so one symbiote with two hosts gets two separate
     * BOND_BONUSES entries. The order is symbiote then host, and swapping the two gives a
     * different key.
     */
    private record BondProgressKey(UUID symbioteId, UUID hostId) {
    }

    private static final String PROTOCOL = "1";
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_INTEGRITIES = new HashMap<>();
    private static final Map<BondProgressKey, Integer> BOND_BONUSES = new HashMap<>();
    private static final Set<UUID> BOND_EFFECT_RECIPIENTS = new HashSet<>();
    private static final Map<UUID, Long> HEAD_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> TENDRIL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HEAL_BOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HOST_HUNGER_RESPITES = new HashMap<>();
    private static final Map<UUID, Integer> UNBOND_COUNTER_VISIBLE = new HashMap<>();
    private static final Set<UUID> ADAPTIVE_FLIGHT_SESSIONS = new HashSet<>();
    private static final Map<UUID, Integer> ADAPTIVE_FLIGHT_STOP_TICKS = new HashMap<>();
    private static final Map<UUID, Long> CHUNK_TRACKING_CENTERS = new HashMap<>();
    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Set<UUID> HIDDEN_BONDED_CONTROLLER_HITBOXES = new HashSet<>();
    private static final Map<UUID, UUID> NATIVE_SYMBIOTE_BODIES = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_BACKUPS = new HashMap<>();
    private static final Map<UUID, UUID> INVENTORY_SWITCH_HOSTS = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_HOST_BACKUPS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_SYMBIOTE_SLOTS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_HOST_SLOTS = new HashMap<>();
    private static final Map<UUID, MiningProgress> MINING = new HashMap<>();
    private static final Map<UUID, EatingProgress> EATING = new HashMap<>();
    /**
     * ConcurrentHashMap allows access from more than one thread, unlike the plain HashMap fields
     * around it. It also rejects null, so putting a null key or value throws NullPointerException
     * and an entry must be removed rather than set to null.
     */
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Set<UUID> PRIVATE_VOICE_SPEAKERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> EVOLUTION_EFFECT_RECIPIENTS = new HashSet<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, InventoryBackup> INVENTORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, List<ItemStack>> SHARED_INVENTORIES = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    /**
     * Like the other fields built from ConcurrentHashMap.newKeySet(), this set can be read and
     * changed from several threads and throws NullPointerException on a null element. The HashMap
     * and HashSet fields carry no such thread guarantee.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_HALF_FACE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PARACHUTE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    /**
     * Backed by ConcurrentHashMap, so neither key nor value may be null. Clearing a player's entry
     * means removing it.
     */
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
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
    private static final Map<UUID, Long> ROAMING_INTERACTION_DEADLINES = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, Boolean> TENDRIL_HELD_NO_GRAVITY = new HashMap<>();
    private static final Map<UUID, Boolean> TENDRIL_HELD_NO_PHYSICS = new HashMap<>();
    private static final Map<UUID, FlightBackup> ROAMING_FLIGHT_BACKUPS = new HashMap<>();
    private static final Set<UUID> ROAMING_LATCHED_TENDRILS = new HashSet<>();
    private static final Map<UUID, MeteorTrap> METEOR_TRAPS = new HashMap<>();
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();
    private static final Map<UUID, Long> PENDING_FULL_TRANSFORMS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_REVERTS = new HashMap<>();
    private static final Map<UUID, Long> HORSE_SUIT_GROWTH_ENDS = new HashMap<>();
    private static final Set<UUID> HORSE_RIDER_MOTION_CONTROLLERS = new HashSet<>();
    private static final Map<UUID, Long> HORSE_RIDER_MOTION_STARTED = new HashMap<>();
    private static final Map<UUID, RejoinMorphRecovery> PENDING_REJOIN_MORPHS = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_ITEM_POWERS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_ACCESSORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, ListTag> PRIVATE_CURIOS_BACKUPS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_LANTERN_RING_BACKUPS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_HOST_LANTERN_RING_BACKUPS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Map<UUID, AdaptiveUnlock> PENDING_ADAPTIVE_UNLOCKS = new HashMap<>();
    private static final Set<UUID> FSANG_READY_CONTROLLERS = new HashSet<>();
    private static final Set<UUID> FORCED_HEALTH_REVERTS = new HashSet<>();
    private static final Map<UUID, Long> HEALING_SYMBIOTES = new HashMap<>();
    private static final Map<UUID, Integer> UNBOND_HOLD_TICKS = new HashMap<>();
    private static final Map<String, Long> EVOKER_SPELL_COOLDOWNS = new HashMap<>();
    private static final Set<UUID> PENDING_UNBONDS = new HashSet<>();
    private static final Map<UUID, Long> UNBOND_REBOND_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, ReleasedHost> RECENTLY_RELEASED_HOSTS = new HashMap<>();
    private static final Map<UUID, Long> HEAD_CHOMP_WINDOWS = new HashMap<>();
    private static final Map<UUID, Long> HEAD_CHOMP_COOLDOWNS = new HashMap<>();
    private static final Set<UUID> HEAD_COVERAGE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_CHOMP_KILLS = new HashMap<>();
    private static final Map<UUID, BellWeaknessState> BELL_WEAKNESSES = new HashMap<>();
    private static final Map<UUID, BellEjection> PENDING_BELL_EJECTIONS = new HashMap<>();
    private static final Map<MeteorBlockKey, Long> SUPPRESSED_METEOR_SPAWNS = new HashMap<>();
    private static final ResourceLocation EMPTY_CONTAINER = new ResourceLocation("fsang", "symbiote_empty_dna");
    private static final ResourceLocation A_NEW_CORPS_GREEN_LANTERN = ResourceLocation.m_135820_("a_new_corps:greenlantern");
    private static final String LANTERN_RING_SLOT = "lantern_rings";
    private static final ResourceLocation MYSTERIOUS_BLOCK = new ResourceLocation("fsang", "symbiote_block");
    private static final ResourceLocation SYMBIOTE_METEOR = new ResourceLocation("fsang", "meteor_symbiote");
    /**
     * These strings are matched by exact text, so renaming one leaves anything stored under the
     * old name unread.
     */
    private static final String PEA_LEVEL = "SymbiosesPhenethylamine";
    private static final String PEA_DAY = "SymbiosesPhenethylamineDay";
    private static final String PEA_TICK = "SymbiosesPhenethylamineTick";
    private static final String PEA_RESPAWN = "SymbiosesPhenethylamineRespawn";
    private static final String ADAPTIVE_POWER_DATA = "SymbiosesAdaptiveBondPowers";
    private static final String PEA_CHOCOLATE_USES = "SymbiosesPhenethylamineChocolateUses";
    private static final String DEATH_BAR_LEVEL = "SymbiosesDeathBar";
    private static final String DEATH_BAR_TICK = "SymbiosesDeathBarTick";
    private static final String CODEX_CREATED = "SymbiosesCodexCreated";
    private static final String CODEX_HOST = "SymbiosesCodexHost";
    private static final String REJOIN_SYMBIOTE_MORPH = "SymbiosesRejoinMorph";
    private static final String BOND_RECOVERY_SYMBIOTE_MORPH = "SymbiosesBondRecoveryMorph";
    private static final String EVOLUTION_HOST = "SymbiosesEvolutionHost";
    private static final String EVOLUTION_TICKS = "SymbiosesEvolutionTicks";
    private static final String EVOLUTION_LAST_TICK = "SymbiosesEvolutionLastTick";
    private static final String NATIVE_SYMBIOTE_MORPH = "SymbiosesNativeMorph";
    private static final String NATIVE_SYMBIOTE_BODY = "SymbiosesNativeBody";
    private static final String NATIVE_DEATH_RECOVERY_MORPH = "SymbiosesNativeDeathRecoveryMorph";
    private static final String INVENTORY_BACKUP_DATA = "SymbiosesInventoryBackup";
    private static final String INVENTORY_BACKUP_SLOT = "SymbiosesInventoryBackupSlot";
    private static final String CURIOS_BACKUP_DATA = "SymbiosesCuriosBackup";
    private static final String CONTAINED_STATE = "SymbiosesContainedState";
    private static final String CONTAINED_GAME_MODE = "GameMode";
    private static final String CONTAINED_WAS_INVISIBLE = "WasInvisible";
    private static final String CONTAINED_WAS_INVULNERABLE = "WasInvulnerable";
    private static final String CONTAINED_HAD_NO_GRAVITY = "HadNoGravity";
    private static final String CONTAINED_HAD_NO_PHYSICS = "HadNoPhysics";
    private static final String CONTAINED_MORPH = "Morph";
    private static final String INTEGRITY_DEATH_INVENTORY = "SymbiosesIntegrityDeathInventory";
    private static final String INTEGRITY_DEATH_SLOT = "SymbiosesIntegrityDeathSlot";
    /**
     * Fixed UUIDs give the same id on every start. Changing one means anything recorded under the
     * old id no longer matches the new one.
     */
    private static final UUID CODEX_HEALTH_BONUS = UUID.fromString("40304f5d-6e5f-40b6-b933-3694cb478436");
    private static final Map<UUID, DeadHostWindow> RECENT_DEAD_HOSTS = new HashMap<>();
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    private static final UUID FULL_FORM_ARMOR_BONUS = UUID.fromString("6b199b42-bafe-4e1e-a536-e355196982f1");
    private static final UUID FULL_FORM_HEALTH_BONUS = UUID.fromString("7d745b58-b326-48f5-a9d4-174c124160a2");
    private static final UUID HORSE_SUIT_HEALTH_BONUS = UUID.fromString("4d06aa69-a7f2-44aa-84ef-15e869d5832e");
    private static final UUID PARTIAL_FORM_ARMOR_BONUS = UUID.fromString("bba5f681-6785-43fd-91e7-ea15dc74c2cc");
    private static final UUID PARTIAL_FORM_JUMP_BONUS = UUID.fromString("f35838bf-810e-475d-8ee0-f7b6c431957c");
    private static final UUID ADAPTIVE_FLIGHT_SPEED_MIRROR = UUID.fromString("0ed7ea4c-4d21-4fb5-b680-39c9bb8cbd65");
    private static final UUID ADAPTIVE_HOST_ARMOR_MIRROR = UUID.fromString("3125791a-e81f-4163-b6f4-50c5122da79e");
    private static final UUID ADAPTIVE_HOST_HEALTH_MIRROR = UUID.fromString("b21e1f97-710d-4992-b276-7df5db4cf571");
    private static final UUID ADAPTIVE_HOST_TOUGHNESS_MIRROR = UUID.fromString("b5581c70-6d8a-4ffd-ac08-39b9345f99cf");
    private static final UUID ADAPTIVE_HOST_DAMAGE_MIRROR = UUID.fromString("0b040c99-8b63-43d5-83ef-271ed97a68b6");
    private static final UUID ADAPTIVE_HOST_SPEED_MIRROR = UUID.fromString("7ccd3a82-7cc2-46cf-ae12-d918ca203ce8");
    private static final UUID ADAPTIVE_HOST_KNOCKBACK_MIRROR = UUID.fromString("1e153ddd-2fd8-42a4-94f8-e58ee9bc9adf");

    /**
     * Null until assigned, and being private only this class can set it. sendToServerSafely checks
     * it before every send.
     */
    private static SimpleChannel channel;

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private BondingManager() {
    }

    /**
     * Does nothing while channel is unset or packet is null. It also swallows
     * IllegalStateException and NullPointerException from the send, so callers get no sign of
     * whether the packet went out.
     */
    private static void sendToServerSafely(Object packet) {
        if (channel == null || packet == null) {
            return;
        }
        try {
            channel.sendToServer(packet);
        } catch (IllegalStateException | NullPointerException ignored) {
            // A packet that cannot be sent is dropped.
        }
    }
}
