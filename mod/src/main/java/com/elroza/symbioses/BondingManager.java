package com.elroza.symbioses;

import com.elroza.symbioses.mixin.LivingEntityAccessor;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityUtil;
import net.threetag.palladium.util.property.EntityPropertyHandler;
import net.threetag.palladium.util.property.PalladiumProperties;
import net.threetag.palladium.util.property.PalladiumProperty;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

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

    /**
     * Holds the controller's flags, item, dimension, position and rotation as they were before
     * bonding. They are saved so they can be put back when the bond ends.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack mobMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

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
     * lastInputTick is Long.MIN_VALUE until input is seen, so an idle check against it never
     * passes early. previousAttack and previousUse hold the prior packet's buttons, so a fresh
     * press reads true now and false before.
     */
    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick, boolean previousAttack, boolean previousUse) {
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

    /**
     * These flags hold the player's values from before trapping, restored on release.
     */
    private static record MeteorTrap(ResourceKey<Level> dimension, BlockPos block, boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics) {}

    /**
     * The breaker id is stored with the position so progress stays tied to one breaker at one
     * block.
     */
    private record MiningProgress(BlockPos pos, float progress, int breakerId) {
    }

    // Last climb keys received from a native symbiote player, stamped with the server tick.
    private record NativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left,
                                    boolean right, long receivedTick) {
        /**
         * Shared all-false input whose stamp is Long.MIN_VALUE, so it is older than any tick a
         * real packet records.
         */
        private static final NativeClimbInput IDLE = new NativeClimbInput(false, false, false, false, false,
                false, Long.MIN_VALUE);
    }

    private record NativeClimbState(Direction surface, BlockPos block) {
    }

    private record PartialEffectBackup(MobEffectInstance speed, MobEffectInstance jump) {
    }

    /**
     * Carries a tick after which recovery may run and a count of repairs left.
     */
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

    /**
     * Combines a ring count, a bell position and an expiry tick in one value.
     */
    private record BellWeaknessState(int rings, BlockPos bell, long expiresAtTick) {
    }

    /**
     * Holds a ServerLevel reference along with the tick at which it is due, unlike the other
     * records, which name a dimension by key.
     */
    private record BellEjection(long executeAtTick, Vec3 launch, ServerLevel level, Vec3 pivot, float yaw,
                                float pitch) {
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
    /**
     * Keyed by the id of the player whose packets drive the bond. Bond.hostId names the entity
     * being driven and is resolved with find in the handlers. The handlers in this class read it
     * only inside enqueued work, on the main thread.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_INTEGRITIES = new HashMap<>();
    /**
     * Progress is kept per symbiote and host pair. putIfAbsent at bonding keeps any earlier bonus
     * when the same pair bonds again.
     */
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
    /**
     * Latest climb keys per native symbiote player. Written only from the queued work in
     * NativeClimbInputPacket.handle, never directly on the network thread.
     */
    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Set<UUID> HIDDEN_BONDED_CONTROLLER_HITBOXES = new HashSet<>();
    private static final Map<UUID, UUID> NATIVE_SYMBIOTE_BODIES = new HashMap<>();
    /**
     * All five INVENTORY_SWITCH maps are keyed by the controller's id and are filled and cleared
     * together; resetInventorySuitUpSwitch treats an entry in this one as the sign that a switch
     * is active.
     */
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
    /**
     * A concurrent set, unlike the two maps above, so membership can be checked from any thread.
     * RoamingHeldItemPacket still checks it inside queued work.
     */
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    /**
     * Holds the ids of players with tendril mode on. Length and mine requests are gated on
     * membership.
     */
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    /**
     * Only written while the player is in FULL_TENDRIL_MODES. Values stay within 0..100.
     */
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_KILL_MARKERS = new HashMap<>();
    private static final Map<UUID, TendrilCarriedBlock> TENDRIL_CARRIED_BLOCKS = new HashMap<>();
    // Partial-form mode per controller (1 or 2); controllers without an entry are untransformed.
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
    /**
     * Keyed by controller UUID and holding a server tick deadline. A missing entry reads as 0, so
     * no switch window is open.
     */
    private static final Map<UUID, Long> HOST_SWITCH_HAND_UNTIL = new HashMap<>();
    // Host speed/jump effects saved when a partial form starts, restored when it ends.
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
    /**
     * Keyed by host. Roaming entry removes the host from this set.
     */
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();
    /**
     * Controller UUID to the tick two ticks after the transform was requested.
     */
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
    /**
     * Players who currently have head coverage turned on for their host. Membership is the only
     * state. Entries are looked up through BONDS to find the covered host.
     */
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
    /**
     * These fixed ids tie each added modifier to the calls that clear it, so the add and remove
     * sites must keep using the same constant.
     */
    private static final UUID FULL_FORM_ARMOR_BONUS = UUID.fromString("6b199b42-bafe-4e1e-a536-e355196982f1");
    private static final UUID FULL_FORM_HEALTH_BONUS = UUID.fromString("7d745b58-b326-48f5-a9d4-174c124160a2");
    /**
     * A fixed id, so isHorseSuitController can find this health modifier again by id alone.
     */
    private static final UUID HORSE_SUIT_HEALTH_BONUS = UUID.fromString("4d06aa69-a7f2-44aa-84ef-15e869d5832e");
    private static final UUID PARTIAL_FORM_ARMOR_BONUS = UUID.fromString("bba5f681-6785-43fd-91e7-ea15dc74c2cc");
    private static final UUID PARTIAL_FORM_JUMP_BONUS = UUID.fromString("f35838bf-810e-475d-8ee0-f7b6c431957c");
    private static final UUID ADAPTIVE_FLIGHT_SPEED_MIRROR = UUID.fromString("0ed7ea4c-4d21-4fb5-b680-39c9bb8cbd65");
	/**
	 * Fixed modifier ids let each mirror be found and replaced every refresh instead of stacking.
	 */
	private static final UUID ADAPTIVE_HOST_ARMOR_MIRROR = UUID.fromString("3125791a-e81f-4163-b6f4-50c5122da79e");
    private static final UUID ADAPTIVE_HOST_HEALTH_MIRROR = UUID.fromString("b21e1f97-710d-4992-b276-7df5db4cf571");
    private static final UUID ADAPTIVE_HOST_TOUGHNESS_MIRROR = UUID.fromString("b5581c70-6d8a-4ffd-ac08-39b9345f99cf");
    private static final UUID ADAPTIVE_HOST_DAMAGE_MIRROR = UUID.fromString("0b040c99-8b63-43d5-83ef-271ed97a68b6");
    private static final UUID ADAPTIVE_HOST_SPEED_MIRROR = UUID.fromString("7ccd3a82-7cc2-46cf-ae12-d918ca203ce8");
    private static final UUID ADAPTIVE_HOST_KNOCKBACK_MIRROR = UUID.fromString("1e153ddd-2fd8-42a4-94f8-e58ee9bc9adf");
    /**
     * Stays null until registerNetwork runs. That call must happen once during setup, before any
     * message is sent or received.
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

    /**
     * Sent from client to server as a request. The server's answer travels back as
     * AdaptivePowerModeStatePacket.
     */
    public record AdaptivePowerModePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModePacket m, FriendlyByteBuf b) {
            b.writeBoolean(m.symbioteMode);
        }

        static AdaptivePowerModePacket decode(FriendlyByteBuf b) {
            return new AdaptivePowerModePacket(b.readBoolean());
        }

        static void handle(AdaptivePowerModePacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            ServerPlayer sender = c.getSender();
            // getSender() is null when this packet is handled on the receiving client, so it is
            // ignored there. The world work is deferred to the main thread, because handle runs on
            // the network thread.
            if (sender != null) c.enqueueWork(() -> receiveAdaptivePowerMode(sender, m.symbioteMode));
            // Marked handled even when the sender is null, so a packet arriving on the wrong side
            // is dropped silently rather than reported as unhandled.
            c.setPacketHandled(true);
        }
    }
	/**
	 * Encode and decode must read and write the same single boolean in the same order.
	 */
	public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
		static void encode(AdaptivePowerModeStatePacket packet, FriendlyByteBuf buffer) {
			buffer.writeBoolean(packet.symbioteMode);
		}

		static AdaptivePowerModeStatePacket decode(FriendlyByteBuf buffer) {
			return new AdaptivePowerModeStatePacket(buffer.readBoolean());
		}

		static void handle(AdaptivePowerModeStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The client mode is set on the main thread through enqueueWork.
			context.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(packet.symbioteMode));
			context.setPacketHandled(true);
		}
	}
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

    /**
     * Has no payload; the channel's message id alone identifies it. encode writes nothing, and
     * decode reads nothing.
     */
    public record AnchorReleasePacket() {
        static void encode(AnchorReleasePacket m, FriendlyByteBuf b) {
        }

        static AnchorReleasePacket decode(FriendlyByteBuf b) {
            return new AnchorReleasePacket();
        }

        static void handle(AnchorReleasePacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            ServerPlayer sender = c.getSender();
            // Both lookups are repeated on the main thread when the work runs, not when the packet
            // arrives. A release from a player who has left roaming mode or has no anchor, or a
            // duplicate release, does nothing.
            if (sender != null) c.enqueueWork(() -> { if (ROAMING_MODES.contains(sender.m_20148_()) && ROAMING_ANCHORS.containsKey(sender.m_20148_())) { releaseRoamingAnchor(sender); } });
            c.setPacketHandled(true);
        }
    }

    /**
     * Has no payload, so encode writes nothing and decode always builds a fresh instance.
     */
    public record AttackAnimationPacket() {
        static void encode(AttackAnimationPacket packet, FriendlyByteBuf buf) {
        }

        static AttackAnimationPacket decode(FriendlyByteBuf buf) {
            return new AttackAnimationPacket();
        }

        static void handle(AttackAnimationPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // enqueueWork defers the client callback to the main thread instead of running it on
            // the network thread.
            ctx.enqueueWork(SymbiosesClient::serverConfirmedAttack);
            ctx.setPacketHandled(true);
        }
    }

    /**
     * The layout is three doubles followed by two floats, so 3 × 8 + 2 × 4 = 32 bytes. encode and
     * decode must keep the same field order, since the buffer carries no field names.
     */
    public record BodyStatePacket(double x, double y, double z, float yaw, float pitch) {
        static void encode(BodyStatePacket m, FriendlyByteBuf b) {
            b.writeDouble(m.x);
            b.writeDouble(m.y);
            b.writeDouble(m.z);
            b.writeFloat(m.yaw);
            b.writeFloat(m.pitch);
        }

        static BodyStatePacket decode(FriendlyByteBuf b) {
            // Java evaluates arguments left to right, so the reads happen in the same order as the
            // writes in encode.
            return new BodyStatePacket(b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat());
        }

        static void handle(BodyStatePacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            c.enqueueWork(() -> SymbiosesClient.applyPossessedBody(m.x, m.y, m.z, m.yaw, m.pitch));
            c.setPacketHandled(true);
        }
    }

    /**
     * Has no payload, like AnchorReleasePacket.
     */
    public record EatHostPacket() {
        static void encode(EatHostPacket m,
                FriendlyByteBuf b) {
        }

        static EatHostPacket decode(
                FriendlyByteBuf b) {
            return new EatHostPacket();
        }

        static void handle(EatHostPacket m,
                Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer sender = c.getSender();
            // Only a server-side context has a sender, so this runs only on the server and only
            // for the player who sent it.
            if (sender != null) c.enqueueWork(() -> eatHost(sender));
            c.setPacketHandled(true);
        }
    }

    /**
     * Creates the channel and binds each message class to a numeric id. This must run before any
     * packet is sent.
     */
    public static void registerNetwork() {
        // Both peers must report the protocol string "1" for the connection to be accepted. A peer
        // that lacks the channel, or reports a different string, fails both the client and server
        // checks. If any message's wire layout changes, this string must change on both sides.
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("symbioses", "bonding"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
        // The first argument is the discriminator written in front of each message on the wire.
        // Each id must be unique, and both sides must map it to the same class. The version check
        // above cannot detect an id mismatch, so renumbering silently routes bytes to the wrong
        // decoder.
        channel.registerMessage(0, CameraPacket.class, CameraPacket::encode, CameraPacket::decode, CameraPacket::handle);
        channel.registerMessage(1, ControlPacket.class, ControlPacket::encode, ControlPacket::decode, ControlPacket::handle);
        channel.registerMessage(2, HostStatePacket.class, HostStatePacket::encode, HostStatePacket::decode, HostStatePacket::handle);
        channel.registerMessage(3, HostPossessedPacket.class, HostPossessedPacket::encode, HostPossessedPacket::decode, HostPossessedPacket::handle);
        channel.registerMessage(4, BodyStatePacket.class, BodyStatePacket::encode, BodyStatePacket::decode, BodyStatePacket::handle);
        channel.registerMessage(5, AttackAnimationPacket.class, AttackAnimationPacket::encode, AttackAnimationPacket::decode, AttackAnimationPacket::handle);
        channel.registerMessage(6, HostControlPacket.class, HostControlPacket::encode, HostControlPacket::decode, HostControlPacket::handle);
        channel.registerMessage(7, PlacementSoundPacket.class, PlacementSoundPacket::encode, PlacementSoundPacket::decode, PlacementSoundPacket::handle);
        channel.registerMessage(8, SelectedSlotPacket.class, SelectedSlotPacket::encode, SelectedSlotPacket::decode, SelectedSlotPacket::handle);
        channel.registerMessage(9, CapturedCameraPacket.class, CapturedCameraPacket::encode, CapturedCameraPacket::decode, CapturedCameraPacket::handle);
        channel.registerMessage(10, CapturedPunchPacket.class, CapturedPunchPacket::encode, CapturedPunchPacket::decode, CapturedPunchPacket::handle);
        channel.registerMessage(11, ContainerIntegrityPacket.class, ContainerIntegrityPacket::encode, ContainerIntegrityPacket::decode, ContainerIntegrityPacket::handle);
        channel.registerMessage(12, FullSymbioteTogglePacket.class, FullSymbioteTogglePacket::encode, FullSymbioteTogglePacket::decode, FullSymbioteTogglePacket::handle);
        channel.registerMessage(13, FullBodyStatePacket.class, FullBodyStatePacket::encode, FullBodyStatePacket::decode, FullBodyStatePacket::handle);
        // Id 14 is unused. Ids need not be contiguous, and gaps carry no meaning.
        channel.registerMessage(15, HeadModeTogglePacket.class, HeadModeTogglePacket::encode, HeadModeTogglePacket::decode, HeadModeTogglePacket::handle);
        channel.registerMessage(16, HeadModeStatePacket.class, HeadModeStatePacket::encode, HeadModeStatePacket::decode, HeadModeStatePacket::handle);
        channel.registerMessage(17, UnbondCounterPacket.class, UnbondCounterPacket::encode, UnbondCounterPacket::decode, UnbondCounterPacket::handle);
        channel.registerMessage(18, PhenethylaminePacket.class, PhenethylaminePacket::encode, PhenethylaminePacket::decode, PhenethylaminePacket::handle);
        channel.registerMessage(19, EvokerAbilityPacket.class, EvokerAbilityPacket::encode, EvokerAbilityPacket::decode, EvokerAbilityPacket::handle);
        channel.registerMessage(20, HalfFaceTogglePacket.class, HalfFaceTogglePacket::encode, HalfFaceTogglePacket::decode, HalfFaceTogglePacket::handle);
        channel.registerMessage(21, HalfFaceStatePacket.class, HalfFaceStatePacket::encode, HalfFaceStatePacket::decode, HalfFaceStatePacket::handle);
        channel.registerMessage(22, RoamingModeTogglePacket.class, RoamingModeTogglePacket::encode, RoamingModeTogglePacket::decode, RoamingModeTogglePacket::handle);
        channel.registerMessage(23, RoamingModeStatePacket.class, RoamingModeStatePacket::encode, RoamingModeStatePacket::decode, RoamingModeStatePacket::handle);
        channel.registerMessage(24, RoamingTendrilPacket.class, RoamingTendrilPacket::encode, RoamingTendrilPacket::decode, RoamingTendrilPacket::handle);
        channel.registerMessage(25, RoamingMinePacket.class, RoamingMinePacket::encode, RoamingMinePacket::decode, RoamingMinePacket::handle);
        channel.registerMessage(26, RoamingItemPacket.class, RoamingItemPacket::encode, RoamingItemPacket::decode, RoamingItemPacket::handle);
        channel.registerMessage(27, PartialFormTogglePacket.class, PartialFormTogglePacket::encode, PartialFormTogglePacket::decode, PartialFormTogglePacket::handle);
        channel.registerMessage(28, PartialFormStatePacket.class, PartialFormStatePacket::encode, PartialFormStatePacket::decode, PartialFormStatePacket::handle);
        channel.registerMessage(29, AnchorHostStatePacket.class, AnchorHostStatePacket::encode, AnchorHostStatePacket::decode, AnchorHostStatePacket::handle);
        channel.registerMessage(30, AnchorReleasePacket.class, AnchorReleasePacket::encode, AnchorReleasePacket::decode, AnchorReleasePacket::handle);
        channel.registerMessage(31, FlightVisualPacket.class, FlightVisualPacket::encode, FlightVisualPacket::decode, FlightVisualPacket::handle);
        channel.registerMessage(32, EatHostPacket.class, EatHostPacket::encode, EatHostPacket::decode, EatHostPacket::handle);
        channel.registerMessage(33, HostIntegrityPacket.class, HostIntegrityPacket::encode, HostIntegrityPacket::decode, HostIntegrityPacket::handle);
        channel.registerMessage(34, AdaptivePowerModePacket.class, AdaptivePowerModePacket::encode, AdaptivePowerModePacket::decode, AdaptivePowerModePacket::handle);
        channel.registerMessage(35, AdaptivePowerModeStatePacket.class, AdaptivePowerModeStatePacket::encode, AdaptivePowerModeStatePacket::decode, AdaptivePowerModeStatePacket::handle);
        channel.registerMessage(36, AbilityVisualPacket.class, AbilityVisualPacket::encode, AbilityVisualPacket::decode, AbilityVisualPacket::handle);
        channel.registerMessage(37, RoamingGrabPacket.class, RoamingGrabPacket::encode, RoamingGrabPacket::decode, RoamingGrabPacket::handle);
        channel.registerMessage(38, RoamingHeldItemPacket.class, RoamingHeldItemPacket::encode, RoamingHeldItemPacket::decode, RoamingHeldItemPacket::handle);
        channel.registerMessage(39, TakeControlTogglePacket.class, TakeControlTogglePacket::encode, TakeControlTogglePacket::decode, TakeControlTogglePacket::handle);
        channel.registerMessage(40, TakeControlStatePacket.class, TakeControlStatePacket::encode, TakeControlStatePacket::decode, TakeControlStatePacket::handle);
        channel.registerMessage(41, DeathBarPacket.class, DeathBarPacket::encode, DeathBarPacket::decode, DeathBarPacket::handle);
        channel.registerMessage(42, HiddenControllerRenderPacket.class, HiddenControllerRenderPacket::encode, HiddenControllerRenderPacket::decode, HiddenControllerRenderPacket::handle);
        channel.registerMessage(43, HostHealPacket.class, HostHealPacket::encode, HostHealPacket::decode, HostHealPacket::handle);
        // Registration order does not determine the id, so 78 may be registered here ahead of 44
        // and 77. Only the explicit number matters.
        channel.registerMessage(78, HorseSuitStatePacket.class, HorseSuitStatePacket::encode, HorseSuitStatePacket::decode, HorseSuitStatePacket::handle);
        channel.registerMessage(44, HeadChompPacket.class, HeadChompPacket::encode, HeadChompPacket::decode, HeadChompPacket::handle);
        channel.registerMessage(77, HorseKickOffPacket.class, HorseKickOffPacket::encode, HorseKickOffPacket::decode, HorseKickOffPacket::handle);
        // Ids 45 to 49 are unused.
        channel.registerMessage(50, NativeSymbioteStatePacket.class, NativeSymbioteStatePacket::encode, NativeSymbioteStatePacket::decode, NativeSymbioteStatePacket::handle);
        channel.registerMessage(51, NativeSymbioteObserverPacket.class, NativeSymbioteObserverPacket::encode, NativeSymbioteObserverPacket::decode, NativeSymbioteObserverPacket::handle);
        channel.registerMessage(52, NativeClimbInputPacket.class, NativeClimbInputPacket::encode, NativeClimbInputPacket::decode, NativeClimbInputPacket::handle);
        channel.registerMessage(53, NativeClimbStatePacket.class, NativeClimbStatePacket::encode, NativeClimbStatePacket::decode, NativeClimbStatePacket::handle);
        channel.registerMessage(54, FullTendrilModeTogglePacket.class, FullTendrilModeTogglePacket::encode, FullTendrilModeTogglePacket::decode, FullTendrilModeTogglePacket::handle);
        channel.registerMessage(55, FullTendrilStatePacket.class, FullTendrilStatePacket::encode, FullTendrilStatePacket::decode, FullTendrilStatePacket::handle);
        channel.registerMessage(56, FullTendrilActionPacket.class, FullTendrilActionPacket::encode, FullTendrilActionPacket::decode, FullTendrilActionPacket::handle);
        channel.registerMessage(57, FullTendrilLengthPacket.class, FullTendrilLengthPacket::encode, FullTendrilLengthPacket::decode, FullTendrilLengthPacket::handle);
        channel.registerMessage(58, FullTendrilPlacePacket.class, FullTendrilPlacePacket::encode, FullTendrilPlacePacket::decode, FullTendrilPlacePacket::handle);
        channel.registerMessage(59, FullTendrilMinePacket.class, FullTendrilMinePacket::encode, FullTendrilMinePacket::decode, FullTendrilMinePacket::handle);
        channel.registerMessage(60, BondStrengthPacket.class, BondStrengthPacket::encode, BondStrengthPacket::decode, BondStrengthPacket::handle);
        channel.registerMessage(61, ImmediateUnbondPacket.class, ImmediateUnbondPacket::encode, ImmediateUnbondPacket::decode, ImmediateUnbondPacket::handle);
        channel.registerMessage(62, ParachuteTogglePacket.class, ParachuteTogglePacket::encode, ParachuteTogglePacket::decode, ParachuteTogglePacket::handle);
        channel.registerMessage(63, ParachuteStatePacket.class, ParachuteStatePacket::encode, ParachuteStatePacket::decode, ParachuteStatePacket::handle);
        channel.registerMessage(64, ArachnidUniqueTogglePacket.class, ArachnidUniqueTogglePacket::encode, ArachnidUniqueTogglePacket::decode, ArachnidUniqueTogglePacket::handle);
        channel.registerMessage(65, ArachnidHostSuppressionPacket.class, ArachnidHostSuppressionPacket::encode, ArachnidHostSuppressionPacket::decode, ArachnidHostSuppressionPacket::handle);
        channel.registerMessage(66, BellExposurePacket.class, BellExposurePacket::encode, BellExposurePacket::decode, BellExposurePacket::handle);
        // Ids 67 to 71 and 73 are unused.
        channel.registerMessage(72, TendrilBlockCarryPacket.class, TendrilBlockCarryPacket::encode, TendrilBlockCarryPacket::decode, TendrilBlockCarryPacket::handle);
        channel.registerMessage(74, InventorySuitUpSwitchPacket.class, InventorySuitUpSwitchPacket::encode, InventorySuitUpSwitchPacket::decode, InventorySuitUpSwitchPacket::handle);
        channel.registerMessage(75, HeadCoverageTogglePacket.class, HeadCoverageTogglePacket::encode, HeadCoverageTogglePacket::decode, HeadCoverageTogglePacket::handle);
        channel.registerMessage(76, HeadCoverageStatePacket.class, HeadCoverageStatePacket::encode, HeadCoverageStatePacket::decode, HeadCoverageStatePacket::handle);
        channel.registerMessage(79, HostResistanceClickPacket.class, HostResistanceClickPacket::encode, HostResistanceClickPacket::decode, HostResistanceClickPacket::handle);
        channel.registerMessage(80, HostResistanceStatePacket.class, HostResistanceStatePacket::encode, HostResistanceStatePacket::decode, HostResistanceStatePacket::handle);
        channel.registerMessage(81, HostSwitchHandPacket.class, HostSwitchHandPacket::encode, HostSwitchHandPacket::decode, HostSwitchHandPacket::handle);
        channel.registerMessage(82, HostSwitchTargetPacket.class, HostSwitchTargetPacket::encode, HostSwitchTargetPacket::decode, HostSwitchTargetPacket::handle);
        channel.registerMessage(83, HostSwitchWindowPacket.class, HostSwitchWindowPacket::encode, HostSwitchWindowPacket::decode, HostSwitchWindowPacket::handle);
    }

    public record CameraPacket(int entityId, boolean mobHost) {
        static void encode(CameraPacket msg, FriendlyByteBuf buffer) {
            buffer.writeInt(msg.entityId);
            buffer.writeBoolean(msg.mobHost);
        }

        static CameraPacket decode(FriendlyByteBuf buffer) {
            return new CameraPacket(buffer.readInt(), buffer.readBoolean());
        }

        static void handle(CameraPacket msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // Client-bound: there is no sender to check, and the camera change is queued onto the
            // client main thread.
            ctx.enqueueWork(() -> SymbiosesClient.setBondCamera(msg.entityId, msg.mobHost));
            // Marked handled right away, before the queued work has run.
            ctx.setPacketHandled(true);
        }
    }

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
            if (!(host instanceof Zombie || host instanceof Villager || host instanceof Pillager || host instanceof Vindicator || host instanceof Evoker || host instanceof Horse || host instanceof Player)) {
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
                channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(HOST_INTEGRITIES.get(host.m_20148_())));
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
                if (host instanceof Pillager pillager) {
                    startIllagerInventory(symbiote, pillager, true);
                } else if (host instanceof Vindicator vindicator) {
                    startIllagerInventory(symbiote, vindicator, false);
                } else if (host instanceof Evoker evoker) {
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
            Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
            Optional<PowerHandler> target = PowerManager.getPowerHandler(controller);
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
            Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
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
                    .map(inventory -> containsLanternRing(inventory)).orElse(false);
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
            Optional<PowerHandler> source = PowerManager.getPowerHandler(host);
            Optional<PowerHandler> target = PowerManager.getPowerHandler(controller);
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

	/**
	 * Removes each recorded item power only if it resolves and the handler still holds it. The id
	 * set stays in place so the powers can be re-added.
	 */
	private static void suspendAdaptiveItemPowers(ServerPlayer controller) {
		restoreAdaptiveLanternRing(controller);
		Set<ResourceLocation> ids = ADAPTIVE_ITEM_POWERS.get(controller.m_20148_());
		if (ids != null) {
			PowerManager.getPowerHandler(controller).ifPresent(handler -> {
				for (ResourceLocation id : ids) {
					Power power = PowerManager.getInstance(controller.m_9236_()).getPower(id);
					if (power != null && handler.getPowerHolders().containsKey(id)) {
						handler.removeAndAddPowers(List.of(power), Collections.emptyList());
					}
				}
			});
		}
	}

	/**
	 * Only the first snapshot is kept; later calls do not overwrite it with mirrored contents.
	 */
	private static void backupAdaptiveLanternRing(ServerPlayer controller) {
		if (!ADAPTIVE_LANTERN_RING_BACKUPS.containsKey(controller.m_20148_()))
			CuriosApi.getCuriosInventory(controller)
					.ifPresent(inventory -> backupLanternRingSlots(controller, inventory));
	}

	private static void mirrorAdaptiveLanternRing(ServerPlayer controller, ServerPlayer host) {
		// Any runtime failure leaves the controller's curios unchanged.
		try { CuriosApi.getCuriosInventory(host)
					.ifPresent(sourceInventory -> mirrorLanternRingSlots(controller, sourceInventory));
		} catch (RuntimeException ignored) {}
	}

	private static void restoreAdaptiveLanternRing(ServerPlayer controller) {
		CompoundTag backup = ADAPTIVE_LANTERN_RING_BACKUPS.get(controller.m_20148_());
		if (backup != null)
			try { CuriosApi.getCuriosInventory(controller)
						.ifPresent(inventory -> restoreLanternRingSlots(backup, inventory));
		} catch (RuntimeException ignored) {}
	}

	private static void backupAdaptiveHostLanternRing(ServerPlayer controller, ServerPlayer host) {
		if (!ADAPTIVE_HOST_LANTERN_RING_BACKUPS.containsKey(controller.m_20148_()))
			CuriosApi.getCuriosInventory(host)
					.ifPresent(inventory -> backupHostLanternRingSlots(controller, inventory));
	}

	/**
	 * Writes the saved host ring back on every refresh, as long as a backup exists.
	 */
	private static void protectAdaptiveHostLanternRing(ServerPlayer controller, ServerPlayer host) {
		CompoundTag backup = ADAPTIVE_HOST_LANTERN_RING_BACKUPS.get(controller.m_20148_());
		if (backup != null)
			try { CuriosApi.getCuriosInventory(host)
						.ifPresent(inventory -> restoreHostLanternRingSlots(backup, inventory));
		} catch (RuntimeException ignored) {}
	}

	/**
	 * Only powers granted to the controller are checked. An unlock command is issued only for
	 * abilities unlocked on the host and still locked on the controller, so repeated refreshes add
	 * nothing new.
	 */
	private static void syncAdaptiveAbilityUnlocks(ServerPlayer controller, ServerPlayer host) {
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (granted == null || granted.isEmpty()) return;
		for (Power power : SuperpowerUtil.getSuperpowers(host)) {
			ResourceLocation powerId = power.getId();
			if (!granted.contains(powerId)) continue;
			for (AbilityConfiguration ability : power.getAbilities())
				if (AbilityUtil.isUnlocked(host, powerId, ability.getId()) && !AbilityUtil.isUnlocked(controller, powerId, ability.getId()))
					runAsHost(controller, "ability unlock @s " + powerId + " " + ability.getId());
		}
	}

	/**
	 * Sends the host's ability states to the controller alone, tagged with the controller's
	 * m_19879_().
	 */
	private static void syncAdaptiveHostWheel(ServerPlayer controller, ServerPlayer host) {
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (granted == null) return;
		for (ResourceLocation power : granted)
			for (AbilityInstance ability : AbilityUtil.getInstances(host, power))
				channel.send(PacketDistributor.PLAYER.with(() -> controller), new AbilityVisualPacket(
					controller.m_19879_(), power, ability.id, ability.isUnlocked(), ability.isEnabled(),
					ability.maxCooldown, ability.cooldown, ability.maxActivationTimer, ability.activationTimer));
	}

	private static void clearBondedGrabTarget(ServerPlayer controller, ServerPlayer host) {
		String key = "fsang.grab.held_uuid";
		String held = controller.getPersistentData().m_128461_(key);
		// Clears the stored grab only when it names the host or the controller itself; the key is
		// overwritten, not removed.
		if (held.equals(host.m_20148_().toString()) || held.equals(controller.m_20148_().toString()))
			controller.getPersistentData().m_128359_(key, "00000000-0000-0000-0000-000000000000");
	}

	private static void relayControllerActionAnimation(ServerPlayer controller, ServerPlayer host) {
		boolean activePowerMove = false;
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		// Only the first power with enabled abilities is relayed to the host's watchers
		if (powers != null) for (ResourceLocation power : powers) {
			Collection<AbilityInstance> active = AbilityUtil.getEnabledInstances(controller, power);
			if (!active.isEmpty()) {
				activePowerMove = true;
				// Sent to the host and everyone tracking it, under the host's m_19879_(), with
				// enabled forced true.
				for (AbilityInstance ability : active)
					channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF
							.with(() -> host), new AbilityVisualPacket(host.m_19879_(), power, ability.id,
								ability.isUnlocked(), true, ability.maxCooldown, ability.cooldown,
								ability.maxActivationTimer, ability.activationTimer));
				break;
			}
		}
		// Swing the host's arm at most every 5 ticks
		if ((controller.f_20911_ || activePowerMove) && !host.f_20911_
				&& controller.m_20194_().m_129921_() % 5 == 0) host.m_21011_(InteractionHand.MAIN_HAND, true);
	}

	/**
	 * Full-host effects are renewed every tick because they last only 2 ticks. Everything else
	 * runs only when the tick count is a multiple of 10.
	 */
	private static void tickAdaptiveBondPowers(MinecraftServer server) {
		boolean refreshAttributes = server.m_129921_() % 10 == 0;
		for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
			ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
			// Bonds whose controller is offline or whose host is not a ServerPlayer are skipped
			// but kept in BONDS.
			if (find(server, entry.getValue().hostId()) instanceof ServerPlayer host && controller != null) {
				if (FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) syncAdaptiveFullHostEffects(controller, host);
				if (!refreshAttributes) continue;
				channel.send(PacketDistributor.PLAYER.with(() -> controller),
					new AdaptivePowerModeStatePacket(ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)));
				protectAdaptiveHostLanternRing(controller, host);
				syncAdaptiveHostPassives(controller, host);
				syncAdaptiveAbilityUnlocks(controller, host);
				// A missing mode counts as true, which skips this block. Powers are added before
				// their holders, item powers and wheel are synced.
				if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
					ensureAdaptiveHostPowers(controller);
					syncAdaptivePowerHolders(controller, host);
					activateAdaptiveItemPowers(controller, host);
					syncAdaptiveHostWheel(controller, host);
				}
			}
		}
	}

	private static boolean hasViltrumitePower(ServerPlayer player) {
		return SuperpowerUtil.getSuperpowerIds(player).stream().anyMatch(id -> "fsang".equals(id.m_135827_()) && id.m_135815_().startsWith("viltrumite"));
	}

	private static void syncAdaptiveHostPassives(ServerPlayer controller, ServerPlayer host) {
		boolean fullForm = FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22284_, ADAPTIVE_HOST_ARMOR_MIRROR, "armor", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22285_, ADAPTIVE_HOST_TOUGHNESS_MIRROR, "toughness", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22276_, ADAPTIVE_HOST_HEALTH_MIRROR, "health", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22281_, ADAPTIVE_HOST_DAMAGE_MIRROR, "damage", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22279_, ADAPTIVE_HOST_SPEED_MIRROR, "speed", fullForm);
		mirrorAdaptiveAttribute(controller, host, Attributes.f_22278_,
			ADAPTIVE_HOST_KNOCKBACK_MIRROR, "knockback resistance", fullForm);
	}

	/**
	 * Removes this mirror's own modifier before measuring, so the controller's value is its own
	 * without the last mirror. Otherwise the next refresh would see little or no gap and drop the
	 * bonus. If the controller lacks the attribute nothing changes; if only the host lacks it, the
	 * old modifier is removed and none is re-added.
	 */
	private static void mirrorAdaptiveAttribute(ServerPlayer controller, ServerPlayer host,
			Attribute attribute, UUID modifierId, String label, boolean addToFullForm) {
		AttributeInstance target = controller.m_21051_(attribute);
		AttributeInstance source = host.m_21051_(attribute);
		if (target == null) return;
		target.m_22120_(modifierId);
		if (source == null) return;
		// Full form adds the host's whole gain over the attribute default, on top of the
		// controller's value. Otherwise it adds only the gap. Armor with a default of 0, host 20,
		// controller 8: gap mode adds 12 (total 20), full form adds 20 (total 28).
		double amount = addToFullForm ? source.m_22135_() - attribute.m_22082_()
							: source.m_22135_() - target.m_22135_();
		// Only a positive gain is applied, so a weaker host never lowers the controller. The small
		// threshold skips rounding noise.
		if (amount > 1.0E-4D) target.m_22118_(new AttributeModifier(modifierId,
				"Symbioses adaptive host " + label, amount, AttributeModifier.Operation.ADDITION));
	}

	private static void syncAdaptiveFullHostEffects(ServerPlayer controller, ServerPlayer host) {
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19605_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19600_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19606_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19616_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19617_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19607_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19596_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19603_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19608_);
		mirrorAdaptiveFullEffect(controller, host, MobEffects.f_19611_);
	}

	/**
	 * Does nothing unless the host has the effect, so the copy expires within 2 ticks once the
	 * host loses it. The controller keeps the higher of the two amplifiers.
	 */
	private static void mirrorAdaptiveFullEffect(ServerPlayer controller, ServerPlayer host, MobEffect effect) {
		MobEffectInstance source = host.m_21124_(effect);
		if (source == null) return;
		MobEffectInstance current = controller.m_21124_(effect);
		int amplifier = current == null ? source.m_19564_() : Math.max(current.m_19564_(), source.m_19564_());
		controller.m_7292_(new MobEffectInstance(effect, 2, amplifier, false, false, true));
	}

	/**
	 * Falls back to the palladium flight_speed attribute; if that attribute is not registered, the
	 * result is false.
	 */
	private static boolean hasAvailableAdaptiveFlight(ServerPlayer player) {
		if (player.m_150110_().f_35936_ || FlightHandler.getAvailableFlightType(player).isNotNull())
			return true;
		Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
		return speed != null && player.m_21133_(speed) > 0.001D;
	}

	/**
	 * The fsang space_power is removed even when it was not granted. ADAPTIVE_BOND_POWERS is left
	 * intact so the powers can be resumed.
	 */
	private static void suspendAdaptiveHostPowers(ServerPlayer controller) {
		suspendAdaptiveItemPowers(controller);
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (powers == null) return;
		for (ResourceLocation powerId : powers) SuperpowerUtil.removeSuperpower(controller, powerId);
		SuperpowerUtil.removeSuperpower(controller, new ResourceLocation("fsang", "space_power"));
	}

	/**
	 * Does nothing unless bond powers are recorded. It uses the same order as the tick loop.
	 */
	private static void resumeAdaptiveHostPowers(ServerPlayer controller, ServerPlayer host) {
		if (!ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) return;
		ensureAdaptiveHostPowers(controller);
		syncAdaptivePowerHolders(controller, host);
		activateAdaptiveItemPowers(controller, host);
	}

	private static void ensureAdaptiveHostPowers(ServerPlayer controller) {
		Set<ResourceLocation> powers = ADAPTIVE_BOND_POWERS.get(controller.m_20148_());
		if (powers == null || powers.isEmpty()) return;
		// Copied so that adding powers does not change the set being checked.
		Set<ResourceLocation> current = new HashSet<>(SuperpowerUtil.getSuperpowerIds(controller));
		for (ResourceLocation powerId : powers)
			if (!current.contains(powerId)) SuperpowerUtil.addSuperpower(controller, powerId);
	}

	/**
	 * Checked before the removals below, because they erase the entries this test reads.
	 */
	private static void stopAdaptiveBond(ServerPlayer controller) {
		boolean hadAdaptiveState = ADAPTIVE_SYMBIOTE_POWER_MODES.containsKey(controller.m_20148_())
			|| ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())
			|| ADAPTIVE_ACCESSORY_BACKUPS.containsKey(controller.m_20148_());
		PENDING_ADAPTIVE_UNLOCKS.remove(controller.m_20148_());
		ADAPTIVE_SYMBIOTE_POWER_MODES.remove(controller.m_20148_());
		Set<ResourceLocation> granted = ADAPTIVE_BOND_POWERS.remove(controller.m_20148_());
		// Must run before ADAPTIVE_ITEM_POWERS and the lantern ring backup are removed, since it
		// reads both.
		suspendAdaptiveItemPowers(controller);
		ADAPTIVE_ITEM_POWERS.remove(controller.m_20148_());
		ADAPTIVE_LANTERN_RING_BACKUPS.remove(controller.m_20148_());
		if (BONDS.containsKey(controller.m_20148_())) {
			Entity bondedHost = find(controller.m_20194_(), BONDS.get(controller.m_20148_()).hostId());
			// The host's ring is put back while its backup still exists. This needs the bond to
			// still be in BONDS and the host to be found.
			if (bondedHost instanceof ServerPlayer host) protectAdaptiveHostLanternRing(controller, host);
		}
		ADAPTIVE_HOST_LANTERN_RING_BACKUPS.remove(controller.m_20148_());
		AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
		AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
		if (armor != null) armor.m_22120_(ADAPTIVE_HOST_ARMOR_MIRROR);
		if (health != null) health.m_22120_(ADAPTIVE_HOST_HEALTH_MIRROR);
		AttributeInstance toughness = controller.m_21051_(Attributes.f_22285_);
		AttributeInstance damage = controller.m_21051_(Attributes.f_22281_);
		AttributeInstance speed = controller.m_21051_(Attributes.f_22279_);
		AttributeInstance knockback = controller.m_21051_(Attributes.f_22278_);
		if (toughness != null) toughness.m_22120_(ADAPTIVE_HOST_TOUGHNESS_MIRROR);
		if (damage != null) damage.m_22120_(ADAPTIVE_HOST_DAMAGE_MIRROR);
		if (speed != null) speed.m_22120_(ADAPTIVE_HOST_SPEED_MIRROR);
		if (knockback != null) knockback.m_22120_(ADAPTIVE_HOST_KNOCKBACK_MIRROR);
		if (granted == null) granted = new HashSet<>();
		// Adds the ids saved in the controller's persistent data, so powers recorded there are
		// removed too even if the in-memory set was lost. Unparsable entries are skipped.
		ListTag saved = controller.getPersistentData().m_128437_("SymbiosesAdaptiveBondPowers", 8);
		for (int index = 0; index < saved.size(); index++) {
			ResourceLocation id = ResourceLocation.m_135820_(saved.m_128778_(index));
			if (id != null) granted.add(id);
		}
		for (ResourceLocation powerId : granted) SuperpowerUtil.removeSuperpower(controller, powerId);
		CompoundTag accessories = ADAPTIVE_ACCESSORY_BACKUPS.remove(controller.m_20148_());
		if (accessories != null && controller instanceof PalladiumPlayerExtension extension)
			extension.palladium$getAccessories().fromNBT(accessories);
		// Curios are restored only when some adaptive state was present on entry.
		if (hadAdaptiveState) restorePrivateCurios(controller);
		// Cleared last so the saved list is read before it is dropped.
		controller.getPersistentData().m_128473_("SymbiosesAdaptiveBondPowers");
	}

    public record BellExposurePacket(boolean active, int color) {
        static void encode(BellExposurePacket packet, FriendlyByteBuf buffer) {
            // The write order, boolean then int, must match the read order in decode.
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.color);
        }

        static BellExposurePacket decode(FriendlyByteBuf buffer) {
            return new BellExposurePacket(buffer.readBoolean(), buffer.readInt());
        }

        static void handle(BellExposurePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setSonicExposure(packet.active, packet.color));
            context.setPacketHandled(true);
        }
    }

    // Once a pending unlock is due, mirrors the host's unlocked abilities of the listed powers onto the controller.
    private static void tickAdaptiveUnlocks(MinecraftServer server) {
        Iterator<Map.Entry<UUID, AdaptiveUnlock>> iterator = PENDING_ADAPTIVE_UNLOCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AdaptiveUnlock> entry = iterator.next();
            AdaptiveUnlock pending = entry.getValue();
            // Entries that are not yet due stay queued. A due entry is removed after this pass
            // even if the controller or host is offline, so the unlock is dropped rather than
            // retried.
            if (server.m_129921_() < pending.readyTick()) continue;
            ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
            if (controller != null && find(server, pending.hostId()) instanceof ServerPlayer host) {
                // A controller with no stored mode counts as true, so holder syncing and item
                // powers run only when the mode is stored as false.
                if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    syncAdaptivePowerHolders(controller, host);
                }
                if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    activateAdaptiveItemPowers(controller, host);
                }
                // Only abilities the host has already unlocked, in the powers listed on the
                // pending entry, are replayed as "ability unlock" commands through runAsHost.
                for (Power power : SuperpowerUtil.getSuperpowers(host)) {
                    if (!pending.powerIds().contains(power.getId())) continue;
                    for (AbilityConfiguration ability : power.getAbilities()) {
                        if (AbilityUtil.isUnlocked(host, power.getId(), ability.getId())) {
                            runAsHost(controller, "ability unlock @s " + power.getId() + " " + ability.getId());
                        }
                    }
                }
                // Host powers are suspended only after the unlocks are replayed, and only when the
                // mode is true or unset.
                if (ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    suspendAdaptiveHostPowers(controller);
                }
            }
            // Removal goes through the iterator so the map can shrink while it is being walked.
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void adaptiveBondLoginCleanup(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in without a bond gets leftover adaptive state, controller inventory
        // and private curios restored.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!BONDS.containsKey(player.m_20148_())) {
                stopAdaptiveBond(player);
                restoreControllerInventory(player);
                restorePrivateCurios(player);
            }
            CompoundTag persistent = player.getPersistentData();
            String morphText = persistent.m_128461_("SymbiosesRejoinMorph");
            ResourceLocation morphId = ResourceLocation.m_135820_(morphText);
            // A stored rejoin morph takes priority. If it is registered, recovery is scheduled 40
            // ticks after login with 3 repairs; otherwise the key is cleared and the morph
            // removed.
            if (!morphText.isBlank()) {
                if (isRegisteredSymbioteMorph(morphId)) {
                    PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(morphId, player.m_20194_().m_129921_() + 40L, 3));
                } else {
                    persistent.m_128473_("SymbiosesRejoinMorph");
                    removeMorph(player);
                }
            } else {
                // Without a stored rejoin morph, the current symbiote form is tried first, then
                // the bond recovery morph. Each is used only if it is registered.
                ResourceLocation currentMorph = currentSymbioteForm(player);
                if (isRegisteredSymbioteMorph(currentMorph)) {
                    PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(currentMorph, player.m_20194_().m_129921_() + 40L, 3));
                } else {
                    ResourceLocation recoveryMorph = ResourceLocation.m_135820_(persistent.m_128461_("SymbiosesBondRecoveryMorph"));
                    if (isRegisteredSymbioteMorph(recoveryMorph)) PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(recoveryMorph, player.m_20194_().m_129921_() + 40L, 3));
                }
            }
            restoreCapturedSession(player);
        }
    }

    private static boolean hasPrimaryDna(ServerPlayer player) {
        try {
            // The lookup is reflective so that a missing or incompatible Palladium makes this
            // return false instead of throwing.
            Class<?> util = Class.forName("net.threetag.palladium.power.SuperpowerUtil");
            Object value = util.getMethod("getSuperpowerIds", LivingEntity.class).invoke(null, player);
            if (!(value instanceof Collection<?> ids)) return false;
            for (Object object : ids) {
                if (object instanceof ResourceLocation id && "fsang".equals(id.m_135827_())) {
                    String power = id.m_135815_().toLowerCase(Locale.ROOT);
                    // Spider and arachnid powers never count as primary here; hasArachnidDna
                    // checks for them separately.
                    if (power.contains("spiderman") || power.contains("arachnid")) continue;
                    // A power is primary when some fsang item path ending in "_dna" names it. For
                    // example, "venom_dna" gives "venom", which matches "venom" and "venom_blue"
                    // but not "venomous".
                    boolean primary = ForgeRegistries.ITEMS.getKeys().stream()
                            .filter(key -> "fsang".equals(key.m_135827_()))
                            .map(ResourceLocation::m_135815_)
                            .filter(path -> path.endsWith("_dna"))
                            .map(path -> path.substring(0, path.length() - 4))
                            .anyMatch(dna -> power.equals(dna) || power.startsWith(dna + "_"));
                    if (primary) return true;
                }
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
        }
        return false;
    }

    private static boolean hasArachnidDna(ServerPlayer player) {
        try {
            for (ResourceLocation id : SuperpowerUtil.getSuperpowerIds(player)) {
                if (!"fsang".equals(id.m_135827_())) continue;
                String power = id.m_135815_().toLowerCase(Locale.ROOT);
                if (power.contains("arachnid") || power.contains("spider")) return true;
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        return false;
    }

    @SubscribeEvent
    public static void useCapturedContainer(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer user)) return;
        ItemStack item = event.getItemStack();
        if (!item.m_41782_() || !item.m_41783_().m_128403_("SymbiosesCaptured")) return;
        UUID trapped = item.m_41783_().m_128342_("SymbiosesCaptured");
        // Stale containers whose UUID is no longer captured fall through to normal item use.
        if (!CAPTURED.containsKey(trapped)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The click is already cancelled, so inside 40 ticks of the "SymbiosesCapturedAt" stamp it
        // does nothing at all. For example, a container stamped at 1000 first releases at tick
        // 1040.
        if (user.m_20194_().m_129921_() - item.m_41783_().m_128454_("SymbiosesCapturedAt") < 40L) return;
        releaseCaptured(user, trapped);
        Item empty = ForgeRegistries.ITEMS.getValue(EMPTY_CONTAINER);
        // If the empty container item is not registered, the hand is cleared instead.
        user.m_21008_(event.getHand(), empty == null ? ItemStack.f_41583_ : new ItemStack(empty));
        user.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void roamingLeftClick(PlayerInteractEvent.LeftClickBlock event) {
    }

    @SubscribeEvent
    public static void bellWeakness(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer ringer)) return;
        if (!(event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof BellBlock)) return;
        MinecraftServer server = ringer.m_20194_();
        if (server == null) return;
        // Every online player is checked, not only those near the ringer.
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (!isBellSensitiveSymbiote(other) || !isBellNearSymbiote(other, event.getLevel(), event.getPos())) continue;
            applyBellRing(other, event.getPos());
        }
    }

    private static boolean isBellSensitiveSymbiote(ServerPlayer player) {
        return BONDS.containsKey(player.m_20148_()) || isNativeSymbiotePlayer(player) || isSymbioteForm(player);
    }

    private static boolean isBellNearSymbiote(ServerPlayer controller, Level level, BlockPos bell) {
        Entity body = controller;
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond != null) {
            Entity embodied = find(controller.m_20194_(), bond.hostId());
            if (embodied != null) body = embodied;
        }
        // The distance is measured from the bonded host's body when it can be found, in the bell's
        // level. It is compared as a squared distance, so 256 means 16 blocks from the bell's centre.
        return body.m_9236_() == level && body.m_20238_(Vec3.m_82512_(bell)) <= 256.0;
    }

    private static void applyBellRing(ServerPlayer controller, BlockPos bell) {
        BellWeaknessState previous = BELL_WEAKNESSES.get(controller.m_20148_());
        long now = controller.m_20194_().m_129921_();
        // The streak grows only while the previous entry has not expired, and each ring pushes
        // expiry 100 ticks out. For example, rings at ticks 0, 50 and 120 count 1, 2, 3, since 150
        // >= 120.
        int rings = previous != null && previous.expiresAtTick() >= now ? previous.rings() + 1 : 1;
        BELL_WEAKNESSES.put(controller.m_20148_(), new BellWeaknessState(rings, bell.m_7949_(), now + 100L));

        Bond bond = BONDS.get(controller.m_20148_());
        LivingEntity affected = controller;
        if (bond != null) {
            Entity embodied = find(controller.m_20194_(), bond.hostId());
            if (embodied instanceof LivingEntity living) affected = living;
        }
        // When bonded, the tint follows the bond's morph; otherwise it follows the current form.
        int color = bond == null
                ? fsangTweaksSymbioteTint(controller, currentSymbioteForm(controller))
                : fsangTweaksSymbioteTint(controller, bond.morphId());
        // These effects last 100 ticks, the same as the ring window. The third one is applied at
        // amplifier 2.
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false, true));
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, false, true));
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2, false, false, true));
        // From the fifth ring in a streak, the unstable effect runs 110 ticks, 10 longer than the
        // others, and the clients are told to show exposure.
        if (rings >= 5) {
            affected.m_7292_(new MobEffectInstance(Symbioses.SYMBIOTE_UNSTABLE.get(), 110, 0, false, false, true));
            sendBellExposure(controller, affected, true, color);
        }
        if (rings >= 10) {
            // Throw the controller out of the struck body along its look direction.
            Vec3 affectedCenter = affected.m_20191_().m_82399_();
            float affectedYaw = affected.m_146908_();
            float affectedPitch = affected.m_146909_();
            ServerLevel affectedLevel = (ServerLevel) affected.m_9236_();
            Vec3 affectedLook = affected.m_20154_().m_82541_();
            Vec3 bellVelocity = affectedLook.m_82490_(2.45).m_82520_(0.0, 0.7, 0.0);
            if (bond != null) {
                unbond(controller, false);
                controller.m_8999_(affectedLevel, affectedCenter.f_82479_, affectedCenter.f_82480_, affectedCenter.f_82481_, affectedYaw, affectedPitch);
                controller.m_20256_(bellVelocity);
                // The flag is set so the new velocity is sent to the client.
                controller.f_19864_ = true;
            } else {
                controller.m_8999_(affectedLevel, affectedCenter.f_82479_, affectedCenter.f_82480_, affectedCenter.f_82481_, affectedYaw, affectedPitch);
                controller.m_20256_(bellVelocity);
                controller.f_19864_ = true;
                // An unbonded symbiote is cleared at once, including its streak and client
                // exposure. The bonded path instead leaves its entry to expire in
                // tickBellWeaknesses.
                controller.m_21195_(MobEffects.f_19604_);
                controller.m_21195_(MobEffects.f_19613_);
                controller.m_21195_(MobEffects.f_19597_);
                BELL_WEAKNESSES.remove(controller.m_20148_());
                sendBellExposure(controller, controller, false, color);
            }
        }
    }

    private static void sendBellExposure(ServerPlayer controller, LivingEntity affected, boolean active, int color) {
        BellExposurePacket packet = new BellExposurePacket(active, color);
        // The controller always gets the packet. A player host gets a copy only when it is not the
        // controller itself.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), packet);
        if (affected instanceof ServerPlayer player && player != controller) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    private static void tickBellWeaknesses(MinecraftServer server) {
        long now = server.m_129921_();
        // The loop walks a copy so entries can be removed from the live map inside it.
        for (Map.Entry<UUID, BellWeaknessState> entry : new HashMap<>(BELL_WEAKNESSES).entrySet()) {
            // An entry expiring exactly at the current tick survives one more tick.
            if (entry.getValue().expiresAtTick() >= now) continue;
            BELL_WEAKNESSES.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
            if (controller == null) continue;
            Bond bond = BONDS.get(controller.m_20148_());
            LivingEntity affected = controller;
            if (bond != null && find(server, bond.hostId()) instanceof LivingEntity living) affected = living;
            affected.m_21195_(Symbioses.SYMBIOTE_UNSTABLE.get());
            sendBellExposure(controller, affected, false, 0);
        }
    }

    @SubscribeEvent
    public static void roamingRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ROAMING_MODES.contains(player.m_20148_())) return;
        // When a block item is in hand, only a tendril is sent, and the event stays uncancelled so
        // placement goes ahead.
        if (player.m_21120_(event.getHand()).m_41720_() instanceof BlockItem) {
            sendRoamingTendril(player, event.getHitVec().m_82450_(), 90, 300);
            return;
        }
        RoamingAnchor existing = ROAMING_ANCHORS.get(player.m_20148_());
        if (existing != null) {
            // Clicking the block already anchored to just consumes the click. Another valid
            // surface moves the anchor. Any other block is ignored without a tendril while
            // anchored.
            if (existing.block().equals(event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            } else {
                BlockState state = event.getLevel().m_8055_(event.getPos());
                if (isRoamingAnchorSurface(state, event.getLevel(), event.getPos())) {
                    attachRoamingAnchor(player, event);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                }
            }
            return;
        }
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (isRoamingAnchorSurface(state, event.getLevel(), event.getPos())) {
            attachRoamingAnchor(player, event);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // A non-anchor click records its target with a 5-tick deadline before the tendril is sent.
        if (ROAMING_MODES.contains(player.m_20148_())) {
            ROAMING_INTERACTION_TARGETS.put(player.m_20148_(), event.getPos().m_7949_());
        }
        if (ROAMING_MODES.contains(player.m_20148_())) {
            ROAMING_INTERACTION_DEADLINES.put(player.m_20148_(), player.m_20194_().m_129921_() + 5L);
        }
        sendRoamingTendril(player, event.getPos(), 180, 350);
    }

    private static void attachRoamingAnchor(ServerPlayer player, PlayerInteractEvent.RightClickBlock event) {
        // No anchor is created while a grab is held, even though the caller still cancels the
        // click.
        if (ROAMING_GRABS.containsKey(player.m_20148_())) return;
        Vec3 point = event.getHitVec().m_82450_();
        Vec3 normal = Vec3.m_82528_(event.getFace().m_122436_());
        // The anchor starts with length 2.0 and the current tick. Any pending interaction target
        // and deadline are dropped because the anchor replaces them.
        ROAMING_ANCHORS.put(player.m_20148_(), new RoamingAnchor(event.getLevel().m_46472_(), event.getPos().m_7949_(), point, normal, 2.0, player.m_20194_().m_129921_()));
        ROAMING_INTERACTION_TARGETS.remove(player.m_20148_());
        ROAMING_INTERACTION_DEADLINES.remove(player.m_20148_());
        ROAMING_LATCHED_TENDRILS.add(player.m_20148_());
        sendRoamingTendril(player, point, 180, -1);
        sendAnchorHostState(player, true);
    }

    private static void releaseRoamingAnchor(ServerPlayer controller) {
        // The removal also acts as the guard: nothing else happens unless an anchor existed.
        if (ROAMING_ANCHORS.remove(controller.m_20148_()) == null) return;
        ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_());
        ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
        ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        clearRoamingTendril(controller, host);
        sendAnchorHostState(controller, false);
        // The host player's fall distance is reset so that dropping from the anchor does not build
        // on the distance fallen while hanging.
        if (host instanceof ServerPlayer hostPlayer) hostPlayer.f_19789_ = 0.0F;
    }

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

    public record BondStrengthPacket(int percent) {
        static void encode(BondStrengthPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.percent);
        }

        static BondStrengthPacket decode(FriendlyByteBuf buffer) {
            return new BondStrengthPacket(buffer.m_130242_());
        }

        static void handle(BondStrengthPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setBondStrength(packet.percent));
            ctx.setPacketHandled(true);
        }
    }

    public record HostControlPacket(boolean active, ControlPacket controls, float yaw, float pitch) {
        static void encode(HostControlPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            ControlPacket.encode(packet.controls, buffer);
            buffer.writeFloat(packet.yaw);
            buffer.writeFloat(packet.pitch);
        }

        static HostControlPacket decode(FriendlyByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so the reads follow the same
            // order as encode. Reordering either side corrupts every later field.
            return new HostControlPacket(buffer.readBoolean(), ControlPacket.decode(buffer), buffer.readFloat(), buffer.readFloat());
        }

        static void handle(HostControlPacket packet, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            // No sender check here, because this packet goes from server to client and is applied
            // through SymbiosesClient.
            context.enqueueWork(() -> SymbiosesClient.updateHostControls(packet.active, packet.controls, packet.yaw, packet.pitch));
            context.setPacketHandled(true);
        }
    }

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

    private record NativeClimbContact(Direction surface, BlockPos block) {
    }

    public record NativeClimbStatePacket(boolean attached) {
        static void encode(NativeClimbStatePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.attached);
        }

        static NativeClimbStatePacket decode(FriendlyByteBuf buf) {
            return new NativeClimbStatePacket(buf.readBoolean());
        }

        static void handle(NativeClimbStatePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setNativeClimbAttached(packet.attached));
            ctx.setPacketHandled(true);
        }
    }

    @SubscribeEvent
    public static void nativeSymbioteClimbing(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !(event.player instanceof ServerPlayer player) || !isNativeSymbiotePlayer(player)) {
            return;
        }
        var bond = BONDS.get(player.m_20148_());
        var host = bond == null ? null : find(player.m_20194_(), bond.hostId());
        // A full symbiote Horse host turns climbing off before any input is read, and the flags
        // are reset every tick.
        if (host instanceof Horse && FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
            NATIVE_CLIMB_STATES.remove(player.m_20148_());
            player.m_20242_(false);
            player.f_19794_ = false;
            return;
        }
        // Input older than 5 ticks counts as no input
        var input = NATIVE_CLIMB_INPUTS.get(player.m_20148_());
        if (input == null || player.m_20194_().m_129921_() - input.receivedTick() > 5L) {
            input = NativeClimbInput.IDLE;
        }

        var state = NATIVE_CLIMB_STATES.get(player.m_20148_());
        boolean wasAttached = state != null;
        // Attaching needs up input. The attached packet is sent only on this transition, not every
        // tick.
        if (state == null && input.up()) {
            var contact = nativeClimbContact(player, null);
            if (contact != null) {
                state = new NativeClimbState(contact.surface(), contact.block());
                NATIVE_CLIMB_STATES.put(player.m_20148_(), state);
                sendNativeClimbState(player, true);
            }
        }
        if (state != null && input.up()) {
            var contact = nativeClimbContact(player, state.surface());
            // While up is held, contact is re-probed with the current surface passed in, so a wall
            // can replace the ceiling. The state is only rewritten when surface or block actually
            // changed.
            if (contact != null && (contact.surface() != state.surface() || !contact.block().equals(state.block()))) {
                state = new NativeClimbState(contact.surface(), contact.block());
                NATIVE_CLIMB_STATES.put(player.m_20148_(), state);
            }
        }
        // The ceiling probe sits 0.08 above the box top, further than the 0.03 used to attach, so
        // the player keeps tracking ceiling blocks while moving under them. The snap puts y at
        // block Y minus m_20206_() minus 0.01: block Y 10 with m_20206_() 1.8 gives 8.19.
        if (state != null && state.surface() == Direction.UP) {
            var currentCeiling = BlockPos.m_274561_(
                    player.m_20185_(),
                    player.m_20191_().f_82292_ + 0.08,
                    player.m_20189_());
            if (hasSolidCollision(player.m_9236_(), currentCeiling)) {
                state = new NativeClimbState(Direction.UP, currentCeiling);
                NATIVE_CLIMB_STATES.put(player.m_20148_(), state);
                player.m_6034_(player.m_20185_(), currentCeiling.m_123342_() - player.m_20206_() - 0.01, player.m_20189_());
            }
        }
        // On release, vertical motion is clamped to at most 0 so letting go never launches upward.
        // The false packet goes out only when the player was attached, before or during this tick,
        // so players who never attached are sent nothing.
        boolean stillAttached = state != null && isStillOnClimbSurface(player, state);
        if (!stillAttached) {
            player.m_20242_(false);
            player.f_19794_ = false;
            var releaseMotion = player.m_20184_();
            player.m_20334_(releaseMotion.f_82479_, Math.min(0.0, releaseMotion.f_82480_), releaseMotion.f_82481_);
            player.f_19789_ = 0f;
            NATIVE_CLIMB_STATES.remove(player.m_20148_());
            if (wasAttached || state != null) {
                sendNativeClimbState(player, false);
            }
            setNativeSymbioteSurfaceTilt(player, 0f);
            return;
        }

        player.m_20242_(true);
        player.f_19789_ = 0f;
        var horizontal = nativeClimbHorizontalMotion(player, state.surface(), input);
        double vertical;
        // On a ceiling, up input is ignored and only down moves the player.
        if (state.surface() == Direction.UP) {
            vertical = input.down() ? -0.12 : 0.0;
            setNativeSymbioteSurfaceTilt(player, 180f);
        } else {
            vertical = input.up() ? 0.12 : input.down() ? -0.12 : 0.0;
            setNativeSymbioteSurfaceTilt(player, 90f);
        }
        // On a ceiling with no down input, y is re-snapped below the block each tick instead of
        // accumulating motion. Pressing down moves 0.12 per tick until the 0.5 distance check in
        // isStillOnClimbSurface releases.
        double y = state.surface() == Direction.UP && vertical == 0.0
                ? state.block().m_123342_() - player.m_20206_() - 0.01
                : player.m_20186_() + vertical;
        double x = player.m_20185_() + horizontal.f_82479_;
        double z = player.m_20189_() + horizontal.f_82481_;
        double half = player.m_20205_() * 0.5;
        // Keep the body pressed against the wall face it clings to
        if (state.surface() == Direction.EAST) {
            // Example: block X 5 and m_20205_() 0.6 give half 0.3, so x is 4.69 on an EAST wall
            // and 6.31 on a WEST wall.
            x = state.block().m_123341_() - half - 0.01;
        } else if (state.surface() == Direction.WEST) {
            x = state.block().m_123341_() + 1.0 + half + 0.01;
        } else if (state.surface() == Direction.SOUTH) {
            z = state.block().m_123343_() - half - 0.01;
        } else if (state.surface() == Direction.NORTH) {
            z = state.block().m_123343_() + 1.0 + half + 0.01;
        }
        player.m_6034_(x, y, z);
        // Position is set directly above, so vertical motion is zeroed here.
        player.m_20334_(horizontal.f_82479_, 0.0, horizontal.f_82481_);
    }

    /**
     * Returns either zero or a vector of length 0.1, so diagonal input is no faster than a single
     * key. On a ceiling the motion spans the whole horizontal plane; on a wall the part along the
     * wall's normal is removed first.
     */
    private static Vec3 nativeClimbHorizontalMotion(ServerPlayer player, Direction surface, NativeClimbInput input) {
        if (surface == Direction.UP) {
            float forward = (input.forward() ? 1f : 0f) - (input.back() ? 1f : 0f);
            float side = (input.left() ? 1f : 0f) - (input.right() ? 1f : 0f);
            double radians = Math.toRadians(player.m_146908_());
            var toward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
            var strafe = new Vec3(toward.f_82481_, 0.0, -toward.f_82479_);
            var motion = toward.m_82490_(forward).m_82549_(strafe.m_82490_(side));
            // Results below 0.0001 count as no motion, so opposing keys that cancel never reach
            // normalization.
            return motion.m_82556_() < 0.0001 ? Vec3.f_82478_ : motion.m_82541_().m_82490_(0.1);
        }
        float forward = (input.forward() ? 1f : 0f) - (input.back() ? 1f : 0f);
        float side = (input.left() ? 1f : 0f) - (input.right() ? 1f : 0f);
        if (forward == 0f && side == 0f) {
            return Vec3.f_82478_;
        }
        double radians = Math.toRadians(player.m_146908_());
        var toward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
        var strafe = new Vec3(toward.f_82481_, 0.0, -toward.f_82479_);
        var motion = toward.m_82490_(forward).m_82549_(strafe.m_82490_(side));
        // Drop the component pointing into the wall
        var normal = new Vec3(surface.m_122429_(), 0.0, surface.m_122431_());
        var alongWall = motion.m_82546_(normal.m_82490_(motion.m_82526_(normal)));
        // Pressing only forward while facing straight into the wall projects to zero and yields no
        // motion.
        return alongWall.m_82556_() < 0.0001 ? Vec3.f_82478_ : alongWall.m_82541_().m_82490_(0.1);
    }

    /**
     * Gives zero for a null player, a missing server or input older than 5 ticks. When not
     * attached, motion is computed as on a ceiling, across the full horizontal plane.
     */
    public static Vec3 nativeSymbioteVisualMotion(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return Vec3.f_82478_;
        }
        var input = NATIVE_CLIMB_INPUTS.get(player.m_20148_());
        if (input == null || player.m_20194_().m_129921_() - input.receivedTick() > 5L) {
            return Vec3.f_82478_;
        }
        var state = NATIVE_CLIMB_STATES.get(player.m_20148_());
        return state != null
                ? nativeClimbHorizontalMotion(player, state.surface(), input)
                : nativeClimbHorizontalMotion(player, Direction.UP, input);
    }

    /**
     * A ceiling contact wins over a wall, except when already on the ceiling and a wall is found.
     * Only that order lets a ceiling climber move onto a wall.
     */
    private static NativeClimbContact nativeClimbContact(ServerPlayer player, Direction currentSurface) {
        var level = player.m_9236_();
        var ceiling = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82292_ + 0.03,
                player.m_20189_());
        var wall = nativeWallClimbContact(player, level);
        if (currentSurface == Direction.UP && wall != null) {
            return wall;
        }
        return hasSolidCollision(level, ceiling)
                ? new NativeClimbContact(Direction.UP, ceiling)
                : wall;
    }

    /**
     * Returns null unless f_19862_ is set. The probe is 0.75 ahead along the facing direction and
     * 0.15 above m_20186_().
     */
    private static NativeClimbContact nativeWallClimbContact(ServerPlayer player, Level level) {
        if (!player.f_19862_) {
            return null;
        }
        var facing = Direction.m_122364_(player.m_146908_());
        var wallBlock = BlockPos.m_274561_(
                player.m_20185_() + facing.m_122429_() * 0.75,
                player.m_20186_() + 0.15,
                player.m_20189_() + facing.m_122431_() * 0.75);
        return hasSolidCollision(level, wallBlock)
                ? new NativeClimbContact(facing, wallBlock)
                : null;
    }

    /**
     * Releases when the block has lost its collision, the player is more than 0.5 from the face
     * being held, or the player's box has left the face past its top or side edges. For an EAST
     * wall at block X 5 the face is at 5.0, so x 4.69 is 0.31 away and stays attached.
     */
    private static boolean isStillOnClimbSurface(ServerPlayer player, NativeClimbState state) {
        if (!hasSolidCollision(player.m_9236_(), state.block())) {
            return false;
        }
        double distance;
        if (state.surface() == Direction.UP) {
            distance = Math.abs(state.block().m_123342_() - player.m_20191_().f_82292_);
        } else if (state.surface().m_122434_() == Direction.Axis.X) {
            double wallX = state.block().m_123341_() + (state.surface() == Direction.EAST ? 0.0 : 1.0);
            distance = Math.abs(player.m_20185_() - wallX);
        } else {
            double wallZ = state.block().m_123343_() + (state.surface() == Direction.SOUTH ? 0.0 : 1.0);
            distance = Math.abs(player.m_20189_() - wallZ);
        }
        Direction face = state.surface();
        return distance <= 0.5 && player.m_20191_().m_82381_(new AABB(state.block())
                .m_82377_(Math.abs(face.m_122429_()), Math.abs(face.m_122430_()), Math.abs(face.m_122431_())));
    }

    private static boolean hasSolidCollision(Level level, BlockPos block) {
        return !level.m_8055_(block).m_60812_(level, block).m_83281_();
    }

    /**
     * Does nothing unless persistent data holds SymbiosesNativeBody and that entity is a
     * SymbioteEntity. Tilt values used: 180 for ceiling, 90 for wall, 0 on release.
     */
    private static void setNativeSymbioteSurfaceTilt(ServerPlayer player, float tilt) {
        if (player.getPersistentData().m_128403_("SymbiosesNativeBody")
                && player.m_284548_().m_8791_(
                        player.getPersistentData().m_128342_("SymbiosesNativeBody"))
                instanceof SymbioteEntity body) {
            body.setNativeSurfaceTilt(tilt);
        }
    }

    /**
     * No-op until channel is set, so climb changes before then reach no client.
     */
    private static void sendNativeClimbState(ServerPlayer player, boolean attached) {
        if (channel != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), new NativeClimbStatePacket(attached));
        }
    }

    private static void tickRejoinMorphRecoveries(MinecraftServer server) {
        long currentTick = server.m_129921_();
        var recoveries = PENDING_REJOIN_MORPHS.entrySet().iterator();
        while (recoveries.hasNext()) {
            var recovery = recoveries.next();
            var pending = recovery.getValue();
            if (currentTick < pending.readyTick()) {
                continue;
            }
            var player = server.m_6846_().m_11259_(recovery.getKey());
            // A player no longer online drops the entry without touching persisted data. Removal
            // goes through the iterator so the HashMap is not modified behind the loop.
            if (player == null) {
                recoveries.remove();
                continue;
            }
            if (!isRegisteredSymbioteMorph(pending.morphId())) {
                player.getPersistentData().m_128473_("SymbiosesRejoinMorph");
                recoveries.remove();
                continue;
            }
            // Reapply the morph a few more times, 20 ticks apart
            boolean restored = restoreMorph(player, pending.morphId());
            // Each due entry restores once, then is rescheduled 20 ticks later while
            // repairsRemaining is above 1. With repairsRemaining 3 and readyTick T, attempts run
            // at T, T+20 and T+40.
            if (pending.repairsRemaining() > 1) {
                recovery.setValue(new RejoinMorphRecovery(
                        pending.morphId(),
                        currentTick + 20L,
                        pending.repairsRemaining() - 1));
            } else {
                // Only the last attempt can clear the persisted SymbiosesRejoinMorph key, and only
                // if that restore succeeded, so a failed final attempt leaves it in place for a
                // later rejoin.
                if (restored) {
                    player.getPersistentData().m_128473_("SymbiosesRejoinMorph");
                }
                recoveries.remove();
            }
        }
    }

    /**
     * Rebuilt from the online list each call: a player is eligible when bonded as controller,
     * captured, or in symbiote form. IDs of offline players are pruned at the end.
     */
    private static void refreshPrivateVoiceSpeakers(MinecraftServer server) {
        var onlinePlayers = new HashSet<UUID>();
        for (var player : server.m_6846_().m_11314_()) {
            var playerId = player.m_20148_();
            onlinePlayers.add(playerId);
            silenceSymbioteShape(player);
            boolean eligible =
                    BONDS.containsKey(playerId)
                            || CAPTURED.containsKey(playerId)
                            || isSymbioteForm(player);
            if (eligible) {
                PRIVATE_VOICE_SPEAKERS.add(playerId);
            } else {
                PRIVATE_VOICE_SPEAKERS.remove(playerId);
            }
        }
        PRIVATE_VOICE_SPEAKERS.removeIf(playerId -> !onlinePlayers.contains(playerId));
    }

    /**
     * Reached by reflection, so a missing class or method is swallowed and nothing happens. Only
     * shapes in the "symbioses" namespace are affected.
     */
    private static void silenceSymbioteShape(ServerPlayer player) {
        try {
            var shapeAccess = Class.forName("tocraft.walkers.api.PlayerShape");
            var current = shapeAccess
                    .getMethod("getCurrentShape", Player.class)
                    .invoke(null, player);
            if (current instanceof LivingEntity shape) {
                var shapeType = ForgeRegistries.ENTITY_TYPES.getKey(shape.m_6095_());
                if (shapeType != null && "symbioses".equals(shapeType.m_135827_())) {
                    shape.m_20225_(true);
                }
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
        }
    }

    /**
     * The bond's morphId overwrites the active form in SymbiosesRejoinMorph when both exist. A
     * logging-out controller returns early, so host cleanup below runs only for players who are
     * not controllers.
     */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var activeMorph = currentSymbioteForm(player);
            if (isRegisteredSymbioteMorph(activeMorph)) {
                player.getPersistentData().m_128359_("SymbiosesRejoinMorph", activeMorph.toString());
            }
            if (BONDS.containsKey(player.m_20148_())) {
                var bond = BONDS.get(player.m_20148_());
                if (bond != null && bond.morphId() != null) {
                    player.getPersistentData().m_128359_("SymbiosesRejoinMorph", bond.morphId().toString());
                }
                restore(player, false, true, true);
                removeBondAndState(player.m_20148_());
                return;
            }
            // The list is a snapshot, so changes to BONDS inside the loop do not affect which
            // controllers are visited.
            var controllerIds = BONDS.entrySet().stream()
                    .filter(entry -> entry.getValue().hostId().equals(player.m_20148_()))
                    .map(Map.Entry::getKey)
                    .toList();
            boolean removedPlayerHost = !controllerIds.isEmpty()
                    && FULL_SYMBIOTE_HOSTS.contains(player.m_20148_());
            if (removedPlayerHost) {
                removeFullSymbioteForm(player);
            }
            for (var controllerId : controllerIds) {
                var controller = player.m_20194_().m_6846_().m_11259_(controllerId);
                if (controller != null) {
                    restore(controller, true, false);
                }
                removeBondAndState(controllerId);
            }
            // The host's own flags are reset only after all of its controllers have been restored.
            if (removedPlayerHost) {
                FULL_SYMBIOTE_HOSTS.remove(player.m_20148_());
                player.m_6842_(false);
                player.m_20331_(false);
                player.m_20242_(false);
                player.f_19794_ = false;
                player.m_6210_();
            }
        }
    }

    /**
     * Any member of FULL_SYMBIOTE_HOSTS is always blocked. A controller is blocked only when its
     * host is a ServerPlayer that is not fully symbiote, and it is in neither head nor roaming
     * mode.
     */
    @SubscribeEvent
    public static void bondedControllerPickup(EntityItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer controller) {
            var possessedHost = BONDS.entrySet().stream()
                    .filter(entry -> entry.getValue().hostId().equals(controller.m_20148_()))
                    .findFirst()
                    .orElse(null);
            if (possessedHost != null) {
                if (FULL_SYMBIOTE_HOSTS.contains(controller.m_20148_())) {
                    event.setCanceled(true);
                }
                return;
            }
            if (FULL_SYMBIOTE_HOSTS.contains(controller.m_20148_())) {
                event.setCanceled(true);
                return;
            }
            var bond = BONDS.get(controller.m_20148_());
            if (bond != null
                    && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                    && !HEAD_MODES.containsKey(controller.m_20148_())
                    && !ROAMING_MODES.contains(controller.m_20148_())
                    && find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Only the first 36 slots, or fewer if the inventory is smaller, are used. Both stacks are
     * changed in place, and whatever stays in remaining did not fit.
     */
    private static void mergePossessedHostPickup(ServerPlayer host, ItemStack remaining) {
        int storageSlots = Math.min(36, host.m_150109_().m_6643_());
        // First top up matching stacks, then fill empty slots
        for (int slot = 0; slot < storageSlots && !remaining.m_41619_(); slot++) {
            var existing = host.m_150109_().m_8020_(slot);
            if (!ItemStack.m_150942_(existing, remaining)) {
                continue;
            }
            int limit = Math.min(existing.m_41741_(), host.m_150109_().m_6893_());
            // With limit 64, existing.m_41613_() 60 and remaining.m_41613_() 10, transferable is
            // 4, leaving 6 for the empty-slot pass.
            int transferable = Math.min(limit - existing.m_41613_(), remaining.m_41613_());
            if (transferable > 0) {
                existing.m_41769_(transferable);
                remaining.m_41774_(transferable);
            }
        }
        for (int slot = 0; slot < storageSlots && !remaining.m_41619_(); slot++) {
            var existing = host.m_150109_().m_8020_(slot);
            if (!existing.m_41619_()) {
                continue;
            }
            int transferable = Math.min(remaining.m_41741_(), remaining.m_41613_());
            var inserted = remaining.m_41777_();
            inserted.m_41764_(transferable);
            host.m_150109_().m_6836_(slot, inserted);
            remaining.m_41774_(transferable);
        }
    }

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
            living.m_21195_(Symbioses.SYMBIOTE_UNSTABLE.get());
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

    public record FullTendrilStatePacket(boolean active, int lengthPercent, boolean carnage) {
        /**
         * Field order must match decode: boolean, the int written by m_130130_ and read by
         * m_130242_, then boolean.
         */
        static void encode(FullTendrilStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.m_130130_(packet.lengthPercent);
            buffer.writeBoolean(packet.carnage);
        }

        static FullTendrilStatePacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilStatePacket(buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(FullTendrilStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setFullTendrilMode(packet.active, packet.lengthPercent, packet.carnage));
            context.setPacketHandled(true);
        }
    }

    // Locates the nearest meteor structure, then scans the columns around it for the closest mysterious block.
    public static BlockPos findNearestMysteriousBlock(ServerPlayer player) {
        Block mysteriousBlock = ForgeRegistries.BLOCKS.getValue(MYSTERIOUS_BLOCK);
        // Null is returned when the block is unregistered, the structure is unknown, no meteor is
        // found or it is too far away, or no block lies in the scanned area.
        if (mysteriousBlock == null) return null;
        ServerLevel level = player.m_284548_(); BlockPos search = player.m_20183_();
        ResourceKey<Structure> meteor = ResourceKey.m_135785_(Registries.f_256944_, SYMBIOTE_METEOR);
        Optional<Holder.Reference<Structure>> meteorType = level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(meteor);
        if (meteorType.isEmpty()) return null;
        Pair<BlockPos, Holder<Structure>> impact = level.m_7726_().m_8481_().m_223037_(level, HolderSet.m_205809_(meteorType.get()), search, 438, false);
        // m_123331_ is a squared distance, so 49,000,000 caps the meteor at 7,000 blocks (7,000² =
        // 49,000,000) from the player.
        if (impact == null || impact.getFirst().m_123331_(search) > 49_000_000D) return null;
        BlockPos meteorPos = impact.getFirst(); BlockPos result = null; double best = Double.MAX_VALUE;
        // Radius 32 gives 65 × 65 = 4,225 columns, each scanned through the level's full height.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(); int radius = 32;
        for (int x = meteorPos.m_123341_() - radius; x <= meteorPos.m_123341_() + radius; x++) {
            for (int z = meteorPos.m_123343_() - radius; z <= meteorPos.m_123343_() + radius; z++) {
                // x >> 4 and z >> 4 turn block coordinates into 16-block chunk coordinates (x = 35
                // gives chunk 2). The chunk is fetched before its column is read.
                level.m_6325_(x >> 4, z >> 4);
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    cursor.m_122178_(x, y, z);
                    if (level.m_8055_(cursor).m_60713_(mysteriousBlock)) {
                        double d = cursor.m_123331_(search);
                        // The cursor is mutable and reused, so the stored result must be an
                        // immutable copy. Only a strictly closer block replaces it, so the first
                        // of several equally close blocks wins.
                        if (d < best) { best = d; result = cursor.m_7949_(); }
                    }
                }
            }
        }
        return result;
    }

    public static void trapInMeteor(ServerPlayer player, BlockPos block) {
        // Any earlier trap's flags are restored before the new snapshot is taken. Otherwise the
        // snapshot would record the already-trapped values (all true), and release would restore
        // those instead of the player's own.
        MeteorTrap previous = METEOR_TRAPS.remove(player.m_20148_());
        if (previous != null) restoreMeteorFlags(player, previous);
        // The block position is copied so that later changes to the caller's position cannot move
        // the trap.
        MeteorTrap trap = new MeteorTrap(player.m_9236_().m_46472_(), block.m_7949_(), player.m_20147_(), player.m_20068_(), player.f_19794_);
        METEOR_TRAPS.put(player.m_20148_(), trap); player.m_20331_(true); player.m_20242_(true); player.f_19794_ = true;
        player.m_20256_(Vec3.f_82478_); player.m_8999_(player.m_284548_(), block.m_123341_() + 0.5D, block.m_123342_() + 0.35D, block.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
        player.m_213846_(Component.m_237113_("You were sealed inside a Mysterious Block"));
    }

    private static void tickMeteorTraps(MinecraftServer server) {
        // This loop iterates over a copy because releaseMeteorTrap removes entries from the
        // HashMap while it runs.
        for (Map.Entry<UUID, MeteorTrap> entry : new ArrayList<>(METEOR_TRAPS.entrySet())) {
            MeteorTrap trap = entry.getValue(); ServerLevel level = server.m_129880_(trap.dimension());
            Block block = ForgeRegistries.BLOCKS.getValue(MYSTERIOUS_BLOCK);
            // A trap ends when its dimension is gone, the block type is unregistered, or the block
            // at the stored position is no longer that block.
            if (level == null || block == null || !level.m_8055_(trap.block()).m_60713_(block)) { releaseMeteorTrap(server, entry.getKey()); continue; }
            // An offline player keeps the trap entry until they are found again.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey()); if (player == null) continue;
            // The trapped flags and zero velocity are reapplied on every tick, not only when the
            // trap starts.
            player.m_20331_(true); player.m_20242_(true); player.f_19794_ = true; player.m_20256_(Vec3.f_82478_);
            // The block centre lowered by 0.15 gives y + 0.35, the same spot trapInMeteor uses.
            // The 0.01 threshold is a squared distance, i.e. 0.1 blocks. This means the player is
            // teleported only after drifting or changing level, not on every tick.
            Vec3 target = Vec3.m_82512_(trap.block()).m_82520_(0, -0.15D, 0);
            if (player.m_9236_() != level || player.m_20238_(target) > 0.01D) player.m_8999_(level, target.f_82479_, target.f_82480_, target.f_82481_, player.m_146908_(), player.m_146909_());
        }
    }

    private static void releaseMeteorTrap(MinecraftServer server, UUID playerId) {
        // The entry is removed first, so a repeated call finds nothing and returns.
        MeteorTrap trap = METEOR_TRAPS.remove(playerId); if (trap == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            restoreMeteorFlags(player, trap); ServerLevel level = server.m_129880_(trap.dimension());
            // The player is released 1.1 blocks above the block's base, on top of it.
            if (level != null) player.m_8999_(level, trap.block().m_123341_() + 0.5D, trap.block().m_123342_() + 1.1D, trap.block().m_123343_() + 0.5D, player.m_146908_(), player.m_146909_());
            player.m_213846_(Component.m_237113_("The Mysterious Block broke and released you"));
        }
    }
    private static void restoreMeteorFlags(ServerPlayer player, MeteorTrap trap) {
        player.m_20331_(trap.wasInvulnerable()); player.m_20242_(trap.hadNoGravity()); player.f_19794_ = trap.hadNoPhysics(); player.m_6210_();
    }

    /**
     * These overloads default the omitted options to false.
     */
    private static void restore(ServerPlayer player, boolean notify) {
        restore(player, notify, false);
    }

    private static void restore(ServerPlayer player, boolean notify, boolean returnToBondStart) {
        restore(player, notify, returnToBondStart, false);
    }

    // Tears down every bond-related mode of the controller, releases the host and restores the controller's own state.
    private static void restore(ServerPlayer player, boolean notify, boolean returnToBondStart, boolean skipTeleport) {
        Bond bond = BONDS.get(player.m_20148_());
        UUID fullHeld = FULL_TENDRIL_GRABS.remove(player.m_20148_());
        if (fullHeld != null) releaseTendrilTarget(find(player.m_20194_(), fullHeld));
        FULL_TENDRIL_GRAB_HEARTBEATS.remove(player.m_20148_());
        FULL_TENDRIL_MODES.remove(player.m_20148_());
        FULL_TENDRIL_LENGTHS.remove(player.m_20148_());
        // The tendril-off state is sent on every restore, whether or not tendril mode was on.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new FullTendrilStatePacket(false, 20, false));
        FULL_HALF_FACE_CONTROLLERS.remove(player.m_20148_());
        PENDING_FULL_TRANSFORMS.remove(player.m_20148_());
        PENDING_FULL_REVERTS.remove(player.m_20148_());
        stopAdaptiveBond(player);
        // Roaming teardown runs only when roaming was actually active, because remove returns
        // false otherwise.
        if (ROAMING_MODES.remove(player.m_20148_())) {
            setControllerRenderHiddenFromObservers(player, false);
            ROAMING_MINES.remove(player.m_20148_());
            ROAMING_GRABS.remove(player.m_20148_());
            releaseRoamingItem(player.m_20148_(), player);
            ROAMING_INTERACTION_TARGETS.remove(player.m_20148_());
            ROAMING_INTERACTION_DEADLINES.remove(player.m_20148_());
            ROAMING_LATCHED_TENDRILS.remove(player.m_20148_());
            if (ROAMING_ANCHORS.containsKey(player.m_20148_())) releaseRoamingAnchor(player);
            restoreRoamingFlight(player);
            Entity roamingHost = bond == null ? null : find(player.m_20194_(), bond.hostId());
            clearRoamingTendril(player, roamingHost);
            savePrivateInventory(player);
            channel.send(PacketDistributor.PLAYER.with(() -> player), new RoamingModeStatePacket(false));
        }
        UUID headId = HEAD_MODES.remove(player.m_20148_());
        if (headId != null) {
            savePrivateInventory(player);
            Entity head = find(player.m_20194_(), headId);
            if (head != null) head.m_146870_();
            channel.send(PacketDistributor.PLAYER.with(() -> player), new HeadModeStatePacket(false, -1));
        }
        Entity host = bond == null ? null : find(player.m_20194_(), bond.hostId());
        if (host instanceof ServerPlayer hostPlayer) finishInventorySuitUpSwitch(player, hostPlayer);
        if (host instanceof LivingEntity livingHost) {
            clearBondBenefits(player, livingHost);
            clearPartialForm(player.m_20148_(), livingHost);
        }
        if (host instanceof Mob mob) {
            // The illager inventory is persisted before the main hand is overwritten below.
            if (hasTemporaryIllagerInventory(mob)) persistIllagerInventory(player, mob);
            if (FULL_SYMBIOTE_HOSTS.contains(mob.m_20148_())) deactivateFullMobSwap(player, mob);
            mob.m_21557_(false);
            mob.m_8061_(EquipmentSlot.MAINHAND, persistentMobHandOnRestore(player, mob, bond));
        }
        if (host instanceof ServerPlayer playerHost) {
            clearComputedFlightSpeed(playerHost);
            removeFullSymbioteForm(playerHost);
            if (hasArachnidDna(playerHost)) removePersistentSymbiotePower(playerHost);
            POSSESSED_PLAYERS.remove(playerHost.m_20148_());
            channel.send(PacketDistributor.PLAYER.with(() -> playerHost), new ArachnidHostSuppressionPacket(false));
            channel.send(PacketDistributor.PLAYER.with(() -> playerHost), new HostPossessedPacket(false, -1));
        }
        removePersistentSymbiotePower(player);
        restoreControllerInventory(player);
        CONTROLS.remove(player.m_20148_());
        CONTROLLER_SLOTS.remove(player.m_20148_());
        VOICE_ROUTES.remove(player.m_20148_());
        // Without a bond, these flags are reset to false instead of being left as they are.
        player.m_6842_(bond != null && bond.wasInvisible());
        player.m_20331_(bond != null && bond.wasInvulnerable());
        player.m_20242_(bond != null && bond.hadNoGravity());
        player.f_19794_ = bond != null && bond.hadNoPhysics();
        player.m_6210_();
        // With returnToBondStart the player goes back to the recorded start. Otherwise they go to
        // the host's current position. If that level or host cannot be found, or skipTeleport is
        // set, the player stays where they are.
        if (bond != null && !skipTeleport) {
            if (returnToBondStart) {
                ServerLevel originalLevel = player.m_20194_().m_129880_(bond.originalDimension());
                if (originalLevel != null) {
                    player.m_8999_(originalLevel, bond.originalPosition().f_82479_, bond.originalPosition().f_82480_,
                            bond.originalPosition().f_82481_, bond.originalYaw(), bond.originalPitch());
                }
            } else {
                Entity hostAtRelease = find(player.m_20194_(), bond.hostId());
                if (hostAtRelease != null) {
                    player.m_8999_((ServerLevel) hostAtRelease.m_9236_(), hostAtRelease.m_20185_(), hostAtRelease.m_20186_(),
                            hostAtRelease.m_20189_(), hostAtRelease.m_146908_(), hostAtRelease.m_146909_());
                }
            }
        }
        // The morph is reapplied only after the teleport because spawnNativeSymbioteBody places
        // the body at the player's current position.
        if (bond != null) restoreMorph(player, bond.morphId());
        restoreControllerEquipmentToObservers(player);
        channel.send(PacketDistributor.PLAYER.with(() -> player), new CameraPacket(-1, false));
        if (notify) player.m_213846_(Component.m_237113_("The Symbiote bond was released"));
    }

    private static ResourceLocation currentSymbioteForm(ServerPlayer player) {
        // Any stored id that is not a registered symbiote morph counts as no form.
        ResourceLocation id = ResourceLocation.m_135820_(player.getPersistentData().m_128461_("SymbiosesNativeMorph"));
        return isRegisteredSymbioteMorph(id) ? id : null;
    }

    private static boolean isSymbioteForm(ServerPlayer player) {
        return currentSymbioteForm(player) != null;
    }

    private static void removeMorph(ServerPlayer player) {
        restoreNativeCreativePhysics(player);
        removeNativeSymbioteBody(player);
        NATIVE_CLIMB_STATES.remove(player.m_20148_());
        NATIVE_CLIMB_INPUTS.remove(player.m_20148_());
        player.m_20242_(false);
        player.getPersistentData().m_128473_("SymbiosesNativeMorph");
        player.m_6842_(false);
        player.m_6210_();
        setControllerRenderHiddenFromObservers(player, false);
        broadcastNativeSymbioteObserver(player, false);
        sendNativeSymbioteState(player, false);
    }

    // Remembers the player's own flight abilities once, then lets the native form fly.
    private static void grantNativeCreativePhysics(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The player's own flight values are stored only on the first grant. A repeated grant
        // would otherwise overwrite them with the values this method already forced.
        if (!data.m_128441_("SymbiosesNativePreviousMayfly")) {
            data.m_128379_("SymbiosesNativePreviousMayfly", player.m_150110_().f_35936_);
            data.m_128379_("SymbiosesNativePreviousFlying", player.m_150110_().f_35935_);
        }
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35937_ = false;
        player.m_6885_();
    }

    private static void restoreNativeCreativePhysics(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("SymbiosesNativePreviousMayfly")) return;
        if (!player.f_8941_.m_9295_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = data.m_128471_("SymbiosesNativePreviousMayfly");
            player.m_150110_().f_35935_ = data.m_128471_("SymbiosesNativePreviousFlying");
        }
        // The grant cleared instant building; it follows the game mode again.
        player.m_150110_().f_35937_ = player.f_8941_.m_9295_();
        player.m_6885_();
        // The saved keys are cleared even when the values are not written back, so the next grant
        // snapshots afresh.
        data.m_128473_("SymbiosesNativePreviousMayfly");
        data.m_128473_("SymbiosesNativePreviousFlying");
    }

    private static boolean restoreMorph(ServerPlayer player, ResourceLocation morphId) {
        return applyNativeSymbioteForm(player, morphId);
    }

    public static boolean applyNativeSymbioteForm(ServerPlayer player, ResourceLocation morphId) {
        // An unregistered id returns false before any state is touched.
        if (!isRegisteredSymbioteMorph(morphId)) return false;
        // The old body is removed before a new one is spawned, so each player has at most one
        // linked body.
        removeNativeSymbioteBody(player);
        player.getPersistentData().m_128359_("SymbiosesNativeMorph", morphId.toString());
        player.getPersistentData().m_128473_("SymbiosesBondRecoveryMorph");
        grantNativeCreativePhysics(player);
        // The player stays hidden even if the body fails to spawn. Observer hiding and the client
        // state follow whether a body exists.
        player.m_6842_(true);
        player.m_6210_();
        syncNativeSymbiotePlayerBox(player);
        SymbioteEntity body = spawnNativeSymbioteBody(player, morphId);
        setControllerRenderHiddenFromObservers(player, body != null);
        broadcastNativeSymbioteObserver(player, body != null);
        sendNativeSymbioteState(player, body != null);
        return body != null;
    }

    // Spawns the inert symbiote body that stands in for the hidden player and links the two by UUID.
    private static SymbioteEntity spawnNativeSymbioteBody(ServerPlayer player, ResourceLocation morphId) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(morphId);
        if (type == null) return null;
        // If the created entity is not a SymbioteEntity, null is returned and no link is recorded.
        if (type.m_20615_(player.m_284548_()) instanceof SymbioteEntity body) {
            Symbioses.SymbioteDefinition definition = Symbioses.DEFINITIONS.values().stream()
                    .filter(value -> value.type().get() == type).findFirst().orElse(null);
            body.m_21557_(true);
            body.m_20225_(true);
            body.m_20331_(true);
            body.m_20242_(true);
            body.f_19794_ = true;
            body.configureNativeBody(player.m_19879_());
            // When no definition matches, the name becomes "Symbiote Symbiote".
            String bodyName = (definition == null ? "Symbiote" : definition.name()) + " Symbiote";
            applyNativeBodyTint(player, body, morphId, bodyName);
            body.m_20340_(true);
            body.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_6080_(), player.m_146909_());
            player.m_284548_().m_7967_(body);
            // The link is stored in memory and in both entities' persistent data, so either side
            // can find the other.
            NATIVE_SYMBIOTE_BODIES.put(player.m_20148_(), body.m_20148_());
            player.getPersistentData().m_128362_("SymbiosesNativeBody", body.m_20148_());
            body.getPersistentData().m_128362_("SymbiosesNativeOwner", player.m_20148_());
            return body;
        }
        return null;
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

    public record FullSymbioteTogglePacket() {
        static void encode(FullSymbioteTogglePacket message, FriendlyByteBuf buffer) {
        }

        static FullSymbioteTogglePacket decode(FriendlyByteBuf buffer) {
            return new FullSymbioteTogglePacket();
        }

        static void handle(FullSymbioteTogglePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> receiveFullSymbioteToggle(player));
            ctx.setPacketHandled(true);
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
        } else if (!PENDING_FULL_REVERTS.containsKey(controller.m_20148_())
                && !PENDING_FULL_TRANSFORMS.containsKey(controller.m_20148_())) {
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

    private static void resetInventorySuitUpSwitch(ServerPlayer controller) {
        // With no backup recorded there is no switch to undo, and the other switch maps are left
        // as they are.
        if (!INVENTORY_SWITCH_BACKUPS.containsKey(controller.m_20148_())) return;
        UUID hostId = INVENTORY_SWITCH_HOSTS.get(controller.m_20148_());
        Entity host = hostId == null ? null : find(controller.m_20194_(), hostId);
        if (host instanceof ServerPlayer hostPlayer) {
            finishInventorySuitUpSwitch(controller, hostPlayer);
            return;
        }
        // Host is gone: restore the controller's own inventory from the backup.
        ListTag backup = INVENTORY_SWITCH_BACKUPS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOSTS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOST_BACKUPS.remove(controller.m_20148_());
        // The hotbar slot is restored only when one was recorded; the inventory is still restored
        // without it.
        Integer slot = INVENTORY_SWITCH_SYMBIOTE_SLOTS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOST_SLOTS.remove(controller.m_20148_());
        if (backup != null) {
            controller.m_150109_().m_36035_(backup);
            if (slot != null) controller.m_150109_().f_35977_ = slot;
            controller.f_36095_.m_38946_();
        }
    }

    private static void deactivateFullBodySwap(ServerPlayer controller, ServerPlayer host, boolean unbonding) {
        // This runs before savePrivateInventory, so the inventory saved below is the controller's
        // own and not the host's.
        resetInventorySuitUpSwitch(controller);
        clearHalfFace(controller, host);
        FULL_TENDRIL_MODES.remove(controller.m_20148_());
        FULL_TENDRIL_LENGTHS.remove(controller.m_20148_());
        FULL_TENDRIL_GRABS.remove(controller.m_20148_());
        PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
        PENDING_FULL_REVERTS.remove(controller.m_20148_());
        FULL_SYMBIOTE_HOSTS.remove(host.m_20148_());
        setControllerRenderHiddenFromObservers(host, false);
        // Health is read before removeFullTransformationBuffs caps it to the lowered maximum, and
        // the floor of 1 keeps a forced revert from setting zero.
        float symbioteHealth = Math.max(1F, controller.m_21223_());
        removeFullTransformationBuffs(controller);
        boolean forcedHealthRevert = FORCED_HEALTH_REVERTS.remove(controller.m_20148_());
        if (forcedHealthRevert) {
            controller.m_21153_(symbioteHealth);
            // The first heal from tickHealingSymbiotes is due 10 counts after now.
            HEALING_SYMBIOTES.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 10L);
        }
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        savePrivateInventory(controller);
        savePrivateAccessories(controller);
        savePrivateCurios(controller);
        if (!unbonding) showHostInventory(controller, host);
        host.m_8999_(controller.m_284548_(), controller.m_20185_(), controller.m_20186_(), controller.m_20189_(), controller.m_146908_(), controller.m_146909_());
        host.m_6842_(false);
        host.m_20331_(false);
        host.m_20242_(false);
        host.f_19794_ = false;
        host.m_6210_();
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new FullBodyStatePacket(false, true, -1, false));
        channel.send(PacketDistributor.PLAYER.with(() -> host), new FullBodyStatePacket(false, false, -1, false));
        // When unbonding, the controller is neither parked nor shown the host inventory, and the
        // adaptive powers are left alone.
        if (!unbonding) {
            controller.m_20331_(true);
            controller.m_6842_(true);
            controller.m_20242_(true);
            controller.f_19794_ = true;
            parkController(controller, host);
            if (ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) {
                Bond adaptiveBond = BONDS.get(controller.m_20148_());
                // A missing bond ends the method here, so neither prepareFsangFullForm nor the
                // mode packet runs.
                if (adaptiveBond == null) return;
                boolean symbioteMode = ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true);
                if (symbioteMode) suspendAdaptiveHostPowers(controller); else resumeAdaptiveHostPowers(controller, host);
                // FULL_SYMBIOTE_HOSTS no longer holds the host at this point, so
                // prepareFsangFullForm also resets the transform score to 0.
                prepareFsangFullForm(controller, adaptiveBond.morphId());
                channel.send(PacketDistributor.PLAYER.with(() -> controller), new AdaptivePowerModeStatePacket(symbioteMode));
            }
        }
    }

    private static void tickHealingSymbiotes(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Long>> iterator = HEALING_SYMBIOTES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            ServerPlayer symbiote = server.m_6846_().m_11259_(entry.getKey());
            // An entry is dropped when its player is not found, fails the m_6084_ check or is back
            // at full health, so no entry outlives its need.
            if (symbiote == null || !symbiote.m_6084_() || symbiote.m_21223_() >= symbiote.m_21233_()) { iterator.remove(); continue; }
            // Heals 2 per pass, at most once every 10 counts.
            if (server.m_129921_() < entry.getValue()) continue;
            symbiote.m_5634_(2F);
            entry.setValue(server.m_129921_() + 10L);
        }
    }

    private static void applyFullTransformationBuffs(ServerPlayer controller) {
        AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (armor != null) {
            armor.m_22120_(FULL_FORM_ARMOR_BONUS);
            armor.m_22118_(new AttributeModifier(FULL_FORM_ARMOR_BONUS, "Symbioses full transformation armor", 6D, AttributeModifier.Operation.ADDITION));
        }
        if (health != null) {
            float oldMaximum = controller.m_21233_();
            // The health share is kept across the new maximum. For example, 10 of 20 gives 0.5,
            // and after +20 the maximum of 40 gives 20. The guard avoids dividing by a zero
            // maximum.
            float healthFraction = oldMaximum <= 0F ? 1F : controller.m_21223_() / oldMaximum;
            health.m_22120_(FULL_FORM_HEALTH_BONUS);
            health.m_22118_(new AttributeModifier(FULL_FORM_HEALTH_BONUS, "Symbioses full transformation health", 20D, AttributeModifier.Operation.ADDITION));
            controller.m_21153_(Math.max(1F, controller.m_21233_() * healthFraction));
        }
    }

    private static void removeFullTransformationBuffs(ServerPlayer controller) {
        AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (armor != null) armor.m_22120_(FULL_FORM_ARMOR_BONUS);
        if (health != null) health.m_22120_(FULL_FORM_HEALTH_BONUS);
        controller.m_21153_(Math.min(controller.m_21223_(), controller.m_21233_()));
    }

    private static void applyHorseSuitMovement(ServerPlayer controller) {
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        // The id lookup makes this run once, so the +40 bonus and the rescale are not repeated on
        // later calls.
        if (health != null && health.m_22111_(HORSE_SUIT_HEALTH_BONUS) == null) {
            float oldMaximum = controller.m_21233_();
            float healthFraction = oldMaximum <= 0F ? 1F : controller.m_21223_() / oldMaximum;
            health.m_22118_(new AttributeModifier(HORSE_SUIT_HEALTH_BONUS, "Symbioses horse suit health", 40D, AttributeModifier.Operation.ADDITION));
            controller.m_21153_(Math.max(1F, controller.m_21233_() * healthFraction));
        }
        // The effects last only 4 counts, so they lapse soon after this stops being called.
        controller.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 4, 2, true, false, true));
        controller.m_274367_(3F);
        if (controller.m_20142_()) {
            controller.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 4, 43, true, false, true));
        } else {
            MobEffectInstance speed = controller.m_21124_(MobEffects.f_19596_);
            // Only the amplifiers this class applies (43 for speed, 2 for jump) are removed, so
            // effects at other levels from other sources stay.
            if (speed != null && speed.m_19564_() == 43) controller.m_21195_(MobEffects.f_19596_);
        }
    }

    private static void clearHorseSuitMovement(ServerPlayer controller) {
        controller.m_274367_(0.6F);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(HORSE_SUIT_HEALTH_BONUS);
        MobEffectInstance speed = controller.m_21124_(MobEffects.f_19596_);
        if (speed != null && speed.m_19564_() == 43) controller.m_21195_(MobEffects.f_19596_);
        MobEffectInstance jump = controller.m_21124_(MobEffects.f_19603_);
        if (jump != null && jump.m_19564_() == 2) controller.m_21195_(MobEffects.f_19603_);
    }

    private static void stepHorseSuitOverObstacle(ServerPlayer controller) {
        AABB current = controller.m_20191_();
        Vec3 movement = controller.m_20184_();
        Vec3 horizontal = new Vec3(movement.f_82479_, 0D, movement.f_82481_);
        // When nearly still (squared length below 0.0025), the facing direction with its vertical
        // part dropped is used instead of the motion.
        if (horizontal.m_82556_() < 0.0025D) horizontal = controller.m_20154_().m_82542_(1D, 0D, 1D);
        if (horizontal.m_82556_() < 0.000001D) return;
        // The step length is three times the horizontal speed, clamped to 0.5–1.2. For example,
        // 0.3 gives 0.9 and 0.1 gives 0.5.
        horizontal = horizontal.m_82541_().m_82490_(Math.max(0.5D, Math.min(1.2D, movement.m_165924_() * 3D)));
        // If the box fits one step ahead without lifting, there is nothing to climb.
        if (controller.m_9236_().m_45756_(controller, current.m_82383_(horizontal))) return;
        // Try the straight route and sideways offsets, lifting up to three blocks.
        Vec3 side = new Vec3(-horizontal.f_82481_, 0D, horizontal.f_82479_).m_82541_();
        // Offsets are tried straight first, then alternately left and right, widening; the first
        // route and lowest lift that fits wins.
        double[] sideOffsets = {0D, 0.42D, -0.42D, 0.84D, -0.84D};
        for (double offset : sideOffsets) {
            Vec3 route = horizontal.m_82549_(side.m_82490_(offset));
            for (int step = 1; step <= 3; step++) {
                AABB candidate = current.m_82383_(route).m_82386_(0D, step, 0D);
                if (controller.m_9236_().m_45756_(controller, candidate)) {
                    controller.m_6034_(controller.m_20185_() + route.f_82479_, controller.m_20186_() + step, controller.m_20189_() + route.f_82481_);
                    controller.m_20334_(route.f_82479_, Math.max(0D, controller.m_20184_().f_82480_), route.f_82481_);
                    controller.f_19789_ = 0F;
                    return;
                }
            }
        }
    }

    private static int symbioteTypeNumber(ResourceLocation morphId) {
        if (morphId == null) return -1;
        // For example, a path "red_eye_symbiote" becomes "red_eye" and matches a definition named
        // "Red Eye".
        String slug = morphId.m_135815_().replaceFirst("_symbiote$", "");
        int index = 1;
        // Numbers are 1-based in the iteration order of Symbioses.DEFINITIONS, so reordering it
        // changes the values written to Symbiote_Assigner. Null or no match gives -1, which
        // callers reject with type < 1.
        for (Symbioses.SymbioteDefinition definition : Symbioses.DEFINITIONS.values()) {
            String candidate = definition.name().toLowerCase(Locale.ROOT).replace(' ', '_');
            if (candidate.equals(slug)) return index;
            index++;
        }
        return -1;
    }

    private static boolean isFsangSymbioteSuitActive(ServerPlayer player) {
        Objective objective = player.m_36329_().m_83477_("FSang.Symbiote.Transform");
        return objective != null && player.m_36329_().m_83471_(player.m_6302_(), objective).m_83400_() > 0;
    }

    public static void grantPersistentSymbiotePower(ServerPlayer controller, ResourceLocation morphId) {
        prepareFsangFullForm(controller, morphId);
    }

    private static void prepareFsangFullForm(ServerPlayer controller, ResourceLocation morphId) {
        int type = symbioteTypeNumber(morphId);
        if (type < 1) return;
        runAsHost(controller, "superpower add fsang_secondary:symbiote_natural");
        runAsHost(controller, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_purchase");
        runAsHost(controller, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_switch_base");
        runAsHost(controller, "scoreboard objectives add Symbiote_Assigner dummy");
        runAsHost(controller, "scoreboard objectives add FSang.Symbiote.Transform dummy");
        runAsHost(controller, "scoreboard players set @s Symbiote_Assigner " + type);
        Bond bond = BONDS.get(controller.m_20148_());
        // While the bonded host is in full symbiote form, the transform score is left as it is, so
        // preparing again does not revert an active transformation.
        boolean keepFullTransform = bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId());
        if (!keepFullTransform) runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        FSANG_READY_CONTROLLERS.add(controller.m_20148_());
    }

    private static void grantArachnidSymbioteActions(ServerPlayer host, ResourceLocation morphId) {
        int type = symbioteTypeNumber(morphId);
        if (type < 1) return;
        runAsHost(host, "superpower add fsang_secondary:symbiote_natural");
        runAsHost(host, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_purchase");
        runAsHost(host, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_switch_base");
        runAsHost(host, "scoreboard objectives add Symbiote_Assigner dummy");
        runAsHost(host, "scoreboard objectives add FSang.Symbiote.Transform dummy");
        runAsHost(host, "scoreboard players set @s Symbiote_Assigner " + type);
        runAsHost(host, "scoreboard players set @s FSang.Symbiote.Transform 0");
    }

    private static void resetPreparedFsang(ServerPlayer controller) {
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
    }

    private static void removePersistentSymbiotePower(ServerPlayer controller) {
        FSANG_READY_CONTROLLERS.remove(controller.m_20148_());
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        runAsHost(controller, "superpower remove fsang_secondary:symbiote_natural");
    }

    public static void removeFreeSymbiotePowers(ServerPlayer player) {
        // Bonded players keep their power; only a player with no bond loses it here.
        if (!BONDS.containsKey(player.m_20148_())) removePersistentSymbiotePower(player);
    }

    private static void removeFullSymbioteForm(ServerPlayer host) {
        if (!FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) return;
        // Only the first bond found for this host is handled. With that controller offline, only
        // the host's full-form flag is cleared.
        for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
            if (!entry.getValue().hostId().equals(host.m_20148_())) continue;
            ServerPlayer controller = host.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (controller != null) deactivateFullBodySwap(controller, host, true);
            else FULL_SYMBIOTE_HOSTS.remove(host.m_20148_());
            return;
        }
    }

    private static void runAsHost(ServerPlayer player, String command) {
        // Callers pass controllers as well as hosts; the command runs for whichever player is
        // given.
        player.m_20194_().m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command);
    }

    private static boolean isEmptyContainer(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A container with the "SymbiosesCaptured" tag counts as filled even though its item id is
        // the empty one.
        return EMPTY_CONTAINER.equals(id) && !stack.m_41784_().m_128403_("SymbiosesCaptured");
    }

    public record CapturedCameraPacket(int mode, int entityId) {
        static void encode(CapturedCameraPacket message, FriendlyByteBuf buffer) {
            buffer.writeByte(message.mode);
            buffer.writeInt(message.entityId);
        }

        static CapturedCameraPacket decode(FriendlyByteBuf buffer) {
            // The mode goes out as a single byte and comes back unsigned, so only 0..255 survive
            // the trip. A mode of 256 arrives as 0, and -1 arrives as 255.
            return new CapturedCameraPacket(buffer.readUnsignedByte(), buffer.readInt());
        }

        static void handle(CapturedCameraPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setCapturedCamera(message.mode, message.entityId));
            ctx.setPacketHandled(true);
        }
    }

    public record CapturedPunchPacket() {
        /**
         * Empty payload: the packet type alone carries the request, so encode writes nothing and
         * decode reads nothing.
         */
        static void encode(CapturedPunchPacket message, FriendlyByteBuf buffer) {
        }

        static CapturedPunchPacket decode(FriendlyByteBuf buffer) {
            return new CapturedPunchPacket();
        }

        static void handle(CapturedPunchPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // The sender is taken here, on the network thread, and captured for the queued work.
            ServerPlayer player = ctx.getSender();
            // getSender is null when the packet did not come from a player connection. Such
            // packets are dropped but still marked handled.
            if (player != null)
                ctx.enqueueWork(() -> receiveCapturedPunch(player));
            ctx.setPacketHandled(true);
        }
    }

    private record ContainerAnchor(Entity entity, boolean dropped) {
    }

    public record ContainerIntegrityPacket(int integrity) {
        static void encode(ContainerIntegrityPacket message, FriendlyByteBuf buffer) {
            // Read back with m_130242_ in decode. The write and read calls must stay paired, as in
            // the other packets that use them.
            buffer.m_130130_(message.integrity);
        }

        static ContainerIntegrityPacket decode(FriendlyByteBuf buffer) {
            return new ContainerIntegrityPacket(buffer.m_130242_());
        }

        static void handle(ContainerIntegrityPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.showContainerIntegrity(message.integrity));
            ctx.setPacketHandled(true);
        }
    }

    private static void captureSymbiote(ServerPlayer player, ServerPlayer target, ItemStack probe) {
        ResourceLocation symbioteForm = currentSymbioteForm(target);
        if (symbioteForm == null) return;
        // A form path such as "x_symbiote" selects container type "x". A form with no registered
        // container leaves everything untouched.
        String type = symbioteForm.m_135815_().replaceFirst("_symbiote$", "");
        RegistryObject<Item> filledContainer = Symbioses.CONTAINERS.get(type);
        if (filledContainer == null) return;
        ItemStack filled = new ItemStack(filledContainer.get());
        filled.m_41784_().m_128362_("SymbiosesCaptured", target.m_20148_());
        filled.m_41784_().m_128359_("SymbiosesCapturedName", target.m_36316_().getName());
        filled.m_41784_().m_128359_("SymbiosesType", type);
        filled.m_41784_().m_128356_("SymbiosesCapturedAt", player.m_20194_().m_129921_());
        player.m_21008_(InteractionHand.MAIN_HAND, filled);
        // The original flags and game mode are saved before they are overwritten below, so release
        // can put them back.
        CapturedState state = new CapturedState(target.f_8941_.m_9290_(), target.m_20145_(), target.m_20147_(), target.m_20068_(), target.f_19794_);
        CAPTURED.put(target.m_20148_(), state);
        PRIVATE_VOICE_SPEAKERS.add(target.m_20148_());
        // Persisting before the flags change lets restoreCapturedSession rebuild the capture after
        // a relog.
        persistCapturedState(target, state);
        target.m_6842_(true);
        target.m_20331_(true);
        target.m_20242_(true);
        target.f_19794_ = true;
        target.m_143403_(GameType.SPECTATOR);
        target.m_20256_(Vec3.f_82478_);
        channel.send(PacketDistributor.PLAYER.with(() -> target), new CapturedCameraPacket(1, player.m_19879_()));
        target.m_213846_(Component.m_237113_("You were sealed inside a Symbiote Container"));
    }
    private static void releaseCaptured(ServerPlayer player, UUID target) {
        // The entry is removed even when the trapped player is offline, but the stacks are emptied
        // in both cases.
        CapturedState state = CAPTURED.remove(target);
        ServerPlayer trapped = player.m_20194_().m_6846_().m_11259_(target);
        if (state != null && trapped != null) restoreCapturedPlayer(trapped, state, player.m_284548_(), player.m_20182_());
        emptyCapturedContainers(player.m_20194_(), target);
    }

    private static void emptyCapturedContainers(MinecraftServer server, UUID target) {
        Item empty = ForgeRegistries.ITEMS.getValue(EMPTY_CONTAINER);
        // With no empty container registered, captured stacks keep their tag and nothing is
        // replaced.
        if (empty == null) return;
        // Only player inventories and off hands are converted to empty containers here. Dropped,
        // framed and stored stacks are not touched.
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            boolean changed = false;
            for (int slot = 0; slot < candidate.m_150109_().m_6643_(); slot++) {
                if (containsCaptured(candidate.m_150109_().m_8020_(slot), target)) {
                    candidate.m_150109_().m_6836_(slot, new ItemStack(empty));
                    changed = true;
                }
            }
            if (containsCaptured(candidate.m_21206_(), target)) {
                candidate.m_21008_(InteractionHand.OFF_HAND, new ItemStack(empty));
                changed = true;
            }
            if (changed) candidate.f_36095_.m_38946_();
        }
    }
    private static void restoreCapturedPlayer(ServerPlayer trapped, CapturedState state, ServerLevel level, Vec3 position) {
        trapped.getPersistentData().m_128473_("SymbiosesContained");
        trapped.getPersistentData().m_128473_("SymbiosesContainedState");
        trapped.m_143403_(state.gameMode);
        trapped.m_6842_(state.wasInvisible); trapped.m_20331_(state.wasInvulnerable);
        trapped.m_20242_(state.hadNoGravity); trapped.f_19794_ = state.hadNoPhysics;
        trapped.m_20256_(Vec3.f_82478_);
        trapped.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, trapped.m_146908_(), trapped.m_146909_());
        channel.send(PacketDistributor.PLAYER.with(() -> trapped), new CapturedCameraPacket(3, -2));
        trapped.m_213846_(Component.m_237113_("You were released from the Symbiote Container"));
    }

    /**
     * Runs once per server tick. Every captured-player flag is re-applied each pass, so anything
     * else that clears invisibility, gravity or physics is undone within one tick.
     */
    private static void tickCaptured(MinecraftServer server) {
        protectCapturedContainers(server);
        Iterator<Map.Entry<UUID, CapturedState>> iterator = CAPTURED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, CapturedState> entry = iterator.next();
            ServerPlayer trapped = server.m_6846_().m_11259_(entry.getKey()); ContainerAnchor anchor = findContainerAnchor(server, entry.getKey());
            if (anchor != null && anchor.entity instanceof ItemEntity item) item.m_149678_();
            CapturedState capturedState = entry.getValue(); boolean exists = anchor != null || containerExistsInKnownStorage(server, entry.getKey(), capturedState);
            if (!exists) {
                capturedState.missingContainerTicks++;
                // A container must be missing for 20 consecutive checks before release. Any check
                // that finds it resets the count, so a stack briefly out of view does not free the
                // player.
                if (capturedState.missingContainerTicks >= 20) {
                    // Release needs the trapped player online. An offline player's entry stays in
                    // CAPTURED and keeps counting until they are back.
                    if (trapped != null) { iterator.remove(); releaseCapturedAtSpawn(trapped, capturedState); }
                    continue;
                }
            } else capturedState.missingContainerTicks = 0;
            if (trapped != null) {
                // Camera modes: 0 means no anchor (entityId -1), 1 means held or framed, 2 means a
                // dropped item. Mode 3 with id -2 is sent only on release.
                int mode = anchor == null ? 0 : anchor.dropped ? 2 : 1; int entityId = anchor == null ? -1 : anchor.entity.m_19879_();
                channel.send(PacketDistributor.PLAYER.with(() -> trapped), new CapturedCameraPacket(mode, entityId)); trapped.m_20256_(Vec3.f_82478_);
                trapped.m_6842_(true); trapped.m_20331_(true); trapped.m_20242_(true); trapped.f_19794_ = true;
                if (anchor != null) {
                    Vec3 position = containerPosition(anchor.entity, anchor.dropped); capturedState.lastLevel = (ServerLevel) anchor.entity.m_9236_(); capturedState.lastPosition = position;
                    // Teleporting only past the 0.04 threshold keeps a player already at the
                    // container from being moved again every tick.
                    if (trapped.m_20238_(position) > 0.04) trapped.m_8999_((ServerLevel) anchor.entity.m_9236_(), position.f_82479_, position.f_82480_, position.f_82481_, trapped.m_146908_(), trapped.m_146909_());
                }
            }
        }
    }
    private static void releaseCapturedAtSpawn(ServerPlayer trapped, CapturedState state) {
        ServerLevel level = trapped.m_20194_().m_129783_(); BlockPos spawn = level.m_220360_();
        restoreCapturedPlayer(trapped, state, level, new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.1, spawn.m_123343_() + 0.5));
        emptyCapturedContainers(trapped.m_20194_(), trapped.m_20148_());
        trapped.m_213846_(Component.m_237113_("Your container was destroyed. You reformed at spawn.").m_130940_(ChatFormatting.RED));
    }
    private static void protectCapturedContainers(MinecraftServer server) {
        // This covers every dropped item with a SymbiosesCaptured tag, whether or not its player
        // is online or still in CAPTURED.
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_())
            if (entity instanceof ItemEntity item && isCapturedContainer(item.m_32055_())) { item.m_149678_(); item.m_20331_(true); }
    }
    private static boolean isCapturedContainer(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128403_("SymbiosesCaptured"); }
    private static ContainerAnchor findContainerAnchor(MinecraftServer server, UUID target) {
        // Hands are checked before world entities, and the first match wins. A stack in any other
        // inventory slot is no anchor, so the camera gets mode 0 while the capture still counts as
        // existing.
        for (ServerPlayer player : server.m_6846_().m_11314_()) if (containsCaptured(player.m_21205_(), target) || containsCaptured(player.m_21206_(), target)) return new ContainerAnchor(player, false);
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_()) {
            if (entity instanceof ItemEntity item && containsCaptured(item.m_32055_(), target)) return new ContainerAnchor(item, true);
            if (entity instanceof ItemFrame frame && containsCaptured(frame.m_31822_(), target)) return new ContainerAnchor(frame, false);
        }
        return null;
    }
    private static boolean containerExistsInKnownStorage(MinecraftServer server, UUID target, CapturedState state) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (containsCaptured(player.m_150109_().m_8020_(slot), target)) return true;
        if (state.lastLevel == null || state.lastPosition == null) return false;
        BlockPos base = BlockPos.m_274446_(state.lastPosition);
        // The box spans 65 x 33 x 65 = 139,425 positions around the last known spot, and only in
        // lastLevel. A container carried farther inside storage counts as missing.
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-32, -16, -32), base.m_7918_(32, 16, 32)))
            if (state.lastLevel.m_7702_(pos) instanceof Container container) {
                for (int slot = 0; slot < container.m_6643_(); slot++) if (containsCaptured(container.m_8020_(slot), target)) return true;
            }
        return false;
    }
    private static boolean containsCaptured(ItemStack stack, UUID target) { return stack.m_41782_() && stack.m_41783_().m_128403_("SymbiosesCaptured") && target.equals(stack.m_41783_().m_128342_("SymbiosesCaptured")); }
    private static void persistCapturedState(ServerPlayer player, CapturedState state) {
        CompoundTag tag = new CompoundTag(); tag.m_128405_("GameMode", state.gameMode.m_46392_()); tag.m_128379_("WasInvisible", state.wasInvisible);
        tag.m_128379_("WasInvulnerable", state.wasInvulnerable); tag.m_128379_("HadNoGravity", state.hadNoGravity); tag.m_128379_("HadNoPhysics", state.hadNoPhysics);
        ResourceLocation morph = currentSymbioteForm(player); if (morph != null) tag.m_128359_("Morph", morph.toString());
        player.getPersistentData().m_128379_("SymbiosesContained", true); player.getPersistentData().m_128365_("SymbiosesContainedState", tag);
    }
    private static void restoreCapturedSession(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("SymbiosesContained")) return;
        CompoundTag tag = player.getPersistentData().m_128469_("SymbiosesContainedState"); GameType gameType = GameType.m_46393_(tag.m_128451_("GameMode"));
        // An unknown stored game mode falls back to SURVIVAL.
        CapturedState state = new CapturedState(gameType == null ? GameType.SURVIVAL : gameType, tag.m_128471_("WasInvisible"), tag.m_128471_("WasInvulnerable"), tag.m_128471_("HadNoGravity"), tag.m_128471_("HadNoPhysics"));
        CAPTURED.put(player.m_20148_(), state);
        ResourceLocation formerForm = ResourceLocation.m_135820_(tag.m_128461_("Morph"));
        // The saved form is re-applied only when the player is not already in a symbiote form and
        // the id is registered.
        if (!isSymbioteForm(player) && isRegisteredSymbioteMorph(formerForm)) restoreMorph(player, formerForm);
        PRIVATE_VOICE_SPEAKERS.add(player.m_20148_()); player.m_6842_(true); player.m_20331_(true); player.m_20242_(true); player.f_19794_ = true; player.m_143403_(GameType.SPECTATOR);
        ContainerAnchor anchor = findContainerAnchor(player.m_20194_(), player.m_20148_()); int mode = anchor == null ? 0 : anchor.dropped ? 2 : 1; int entityId = anchor == null ? -1 : anchor.entity.m_19879_();
        channel.send(PacketDistributor.PLAYER.with(() -> player), new CapturedCameraPacket(mode, entityId));
    }
    private static Vec3 containerPosition(Entity entity, boolean dropped) {
        // A dropped item puts the view 0.05 above the entity. A holder puts it 0.48 along the look
        // direction, 0.28 to its right and 0.55 below the eye position.
        if (dropped) return entity.m_20182_().m_82520_(0.0, 0.05, 0.0);
        Vec3 look = entity.m_20154_(), right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_(); return entity.m_146892_().m_82549_(look.m_82490_(0.48)).m_82549_(right.m_82490_(0.28)).m_82520_(0, -0.55, 0);
    }

    public static void sendCapturedPunch() {
        if (channel != null) sendToServerSafely(new CapturedPunchPacket());
    }
    private static void receiveCapturedPunch(ServerPlayer player) {
        CapturedState state = CAPTURED.get(player.m_20148_()); if (state == null) return;
        // At most one punch counts per 40 ticks. With integrity starting at 100 and losing 1 per
        // punch, escape takes 100 accepted punches, at least 4,000 ticks.
        long now = player.m_20194_().m_129921_(); if (now - state.lastPunchTick < 40L) return;
        state.lastPunchTick = now; state.punches++; state.integrity = Math.max(0, state.integrity - 1);
        channel.send(PacketDistributor.PLAYER.with(() -> player), new ContainerIntegrityPacket(state.integrity));
        ServerLevel level = state.lastLevel != null ? state.lastLevel : player.m_284548_();
        Vec3 position = state.lastPosition != null ? state.lastPosition : player.m_20182_();
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.375F, 1.2F);
        // The entry is dropped before restoring, so the next tick does not re-apply the captured
        // flags.
        if (state.integrity <= 0) { removeCapturedContainer(player.m_20194_(), player.m_20148_(), state); CAPTURED.remove(player.m_20148_()); restoreCapturedPlayer(player, state, level, position); }
    }
    private static void removeCapturedContainer(MinecraftServer server, UUID target, CapturedState state) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) { boolean changed = false;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) if (containsCaptured(player.m_150109_().m_8020_(slot), target)) { player.m_150109_().m_6836_(slot, ItemStack.f_41583_); changed = true; }
            if (changed) player.f_36095_.m_38946_(); }
        for (ServerLevel level : server.m_129785_()) for (Entity entity : level.m_8583_()) {
            if (entity instanceof ItemEntity item && containsCaptured(item.m_32055_(), target)) item.m_146870_();
            else if (entity instanceof ItemFrame frame && containsCaptured(frame.m_31822_(), target)) frame.m_31789_(ItemStack.f_41583_, true);
        }
        if (state.lastLevel == null || state.lastPosition == null) return;
        BlockPos base = BlockPos.m_274446_(state.lastPosition);
        for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-32, -16, -32), base.m_7918_(32, 16, 32)))
            if (state.lastLevel.m_7702_(pos) instanceof Container container) { for (int slot = 0; slot < container.m_6643_(); slot++)
                if (containsCaptured(container.m_8020_(slot), target)) container.m_6836_(slot, ItemStack.f_41583_); container.m_6596_(); }
    }

    public static void consumeChocolate(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Chocolate feeds the eater when it is a user itself. Otherwise it feeds the first
            // online player whose bond names the eater as host.
            ServerPlayer symbiote = isPhenethylamineUser(player) ? player : BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId().equals(player.m_20148_())).map(entry -> player.m_20194_().m_6846_().m_11259_(entry.getKey())).filter(Objects::nonNull).findFirst().orElse(null);
            if (symbiote == null || !isPhenethylamineUser(symbiote)) return;
            CompoundTag data = symbiote.getPersistentData(); int uses = Math.max(0, data.m_128451_("SymbiosesPhenethylamineChocolateUses"));
            // Uses are capped at 10 per player. The counter still rises when the amount is already
            // full.
            if (uses >= 10) return; data.m_128405_("SymbiosesPhenethylamineChocolateUses", uses + 1);
            // A missing amount reads as 10, already the maximum, so nothing is added until the
            // value has been stored below 10.
            int amount = data.m_128441_("SymbiosesPhenethylamine") ? data.m_128451_("SymbiosesPhenethylamine") : 10;
            if (amount < 10) { amount++; data.m_128405_("SymbiosesPhenethylamine", amount); sendPhenethylamine(symbiote, amount, true); }
        }
    }
    private static boolean isPhenethylamineUser(ServerPlayer player) { return isFullTransformationController(player.m_20148_()) || isSymbioteForm(player) || BONDS.containsKey(player.m_20148_()) || CAPTURED.containsKey(player.m_20148_()) || METEOR_TRAPS.containsKey(player.m_20148_()); }

    public record DeathBarPacket(int amount, boolean visible) {
        static void encode(DeathBarPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.visible);
        }

        /**
         * Reads the fields in the same order encode writes them. Changing one side alone breaks
         * the packet.
         */
        static DeathBarPacket decode(FriendlyByteBuf buffer) {
            return new DeathBarPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(DeathBarPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Defers the client-side update to the main thread.
            context.enqueueWork(() -> SymbiosesClient.setDeathBar(packet.amount, packet.visible));
            context.setPacketHandled(true);
        }
    }
    public record PhenethylaminePacket(int amount, boolean visible) {
        static void encode(PhenethylaminePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.visible);
        }

        static PhenethylaminePacket decode(FriendlyByteBuf buffer) {
            return new PhenethylaminePacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(PhenethylaminePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setPhenethylamine(packet.amount, packet.visible));
            context.setPacketHandled(true);
        }
    }

    private static void tickPhenethylamine(MinecraftServer server) {
        // Work happens only when the value is a multiple of 20.
        if (server.m_129921_() % 20 != 0) return;
        // The loop runs over a snapshot, so it is unaffected if the player list changes while
        // players are killed inside it.
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (!isPhenethylamineUser(player)) {
                sendPhenethylamine(player, 0, false);
                continue;
            }
            CompoundTag data = player.getPersistentData();
            // The day is the value divided by 24000, so 50000 gives day 2.
            long day = server.m_129783_().m_46468_() / 24000L;
            long gameTick = server.m_129783_().m_46467_();
            if (!data.m_128441_("SymbiosesPhenethylamine")) data.m_128405_("SymbiosesPhenethylamine", 10);
            if (!data.m_128441_("SymbiosesPhenethylamineDay")) data.m_128356_("SymbiosesPhenethylamineDay", day);
            if (!data.m_128441_("SymbiosesPhenethylamineTick")) data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            long previousTick = data.m_128454_("SymbiosesPhenethylamineTick");
            // Stored values outside 0..10 are clamped before use.
            int amount = Math.max(0, Math.min(10, data.m_128451_("SymbiosesPhenethylamine")));
            // A stored tick ahead of the current one would make the difference negative and stall
            // the drain indefinitely. Rebasing restarts the 24000 wait from now.
            if (gameTick < previousTick) {
                previousTick = gameTick;
                data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            }
            // Drains one unit per full 24000 ticks since the last drain, and the leftover is
            // discarded. Starting from 10, the player reaches 0 after ten drains, at least 240000
            // ticks.
            boolean drainDue = gameTick - previousTick >= 24_000L;
            if (drainDue) {
                amount = Math.max(0, amount - 1);
                data.m_128405_("SymbiosesPhenethylamine", amount);
                data.m_128356_("SymbiosesPhenethylamineDay", day);
                data.m_128356_("SymbiosesPhenethylamineTick", gameTick);
            }
            sendPhenethylamine(player, amount, true);
            if (amount <= 0) {
                phenethylamineDeath(player);
            }
        }
    }

    private static void sendPhenethylamine(ServerPlayer player, int amount, boolean visible) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new PhenethylaminePacket(amount, visible));
    }

    private static void tickDeathBars(MinecraftServer server) {
        if (server.m_129921_() % 20 != 0) return;
        long gameTick = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The bar counts down only for a symbiote form without a bond. Everyone else gets a
            // hidden bar.
            boolean active = isSymbioteForm(player) && !BONDS.containsKey(player.m_20148_());
            if (!active) {
                sendDeathBar(player, 0, false);
                continue;
            }
            CompoundTag data = player.getPersistentData();
            if (!data.m_128441_("SymbiosesDeathBar")) data.m_128405_("SymbiosesDeathBar", 100);
            if (!data.m_128441_("SymbiosesDeathBarTick")) data.m_128356_("SymbiosesDeathBarTick", gameTick);
            long previous = data.m_128454_("SymbiosesDeathBarTick");
            int amount = Mth.m_14045_(data.m_128451_("SymbiosesDeathBar"), 0, 100);
            // Steps of 5 from 100 give 20 drains, at least 6000 ticks. Checks only happen on every
            // twentieth value, so real spacing can exceed 300, and the overshoot is lost when the
            // tick is reset to now.
            if (gameTick - previous >= 300L) {
                amount = Math.max(0, amount - 5);
                data.m_128405_("SymbiosesDeathBar", amount);
                data.m_128356_("SymbiosesDeathBarTick", gameTick);
            }
            sendDeathBar(player, amount, true);
            if (amount <= 0) {
                player.m_20331_(false);
                player.m_6074_();
            }
        }
    }

    private static void sendDeathBar(ServerPlayer player, int amount, boolean visible) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new DeathBarPacket(amount, visible));
    }

    private static void grantCodex(ServerPlayer symbiote, UUID hostId) {
        CompoundTag data = symbiote.getPersistentData();
        // Only the first grant records a host. Later calls with a different host leave the
        // original codex host in place, so that symbiote never qualifies with another host.
        if (!data.m_128471_("SymbiosesCodexCreated")) {
            data.m_128379_("SymbiosesCodexCreated", true);
            data.m_128362_("SymbiosesCodexHost", hostId);
        }
    }

    private static void tickCodexBonuses(MinecraftServer server) {
        // Dead-host windows are dropped once their expiry is below the current value.
        RECENT_DEAD_HOSTS.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < server.m_129921_());
        // The bonus is stripped from everyone on each run and re-added below only for symbiotes
        // that still qualify. It therefore disappears as soon as a condition fails, with no
        // separate removal path.
        for (ServerPlayer player : server.m_6846_().m_11314_()) removeCodexBonus(player);
        for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
            ServerPlayer symbiote = server.m_6846_().m_11259_(entry.getKey());
            if (symbiote == null) continue;
            CompoundTag data = symbiote.getPersistentData();
            // The bonus applies only when the codex was created, its recorded host is the host of
            // the current bond, and that host is in FULL_SYMBIOTE_HOSTS.
            if (!data.m_128471_("SymbiosesCodexCreated") || !data.m_128403_("SymbiosesCodexHost")
                    || !data.m_128342_("SymbiosesCodexHost").equals(entry.getValue().hostId())
                    || !FULL_SYMBIOTE_HOSTS.contains(entry.getValue().hostId())) continue;
            applyCodexBonus(symbiote);
            // A duration of 2 lasts only until the next refresh, so the effects end almost
            // immediately once the conditions stop holding.
            symbiote.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 2, 1, false, false, true));
            symbiote.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 2, 0, false, false, true));
        }
    }

    private static void applyCodexBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        // The fixed UUID lets removeCodexBonus find this modifier. The lookup prevents adding a
        // second modifier with the same UUID when this runs every tick.
        if (health != null && health.m_22111_(CODEX_HEALTH_BONUS) == null) {
            health.m_22118_(new AttributeModifier(CODEX_HEALTH_BONUS, "Symbioses Codex health",
                    20.0, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void removeCodexBonus(ServerPlayer player) {
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(CODEX_HEALTH_BONUS);
    }

    private static void phenethylamineDeath(ServerPlayer player) {
        // Bond, capture and meteor state are released before the kill, so their flags and
        // containers are restored on the living player.
        if (BONDS.containsKey(player.m_20148_())) unbond(player, false);
        CapturedState captured = CAPTURED.remove(player.m_20148_());
        if (captured != null) {
            removeCapturedContainer(player.m_20194_(), player.m_20148_(), captured);
            restoreCapturedPlayer(player, captured, player.m_284548_(), player.m_20182_());
        }
        MeteorTrap meteor = METEOR_TRAPS.remove(player.m_20148_());
        if (meteor != null) restoreMeteorFlags(player, meteor);
        // The flag is set before the kill so the clone handler copies it to the new player, and
        // the respawn handler then takes the refill-and-relocate branch instead of the normal one.
        player.getPersistentData().m_128379_("SymbiosesPhenethylamineRespawn", true);
        player.m_20331_(false);
        player.m_6074_();
    }

    @SubscribeEvent
    public static void clonePhenethylamine(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer replacement)) return;
        CompoundTag original = event.getOriginal().getPersistentData(); CompoundTag current = replacement.getPersistentData();
        // Each key is copied only when present, because a missing key means something different
        // from a default value (for example, whether a death bar exists at all).
        if (original.m_128441_("SymbiosesNativeMorph")) current.m_128359_("SymbiosesNativeMorph", original.m_128461_("SymbiosesNativeMorph"));
        if (original.m_128441_("SymbiosesNativeDeathRecoveryMorph")) current.m_128359_("SymbiosesNativeDeathRecoveryMorph", original.m_128461_("SymbiosesNativeDeathRecoveryMorph"));
        if (original.m_128441_("SymbiosesPhenethylamine")) current.m_128405_("SymbiosesPhenethylamine", original.m_128451_("SymbiosesPhenethylamine"));
        if (original.m_128441_("SymbiosesPhenethylamineDay")) current.m_128356_("SymbiosesPhenethylamineDay", original.m_128454_("SymbiosesPhenethylamineDay"));
        if (original.m_128441_("SymbiosesPhenethylamineTick")) current.m_128356_("SymbiosesPhenethylamineTick", original.m_128454_("SymbiosesPhenethylamineTick"));
        if (original.m_128441_("SymbiosesPhenethylamineChocolateUses")) current.m_128405_("SymbiosesPhenethylamineChocolateUses", original.m_128451_("SymbiosesPhenethylamineChocolateUses"));
        if (original.m_128441_("SymbiosesDeathBar")) current.m_128405_("SymbiosesDeathBar", original.m_128451_("SymbiosesDeathBar"));
        if (original.m_128441_("SymbiosesDeathBarTick")) current.m_128356_("SymbiosesDeathBarTick", original.m_128454_("SymbiosesDeathBarTick"));
        if (original.m_128471_("SymbiosesCodexCreated")) current.m_128379_("SymbiosesCodexCreated", true);
        if (original.m_128403_("SymbiosesCodexHost")) current.m_128362_("SymbiosesCodexHost", original.m_128342_("SymbiosesCodexHost"));
        // In NBT, tag type 9 is a list, and 10 selects compound elements within it.
        if (original.m_128425_("SymbiosesInventoryBackup", 9)) current.m_128365_("SymbiosesInventoryBackup", original.m_128437_("SymbiosesInventoryBackup", 10).m_6426_());
        if (original.m_128441_("SymbiosesInventoryBackupSlot")) current.m_128405_("SymbiosesInventoryBackupSlot", original.m_128451_("SymbiosesInventoryBackupSlot"));
        if (original.m_128425_("SymbiosesCuriosBackup", 9)) current.m_128365_("SymbiosesCuriosBackup", original.m_128437_("SymbiosesCuriosBackup", 10).m_6426_());
        if (original.m_128425_("SymbiosesIntegrityDeathInventory", 9)) current.m_128365_("SymbiosesIntegrityDeathInventory", original.m_128437_("SymbiosesIntegrityDeathInventory", 10).m_6426_());
        if (original.m_128441_("SymbiosesIntegrityDeathSlot")) current.m_128405_("SymbiosesIntegrityDeathSlot", original.m_128451_("SymbiosesIntegrityDeathSlot"));
        if (original.m_128471_("SymbiosesPhenethylamineRespawn")) current.m_128379_("SymbiosesPhenethylamineRespawn", true);
    }

    @SubscribeEvent
    public static void phenethylamineRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        // Climb input and state from the previous life are dropped, and the client is told
        // climbing has ended.
        NATIVE_CLIMB_INPUTS.remove(player.m_20148_());
        NATIVE_CLIMB_STATES.remove(player.m_20148_());
        player.m_20242_(false);
        player.f_19794_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        sendNativeClimbState(player, false);
        // This runs on every respawn, whichever branch follows.
        restoreIntegrityDeathInventory(player);
        // On an ordinary respawn, the death bar is refilled only for players who already have one,
        // so others do not gain the key.
        if (!data.m_128471_("SymbiosesPhenethylamineRespawn")) {
            if (data.m_128441_("SymbiosesDeathBar")) {
                data.m_128405_("SymbiosesDeathBar", 100);
                data.m_128356_("SymbiosesDeathBarTick", player.m_20194_().m_129783_().m_46467_());
            }
            removeCodexBonus(player);
        } else {
            // The flag is cleared first so this relocation happens only for the death that set it.
            data.m_128473_("SymbiosesPhenethylamineRespawn");
            data.m_128405_("SymbiosesPhenethylamine", 10);
            data.m_128356_("SymbiosesPhenethylamineDay", player.m_20194_().m_129783_().m_46468_() / 24000L);
            data.m_128356_("SymbiosesPhenethylamineTick", player.m_20194_().m_129783_().m_46467_());
            data.m_128405_("SymbiosesDeathBar", 100);
            data.m_128356_("SymbiosesDeathBarTick", player.m_20194_().m_129783_().m_46467_());
            removeCodexBonus(player);
            ServerLevel overworld = player.m_20194_().m_129783_();
            // Clear a two-block space above a bedrock floor at the origin and move the player there.
            BlockPos feet = new BlockPos(0, -48, 0);
            overworld.m_7731_(feet.m_7495_(), Blocks.f_50752_.m_49966_(), 3);
            overworld.m_7731_(feet, Blocks.f_50016_.m_49966_(), 3);
            overworld.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            player.m_8999_(overworld, 0.5, feet.m_123342_(), 0.5, player.m_146908_(), player.m_146909_());
        }
        // The saved recovery morph is preferred. The current form is the fallback, and nothing is
        // restored while the player is bonded or captured.
        ResourceLocation morph = ResourceLocation.m_135820_(data.m_128461_("SymbiosesNativeDeathRecoveryMorph"));
        if (!isRegisteredSymbioteMorph(morph)) morph = currentSymbioteForm(player);
        if (isRegisteredSymbioteMorph(morph)
                && !BONDS.containsKey(player.m_20148_()) && !CAPTURED.containsKey(player.m_20148_())) {
            player.getPersistentData().m_128473_("SymbiosesNativeBody");
            // The recovery key is cleared only when restoring succeeds, so a failed restore is
            // retried on the next respawn.
            if (restoreMorph(player, morph)) data.m_128473_("SymbiosesNativeDeathRecoveryMorph");
        }
    }

    private static void startSharedInventory(ServerPlayer controller, ServerPlayer host) {
        // An existing private backup is kept, so re-entering a shared inventory never overwrites
        // the controller's own items with shared ones.
        InventoryBackup existing = privateBackup(controller);
        if (existing == null) {
            List<ItemStack> backup = copyInventory(controller);
            existing = new InventoryBackup(backup, controller.m_150109_().f_35977_);
            INVENTORY_BACKUPS.put(controller.m_20148_(), existing);
            // The backup is also written to persistent data, which the clone handler carries
            // across death.
            persistInventoryBackup(controller, backup, controller.m_150109_().f_35977_);
        }
        // This is the host's selected slot. It is applied to both players, and both clients are
        // told, so their hotbars stay in sync.
        int hostSelected = host.m_150109_().f_35977_;
        List<ItemStack> common = copyInventory(host);
        // A separate copy is stored so later edits to the controller's inventory do not alter the
        // recorded shared state.
        SHARED_INVENTORIES.put(controller.m_20148_(), copyStacks(common));
        writeInventory(controller, common);
        // Slots from 36 to the end are emptied so none of the controller's own items remain
        // alongside the host's contents.
        for (int slot = 36; slot < controller.m_150109_().m_6643_(); slot++) controller.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        controller.m_150109_().f_35977_ = hostSelected;
        host.m_150109_().f_35977_ = hostSelected;
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(hostSelected));
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(hostSelected));
        CONTROLLER_SLOTS.put(controller.m_20148_(), hostSelected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), hostSelected);
        controller.f_36095_.m_38946_();
        host.f_36095_.m_38946_();
    }

    private static void startIllagerInventory(
            ServerPlayer controller,
            Mob illager,
            boolean includeArrows) {
        // The private backup is taken only once, so re-entering an illager never overwrites the
        // player's own items with a body inventory.
        InventoryBackup existing = privateBackup(controller);
        if (existing == null) {
            List<ItemStack> backup = copyInventory(controller);
            INVENTORY_BACKUPS.put(
                    controller.m_20148_(),
                    new InventoryBackup(backup, controller.m_150109_().f_35977_));
            persistInventoryBackup(controller, backup, controller.m_150109_().f_35977_);
        }

        List<ItemStack> bodyInventory = new ArrayList<>();
        for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
            bodyInventory.add(ItemStack.f_41583_);
        }
        CompoundTag data = illager.getPersistentData();
        // The stored selection is clamped to 0..8 before use.
        int selected = Mth.m_14045_(
                data.m_128451_("SymbiosesIllagerSelected"), 0, 8);

        // 9 = list tag, 10 = compound tag
        if (data.m_128425_("SymbiosesIllagerInventory", 9)) {
            ListTag stored = data.m_128437_(
                    "SymbiosesIllagerInventory", 10);
            for (int index = 0; index < stored.size(); ++index) {
                CompoundTag entry = stored.m_128728_(index);
                int slot = entry.m_128451_("Slot");
                // Entries whose slot falls outside the controller's inventory are dropped.
                if (slot >= 0 && slot < bodyInventory.size()) {
                    bodyInventory.set(
                            slot, ItemStack.m_41712_(entry.m_128469_("Item")));
                }
            }
        } else {
            // Without a stored inventory, the illager's held item is seeded as a single item into
            // the controller's current slot.
            selected = controller.m_150109_().f_35977_;
            ItemStack weapon = illager.m_21205_().m_41777_();
            if (!weapon.m_41619_()) {
                weapon.m_41764_(1);
                bodyInventory.set(selected, weapon);
            }
            if (includeArrows) {
                // Arrows go in the next slot, wrapping within 9, so a selection of 8 puts them in
                // slot 0.
                bodyInventory.set((selected + 1) % 9, new ItemStack(Items.f_42412_, 64));
            }
        }

        // The shared copy is kept separate from the stacks written to the player, so later edits
        // to either do not alias.
        SHARED_INVENTORIES.put(controller.m_20148_(),
                copyStacks(bodyInventory));
        writeInventory(controller, bodyInventory);
        controller.m_150109_().f_35977_ = selected;
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        controller.f_36095_.m_38946_();
    }

    private static void persistIllagerInventory(ServerPlayer controller, Mob illager) {
        // Empty slots are skipped, but each entry keeps its slot index so gaps survive a reload.
        // This list replaces any earlier one.
        ListTag stored = new ListTag();
        for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
            ItemStack stack = controller.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("Slot", slot);
                entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
                stored.add(entry);
            }
        }
        CompoundTag data = illager.getPersistentData();
        data.m_128365_("SymbiosesIllagerInventory", stored);
        data.m_128405_("SymbiosesIllagerSelected",
                controller.m_150109_().f_35977_);
    }

    private static void saveMobHostInventory(ServerPlayer controller) {
        // This only refreshes an existing shared inventory and never starts one.
        if (SHARED_INVENTORIES.containsKey(controller.m_20148_())) {
            SHARED_INVENTORIES.put(controller.m_20148_(),
                    copyInventory(controller));
        }
    }

    private static void showMobHostInventory(ServerPlayer controller) {
        List<ItemStack> inventory = SHARED_INVENTORIES.get(controller.m_20148_());
        if (inventory != null) {
            writeInventory(controller, inventory);
            controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(
                    controller.m_150109_().f_35977_));
            controller.f_36095_.m_38946_();
        }
    }

    private static boolean hasTemporaryIllagerInventory(Entity host) {
        return host instanceof Pillager
                || host instanceof Vindicator
                || host instanceof Evoker;
    }

    private static ItemStack persistentMobHandOnRestore(ServerPlayer controller, Mob mob, Bond bond) {
        ItemStack original = bond.mobMainHand();
        // For illagers the item is returned only if a matching stack is still in the controller's
        // inventory, and then as a single item. If it is gone, the hand comes back empty.
        if (hasTemporaryIllagerInventory(mob) && !original.m_41619_()) {
            for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
                ItemStack stack = controller.m_150109_().m_8020_(slot);
                if (ItemStack.m_150942_(stack, original)) {
                    ItemStack retained = stack.m_41777_();
                    retained.m_41764_(1);
                    return retained;
                }
            }
            return ItemStack.f_41583_;
        }
        return original.m_41777_();
    }

    private static void syncSharedInventory(ServerPlayer controller, ServerPlayer host) {
        List<ItemStack> common = SHARED_INVENTORIES.get(controller.m_20148_());
        // The first call only sets up sharing and returns, so slots start syncing on the next
        // call.
        if (common == null) {
            startSharedInventory(controller, host);
            return;
        }
        boolean fullTransformation = FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
        // Without full transformation only the first 36 slots are mirrored. The count is then
        // capped by the shared list and both inventories, so for example 36, 41 and 41 give 36.
        int sharedSlots = fullTransformation
                ? controller.m_150109_().m_6643_() : 36;
        int size = Math.min(sharedSlots, Math.min(common.size(), Math.min(
                controller.m_150109_().m_6643_(),
                host.m_150109_().m_6643_())));
        boolean controllerChanged = false;
        boolean hostChanged = false;
        // Full transformation makes the controller's stacks the source of truth; otherwise the
        // host's stacks win and are copied onto the controller.
        ServerPlayer authoritative = fullTransformation ? controller : host;
        // The non-short-circuit | is deliberate, so both inventories are always consolidated even
        // when the controller's already changed.
        boolean consolidated = consolidateInventory(controller, size)
                | consolidateInventory(host, size);
        if (consolidated) {
            authoritative.f_36095_.m_38946_();
        }
        for (int slot = 0; slot < size; ++slot) {
            ItemStack controllerStack = controller.m_150109_().m_8020_(slot);
            ItemStack hostStack = host.m_150109_().m_8020_(slot);
            ItemStack chosen = fullTransformation ? controllerStack : hostStack;
            if (!ItemStack.m_41728_(controllerStack, chosen)) {
                controller.m_150109_().m_6836_(slot, chosen.m_41777_());
                controllerChanged = true;
            }
            if (!ItemStack.m_41728_(hostStack, chosen)) {
                host.m_150109_().m_6836_(slot, chosen.m_41777_());
                hostChanged = true;
            }
            common.set(slot, chosen.m_41777_());
        }
        if (controllerChanged) {
            controller.f_36095_.m_38946_();
        }
        if (hostChanged) {
            host.f_36095_.m_38946_();
        }
        // A full-transformation pair is fully resynced only when consolidation moved items or
        // m_129921_ is a multiple of 10, not on every call.
        if (fullTransformation
                && (consolidated
                || controller.m_20194_().m_129921_() % 10 == 0)) {
            controller.f_36095_.m_182423_();
            host.f_36095_.m_182423_();
        }
        // With no stored shared slot, the host's slot counts as the previous one, so on the first
        // pass the host's selection wins.
        int previousSlot = SHARED_SELECTED_SLOTS.getOrDefault(
                controller.m_20148_(), host.m_150109_().f_35977_);
        int controllerSlot = controller.m_150109_().f_35977_;
        int hostSlot = host.m_150109_().f_35977_;
        ControlState controls = CONTROLS.get(controller.m_20148_());
        boolean headMode = HEAD_MODES.containsKey(controller.m_20148_());
        boolean controllerActive = !headMode
                && (FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())
                || MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_()));
        int chosenSlot;
        // Head mode always follows the host. Otherwise an active controller keeps its remembered
        // slot, and after that the host wins whenever it moved.
        if (headMode) {
            chosenSlot = hostSlot;
        } else if (controllerActive) {
            chosenSlot = CONTROLLER_SLOTS.getOrDefault(
                    controller.m_20148_(), controllerSlot);
        } else {
            // Otherwise whichever side moved away from the last shared slot wins, the host first.
            boolean slotChangedByController = controllerSlot != previousSlot;
            boolean slotChangedByHost = hostSlot != previousSlot;
            chosenSlot = slotChangedByHost ? hostSlot
                    : slotChangedByController ? controllerSlot : hostSlot;
        }
        controller.m_150109_().f_35977_ = chosenSlot;
        host.m_150109_().f_35977_ = chosenSlot;
        // A carried-item packet goes only to the side whose slot actually changed.
        if (controllerSlot != chosenSlot) {
            controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(chosenSlot));
        }
        if (hostSlot != chosenSlot) {
            host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(chosenSlot));
        }
        CONTROLLER_SLOTS.put(controller.m_20148_(), chosenSlot);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), chosenSlot);
    }

    /**
     * When a manually controlling player equips a curio from the mirrored inventory, removes the
     * same items from the host's inventory and from the shared copy.
    */
    @SubscribeEvent
    public static void transferMirroredInventoryCurioEquip(CurioEquipEvent event) {
        // This returns unless f_46443_ is false and the entity is a ServerPlayer.
        if (event.getEntity().m_9236_().f_46443_
                || !(event.getEntity() instanceof ServerPlayer controller)) return;
        Bond bond = BONDS.get(controller.m_20148_());
        // This applies only to a bonded, manually controlling player outside roaming and head mode
        // whose host is a ServerPlayer.
        if (bond == null
                || !MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())
                || ROAMING_MODES.contains(controller.m_20148_())
                || HEAD_MODES.containsKey(controller.m_20148_())
                || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        ItemStack equipped = event.getStack();
        if (equipped.m_41619_() || !removeMirroredHostStack(host, equipped)) return;
        List<ItemStack> shared = SHARED_INVENTORIES.get(controller.m_20148_());
        // The shared copy is decremented only after the host removal succeeded, with the same
        // 36-slot limit, so it stays in step with the host.
        if (shared != null) {
            int remaining = equipped.m_41613_();
            for (int slot = 0; slot < Math.min(36, shared.size()) && remaining > 0; ++slot) {
                ItemStack mirrored = shared.get(slot);
                if (ItemStack.m_150942_(mirrored, equipped)) {
                    int moved = Math.min(remaining, mirrored.m_41613_());
                    ItemStack updated = mirrored.m_41777_();
                    updated.m_41774_(moved);
                    shared.set(slot, updated.m_41619_() ? ItemStack.f_41583_ : updated);
                    remaining -= moved;
                }
            }
        }
        host.f_36095_.m_38946_();
    }

    private static boolean removeMirroredHostStack(ServerPlayer host, ItemStack equipped) {
        int needed = equipped.m_41613_();
        int available = 0;
        int slots = Math.min(36, host.m_150109_().m_6643_());
        for (int slot = 0; slot < slots; ++slot) {
            ItemStack mirrored = host.m_150109_().m_8020_(slot);
            if (ItemStack.m_150942_(mirrored, equipped)) {
                available += mirrored.m_41613_();
            }
        }
        // This is all or nothing: if the first 36 host slots hold fewer matching items than were
        // equipped, nothing is removed and the caller skips the shared copy.
        if (available < needed) return false;
        int remaining = needed;
        // Matching slots are drained in slot order. For example, equipping 3 with 2 in slot 4 and
        // 5 in slot 9 empties slot 4 and leaves 4 in slot 9.
        for (int slot = 0; slot < slots && remaining > 0; ++slot) {
            ItemStack mirrored = host.m_150109_().m_8020_(slot);
            if (ItemStack.m_150942_(mirrored, equipped)) {
                int moved = Math.min(remaining, mirrored.m_41613_());
                mirrored.m_41774_(moved);
                if (mirrored.m_41619_()) {
                    host.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                }
                remaining -= moved;
            }
        }
        return true;
    }

    private static boolean consolidateInventory(ServerPlayer player, int size) {
        boolean changed = false;
        for (int source = 0; source < size; ++source) {
            ItemStack sourceStack = player.m_150109_().m_8020_(source);
            if (sourceStack.m_41619_()) continue;
            // Items only merge into earlier slots, so partial stacks drift toward slot 0. The room
            // is capped by the smaller of m_41741_ and m_6893_: 60 of 64 in the destination and 10
            // in the source moves 4 and leaves 6.
            for (int destination = 0;
                 destination < source && !sourceStack.m_41619_();
                 ++destination) {
                ItemStack destinationStack = player.m_150109_().m_8020_(destination);
                if (!ItemStack.m_150942_(destinationStack, sourceStack)) continue;
                int space = Math.min(destinationStack.m_41741_(),
                        player.m_150109_().m_6893_()) - destinationStack.m_41613_();
                if (space <= 0) continue;
                int moved = Math.min(space, sourceStack.m_41613_());
                destinationStack.m_41769_(moved);
                sourceStack.m_41774_(moved);
                changed = true;
            }
            // A fully drained source slot is reset to the empty constant rather than left holding
            // a zero-count stack.
            if (sourceStack.m_41619_()) {
                player.m_150109_().m_6836_(source, ItemStack.f_41583_);
            }
        }
        return changed;
    }

    private static List<ItemStack> copyInventory(ServerPlayer player) {
        List<ItemStack> items = new ArrayList<>(player.m_150109_().m_6643_());
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            items.add(player.m_150109_().m_8020_(slot).m_41777_());
        }
        return items;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>(source.size());
        source.forEach(stack -> result.add(stack.m_41777_()));
        return result;
    }

    private static void writeInventory(ServerPlayer player, List<ItemStack> items) {
        int size = Math.min(items.size(), player.m_150109_().m_6643_());
        for (int slot = 0; slot < size; ++slot) {
            player.m_150109_().m_6836_(slot, items.get(slot).m_41777_());
        }
    }

    private static void restoreControllerInventory(ServerPlayer controller) {
        // The in-memory entries are cleared first. With no backup in memory the persisted one is
        // used, and with neither the inventory is left as it is.
        InventoryBackup backup = INVENTORY_BACKUPS.remove(controller.m_20148_());
        SHARED_INVENTORIES.remove(controller.m_20148_());
        SHARED_SELECTED_SLOTS.remove(controller.m_20148_());
        if (backup == null)
            backup = readPersistentInventoryBackup(controller);
        if (backup == null) return;
        // Only the first min(backup, inventory) slots are overwritten. The persisted tags are
        // removed only after a successful restore.
        writeInventory(controller, backup.items());
        controller.m_150109_().f_35977_ = backup.selected();
        controller.getPersistentData().m_128473_("SymbiosesInventoryBackup");
        controller.getPersistentData().m_128473_("SymbiosesInventoryBackupSlot");
        controller.f_36095_.m_38946_();
    }

    private static void showPrivateInventory(ServerPlayer controller) {
        InventoryBackup backup = privateBackup(controller);
        if (backup == null) return;
        writeInventory(controller, backup.items());
        controller.m_150109_().f_35977_ = backup.selected();
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(backup.selected()));
        controller.f_36095_.m_38946_();
    }

    private static void savePrivateInventory(ServerPlayer controller) {
        // This refreshes an existing backup but never creates one.
        if (privateBackup(controller) == null) return;
        List<ItemStack> items = copyInventory(controller);
        int selected = controller.m_150109_().f_35977_;
        INVENTORY_BACKUPS.put(controller.m_20148_(), new InventoryBackup(items, selected));
        persistInventoryBackup(controller, items, selected);
    }

    /**
     * Unlike the illager path, this always overwrites any existing backup.
     */
    public static void beginShapeInventoryProtection(ServerPlayer player) {
        List<ItemStack> items = copyInventory(player);
        int selected = player.m_150109_().f_35977_;
        INVENTORY_BACKUPS.put(player.m_20148_(), new InventoryBackup(items, selected));
        persistInventoryBackup(player, items, selected);
        CuriosApi.getCuriosInventory(player)
                .ifPresent(inventory -> saveShapeCuriosSnapshot(player, inventory));
    }

    public static void finishShapeInventoryProtection(ServerPlayer player) {
        // The private inventory and curios are shown before the in-memory and persisted backups
        // are dropped.
        showPrivateInventory(player);
        showPrivateCurios(player);
        INVENTORY_BACKUPS.remove(player.m_20148_());
        PRIVATE_CURIOS_BACKUPS.remove(player.m_20148_());
        player.getPersistentData().m_128473_("SymbiosesInventoryBackup");
        player.getPersistentData().m_128473_("SymbiosesInventoryBackupSlot");
        player.getPersistentData().m_128473_("SymbiosesCuriosBackup");
    }

    private static void savePrivateAccessories(ServerPlayer controller) {
        // The accessories are refreshed only when a backup already exists.
        if (!ADAPTIVE_ACCESSORY_BACKUPS.containsKey(controller.m_20148_())
                || !(controller instanceof PalladiumPlayerExtension extension)) return;
        ADAPTIVE_ACCESSORY_BACKUPS.put(controller.m_20148_(),
                extension.palladium$getAccessories().toNBT().m_6426_());
    }

    private static void backupPrivateCurios(ServerPlayer controller) {
        // An existing curios backup is kept, so repeated calls do not replace the private curios.
        if (PRIVATE_CURIOS_BACKUPS.containsKey(controller.m_20148_())) return;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> backupPrivateCuriosSnapshot(controller, inventory));
    }

    private static void savePrivateCurios(ServerPlayer controller) {
        if (!PRIVATE_CURIOS_BACKUPS.containsKey(controller.m_20148_())) return;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> savePrivateCuriosSnapshot(controller, inventory));
    }

    private static void showPrivateCurios(ServerPlayer controller) {
        ListTag saved = PRIVATE_CURIOS_BACKUPS.get(controller.m_20148_());
        // This falls back to the persisted curios backup when none is in memory.
        if (saved == null && controller.getPersistentData().m_128425_("SymbiosesCuriosBackup",
                9))
            saved = controller.getPersistentData().m_128437_("SymbiosesCuriosBackup",
                    10).m_6426_();
        if (saved == null) return;
        // This is a separate final local so the lambda can capture it.
        ListTag snapshot = saved;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> loadPrivateCuriosSnapshot(snapshot, inventory));
    }

    private static void restorePrivateCurios(ServerPlayer controller) {
        // The curios are shown before both the in-memory and the persisted backup are cleared.
        showPrivateCurios(controller);
        PRIVATE_CURIOS_BACKUPS.remove(controller.m_20148_());
        controller.getPersistentData().m_128473_("SymbiosesCuriosBackup");
    }

    private static void showPrivateAccessories(ServerPlayer controller) {
        CompoundTag accessories = ADAPTIVE_ACCESSORY_BACKUPS.get(controller.m_20148_());
        if (accessories != null && controller instanceof PalladiumPlayerExtension extension) {
            extension.palladium$getAccessories().fromNBT(accessories.m_6426_());
        }
    }

    private static void showHostAccessories(ServerPlayer controller, ServerPlayer host) {
        if (controller instanceof PalladiumPlayerExtension controllerExtension
                && host instanceof PalladiumPlayerExtension hostExtension) {
            controllerExtension.palladium$getAccessories().fromNBT(
                    hostExtension.palladium$getAccessories().toNBT().m_6426_());
        }
    }

    private static InventoryBackup privateBackup(ServerPlayer controller) {
        InventoryBackup backup = INVENTORY_BACKUPS.get(controller.m_20148_());
        if (backup != null) return backup;
        // A persisted backup is loaded into the in-memory map on first access, so it survives a
        // player reload.
        backup = readPersistentInventoryBackup(controller);
        if (backup != null) INVENTORY_BACKUPS.put(controller.m_20148_(), backup);
        return backup;
    }

    private static void persistInventoryBackup(ServerPlayer player, List<ItemStack> items, int selected) {
        player.getPersistentData().m_128365_("SymbiosesInventoryBackup", inventoryToTag(items));
        player.getPersistentData().m_128405_("SymbiosesInventoryBackupSlot", selected);
    }

    private static ListTag inventoryToTag(List<ItemStack> items) {
        ListTag stored = new ListTag();
        for (int slot = 0; slot < items.size(); ++slot) {
            ItemStack stack = items.get(slot);
            // Empty stacks are skipped, and each entry keeps its slot index so positions are
            // preserved.
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            stored.add(entry);
        }
        return stored;
    }

    public record TakeControlStatePacket(boolean active) {
        static void encode(TakeControlStatePacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.active); }
        static TakeControlStatePacket decode(FriendlyByteBuf buffer) { return new TakeControlStatePacket(buffer.readBoolean()); }
        static void handle(TakeControlStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setManualSymbioteControl(packet.active));
            context.setPacketHandled(true);
        }
    }

    public record TakeControlTogglePacket() {
        static void encode(TakeControlTogglePacket packet, FriendlyByteBuf buffer) {}
        static TakeControlTogglePacket decode(FriendlyByteBuf buffer) { return new TakeControlTogglePacket(); }
        static void handle(TakeControlTogglePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // A packet without a sender is ignored but still marked handled.
            if (sender != null) context.enqueueWork(() -> toggleManualSymbioteControl(sender));
            context.setPacketHandled(true);
        }
    }

    public record ArachnidHostSuppressionPacket(boolean active) {
        static void encode(ArachnidHostSuppressionPacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.active); }
        static ArachnidHostSuppressionPacket decode(FriendlyByteBuf buffer) { return new ArachnidHostSuppressionPacket(buffer.readBoolean()); }
        static void handle(ArachnidHostSuppressionPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setArachnidHostSuppressed(packet.active));
            context.setPacketHandled(true);
        }
    }

    /**
     * The list always has one entry per slot of the player's current inventory, and unsaved slots
     * stay empty. Saved entries whose slot falls outside that range are dropped, and a repeated
     * slot keeps the last entry.
     */
    private static List<ItemStack> inventoryFromTag(ServerPlayer player, ListTag stored) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
                items.add(ItemStack.f_41583_);
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag entry = stored.m_128728_(index);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.m_41712_(entry.m_128469_("Item")));
        }
        return items;
    }

    /**
     * This is read back by restoreIntegrityDeathInventory under the same two keys.
     */
    private static void persistIntegrityDeathInventory(ServerPlayer host) {
        host.getPersistentData().m_128365_("SymbiosesIntegrityDeathInventory", inventoryToTag(copyInventory(host)));
        host.getPersistentData().m_128405_("SymbiosesIntegrityDeathSlot", host.m_150109_().f_35977_);
    }

    private static void restoreIntegrityDeathInventory(ServerPlayer host) {
        CompoundTag data = host.getPersistentData();
        // Without saved data this returns at once. The keys are removed at the end, so a second
        // call does nothing.
        if (!data.m_128425_("SymbiosesIntegrityDeathInventory", 9)) return;
        writeInventory(host, inventoryFromTag(host, data.m_128437_("SymbiosesIntegrityDeathInventory", 10)));
        // The saved slot is clamped to the hotbar range 0..8. A missing key reads as 0.
        int selected = Mth.m_14045_(data.m_128451_("SymbiosesIntegrityDeathSlot"), 0, 8);
        host.m_150109_().f_35977_ = selected;
        // The selected slot is sent to the client so its held slot matches the server.
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        host.f_36095_.m_38946_();
        data.m_128473_("SymbiosesIntegrityDeathInventory");
        data.m_128473_("SymbiosesIntegrityDeathSlot");
    }

    private static void clearInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
    }

    private static InventoryBackup readPersistentInventoryBackup(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("SymbiosesInventoryBackup", 9)) return null;
        ListTag stored = data.m_128437_("SymbiosesInventoryBackup", 10);
        List<ItemStack> items = inventoryFromTag(player, stored);
        return new InventoryBackup(items, Mth.m_14045_(data.m_128451_("SymbiosesInventoryBackupSlot"), 0, 8));
    }

    private static void showHostInventory(ServerPlayer controller, ServerPlayer host) {
        List<ItemStack> hostItems = copyInventory(host);
        // This stores the controller's shared inventory, which copyFullInventory later overwrites
        // slot by slot.
        SHARED_INVENTORIES.put(controller.m_20148_(), copyStacks(hostItems));
        writeInventory(controller, hostItems);
        // Only the first 36 slots show the host's items. Any slot from 36 upward on the controller
        // is emptied.
        for (int slot = 36; slot < controller.m_150109_().m_6643_(); slot++) controller.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        int selected = host.m_150109_().f_35977_;
        controller.m_150109_().f_35977_ = selected;
        CONTROLLER_SLOTS.put(controller.m_20148_(), selected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), selected);
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        showHostAccessories(controller, host);
        controller.f_36095_.m_38946_();
    }

    private static void showFullSymbioteInventory(ServerPlayer controller) {
        showPrivateInventory(controller);
        showPrivateAccessories(controller);
        showPrivateCurios(controller);
        int selected = controller.m_150109_().f_35977_;
        CONTROLLER_SLOTS.put(controller.m_20148_(), selected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), selected);
    }

    private static void copyFullInventory(ServerPlayer source, ServerPlayer destination) {
        // Only slots present in both inventories are copied. Extra slots on the larger side are
        // left untouched.
        int size = Math.min(source.m_150109_().m_6643_(), destination.m_150109_().m_6643_());
        for (int slot = 0; slot < size; slot++) destination.m_150109_().m_6836_(slot, source.m_150109_().m_8020_(slot).m_41777_());
        destination.m_150109_().f_35977_ = source.m_150109_().f_35977_;
        destination.f_36095_.m_38946_();
        List<ItemStack> common = SHARED_INVENTORIES.get(source.m_20148_());
        // The source's shared list is kept in step, bounded by both its own size and the copied
        // size.
        if (common != null) for (int slot = 0; slot < Math.min(common.size(), size); slot++) common.set(slot, source.m_150109_().m_8020_(slot).m_41777_());
    }

    private static void syncHeldItemAndPickups(ServerPlayer controller, Mob mob) {
        ItemStack selected = controller.m_150109_().m_36056_();
        ItemStack display = selected.m_41619_() ? ItemStack.f_41583_ : selected.m_41777_();
        // The mob's main hand is written only when it differs from the selected stack.
        if (!ItemStack.m_41728_(mob.m_21205_(), display)) {
            mob.m_8061_(EquipmentSlot.MAINHAND, display);
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
        for (ItemEntity item : mob.m_9236_().m_6443_(ItemEntity.class, mob.m_20191_().m_82400_(1.0), Entity::m_6084_)) {
            item.m_6123_(controller);
        }
    }

    public static void sendControls(boolean forward, boolean back, boolean left, boolean right,
                                    boolean jump, boolean sneak, boolean sprint, boolean attack,
                                    boolean use, float mouseDX, float mouseDY, float viewYaw,
                                    float viewPitch, boolean adaptiveFlying, Vec3 adaptiveMotion) {
        // Before the channel exists this is a no-op. Flight motion is narrowed from double to
        // float for the packet.
        if (channel != null) sendToServerSafely(new ControlPacket(forward, back, left, right, jump, sneak,
                sprint, attack, use, mouseDX, mouseDY, viewYaw, viewPitch, adaptiveFlying,
                (float) adaptiveMotion.f_82479_, (float) adaptiveMotion.f_82480_, (float) adaptiveMotion.f_82481_));
    }

    private static void toggleManualSymbioteControl(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        // Manual control only toggles when the host is found and the controller is not in head
        // mode, roaming mode or a full-symbiote bond.
        if (host == null || HEAD_MODES.containsKey(controller.m_20148_()) || ROAMING_MODES.contains(controller.m_20148_()) || FULL_SYMBIOTE_HOSTS.contains(bond.hostId())) return;
        boolean active;
        // remove() both tests and clears the flag, so a true result means manual control was on
        // and is now off.
        if (MANUAL_SYMBIOTE_CONTROLS.remove(controller.m_20148_())) {
            active = false;
            clearMining(controller);
            // An idle packet with lastInputTick at Long.MIN_VALUE makes the host stop at once and
            // read as long idle.
            CONTROLS.put(controller.m_20148_(), new ControlState(ControlPacket.IDLE, Long.MIN_VALUE, controller.m_20194_().m_129921_(), false, false));
            if (host instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_6710_(null);
            } else if (host instanceof ServerPlayer player) {
                ACTIVE_PLAYER_CONTROLS.remove(player.m_20148_());
                // Horizontal velocity is zeroed and vertical velocity kept, so the released host
                // stops drifting but still falls.
                player.m_20334_(0.0, player.m_20184_().f_82480_, 0.0);
                player.f_19864_ = true;
                // The host client is told that suppression has ended and remote control has
                // stopped, with its own current rotation.
                channel.send(PacketDistributor.PLAYER.with(() -> player), new ArachnidHostSuppressionPacket(false));
                channel.send(PacketDistributor.PLAYER.with(() -> player), new HostControlPacket(false, ControlPacket.IDLE, player.m_146908_(), player.m_146909_()));
            }
        } else {
            MANUAL_SYMBIOTE_CONTROLS.add(controller.m_20148_());
            active = true;
            // Host suppression is sent only for a player host with arachnid DNA whose controller
            // has the arachnid-unique mode on.
            if (host instanceof ServerPlayer player && hasArachnidDna(player) && ARACHNID_UNIQUE_CONTROLLERS.contains(controller.m_20148_())) {
                channel.send(PacketDistributor.PLAYER.with(() -> player), new ArachnidHostSuppressionPacket(true));
            }
        }
        // The controller is told the new state in both branches.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new TakeControlStatePacket(active));
    }

    public static void sendTakeControlToggle() { if (channel != null) sendToServerSafely(new TakeControlTogglePacket()); }
    public static void sendArachnidUniqueToggle() { if (channel != null) sendToServerSafely(new ArachnidUniqueTogglePacket()); }

    private static void toggleArachnidUnique(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        // The toggle needs a bonded player host with arachnid DNA. Otherwise nothing changes.
        if (bond == null || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host) || !hasArachnidDna(host)) return;
        boolean hostUsesSymbiotePowers;
        if (ARACHNID_UNIQUE_CONTROLLERS.remove(controller.m_20148_())) {
            hostUsesSymbiotePowers = false;
            // Manual control is released through the toggle so that the host-side suppression and
            // control packets are also sent.
            if (MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())) toggleManualSymbioteControl(controller);
            removePersistentSymbiotePower(host);
            prepareFsangFullForm(controller, bond.morphId());
        } else {
            ARACHNID_UNIQUE_CONTROLLERS.add(controller.m_20148_());
            hostUsesSymbiotePowers = true;
            grantArachnidSymbioteActions(host, bond.morphId());
            resetPreparedFsang(controller);
        }
        controller.m_213846_(Component.m_237113_(hostUsesSymbiotePowers ? "Arachnid host now has Symbiote powers." : "Symbiote powers returned to the Symbiote."));
    }

    /**
     * The slot is clamped on the client too, so only 0..8 is sent.
     */
    public static void sendSelectedSlot(int slot) { if (channel != null) sendToServerSafely(new SelectedSlotPacket(Math.max(0, Math.min(8, slot)))); }

    private static void receiveSelectedSlot(ServerPlayer controller, int slot) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Partial form 2 keeps item use away from the symbiote, so hotbar changes are ignored there.
        if (bond == null || (!MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_()) && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())) || PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0) == 2 || HEAD_MODES.containsKey(controller.m_20148_())) return;
        if (!(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        // The slot is clamped again here because it arrives over the network. For example, 12
        // becomes 8 and -1 becomes 0.
        int safeSlot = Math.max(0, Math.min(8, slot));
        controller.m_150109_().f_35977_ = safeSlot;
        host.m_150109_().f_35977_ = safeSlot;
        CONTROLLER_SLOTS.put(controller.m_20148_(), safeSlot);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), safeSlot);
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(safeSlot));
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(safeSlot));
        long now = controller.m_20194_().m_129921_();
        // Controls reset to idle with both ticks set to now and no held buttons, so a held attack
        // or use does not carry into the new slot.
        CONTROLS.put(controller.m_20148_(), new ControlState(ControlPacket.IDLE, now, now, false,
                false));
        host.f_36095_.m_38946_();
        sendHostState(controller, host);
    }

    /**
     * A passive observer is bonded but has none of manual control, a full-symbiote host, roaming
     * or head mode.
     */
    private static boolean isPassiveBondObserver(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && !MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())
                && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                && !ROAMING_MODES.contains(controller.m_20148_())
                && !HEAD_MODES.containsKey(controller.m_20148_());
    }

    private static void receiveControls(ServerPlayer player, ControlPacket packet) {
        // Packets from players without a bond are dropped before any state changes.
        if (!BONDS.containsKey(player.m_20148_())) return;
        // Partial form 1 zeroes movement, mouse delta and flight motion but keeps attack, use and
        // view angles. Form 2 keeps everything except attack and use.
        int partialMode = PARTIAL_FORMS.getOrDefault(player.m_20148_(), 0);
        // Mode 1 keeps only attack, use and view; mode 2 drops attack and use.
        if (partialMode == 1) {
            packet = new ControlPacket(false, false, false, false, false, false, false,
                    packet.attack, packet.use, 0.0F, 0.0F, packet.viewYaw, packet.viewPitch,
                    false, 0.0F, 0.0F, 0.0F);
        } else if (partialMode == 2) {
            packet = new ControlPacket(packet.forward, packet.back, packet.left, packet.right,
                    packet.jump, packet.sneak, packet.sprint, false, false, packet.mouseDX,
                    packet.mouseDY, packet.viewYaw, packet.viewPitch, packet.adaptiveFlying,
                    packet.flightX, packet.flightY, packet.flightZ);
        }
        // Any adaptive-flight packet opens a session and cancels a pending stop. A non-flying
        // packet ends an open session and drops its stop tick as well.
        if (packet.adaptiveFlying) {
            ADAPTIVE_FLIGHT_SESSIONS.add(player.m_20148_());
            ADAPTIVE_FLIGHT_STOP_TICKS.remove(player.m_20148_());
        } else if (ADAPTIVE_FLIGHT_SESSIONS.contains(player.m_20148_())) {
            ADAPTIVE_FLIGHT_SESSIONS.remove(player.m_20148_());
            ADAPTIVE_FLIGHT_STOP_TICKS.remove(player.m_20148_());
        }
        Bond flightBond = BONDS.get(player.m_20148_());
        if ((flightBond == null ? null : find(player.m_20194_(), flightBond.hostId())) instanceof ServerPlayer host
                && FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())
                && hasAvailableAdaptiveFlight(host)) {
            // While the host has adaptive flight, the controller's two ability flags stay on in
            // the creative case whatever the packet says.
            boolean creative = player.f_8941_.m_9290_().m_46408_();
            player.m_150110_().f_35936_ = packet.adaptiveFlying || creative;
            player.m_150110_().f_35935_ = packet.adaptiveFlying || creative;
            if (packet.adaptiveFlying) copyComputedFlightSpeed(host, player);
            else clearComputedFlightSpeed(player);
            player.m_6885_();
        }
        player.m_146922_(packet.viewYaw);
        player.m_5616_(packet.viewYaw);
        player.m_146926_(packet.viewPitch);
        player.m_6858_(packet.sprint);
        ControlState old = CONTROLS.get(player.m_20148_());
        // Mouse deltas of 0.001 or less do not count as input. For example, a drift of 0.0005
        // leaves the input tick unchanged.
        boolean input = packet.forward || packet.back || packet.left || packet.right || packet.jump
                || packet.sneak || packet.sprint || packet.attack || packet.use
                || Math.abs(packet.mouseDX) > 0.001F || Math.abs(packet.mouseDY) > 0.001F;
        // An adaptive-flight frame counts as input even when no key is held.
        input |= packet.adaptiveFlying;
        long now = player.m_20194_().m_129921_();
        // With no input the old input tick is kept, so idle time keeps growing. With no prior
        // state it starts at Long.MIN_VALUE.
        long last = input ? now : old == null ? Long.MIN_VALUE : old.lastInputTick;
        // The previous flags come from the old packet, not this one. Storing the new packet's
        // values would hide every press edge.
        CONTROLS.put(player.m_20148_(), new ControlState(packet, last, now,
                old != null && old.packet.attack, old != null && old.packet.use));
    }

    /**
     * This returns a copy with only the adaptive-flight flag replaced.
     */
    private static ControlPacket withAdaptiveFlight(ControlPacket packet, boolean flying) {
        return new ControlPacket(packet.forward, packet.back, packet.left, packet.right, packet.jump,
                packet.sneak, packet.sprint, packet.attack, packet.use, packet.mouseDX, packet.mouseDY,
                packet.viewYaw, packet.viewPitch, flying, packet.flightX, packet.flightY, packet.flightZ);
    }

    /**
     * The mob follows the controller's input only while the controller is in
     * MANUAL_SYMBIOTE_CONTROLS. Otherwise only the unbond hold is tracked and the stored input is
     * dropped.
     */
    private static void applyControl(MinecraftServer server, ServerPlayer controller, Mob mob) {
        ControlState control = CONTROLS.get(controller.m_20148_());
        if (!MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())) {
            // Freshness rule: with the last packet at tick 100, tick 110 still uses it and tick
            // 111 falls back to IDLE.
            ControlPacket packet = control == null ? ControlPacket.IDLE
                    : server.m_129921_() - control.lastPacketTick > 10 ? ControlPacket.IDLE : control.packet;
            Bond returnBond = BONDS.get(controller.m_20148_());
            boolean fullBond = returnBond != null && FULL_SYMBIOTE_HOSTS.contains(returnBond.hostId());
            // For a full-symbiote bond, sneaking never counts toward unbonding.
            updateUnbondHold(controller, !fullBond && packet.sneak);
            if (mob.m_21525_()) {
                mob.m_21557_(false);
            }
            // Dropping the state means a later manual session starts from IDLE, not from old
            // input.
            CONTROLS.remove(controller.m_20148_());
            return;
        }
        // This flag is reset to false on the non-manual path and in head mode.
        mob.m_21557_(true);
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_7910_(0);
        ControlPacket packet = control == null ? ControlPacket.IDLE
                : server.m_129921_() - control.lastPacketTick > 10 ? ControlPacket.IDLE : control.packet;
        updateUnbondHold(controller, packet.sneak);
        // Pitch is clamped to [-90, 90]. Yaw is passed through unbounded.
        float yaw = packet.viewYaw, pitch = Math.max(-90, Math.min(90, packet.viewPitch));
        mob.m_146922_(yaw);
        mob.f_20885_ = yaw;
        mob.f_20883_ = yaw;
        mob.m_146926_(pitch);
        double f = (packet.forward ? 1 : 0) - (packet.back ? 1 : 0), s = (packet.left ? 1 : 0) - (packet.right ? 1 : 0);
        // Sneak wins over sprint. In water the base 0.16 becomes 0.16 * 0.45 = 0.072.
        double speed = packet.sneak ? 0.07 : packet.sprint ? 0.28 : 0.16;
        if (mob.m_20069_()) {
            speed *= 0.45;
        }
        double r = Math.toRadians(yaw);
        // At yaw 0, forward gives (0, 0, 1) and left gives (1, 0, 0).
        Vec3 direction = new Vec3(-Math.sin(r) * f + Math.cos(r) * s, 0, Math.cos(r) * f + Math.sin(r) * s);
        // Diagonals are normalised so they are not faster. Forward+left (1, 0, 1) has squared
        // length 2 and becomes about (0.707, 0, 0.707).
        if (direction.m_82556_() > 1) {
            direction = direction.m_82541_();
        }
        // A Pillager faces its walking direction rather than the view. atan2(-x, z): (0, 0, 1)
        // gives 0 degrees and (1, 0, 0) gives -90.
        if (mob instanceof Pillager && direction.m_82556_() > 0.0001) {
            float walkYaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
            mob.m_146922_(walkYaw);
            mob.m_5616_(walkYaw);
            mob.f_20883_ = walkYaw;
            mob.f_19859_ = walkYaw;
            mob.f_20886_ = walkYaw;
            mob.f_20884_ = walkYaw;
            mob.m_146926_(0);
            mob.f_19860_ = 0;
        }
        direction = direction.m_82490_(speed);
        double y = mob.m_20184_().f_82480_;
        // A jump only starts from the ground at 0.42. In the air, 0.08 is subtracted per tick down
        // to -3.92. On the ground, y is held at -0.08.
        if (packet.jump && mob.m_20096_()) {
            y = 0.42;
        } else if (!mob.m_20096_()) {
            y = Math.max(y - 0.08, -3.92);
        } else {
            y = -0.08;
        }
        mob.m_6478_(MoverType.SELF, new Vec3(direction.f_82479_, y, direction.f_82481_));
        // Only the scaled vertical speed is kept, so the next tick continues the arc: 0.42 becomes
        // 0.4116, then 0.3316.
        mob.m_20334_(0, y * 0.98, 0);
        mob.f_19812_ = true;
        if (packet.attack) {
            // Reach is 4.5 from the eye. Candidates come from the swept box grown by 1, must be
            // alive, and must not be the mob or the controller.
            Vec3 eye = mob.m_146892_(), look = mob.m_20154_(), end = eye.m_82549_(look.m_82490_(4.5));
            LivingEntity target = mob.m_9236_().m_6443_(LivingEntity.class,
                            mob.m_20191_().m_82369_(look.m_82490_(4.5)).m_82400_(1.0), e -> e != mob && e != controller && e.m_6084_()).stream()
                    .filter(e -> e.m_20191_().m_82400_(0.4).m_82371_(eye, end).isPresent())
                    .min(Comparator.comparingDouble(e -> e.m_20280_(mob))).orElse(null);
            if (target != null) {
                clearMining(controller);
                // The hit lands only on the tick the attack key goes down. Mining, by contrast,
                // continues while it is held.
                if (control == null || !control.previousAttack) {
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    playerStyleAttack(controller, mob, target);
                }
            } else {
                BlockHitResult block = mob.m_9236_().m_45547_(
                        new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mob));
                mineBlock(controller, mob, block.m_82425_());
            }
        } else {
            clearMining(controller);
        }
    }

    private static void applyMobHeadControl(MinecraftServer server, ServerPlayer controller, Mob mob) {
        // Head mode never counts toward unbonding.
        updateUnbondHold(controller, false);
        ControlState cs = CONTROLS.get(controller.m_20148_());
        UUID uuid = HEAD_MODES.get(controller.m_20148_());
        Entity head = uuid == null ? null : find(server, uuid);
        if (head instanceof SymbioteHeadEntity h) {
            ControlPacket p = cs == null || server.m_129921_() - cs.lastPacketTick > 10 ? ControlPacket.IDLE : cs.packet;
            float yaw = p.viewYaw;
            double r = Math.toRadians(yaw);
            double fw = (p.forward ? 1 : 0) - (p.back ? 1 : 0);
            double sd = (p.left ? 1 : 0) - (p.right ? 1 : 0);
            double vx = (-Math.sin(r) * fw + Math.cos(r) * sd) * 0.22;
            double vz = (Math.cos(r) * fw + Math.sin(r) * sd) * 0.22;
            double vy = ((p.jump ? 1 : 0) - (p.sneak ? 1 : 0)) * 0.18;
            Vec3 target = h.m_20182_().m_82520_(vx, vy, vz);
            Vec3 offset = target.m_82546_(mob.m_20182_());
            // The head is leashed within 3 blocks of the mob: a squared distance over 9 is pulled
            // back. An offset of (4, 0, 0) becomes (3, 0, 0).
            if (offset.m_82556_() > 9) {
                target = mob.m_20182_().m_82549_(offset.m_82541_().m_82490_(3));
            }
            h.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
            h.m_146922_(yaw);
            h.m_146926_(p.viewPitch);
        }
        mob.m_21557_(false);
        clearMining(controller);
    }

    private static void applyPlayerControl(MinecraftServer server, ServerPlayer controller, ServerPlayer player) {
        ControlState cs = CONTROLS.get(controller.m_20148_());
        UUID mobHeadId = HEAD_MODES.get(controller.m_20148_());
        // Head mode takes priority. The host is released and told every tick that it is inactive.
        if (mobHeadId != null) {
            updateUnbondHold(controller, false);
            Entity entity = find(server, mobHeadId);
            if (entity instanceof SymbioteHeadEntity head) {
                ControlPacket packet = cs == null || server.m_129921_() - cs.lastPacketTick > 10
                        ? ControlPacket.IDLE : cs.packet;
                float yaw = packet.viewYaw;
                double radians = Math.toRadians(yaw);
                double forward = (packet.forward ? 1.0 : 0.0) - (packet.back ? 1.0 : 0.0);
                double strafe = (packet.left ? 1.0 : 0.0) - (packet.right ? 1.0 : 0.0);
                double x = (-Math.sin(radians) * forward + Math.cos(radians) * strafe) * 0.22;
                double z = (Math.cos(radians) * forward + Math.sin(radians) * strafe) * 0.22;
                double y = ((packet.jump ? 1.0 : 0.0) - (packet.sneak ? 1.0 : 0.0)) * 0.18;
                Vec3 target = head.m_20182_().m_82520_(x, y, z);
                Vec3 delta = target.m_82546_(player.m_20182_());
                if (delta.m_82556_() > 9) {
                    target = player.m_20182_().m_82549_(delta.m_82541_().m_82490_(3.0));
                }
                head.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
                head.m_146922_(yaw);
                head.m_146926_(packet.viewPitch);
            }
            ACTIVE_PLAYER_CONTROLS.remove(player.m_20148_());
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new HostControlPacket(false, ControlPacket.IDLE, player.m_146908_(), player.m_146909_()));
            clearMining(controller);
            return;
        }

        boolean fullSymbiote = FULL_SYMBIOTE_HOSTS.contains(player.m_20148_());
        // Only fresh input counts toward unbonding, and never for a full-symbiote host.
        boolean shiftHeld = cs != null && server.m_129921_() - cs.lastPacketTick <= 10 && cs.packet.sneak;
        updateUnbondHold(controller, !fullSymbiote && shiftHeld);
        int partialMode = PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0);
        // Partial mode 1 only counts as action-only while manual control is on.
        boolean actionOnly = partialMode == 1 && MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_());
        boolean adaptiveVanillaFlying = ADAPTIVE_FLIGHT_SESSIONS.contains(controller.m_20148_());
        boolean manualSymbiote = MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_());
        boolean activeControl = fullSymbiote || manualSymbiote || actionOnly
                || adaptiveVanillaFlying && manualSymbiote;
        // Partial mode 1 shares actions only; the host keeps its own body movement.
        boolean controlsBodyMotion = activeControl && partialMode != 1;
        boolean releasedControl = false;
        if (activeControl) ACTIVE_PLAYER_CONTROLS.add(player.m_20148_());
        else if (ACTIVE_PLAYER_CONTROLS.remove(player.m_20148_())) {
            releasedControl = true;
            Vec3 velocity = player.m_20184_();
            player.m_20334_(0, velocity.f_82480_, 0);
            player.f_19864_ = true;
        }
        boolean fresh = cs != null && activeControl
                && server.m_129921_() - cs.lastPacketTick <= 10;
        ControlPacket latest = cs == null ? ControlPacket.IDLE : cs.packet;
        // When input is stale, adaptive flight sessions fall back to withAdaptiveFlight(IDLE,
        // true) rather than plain IDLE.
        ControlPacket packet = fresh ? latest
                : adaptiveVanillaFlying ? withAdaptiveFlight(ControlPacket.IDLE, true) : ControlPacket.IDLE;
        // Flight speed follows whichever side drives the body.
        if (controlsBodyMotion) copyFsangFlightSpeed(controller, player);
        else copyFsangFlightSpeed(player, controller);
        if (controlsBodyMotion) relayPalladiumMovement(player, packet);
        else if (releasedControl) relayPalladiumMovement(player, ControlPacket.IDLE);
        // Partial mode 2 skips slot sharing. The shared slot defaults to the controller's current
        // selection.
        if (activeControl && partialMode != 2) {
            int sharedSlot = CONTROLLER_SLOTS.getOrDefault(controller.m_20148_(),
                    controller.m_150109_().f_35977_);
            boolean controllerChanged = controller.m_150109_().f_35977_ != sharedSlot;
            boolean playerChanged = player.m_150109_().f_35977_ != sharedSlot;
            controller.m_150109_().f_35977_ = sharedSlot;
            player.m_150109_().f_35977_ = sharedSlot;
            SHARED_SELECTED_SLOTS.put(controller.m_20148_(), sharedSlot);
            // A slot packet goes only to the side whose selection actually changed.
            if (controllerChanged) controller.f_8906_.m_9829_(
                    new ClientboundSetCarriedItemPacket(sharedSlot));
            if (playerChanged) player.f_8906_.m_9829_(
                    new ClientboundSetCarriedItemPacket(sharedSlot));
        }
        float hostYaw = player.m_146908_(), hostPitch = player.m_146909_();
        if (controlsBodyMotion) {
            // The controller's view drives the host's rotation.
            hostYaw = latest.viewYaw;
            hostPitch = latest.viewPitch;
            player.m_146922_(hostYaw);
            player.m_5616_(hostYaw);
            player.m_146926_(hostPitch);
            player.m_6858_(packet.sprint);

            if (player instanceof PalladiumPlayerExtension extension) {
                if (packet.adaptiveFlying) copyComputedFlightSpeed(controller, player);
                setPalladiumFlightState(extension.palladium$getFlightHandler(), player, packet.adaptiveFlying);
                syncVanillaAdaptiveFlight(player, packet.adaptiveFlying);
                if (packet.adaptiveFlying) {
                    // Reset fall distance while flying.
                    player.f_19789_ = 0.0F;
                }
            } else if (!(packet.forward || packet.back || packet.left || packet.right)) {
                Vec3 hostMotion = player.m_20184_();
                player.m_20334_(0, hostMotion.f_82480_, 0);
                player.f_19864_ = true;
            }
        }
        // In action-only mode the last received packet is used even when older than 10 ticks.
        ControlPacket actionPacket = actionOnly && cs != null ? cs.packet : packet;
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new HostControlPacket(activeControl, actionPacket, hostYaw, hostPitch));
        // The flight visuals go to the controller and to everyone tracking the host. Otherwise
        // only the controller is told flight is off.
        if (controlsBodyMotion && packet.adaptiveFlying && player instanceof PalladiumPlayerExtension extension) {
            FlightVisualPacket visuals = new FlightVisualPacket(player.m_19879_(), true,
                    extension.palladium$getFlightHandler().flightBoost,
                    packet.forward || packet.back || packet.left || packet.right);
            channel.send(PacketDistributor.PLAYER.with(() -> controller), visuals);
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), visuals);
        } else {
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new FlightVisualPacket(player.m_19879_(), false, 0, false));
        }
        // Without active control, mining is cleared and no attack or mining happens.
        if (!activeControl && !actionOnly) {
            clearMining(controller);
            return;
        }
        // The mouse deltas in the stored state are zeroed, so they are applied only once per
        // received packet.
        if (packet.mouseDX != 0 || packet.mouseDY != 0) {
            ControlPacket withoutMouseDelta = new ControlPacket(packet.forward, packet.back, packet.left, packet.right,
                    packet.jump, packet.sneak, packet.sprint, packet.attack, packet.use, 0, 0,
                    packet.viewYaw, packet.viewPitch, packet.adaptiveFlying, packet.flightX, packet.flightY, packet.flightZ);
            CONTROLS.put(controller.m_20148_(),
                    new ControlState(withoutMouseDelta, cs.lastInputTick, cs.lastPacketTick, cs.previousAttack, cs.previousUse));
        }
        if (actionPacket.attack) {
            Vec3 eye = player.m_146892_(), look = player.m_20154_(), end = eye.m_82549_(look.m_82490_(4.5));
            LivingEntity target = player.m_9236_().m_6443_(LivingEntity.class,
                            player.m_20191_().m_82369_(look.m_82490_(4.5)).m_82400_(1),
                            e -> e != player && e != controller && e.m_6084_()).stream()
                    .filter(e -> e.m_20191_().m_82400_(0.4).m_82371_(eye, end).isPresent())
                    .min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
            if (target != null) {
                clearMining(controller);
                // The hit lands only on the press and only when m_36403_(0.5F) reaches 0.9.
                if (!cs.previousAttack && player.m_36403_(0.5F) >= 0.9F) {
                    player.m_21011_(InteractionHand.MAIN_HAND, true);
                    player.m_5706_(target);
                    AttackAnimationPacket animation = new AttackAnimationPacket();
                    channel.send(PacketDistributor.PLAYER.with(() -> controller), animation);
                    channel.send(PacketDistributor.PLAYER.with(() -> player), animation);
                }
            } else {
                BlockHitResult block = player.m_9236_().m_45547_(
                        new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                                ClipContext.Fluid.NONE, player));
                minePlayerBlock(controller, player, block.m_82425_());
                // While mining, swing only every 6 ticks.
                if (server.m_129921_() % 6 == 0) {
                    player.m_21011_(InteractionHand.MAIN_HAND, true);
                    AttackAnimationPacket animation = new AttackAnimationPacket();
                    channel.send(PacketDistributor.PLAYER.with(() -> controller), animation);
                    channel.send(PacketDistributor.PLAYER.with(() -> player), animation);
                }
            }
        } else {
            clearMining(controller);
        }
    }

    private static void relayPalladiumMovement(Entity entity, ControlPacket packet) {
        PalladiumProperties.FORWARD_KEY_DOWN.set(entity, packet.forward);
        PalladiumProperties.BACKWARDS_KEY_DOWN.set(entity, packet.back);
        PalladiumProperties.LEFT_KEY_DOWN.set(entity, packet.left);
        PalladiumProperties.RIGHT_KEY_DOWN.set(entity, packet.right);
        PalladiumProperties.JUMP_KEY_DOWN.set(entity, packet.jump);
    }

    /**
     * Only switches to an available, non-null flight type, and only when it differs. Inactive
     * never clears the type.
     */
    private static void setPalladiumFlightState(FlightHandler handler, ServerPlayer player,
                                                boolean active) {
        if (active) {
            FlightHandler.FlightType type = FlightHandler.getAvailableFlightType(player);
            if (type.isNotNull() && handler.getFlightType() != type) handler.setFlightType(type);
        }
    }

    /**
     * Only ever turns these abilities on. Turning flight off is not handled here.
     */
    private static void syncVanillaAdaptiveFlight(ServerPlayer player, boolean active) {
        if (active && hasAvailableAdaptiveFlight(player)) {
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
        }
    }

    /**
     * Copies only when both entities have property handlers and both register the property. An
     * equal value is not rewritten.
     */
    private static void copyFsangFlightSpeed(Entity source, Entity target) {
        var sourceOptional = EntityPropertyHandler.getHandler(source);
        var targetOptional = EntityPropertyHandler.getHandler(target);
        if (sourceOptional.isEmpty() || targetOptional.isEmpty()) return;
        var sourceHandler = sourceOptional.get();
        var targetHandler = targetOptional.get();
        PalladiumProperty property = sourceHandler.getPropertyByName("fsang_flight_speed");
        if (property == null || !sourceHandler.isRegistered(property)
                || !targetHandler.isRegistered(property)) return;
        Object sourceSpeed = sourceHandler.get(property);
        Object targetSpeed = targetHandler.get(property);
        if (!Objects.equals(sourceSpeed, targetSpeed)) property.set(target, sourceSpeed);
    }

    /**
     * Mirrors the source's computed Palladium flight speed onto the target
     * through a single additive modifier carrying the difference.
     */
    private static void copyComputedFlightSpeed(ServerPlayer source, ServerPlayer target) {
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(
                ResourceLocation.m_135820_("palladium:flight_speed"));
        // A missing attribute or attribute instance leaves the target unchanged.
        if (speed == null) return;
        AttributeInstance liveSpeed = source.m_21051_(speed);
        AttributeInstance copiedSpeed = target.m_21051_(speed);
        if (liveSpeed == null || copiedSpeed == null) return;

        // The old mirror modifier is removed before measuring, so the difference is taken against
        // the target's own value. For example, source 0.8 and target 0.5 give a modifier of +0.3;
        // repeated calls never stack.
        copiedSpeed.m_22120_(ADAPTIVE_FLIGHT_SPEED_MIRROR);
        double difference = liveSpeed.m_22135_() - copiedSpeed.m_22135_();
        // Differences within 0.0001 add no modifier, so equal speeds leave the target untouched.
        if (Math.abs(difference) > 0.0001D) {
            copiedSpeed.m_22118_(new AttributeModifier(ADAPTIVE_FLIGHT_SPEED_MIRROR,
                    "Symbioses adaptive flight speed", difference,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void clearComputedFlightSpeed(ServerPlayer target) {
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(
                ResourceLocation.m_135820_("palladium:flight_speed"));
        if (speed == null) return;
        AttributeInstance copiedSpeed = target.m_21051_(speed);
        if (copiedSpeed != null) copiedSpeed.m_22120_(ADAPTIVE_FLIGHT_SPEED_MIRROR);
    }

    @SubscribeEvent
    public static void partialArmMiningSpeed(PlayerEvent.BreakSpeed event) {
        // Partial mode 1 doubles the break speed.
        if (partialModeForEntity(event.getEntity().m_20148_()) == 1) {
            event.setNewSpeed(event.getNewSpeed() * 2.0F);
        }
    }

    private static int partialModeForEntity(UUID entityId) {
        Integer own = PARTIAL_FORMS.get(entityId);
        // The entity's own partial mode takes precedence over one derived from a host.
        return own != null ? own : partialModeForHost(entityId);
    }

    private static void updateUnbondHold(ServerPlayer player, boolean pressed) {
        UUID id = player.m_20148_();
        if (UNBOND_HOLD_TICKS.remove(id) != null | UNBOND_COUNTER_VISIBLE.remove(id) != null) {
            // Both entries are removed; a zero count is sent only when one of them was, so
            // repeated calls send nothing.
            channel.send(PacketDistributor.PLAYER.with(() -> player), new UnbondCounterPacket(0));
        }
    }

    /** Asks the server to unbond the sending player at once. */
    public static void sendImmediateUnbond() {
        sendToServerSafely(new ImmediateUnbondPacket());
    }

    public static void sendInventorySuitUpSwitch() {
        sendToServerSafely(new InventorySuitUpSwitchPacket());
    }

    private static void playerStyleAttack(ServerPlayer player, LivingEntity body, LivingEntity target) {
        ItemStack stack = player.m_21205_();
        float attribute = (float) player.m_21133_(Attributes.f_22281_);
        float enchantment = EnchantmentHelper.m_44833_(stack, target.m_6336_());
        float cooldown = player.m_36403_(0.5F);
        // With a full charge of 1.0 and attack 7 this gives 7 plus the enchantment bonus; at 0.5
        // it gives 7 × 0.4 = 2.8 plus half the bonus.
        float damage = attribute * (0.2F + cooldown * cooldown * 0.8F)
                + enchantment * cooldown;
        // A zero or negative total does not call hurt at all.
        if (damage <= 0.0F) return;

        float healthBefore = target.m_21223_();
        if (!target.m_6469_(target.m_269291_().m_269075_(player), damage)) return;
        // This runs only when the hurt call returns true, so a rejected hit leaves the charge as
        // it was.
        player.m_36334_();
        stack.m_41640_(target, player);
        // The visible body is recorded as the target's last attacker.
        target.m_6703_(body);
        // The hurt sound is relayed only when health actually fell.
        if (target.m_21223_() < healthBefore) relayTargetHurtSound(player, body, target);
    }

    private static void useSelectedItem(ServerPlayer player, LivingEntity body) {
        // Targeting is evaluated from the body rather than the controller's own eye vector.
        ServerPlayer interactionPlayer = body instanceof ServerPlayer borrowedPlayer ? borrowedPlayer : player;
        // When the body is a player, its own held item and inventory are used.
        ItemStack stack = interactionPlayer.m_21205_();
        Vec3 eye = body.m_146892_();
        Vec3 end = eye.m_82549_(body.m_20154_().m_82490_(4.5D));
        // Candidates come from the body's box stretched 4.5 blocks along its look and grown by 1;
        // the ray must cross a candidate's box grown by 0.4, and the nearest one wins. The body
        // and the controller are never targets.
        LivingEntity target = body.m_9236_().m_6443_(LivingEntity.class,
                        body.m_20191_().m_82369_(body.m_20154_().m_82490_(4.5D)).m_82400_(1.0D),
                        candidate -> candidate != body && candidate != player && candidate.m_6084_()).stream()
                .filter(candidate -> candidate.m_20191_().m_82400_(0.4D).m_82371_(eye, end).isPresent())
                .min((left, right) -> Double.compare(left.m_20280_(body), right.m_20280_(body)))
                .orElse(null);
        // Order matters: entity interaction first, then the clicked block, then using the item on
        // the block, then plain item use. Each success swings and stops.
        if (target != null) {
            InteractionResult result = target.m_6096_(interactionPlayer, InteractionHand.MAIN_HAND);
            if (result.m_19077_()) {
                body.m_6674_(InteractionHand.MAIN_HAND);
                return;
            }
        }

        BlockHitResult hit = body.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, body));
        BlockState clickedBlock = body.m_9236_().m_8055_(hit.m_82425_());
        InteractionResult blockResult = clickedBlock.m_60664_(
                body.m_9236_(), interactionPlayer, InteractionHand.MAIN_HAND, hit);
        if (blockResult.m_19077_()) {
            body.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }
        if (stack.m_41619_()) return;

        InteractionResult result = stack.m_41661_(new UseOnContext(interactionPlayer, InteractionHand.MAIN_HAND, hit));
        if (result.m_19077_()) {
            body.m_6674_(InteractionHand.MAIN_HAND);
            refreshPossessedItemAfterUse(player, body);
            // The placed block is looked for on the clicked face's side, where the item would
            // place it.
            BlockPos placedPos = hit.m_82425_().m_121945_(hit.m_82434_());
            BlockState placedState = body.m_9236_().m_8055_(placedPos);
            if (!placedState.m_60795_()) {
                SoundType sound = placedState.getSoundType(body.m_9236_(), placedPos, player);
                ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56777_());
                if (id != null) {
                    channel.send(PacketDistributor.PLAYER.with(() -> player),
                            new PlacementSoundPacket(id, (sound.m_56773_() + 1.0F) / 2.0F * 1.5F,
                                    sound.m_56774_() * 0.8F));
                }
            }
            interactionPlayer.f_36095_.m_38946_();
            return;
        }

        InteractionResultHolder<ItemStack> itemResult = stack.m_41682_(
                body.m_9236_(), interactionPlayer, InteractionHand.MAIN_HAND);
        // The hand is replaced only when use returned a different stack instance.
        if (itemResult.m_19095_() != stack) {
            interactionPlayer.m_21008_(InteractionHand.MAIN_HAND, itemResult.m_19095_());
        }
        interactionPlayer.f_36095_.m_38946_();
    }

    private static void refreshPossessedItemAfterUse(ServerPlayer player, LivingEntity body) {
        // Resync the menu, the mob's main hand and the selected-slot packet
        // together after the item use.
        player.m_5810_();
        body.m_5810_();
        if (body instanceof Mob mob) {
            ItemStack selected = player.m_150109_().m_36056_();
            mob.m_8061_(EquipmentSlot.MAINHAND,
                    selected.m_41619_() ? ItemStack.f_41583_ : selected.m_41777_());
        }
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(
                player.m_150109_().f_35977_));
        player.f_36095_.m_38946_();
    }

    private static void tickEating(ServerPlayer player, LivingEntity body, ItemStack stack) {
        EatingProgress previous = EATING.get(player.m_20148_());
        // The count restarts at 1 whenever the host or the item changes.
        int ticks = previous != null && previous.hostId.equals(body.m_20148_())
                && previous.item == stack.m_41720_() ? previous.ticks + 1 : 1;
        EATING.put(player.m_20148_(), new EatingProgress(body.m_20148_(), stack.m_41720_(), ticks));
        if (ticks == 1) body.m_6672_(InteractionHand.MAIN_HAND);

        if (ticks % 4 == 0) {
            body.m_9236_().m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    SoundEvents.f_11912_, SoundSource.PLAYERS, 0.6F,
                    0.9F + body.m_217043_().m_188501_() * 0.2F);
            player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.6F, 1.0F);
        }

        // Eating completes at 32 ticks, with a chewing sound every fourth tick.
        if (ticks >= 32) {
            Player itemContext = body instanceof Player borrowedPlayer ? borrowedPlayer : player;
            FoodProperties food = stack.getFoodProperties(itemContext);
            // A stack that turns out not to be food cancels instead of completing.
            if (food == null) {
                cancelEating(player, body);
                return;
            }
            // Healing is the food's nutrition, but at least 1.
            body.m_5634_(Math.max(1.0F, food.m_38744_()));
            for (var effect : food.m_38749_()) {
                // Each food effect is applied with its own listed probability.
                if (body.m_217043_().m_188501_() <= effect.getSecond()) {
                    body.m_7292_(new MobEffectInstance(effect.getFirst()));
                }
            }
            body.m_6674_(InteractionHand.MAIN_HAND);
            body.m_5810_();
            if (stack.m_41720_() == Symbioses.CHOCOLATE_BAR.get()) consumeChocolate(itemContext);
            // When the body is a player, its own creative mode decides whether the stack shrinks.
            boolean creative = body instanceof ServerPlayer borrowed
                    ? borrowed.f_8941_.m_9295_() : player.f_8941_.m_9295_();
            // Read before the shrink: the last item of a stack reads as air afterwards.
            Item eaten = stack.m_41720_();
            if (!creative) {
                stack.m_41774_(1);
            }
            if (body instanceof ServerPlayer borrowed
                    && eaten != Items.f_42572_ && eaten != Items.f_42575_) {
                grantHostFoodRespite(borrowed);
            }
            if (body instanceof ServerPlayer borrowed) {
                borrowed.f_36095_.m_38946_();
            } else {
                player.f_36095_.m_38946_();
            }
            // The entry is removed so the next bite starts again at tick 1.
            EATING.remove(player.m_20148_());
        }
    }

    private static void cancelEating(ServerPlayer player, LivingEntity body) {
        if (EATING.remove(player.m_20148_()) != null) body.m_5810_();
    }

    private static void relayTargetHurtSound(ServerPlayer player, LivingEntity body,
                                             LivingEntity target) {
        DamageSource source = target.m_269291_().m_269333_(body);
        SoundEvent sound = ((LivingEntityAccessor) target).symbioses$getHurtSound(source);
        if (sound != null) player.m_6330_(sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /** Mines for the player with the borrowed body as the dig origin. */
    private static void mineBlock(ServerPlayer player, LivingEntity body, BlockPos target) {
        ServerLevel level = (ServerLevel) body.m_9236_();
        BlockState state = level.m_8055_(target);
        // Air and blocks with negative hardness are never mined and drop any stored progress.
        if (state.m_60795_() || state.m_60800_(level, target) < 0.0F) {
            clearMining(player);
            return;
        }

        MiningProgress previous = MINING.get(player.m_20148_());
        // Progress carries over only while the same block is targeted; any other block restarts
        // from 0.
        float progress = previous != null && previous.pos.equals(target) ? previous.progress : 0.0F;
        if (previous != null && !previous.pos.equals(target)) {
            // Switching blocks clears the old crack overlay under the breaker id stored with it,
            // which may belong to an earlier body.
            level.m_6801_(previous.breakerId, previous.pos, -1);
        }
        boolean creative = player.f_8941_.m_9295_();
        boolean playerGround = player.m_20096_();
        // The on-ground flag is swapped to the body's only for the speed query and restored at
        // once, so the airborne slowdown follows the body rather than the controller.
        player.m_6853_(body.m_20096_());
        float increment = state.m_60625_(player, level, target);
        player.m_6853_(playerGround);
        // Per-tick progress is clamped, so outside creative a block takes at least five ticks.
        progress += creative ? 1.0F : Math.min(0.2F, Math.max(0.001F, increment));
        if (progress >= 1.0F) {
            level.m_6801_(body.m_19879_(), target, -1);
            level.m_46953_(target, !creative, player);
            if (!creative) player.m_21205_().m_41686_(level, state, target, player);
            MINING.remove(player.m_20148_());
        } else {
            MINING.put(player.m_20148_(), new MiningProgress(target.m_7949_(), progress, body.m_19879_()));
            // The crack stage is a tenth of progress, capped at 9; for example, 0.37 gives stage
            // 3.
            level.m_6801_(body.m_19879_(), target, Math.min(9, (int) (progress * 10.0F)));
            // The dig sound plays only on every fourth server tick.
            if (level.m_7654_().m_129921_() % 4 == 0) {
                SoundType sound = state.getSoundType(level, target, player);
                level.m_5594_(null, target, sound.m_56778_(), SoundSource.BLOCKS,
                        sound.m_56773_() * 0.35F, sound.m_56774_() * 0.8F);
            }
        }
    }

    /** Mines with a player host, sending crack stages and sounds to both controller and host. */
    private static void minePlayerBlock(ServerPlayer player, ServerPlayer host, BlockPos target) {
        ServerLevel level = host.m_284548_();
        BlockState state = level.m_8055_(target);
        if (state.m_60795_() || state.m_60800_(level, target) < 0.0F) {
            clearMining(player);
            return;
        }

        MiningProgress previous = MINING.get(player.m_20148_());
        float progress = previous != null && previous.pos.equals(target) ? previous.progress : 0.0F;
        if (previous != null && !previous.pos.equals(target)) {
            level.m_6801_(previous.breakerId, previous.pos, -1);
            // The level broadcast is keyed to the host's entity id, and that broadcast skips the
            // player with that id, so the host's own client is sent the reset directly under the
            // controller's id.
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), previous.pos, -1));
        }
        boolean creative = host.f_8941_.m_9295_();
        float increment = state.m_60625_(host, level, target);
        progress += creative ? 1.0F : Math.min(0.2F, Math.max(0.001F, increment));
        if (progress >= 1.0F) {
            level.m_6801_(host.m_19879_(), target, -1);
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), target, -1));
            SoundType sound = state.getSoundType(level, target, host);
            ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56775_());
            if (id != null) {
                PlacementSoundPacket soundPacket = new PlacementSoundPacket(id,
                        (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
                channel.send(PacketDistributor.PLAYER.with(() -> player), soundPacket);
                channel.send(PacketDistributor.PLAYER.with(() -> host), soundPacket);
            }
            ItemStack tool = host.m_21205_();
            // Drops are collected before the block is removed, while its block entity can still be
            // read; the removal below passes false so no second set of drops appears.
            List<ItemStack> drops = creative ? List.of()
                    : Block.m_49874_(state, level, target, level.m_7702_(target), host, tool);
            level.m_46953_(target, false, host);
            if (!creative) {
                for (ItemStack drop : drops) {
                    // A roaming player mining with its own body drops items into the world.
                    if (player == host && ROAMING_MODES.contains(player.m_20148_())) {
                        Block.m_49840_(level, target, drop.m_41777_());
                        continue;
                    }
                    ItemStack remaining = drop.m_41777_();
                    // Drops go to the host first, and only what is left is spawned at the block.
                    mergePossessedHostPickup(host, remaining);
                    if (!remaining.m_41619_()) Block.m_49840_(level, target, remaining);
                }
                // After-break effects run only outside creative.
                state.m_222967_(level, target, tool, true);
            }
            if (!creative) host.m_21205_().m_41686_(level, state, target, host);
            host.f_36095_.m_38946_();
            MINING.remove(player.m_20148_());
        } else {
            MINING.put(player.m_20148_(), new MiningProgress(target.m_7949_(), progress, host.m_19879_()));
            int stage = Math.min(9, (int) (progress * 10.0F));
            level.m_6801_(host.m_19879_(), target, stage);
            // The host gets the stage directly under the controller's id for the same reason as
            // the reset above.
            host.f_8906_.m_9829_(new ClientboundBlockDestructionPacket(player.m_19879_(), target, stage));
            if (host.m_20194_().m_129921_() % 4 == 0) {
                SoundType sound = state.getSoundType(level, target, host);
                ResourceLocation id = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_56778_());
                if (id != null) {
                    PlacementSoundPacket soundPacket = new PlacementSoundPacket(id,
                            sound.m_56773_() * 0.35F, sound.m_56774_() * 0.8F);
                    channel.send(PacketDistributor.PLAYER.with(() -> player), soundPacket);
                    channel.send(PacketDistributor.PLAYER.with(() -> host), soundPacket);
                }
            }
        }
    }

    public record InventorySuitUpSwitchPacket() {
        static void encode(InventorySuitUpSwitchPacket ignored, FriendlyByteBuf buffer) {}
        static InventorySuitUpSwitchPacket decode(FriendlyByteBuf buffer) {
            return new InventorySuitUpSwitchPacket();
        }
        static void handle(InventorySuitUpSwitchPacket ignored, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            // Work is queued only for a sender that is present, and the packet is marked handled
            // either way.
            if (player != null) context.enqueueWork(() -> toggleInventorySuitUpSwitch(player));
            context.setPacketHandled(true);
        }
    }

    /**
     * Packets with no fields carry no payload. encode writes nothing and decode returns a new
     * instance, so the packet type alone is the message.
     */
    public record ImmediateUnbondPacket() {
        static void encode(ImmediateUnbondPacket packet, FriendlyByteBuf buffer) {
        }

        static ImmediateUnbondPacket decode(FriendlyByteBuf buffer) {
            return new ImmediateUnbondPacket();
        }

        /**
         * getSender is null for packets not sent by a server player. Those are dropped, but they
         * are still marked handled below.
         */
        static void handle(ImmediateUnbondPacket packet, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            // The work is queued instead of run here because handle runs on the network thread,
            // and game state must only change on the main thread.
            if (sender != null) context.enqueueWork(() -> unbond(sender, true));
            // Set on every path, including a null sender, so Forge never reports the packet as
            // unhandled.
            context.setPacketHandled(true);
        }
    }

    public record PlacementSoundPacket(ResourceLocation soundId, float volume, float pitch) {
        static void encode(PlacementSoundPacket packet, FriendlyByteBuf buffer) {
            // Fields are written in the order id, volume, pitch, and decode must read them back in
            // that order.
            buffer.m_130085_(packet.soundId).writeFloat(packet.volume).writeFloat(packet.pitch);
        }

        static PlacementSoundPacket decode(FriendlyByteBuf buffer) {
            return new PlacementSoundPacket(buffer.m_130281_(), buffer.readFloat(), buffer.readFloat());
        }

        static void handle(PlacementSoundPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.playPlacementSound(
                    packet.soundId, packet.volume, packet.pitch));
            context.setPacketHandled(true);
        }
    }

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

    public record RoamingModeStatePacket(boolean active) {
        static void encode(RoamingModeStatePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
        }

        static RoamingModeStatePacket decode(FriendlyByteBuf buf) {
            return new RoamingModeStatePacket(buf.readBoolean());
        }

        static void handle(RoamingModeStatePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setRoamingMode(packet.active));
            ctx.setPacketHandled(true);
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
                var head = Symbioses.SYMBIOTE_HEAD.get().m_20615_(host.m_9236_());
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
        if (grabbed == null || !grabbed.m_6084_() || grabbed == controller || grabbed == host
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
            if (target != null && target.m_6084_() && target != controller && target != body
                    && target.m_20280_(controller) <= fullTendrilReach(controller) * fullTendrilReach(controller)) {
                // The marker expires 40 counts after the attack.
                FULL_TENDRIL_KILL_MARKERS.put(target.m_20148_(), controller.m_20194_().m_129921_() + 40L);
                controller.m_5706_(target);
                sendFullSuitTendril(controller, controller, target.m_20182_().m_82520_(
                        0.0, target.m_20206_() * 0.5, 0.0), 240, true);
            }
        } else if (packet.action() == 1) {
            if (target != null && target.m_6084_() && target != controller && target != body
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

    public record TendrilBlockCarryPacket(BlockPos pos, Direction face) {
        static void encode(TendrilBlockCarryPacket message, FriendlyByteBuf buffer) {
            buffer.m_130064_(message.pos);
            buffer.m_130068_(message.face);
        }

        static TendrilBlockCarryPacket decode(FriendlyByteBuf buffer) {
            // The face is read back by enum class and must stay paired with the m_130068_ write in
            // encode.
            return new TendrilBlockCarryPacket(buffer.m_130135_(), buffer.m_130066_(Direction.class));
        }

        static void handle(TendrilBlockCarryPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> receiveTendrilBlockCarry(player, message));
            ctx.setPacketHandled(true);
        }
    }

    public record RoamingItemPacket(int entityId) {
        static void encode(RoamingItemPacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.entityId);
        }

        static RoamingItemPacket decode(FriendlyByteBuf buf) {
            return new RoamingItemPacket(buf.m_130242_());
        }

        static void handle(RoamingItemPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> receiveRoamingItem(
                        player, packet.entityId));
            }
            ctx.setPacketHandled(true);
        }
    }

    /**
     * The target is written only when active is true. An inactive packet is just the one boolean
     * byte.
     */
    public record RoamingMinePacket(boolean active, BlockPos target) {
        static void encode(RoamingMinePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
            // Encode skips the position when inactive, so decode must read it under the same
            // condition, or the bytes fall out of step.
            if (packet.active) {
                buf.m_130064_(packet.target);
            }
        }

        static RoamingMinePacket decode(FriendlyByteBuf buf) {
            boolean active = buf.readBoolean();
            // The position is read only if the flag said it was written. Otherwise the target is
            // BlockPos.f_121853_ and no further bytes are read.
            return new RoamingMinePacket(active, active
                    ? buf.m_130135_() : BlockPos.f_121853_);
        }

        static void handle(RoamingMinePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> receiveRoamingMine(player, packet));
            }
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Only a controller in full-suit or roaming mode may carry blocks. In full-suit mode the
     * bonded host must also be in FULL_SYMBIOTE_HOSTS. Roaming mode uses a fixed reach of 20
     * blocks. The reach is compared squared, so 20 gives a limit of 400.
     */
    private static void receiveTendrilBlockCarry(ServerPlayer controller, TendrilBlockCarryPacket packet) {
        boolean fullSuit = FULL_TENDRIL_MODES.contains(controller.m_20148_());
        boolean roaming = ROAMING_MODES.contains(controller.m_20148_());
        if (!fullSuit && !roaming) return;
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        if (host == null || fullSuit && !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) return;
        double reach = fullSuit ? fullTendrilReach(controller) : 20.0;
        BlockPos clicked = packet.pos().m_7949_();
        if (controller.m_20238_(Vec3.m_82512_(clicked)) > reach * reach) return;
        // A game mode that may not build, or a protected cell, leaves the block where it is
        if (!controller.m_36326_() || !controller.m_284548_().m_7966_(controller, clicked)) return;

        TendrilCarriedBlock carrying = TENDRIL_CARRIED_BLOCKS.get(controller.m_20148_());
        if (carrying == null) pickUpTendrilBlock(controller, host, clicked, fullSuit);
        else {
            // The carried block goes onto the clicked face
            BlockPos target = clicked.m_121945_(packet.face()).m_7949_();
            if (controller.m_20238_(Vec3.m_82512_(target)) <= reach * reach
                    && controller.m_284548_().m_7966_(controller, target)) {
                placeTendrilBlock(controller, host, target, fullSuit, carrying);
            }
        }
    }

    /**
     * Any entity the controller holds is released first, so a controller never holds an entity and
     * a block at once. The block entity data is read, and a container emptied, before the block is
     * replaced with air; after that the data would be gone.
     */
    private static void pickUpTendrilBlock(ServerPlayer controller, Entity host, BlockPos source, boolean fullSuit) {
        ServerLevel level = controller.m_284548_();
        BlockState state = level.m_8055_(source);
        // Refuses air, blocks reporting a negative value from m_60800_, blocks whose item is
        // Items.f_41852_, and beds.
        if (state.m_60795_() || state.m_60800_(level, source) < 0.0F
                || state.m_60734_().m_5456_() == Items.f_41852_
                || state.m_60734_() instanceof BedBlock) return;
        BlockEntity blockEntity = level.m_7702_(source);
        CompoundTag blockEntityData = blockEntity == null ? null : blockEntity.m_187480_();
        // The carried data holds the contents, so the removal below must not drop them too
        Clearable.m_18908_(blockEntity);
        TendrilCarriedBlock carried = new TendrilCarriedBlock(level.m_46472_(), source, state, blockEntityData,
                new ItemStack(state.m_60734_().m_5456_()));
        releaseTendrilTarget(find(controller.m_20194_(), FULL_TENDRIL_GRABS.remove(controller.m_20148_())));
        releaseTendrilTarget(find(controller.m_20194_(), ROAMING_GRABS.remove(controller.m_20148_())));
        FULL_TENDRIL_GRAB_HEARTBEATS.remove(controller.m_20148_());
        ROAMING_GRAB_HEARTBEATS.remove(controller.m_20148_());
        level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3);
        TENDRIL_CARRIED_BLOCKS.put(controller.m_20148_(), carried);
        sendCarriedTendrilBlockVisual(controller, host, fullSuit, carried);
        controller.m_5661_(Component.m_237113_("Tendril block held — middle-click a block face to place it")
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /**
     * Placement needs an empty or replaceable cell. The carried entry is removed only after the
     * block was set, so a refused placement keeps the block held.
     */
    private static void placeTendrilBlock(ServerPlayer controller, Entity host, BlockPos target, boolean fullSuit,
                                          TendrilCarriedBlock carried) {
        ServerLevel level = controller.m_284548_();
        BlockState old = level.m_8055_(target);
        if (!old.m_60795_() && !old.m_247087_()) return;
        if (!level.m_7731_(target, carried.state(), 3)) return;
        restoreTendrilBlockEntity(level, target, carried.blockEntityData());
        TENDRIL_CARRIED_BLOCKS.remove(controller.m_20148_());
        clearCarriedTendrilVisual(controller, host, fullSuit);
        controller.m_5661_(Component.m_237113_("Tendril block placed")
                .m_130940_(ChatFormatting.DARK_GREEN), true);
    }

    private static void restoreTendrilBlockEntity(ServerLevel level, BlockPos position, CompoundTag originalData) {
        BlockEntity blockEntity = level.m_7702_(position);
        if (blockEntity == null || originalData == null) return;
        // Saved data carries the old coordinates; point it at the new position
        CompoundTag data = originalData.m_6426_();
        data.m_128405_("x", position.m_123341_());
        data.m_128405_("y", position.m_123342_());
        data.m_128405_("z", position.m_123343_());
        blockEntity.m_142466_(data);
        blockEntity.m_6596_();
        level.m_7260_(position, level.m_8055_(position), level.m_8055_(position), 3);
    }

    /**
     * Puts the block back at its source if that cell still accepts it. Otherwise only the plain
     * block item is given to the controller, and any saved block entity data is lost.
     */
    private static void returnCarriedTendrilBlock(ServerPlayer controller) {
        TendrilCarriedBlock carried = TENDRIL_CARRIED_BLOCKS.remove(controller.m_20148_());
        if (carried == null) return;
        ServerLevel sourceLevel = controller.m_20194_().m_129880_(carried.dimension());
        if (sourceLevel != null && sourceLevel.m_8055_(carried.source()).m_247087_()) {
            sourceLevel.m_7731_(carried.source(), carried.state(), 3);
            restoreTendrilBlockEntity(sourceLevel, carried.source(), carried.blockEntityData());
        } else if (!carried.visualItem().m_41619_()) {
            controller.m_36176_(carried.visualItem().m_41777_(), false);
        }
    }

    /**
     * In full-suit mode the visual is drawn on the controller, reaching the full tendril reach
     * ahead. In roaming mode it is drawn on the host, 0.65 ahead. Both are lowered by 0.25.
     */
    private static void sendCarriedTendrilBlockVisual(ServerPlayer controller, Entity host, boolean fullSuit,
                                                      TendrilCarriedBlock carried) {
        Vec3 hand = controller.m_146892_()
                .m_82549_(controller.m_20154_().m_82490_(fullSuit ? fullTendrilReach(controller) : 0.65))
                .m_82520_(0.0, -0.25, 0.0);
        Bond bond = BONDS.get(controller.m_20148_());
        int color = fsangTweaksSymbioteTint(controller,
                bond == null ? currentSymbioteForm(controller) : bond.morphId());
        Entity visualBody = fullSuit ? controller : host;
        if (visualBody != null) {
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> visualBody),
                    new RoamingTendrilPacket(visualBody.m_19879_(), hand, controller.m_20154_(), color,
                            90, -1, carried.visualItem().m_41777_(), false));
        }
    }

    /**
     * Same packet as the carry visual, with zero vectors, a zero colour and an empty item.
     */
    private static void clearCarriedTendrilVisual(ServerPlayer controller, Entity host, boolean fullSuit) {
        Entity visualBody = fullSuit ? controller : host;
        if (visualBody != null) {
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> visualBody),
                    new RoamingTendrilPacket(visualBody.m_19879_(), Vec3.f_82478_, Vec3.f_82478_, 0,
                            -1, 0, ItemStack.f_41583_, false));
        }
    }

    /**
     * Leaving roaming mode or sending an inactive packet stops mining. The tendril is cleared only
     * if mining was actually running.
     */
    private static void receiveRoamingMine(ServerPlayer controller, RoamingMinePacket packet) {
        if (!ROAMING_MODES.contains(controller.m_20148_()) || !packet.active) {
            boolean wasMining = ROAMING_MINES.remove(controller.m_20148_()) != null;
            clearMining(controller);
            if (wasMining) {
                Bond bond = BONDS.get(controller.m_20148_());
                clearRoamingTendril(controller, bond == null ? null : find(controller.m_20194_(), bond.hostId()));
            }
            return;
        }
        BlockPos target = packet.target.m_7949_();
        if (controller.m_146892_().m_82554_(Vec3.m_82512_(target)) > 8.0) {
            ROAMING_MINES.remove(controller.m_20148_());
            clearMining(controller);
            return;
        }
        long tick = controller.m_20194_().m_129921_();
        RoamingMineState old = ROAMING_MINES.get(controller.m_20148_());
        // A repeat packet for the same target only refreshes lastPacketTick. It keeps arrivalTick,
        // so the tendril is not sent again.
        if (old != null && old.target.equals(target)) {
            ROAMING_MINES.put(controller.m_20148_(), new RoamingMineState(target, old.arrivalTick, tick));
            return;
        }
        // A new target is reached from the previous target, or from the controller if there was
        // none. Travel takes 55 ms per block, clamped to 120..700. For example, 5 blocks gives 275
        // ms, and anything past about 12.7 blocks gives 700.
        Vec3 from = old == null ? controller.m_20182_() : Vec3.m_82512_(old.target);
        double travelDistance = from.m_82554_(Vec3.m_82512_(target));
        int travelMs = Mth.m_14045_((int) Math.ceil(travelDistance * 55.0), 120, 700);
        BlockState state = controller.m_9236_().m_8055_(target);
        float progress = state.m_60625_(controller, controller.m_9236_(), target);
        // Progress is clamped to 0.001..0.2, or set to 1.0 when the controller's m_9295_ holds.
        // Mining time is ceil(1/progress) ticks of 50 ms, clamped to 50..15000. For example, 0.05
        // gives 1000 ms, 0.5 is capped at 0.2 and gives 250 ms, and 0.0005 would give 50000 ms,
        // clamped to 15000. A progress of zero or less uses a flat 1200 ms.
        float appliedProgress = controller.f_8941_.m_9295_() ? 1.0F : Math.min(0.2F, Math.max(0.001F, progress));
        int miningMs = progress > 0.0F
                ? Mth.m_14045_((int) Math.ceil(1.0F / appliedProgress) * 50, 50, 15000)
                : 1200;
        int holdMs = miningMs + 180;
        // Arrival is the travel time rounded up to whole 50 ms ticks. For example, 275 ms gives
        // (275+49)/50 = 6 ticks.
        ROAMING_MINES.put(controller.m_20148_(), new RoamingMineState(target,
                tick + Math.max(1, (travelMs + 49) / 50), tick));
        clearMining(controller);
        sendRoamingTendril(controller, target, travelMs, holdMs, true);
    }

    public static void sendRoamingMining(boolean active, BlockPos target) {
        if (channel != null) sendToServerSafely(new RoamingMinePacket(active, target == null ? BlockPos.f_121853_ : target));
    }

    public static void sendRoamingItem(int entityId) {
        if (channel != null) sendToServerSafely(new RoamingItemPacket(entityId));
    }

    /**
     * Allows one fetch at a time per controller. The host must be a player in the controller's
     * level.
     */
    private static void receiveRoamingItem(ServerPlayer controller, int entityId) {
        if (!ROAMING_MODES.contains(controller.m_20148_())
                || !(controller.m_9236_().m_6815_(entityId) instanceof ItemEntity item)
                || !item.m_6084_() || controller.m_20280_(item) > 64.0
                || ROAMING_ITEMS.containsKey(controller.m_20148_())) return;
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        if (!(host instanceof ServerPlayer) || host.m_9236_() != controller.m_9236_()) return;
        double distance = host.m_20182_().m_82554_(item.m_20182_());
        int travelMs = Mth.m_14045_((int) Math.ceil(distance * 55.0), 120, 700);
        int holdMs = 150;
        // The fetch lasts for the trip out and back plus the hold, rounded up to ticks. For
        // example, with 275 ms travel: (550+150+49)/50 = 14 ticks.
        long finishTick = controller.m_20194_().m_129921_()
                + Math.max(1L, (travelMs * 2L + holdMs + 49L) / 50L);
        // Nobody can pick the item up while the tendril fetches it
        item.m_32010_(Integer.MAX_VALUE);
        // The item floats and stops moving so it stays where the tendril was sent.
        item.m_20242_(true);
        item.m_20256_(Vec3.f_82478_);
        ROAMING_ITEMS.put(controller.m_20148_(), new RoamingItemState(item.m_20148_(), finishTick));
        sendRoamingTendril(controller, BlockPos.m_274446_(item.m_20182_()), travelMs, holdMs);
    }

    /**
     * Each due entry is removed before its checks, so a fetch whose item has vanished is still
     * dropped.
     */
    private static void tickRoamingItems(MinecraftServer server) {
        long tick = server.m_129921_();
        for (var iterator = ROAMING_ITEMS.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            if (tick < entry.getValue().finishTick) continue;
            iterator.remove();
            ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
            Entity entity = find(server, entry.getValue().itemId);
            if (!(entity instanceof ItemEntity item) || !item.m_6084_()) continue;
            Bond bond = BONDS.get(entry.getKey());
            if (controller != null && ROAMING_MODES.contains(entry.getKey())
                    && (bond == null ? null : find(server, bond.hostId())) instanceof ServerPlayer host) {
                // Whatever the host cannot take is dropped at the host's feet, 0.5 up, with its
                // hold lifted.
                ItemStack remaining = item.m_32055_().m_41777_();
                mergePossessedHostPickup(host, remaining);
                if (remaining.m_41619_()) item.m_146870_();
                else {
                    item.m_32045_(remaining);
                    item.m_20242_(false);
                    item.m_32060_();
                    item.m_6034_(host.m_20185_(), host.m_20186_() + 0.5, host.m_20189_());
                }
                host.f_36095_.m_38946_();
            } else {
                item.m_20242_(false);
                item.m_32060_();
            }
        }
    }

    private static void releaseRoamingItem(UUID controllerId, ServerPlayer controller) {
        RoamingItemState pending = ROAMING_ITEMS.remove(controllerId);
        if (pending == null || controller == null) return;
        Entity entity = find(controller.m_20194_(), pending.itemId);
        if (entity instanceof ItemEntity item && item.m_6084_()) {
            item.m_20242_(false);
            item.m_32060_();
        }
    }

    /**
     * A grab lapses when no heartbeat has arrived for more than 100 ticks. A missing heartbeat
     * counts as 0, which releases the grab once the counter passes 100.
     */
    private static void tickRoamingGrab(ServerPlayer controller, ServerPlayer host) {
        UUID targetId = ROAMING_GRABS.get(controller.m_20148_());
        if (targetId == null) return;
        long now = controller.m_20194_().m_129921_();
        if (now - ROAMING_GRAB_HEARTBEATS.getOrDefault(controller.m_20148_(), 0L) > 100L) {
            releaseTendrilTarget(find(controller.m_20194_(), targetId));
            ROAMING_GRABS.remove(controller.m_20148_());
            ROAMING_GRAB_HEARTBEATS.remove(controller.m_20148_());
            clearRoamingTendril(controller, host);
            return;
        }
        Entity target = find(controller.m_20194_(), targetId);
        // A grab also ends if the target dies, is the host or the controller, changes level, or
        // drifts too far.
        if (target == null || !target.m_6084_() || target == host || target == controller
                || target.m_9236_() != controller.m_9236_() || target.m_20280_(controller) > 64.0) {
            releaseTendrilTarget(target);
            ROAMING_GRABS.remove(controller.m_20148_());
            ROAMING_GRAB_HEARTBEATS.remove(controller.m_20148_());
            clearRoamingTendril(controller, host);
            return;
        }
        // The target is held 3.2 ahead of the controller's eye.
        Vec3 wanted = controller.m_146892_().m_82549_(controller.m_20154_().m_82490_(3.2));
        holdTendrilTarget(target, wanted);
        sendRoamingTendril(controller, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0), 80, -1,
                false);
    }

    /**
     * putIfAbsent records the target's own flags only on the first hold. Later ticks would
     * otherwise save the forced true values, and release would then not restore the real ones.
     */
    private static void holdTendrilTarget(Entity target, Vec3 wantedCenter) {
        TENDRIL_HELD_NO_GRAVITY.putIfAbsent(target.m_20148_(), target.m_20068_());
        TENDRIL_HELD_NO_PHYSICS.putIfAbsent(target.m_20148_(), target.f_19794_);
        target.m_20242_(true);
        target.f_19794_ = true;
        Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 correction = wantedCenter.m_82546_(center);
        // Moves 30% of the gap each tick. Steps above 0.25 by m_82556_ are cut to a fixed 0.5, so
        // a far target does not jump. For example, a gap of 1.0 gives a step of 0.3.
        Vec3 desired = correction.m_82490_(0.3);
        if (desired.m_82556_() > 0.25) desired = desired.m_82541_().m_82490_(0.5);
        // Keeps only 8% of the target's own motion, so the hold point dominates.
        target.m_20256_(target.m_20184_().m_82490_(0.08).m_82549_(desired.m_82490_(0.92)));
        target.f_19789_ = 0.0F;
        target.f_19864_ = true;
    }

    /**
     * Flags are restored only for targets this class set, so a target that was never held keeps
     * its own flags.
     */
    private static void releaseTendrilTarget(Entity target) {
        if (target == null) return;
        Boolean originalNoGravity = TENDRIL_HELD_NO_GRAVITY.remove(target.m_20148_());
        if (originalNoGravity != null) target.m_20242_(originalNoGravity);
        Boolean originalNoPhysics = TENDRIL_HELD_NO_PHYSICS.remove(target.m_20148_());
        if (originalNoPhysics != null) target.f_19794_ = originalNoPhysics;
        target.f_19789_ = 0.0F;
    }

    private static void throwTendrilTarget(ServerPlayer controller, Entity target) {
        if (target == null) return;
        // Launch = look direction × 2.25, plus 45% of the controller's own motion, plus 0.28 up.
        Vec3 launch = controller.m_20154_().m_82541_().m_82490_(2.25)
                .m_82549_(controller.m_20184_().m_82490_(0.45))
                .m_82520_(0.0, 0.28, 0.0);
        // Flags are restored before the launch so the target flies under its own physics.
        releaseTendrilTarget(target);
        target.m_20256_(launch);
        target.f_19812_ = true;
    }

    private static void releaseTendrilTarget(MinecraftServer server, UUID targetId) {
        if (targetId != null) {
            releaseTendrilTarget(find(server, targetId));
        }
    }

    /**
     * Server-to-client partial form state for one host entity. Mode travels as a single byte, and
     * the slug is written and read with the same 64 limit.
     */
    public record PartialFormStatePacket(int hostEntityId, int mode, String slug,
                                         int color) {
        static void encode(PartialFormStatePacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.hostEntityId);
            // Only the low byte of mode is sent, and decode reads it unsigned. Values from 0 to
            // 255 round-trip, 256 arrives as 0, and -1 arrives as 255.
            buf.writeByte(packet.mode);
            // The 64 here must equal the 64 in decode, or the two sides disagree on slug length.
            buf.m_130072_(packet.slug, 64);
            buf.writeInt(packet.color);
        }

        static PartialFormStatePacket decode(FriendlyByteBuf buf) {
            return new PartialFormStatePacket(buf.m_130242_(), buf.readUnsignedByte(),
                    buf.m_130136_(64), buf.readInt());
        }

        /**
         * Client-bound, so the sender is not consulted. The queued work runs
         * SymbiosesClient.setPartialForm on the client thread.
         */
        static void handle(PartialFormStatePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setPartialForm(packet.hostEntityId,
                    packet.mode, packet.slug, packet.color));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload. Arrival alone asks the server to toggle partial form for the sender.
     */
    public record PartialFormTogglePacket() {
        static void encode(PartialFormTogglePacket packet, FriendlyByteBuf buf) {
        }

        static PartialFormTogglePacket decode(FriendlyByteBuf buf) {
            return new PartialFormTogglePacket();
        }

        static void handle(PartialFormTogglePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> togglePartialForm(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    public record RoamingGrabPacket(int entityId, boolean active) {
        static void encode(RoamingGrabPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            buffer.writeBoolean(packet.active);
        }

        static RoamingGrabPacket decode(FriendlyByteBuf buffer) {
            return new RoamingGrabPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(RoamingGrabPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> receiveRoamingGrab(sender, packet));
            context.setPacketHandled(true);
        }
    }

    private static void receiveRoamingGrab(ServerPlayer controller, RoamingGrabPacket packet) {
        // On release the held target is thrown and the tendril cleared. If nothing was held, the
        // release does nothing.
        if (!packet.active) {
            UUID held = ROAMING_GRABS.remove(controller.m_20148_());
            if (held != null) {
                Entity previousHeld = find(controller.m_20194_(), held);
                throwTendrilTarget(controller, previousHeld);
                ROAMING_GRAB_HEARTBEATS.remove(controller.m_20148_());
                Bond bond = BONDS.get(controller.m_20148_());
                clearRoamingTendril(controller, bond == null ? null : find(controller.m_20194_(), bond.hostId()));
            }
            return;
        }
        // Grabs are accepted only in roaming mode, and never while anchored.
        if (!ROAMING_MODES.contains(controller.m_20148_()) || ROAMING_ANCHORS.containsKey(controller.m_20148_())) return;
        Entity target = controller.m_9236_().m_6815_(packet.entityId);
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null
                ? null
                : find(controller.m_20194_(), bond.hostId());
        // Only living entities other than the host, the controller and dropped items,
        // within eight blocks, can be grabbed.
        if (target == null || !target.m_6084_() || target == host || target == controller
                || target instanceof ItemEntity || controller.m_20280_(target) > 64.0D) return;
        // Each controller holds at most one target. A new grab replaces the stored id without
        // throwing the previous one.
        ROAMING_GRABS.put(controller.m_20148_(), target.m_20148_());
        // The stored value is the server tick at which the grab started.
        ROAMING_GRAB_HEARTBEATS.put(
                controller.m_20148_(),
                (long) controller.m_20194_().m_129921_());
    }

    public static void sendRoamingGrab(int entityId, boolean active) {
        // These senders do nothing until the channel is set.
        if (channel != null) sendToServerSafely(new RoamingGrabPacket(entityId, active));
    }

    public static void sendRoamingHeldItem(boolean showing) {
        if (channel != null) sendToServerSafely(new RoamingHeldItemPacket(showing));
    }

    public static void sendAnchorReleaseRequest() {
        if (channel != null) sendToServerSafely(new AnchorReleasePacket());
    }

    public static void sendPartialFormToggle() {
        if (channel != null) sendToServerSafely(new PartialFormTogglePacket());
    }

    private static void togglePartialForm(ServerPlayer controller) {
        Bond localBond = BONDS.get(controller.m_20148_());
        // A partial form is refused in head mode, in roaming mode and while the host is a full
        // symbiote.
        if (localBond == null || HEAD_MODES.containsKey(controller.m_20148_()) || ROAMING_MODES.contains(controller.m_20148_()) || FULL_SYMBIOTE_HOSTS.contains(localBond.hostId())) return;
        Entity possessedHost = find(controller.m_20194_(), localBond.hostId());
        if (!(possessedHost instanceof LivingEntity host) || !host.m_6084_()) return;
        // A missing entry counts as mode 0.
        int oldMode = PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0);
        // Modes cycle 0 -> 1 -> 2 -> 0.
        int newMode = (oldMode + 1) % 3;
        // Both effects are read before removePartialBonuses runs below, because that call removes
        // the form's own speed effect.
        var speedBackup = host.m_21124_(MobEffects.f_19596_);
        var jumpBackup = host.m_21124_(MobEffects.f_19603_);
        // The backup is taken only when leaving mode 0, so going from 1 to 2 keeps the host's own
        // effects and does not overwrite them with the partial form's speed. Copies are stored so
        // later changes to the host's live instances do not alter the backup.
        if (oldMode == 0) PARTIAL_EFFECT_BACKUPS.put(controller.m_20148_(), new PartialEffectBackup(
                speedBackup == null ? null : new MobEffectInstance(speedBackup),
                jumpBackup == null ? null : new MobEffectInstance(jumpBackup)));
        // Bonuses are always cleared before the new mode is applied. This keeps a 1 -> 2 switch
        // from stacking, and it drops mode 2's jump and speed when the next mode has none.
        removePartialBonuses(host);
        if (newMode == 0) {
            PARTIAL_FORMS.remove(controller.m_20148_());
            restorePartialEffects(controller.m_20148_(), host);
        } else {
            PARTIAL_FORMS.put(controller.m_20148_(), newMode);
            applyPartialBonuses(host, newMode);
        }
        sendPartialFormState(controller, host, localBond, newMode);
    }

    private static void applyPartialBonuses(LivingEntity host, int mode) {
        AttributeInstance armor = host.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            // Any earlier modifier under the same fixed UUID is removed first, so repeated toggles
            // leave exactly one +3 armor modifier.
            armor.m_22120_(PARTIAL_FORM_ARMOR_BONUS);
            armor.m_22118_(new AttributeModifier(
                    PARTIAL_FORM_ARMOR_BONUS,
                    "Symbioses partial transformation armor",
                    3,
                    AttributeModifier.Operation.ADDITION));
        }
        if (mode == 2) {
            Attribute jumpPower = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "jump_power"));
            AttributeInstance jump = jumpPower == null ? null : host.m_21051_(jumpPower);
            if (jump != null) {
                jump.m_22120_(PARTIAL_FORM_JUMP_BONUS);
                jump.m_22118_(new AttributeModifier(
                        PARTIAL_FORM_JUMP_BONUS,
                        "Symbioses partial transformation jump",
                        2,
                        AttributeModifier.Operation.ADDITION));
            }
            // The existing speed effect is replaced by the form's marker instance: amplifier 3,
            // ambient, no particles, icon shown, lasting 1,000,000 ticks. removePartialBonuses
            // recognises it by amplifier 3 plus the ambient flag, so these values must stay in
            // step with that check.
            host.m_21195_(MobEffects.f_19596_);
            host.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 1_000_000, 3, true, false, true));
        }
    }

    private static void removePartialBonuses(LivingEntity host) {
        AttributeInstance armor = host.m_21051_(Attributes.f_22284_);
        if (armor != null) armor.m_22120_(PARTIAL_FORM_ARMOR_BONUS);
        Attribute jumpPower = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "jump_power"));
        AttributeInstance jump = jumpPower == null ? null : host.m_21051_(jumpPower);
        if (jump != null) jump.m_22120_(PARTIAL_FORM_JUMP_BONUS);
        // Only the ambient amplifier-3 speed effect added by the partial form is removed.
        MobEffectInstance speed = host.m_21124_(MobEffects.f_19596_);
        // A speed effect with any other amplifier, or one that is not ambient, is left on the
        // host.
        if (speed != null && speed.m_19564_() == 3 && speed.m_19571_()) {
            host.m_21195_(MobEffects.f_19596_);
        }
    }

    private static void restorePartialEffects(UUID controllerId, LivingEntity host) {
        PartialEffectBackup backup = PARTIAL_EFFECT_BACKUPS.remove(controllerId);
        // There is no backup if the controller never left mode 0, and then nothing is restored.
        if (backup == null) return;
        // Both effects are cleared before the backed-up ones go back on. A backup holding null for
        // an effect leaves the host without that effect.
        host.m_21195_(MobEffects.f_19596_);
        host.m_21195_(MobEffects.f_19603_);
        if (backup.speed != null) host.m_7292_(new MobEffectInstance(backup.speed));
        if (backup.jump != null) host.m_7292_(new MobEffectInstance(backup.jump));
    }

    private static void clearPartialForm(UUID controllerId, LivingEntity host) {
        Integer old = PARTIAL_FORMS.remove(controllerId);
        // Every host gets its bonuses removed and effects restored; only a player host is sent
        // the cleared state.
        if (old != null) removePartialBonuses(host);
        restorePartialEffects(controllerId, host);
        if (host instanceof ServerPlayer playerHost) {
            Bond bond = BONDS.get(controllerId);
            ServerPlayer controller = playerHost.m_20194_().m_6846_()
                    .m_11259_(controllerId);
            if (bond != null && controller != null)
                sendPartialFormState(controller, playerHost, bond, 0);
        }
    }

    /**
     * This returns the mode of the first controller found whose bond names this host, in the map's
     * iteration order. It returns 0 when no controller has a partial form on it.
     */
    private static int partialModeForHost(UUID hostId) {
        for (var entry : PARTIAL_FORMS.entrySet()) {
            Bond bond = BONDS.get(entry.getKey());
            if (bond != null && bond.hostId().equals(hostId)) return entry.getValue();
        }
        return 0;
    }

    private static void sendPartialFormState(
            ServerPlayer controller, Entity host, Bond bond, int mode
    ) {
        // The slug is the morph id text with one trailing "_symbiote" removed, so "red_symbiote"
        // becomes "red" and "red_symbiote_x" stays unchanged. With no morph id the slug is
        // "venom".
        String slug = bond.morphId() == null
                ? "venom"
                : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        PartialFormStatePacket packet = new PartialFormStatePacket(
                host.m_19879_(), mode, slug, Symbioses.colorOfSlug(slug));
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), packet);
        // The controller gets its own copy. If it also tracks the host it receives the same
        // absolute state twice, which only repeats it.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), packet);
    }

    @SubscribeEvent
    public static void partialFormStartTracking(PlayerEvent.StartTracking event) {
        // Only player hosts are replayed here. A viewer that starts tracking one gets one packet
        // per controller bonded to it that has a partial form.
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer trackedHost)) return;
        for (var entry : PARTIAL_FORMS.entrySet()) {
            Bond bond = BONDS.get(entry.getKey());
            if (bond == null || !bond.hostId().equals(trackedHost.m_20148_())) continue;
            String slug = bond.morphId() == null
                    ? "venom"
                    : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
            channel.send(PacketDistributor.PLAYER.with(() -> viewer), new PartialFormStatePacket(
                    trackedHost.m_19879_(), entry.getValue(), slug, Symbioses.colorOfSlug(slug)));
        }
    }

    public static void sendHalfFaceToggle() {
        if (channel != null) sendToServerSafely(new HalfFaceTogglePacket());
    }

    public static void sendHostResistanceClick() {
        sendToServerSafely(new HostResistanceClickPacket());
    }

    public static void sendHostSwitchHandToggle() {
        sendToServerSafely(new HostSwitchHandPacket());
    }

    public static void sendHostSwitchTarget(int entityId) {
        sendToServerSafely(new HostSwitchTargetPacket(entityId));
    }

    private static void tickHostResistance(MinecraftServer server) {
        long now = server.m_129921_();
        // Close expired host-switch windows.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_SWITCH_HAND_UNTIL).entrySet()) {
            // Here ">=" keeps a window open through its final tick. The loops below use ">", so an
            // end of 100 closes this window at tick 101 but ends the half-face form and the
            // takeover at tick 100.
            if (entry.getValue() >= now) continue;
            HOST_SWITCH_HAND_UNTIL.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity host = controller == null || bond == null
                    ? null
                    : find(server, bond.hostId());
            if (host instanceof ServerPlayer playerHost) sendHostSwitchWindow(controller, playerHost, false);
        }
        // End expired half-face forms.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_RESISTANCE_HALF_ENDS).entrySet()) {
            if (entry.getValue() > now) continue;
            HOST_RESISTANCE_HALF_ENDS.remove(entry.getKey());
            FULL_HALF_FACE_CONTROLLERS.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity host = controller == null || bond == null
                    ? null
                    : find(server, bond.hostId());
            // Without an online controller the entry is dropped and no packet is sent.
            if (controller != null) {
                var packet = new HalfFaceStatePacket(
                        controller.m_19879_(),
                        host == null ? -1 : host.m_19879_(),
                        false,
                        "venom");
                channel.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                        packet);
                if (host instanceof ServerPlayer playerHost) channel.send(
                        PacketDistributor.PLAYER.with(() -> playerHost),
                        packet);
            }
        }
        // Expired takeovers hand full-body control back to the controller.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_CONTROL_TAKEOVERS).entrySet()) {
            if (entry.getValue() > now) continue;
            HOST_CONTROL_TAKEOVERS.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity target = bond == null ? null : find(server, bond.hostId());
            // If the host is no longer a full symbiote, the expired takeover is removed without
            // resetting anything.
            if (controller != null && target instanceof ServerPlayer host && FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_());
                HOST_RESISTANCE_HALF_ENDS.remove(controller.m_20148_());
                HOST_RESISTANCE.put(controller.m_20148_(), 0);
                HOST_RESISTANCE_PEAKS.remove(controller.m_20148_());
                HOST_RESISTANCE_LAST_CLICKS.put(controller.m_20148_(), now);
                HOST_RESISTANCE_LAST_DECAYS.put(controller.m_20148_(), now);
                controller.m_6842_(false);
                controller.m_20331_(false);
                controller.m_20242_(false);
                controller.f_19794_ = false;
                controller.m_6210_();
                channel.send(PacketDistributor.PLAYER.with(() -> host), new TakeControlStatePacket(false));
                syncResistance(host, controller, 0, false, true);
                channel.send(PacketDistributor.PLAYER.with(() -> controller),
                        new FullBodyStatePacket(true, true, controller.m_19879_(), false));
                channel.send(PacketDistributor.PLAYER.with(() -> host),
                        new FullBodyStatePacket(true, false, controller.m_19879_(), false));
                channel.send(PacketDistributor.PLAYER.with(() -> host),
                        new HostControlPacket(true, ControlPacket.IDLE, controller.m_146908_(), controller.m_146909_()));
            }
        }
        for (UUID controllerId : new HashSet<>(HOST_RESISTANCE.keySet())) {
            ServerPlayer controller = server.m_6846_().m_11259_(controllerId);
            Bond bond = BONDS.get(controllerId);
            Entity target = bond == null ? null : find(server, bond.hostId());
            // Resistance state is dropped once the controller is offline or the host is missing or
            // no longer a full symbiote.
            if (controller == null || !(target instanceof ServerPlayer host)
                    || !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                HOST_RESISTANCE.remove(controllerId);
                HOST_RESISTANCE_STARTED.remove(controllerId);
                HOST_CONTROL_TAKEOVERS.remove(controllerId);
                continue;
            }
            long lastClick = HOST_RESISTANCE_LAST_CLICKS.getOrDefault(controllerId, now);
            int amount = HOST_RESISTANCE.getOrDefault(controllerId, 0);
            syncResistance(host, controller, amount, false, false);
            // After twenty idle ticks, a peak of fifty or more resolves the resistance.
            if (now - lastClick >= 20 && HOST_RESISTANCE_PEAKS.getOrDefault(controllerId, 0) >= 50) {
                resolveHostResistance(controller, host, HOST_RESISTANCE_PEAKS.get(controllerId), now);
                continue;
            }
            int currentAmount = HOST_RESISTANCE.getOrDefault(controllerId, 0);
            // The meter drains one point every 4 ticks at fifty or more, otherwise every 8.
            long decayPeriod = currentAmount >= 50 ? 4 : 8;
            if (now - HOST_RESISTANCE_LAST_DECAYS.getOrDefault(controllerId, 0L) >= decayPeriod) {
                // The meter never goes below zero.
                int reduced = Math.max(0, currentAmount - 1);
                HOST_RESISTANCE.put(controllerId, reduced);
                HOST_RESISTANCE_LAST_DECAYS.put(controllerId, now);
                // Falling below 40 caps the stage at 1, and below 20 it resets to 0. Stages are
                // only lowered here, never raised.
                if (reduced < 40) HOST_RESISTANCE_STAGES.put(
                        controllerId,
                        Math.min(HOST_RESISTANCE_STAGES.getOrDefault(controllerId, 0), 1));
                if (reduced < 20) HOST_RESISTANCE_STAGES.put(controllerId, 0);
                syncResistance(host, controller, reduced, false, false);
            }
            Long takeoverEnd = HOST_CONTROL_TAKEOVERS.get(controllerId);
            if (takeoverEnd != null && takeoverEnd <= now) {
                HOST_CONTROL_TAKEOVERS.remove(controllerId);
                syncResistance(host, controller, 0, false, false);
            }
            // Long.MAX_VALUE stands for "no half-face end", so controllers without an entry never
            // match.
            Long halfFaceEnd = HOST_RESISTANCE_HALF_ENDS.getOrDefault(controllerId, Long.MAX_VALUE);
            if (halfFaceEnd <= now) {
                HOST_RESISTANCE_HALF_ENDS.remove(controllerId);
                FULL_HALF_FACE_CONTROLLERS.remove(controllerId);
                HOST_RESISTANCE.remove(controllerId);
                HOST_RESISTANCE_STARTED.remove(controllerId);
                syncResistance(host, controller, 0, false, true);
            }
        }
    }

    public record ParachuteTogglePacket() {
        static void encode(ParachuteTogglePacket packet, FriendlyByteBuf buffer) {}

        static ParachuteTogglePacket decode(FriendlyByteBuf buffer) {
            return new ParachuteTogglePacket();
        }

        /**
         * The toggle runs through enqueueWork, so it happens on the main server thread. A packet
         * with no sender is still marked handled but does nothing.
         */
        static void handle(ParachuteTogglePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleParachute(sender));
            context.setPacketHandled(true);
        }
    }

    public record ParachuteStatePacket(int hostEntityId, boolean deploying, int color) {
        /**
         * Field order here must match decode exactly.
         */
        static void encode(ParachuteStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.hostEntityId);
            buffer.writeBoolean(packet.deploying);
            buffer.writeInt(packet.color);
        }

        static ParachuteStatePacket decode(FriendlyByteBuf buffer) {
            return new ParachuteStatePacket(buffer.readInt(), buffer.readBoolean(), buffer.readInt());
        }

        static void handle(ParachuteStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setParachuteState(packet.hostEntityId, packet.deploying, packet.color));
            context.setPacketHandled(true);
        }
    }

    public record HostResistanceStatePacket(int amount, boolean takeover, boolean reset) {
        static void encode(HostResistanceStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount); buffer.writeBoolean(packet.takeover); buffer.writeBoolean(packet.reset);
        }

        static HostResistanceStatePacket decode(FriendlyByteBuf buffer) {
            return new HostResistanceStatePacket(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(HostResistanceStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setHostResistance(packet.amount, packet.takeover, packet.reset));
            context.setPacketHandled(true);
        }
    }

    public record HostSwitchWindowPacket(int hostEntityId, boolean active, String slug, int color) {
        static void encode(HostSwitchWindowPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.hostEntityId);
            buffer.writeBoolean(packet.active);
            buffer.m_130070_(packet.slug);
            buffer.writeInt(packet.color);
        }

        static HostSwitchWindowPacket decode(FriendlyByteBuf buffer) {
            // Strings longer than 64 are rejected on read, so the sender must keep slug within
            // that length.
            return new HostSwitchWindowPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(64), buffer.readInt());
        }

        static void handle(HostSwitchWindowPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHostSwitchWindow(packet.hostEntityId, packet.active, packet.slug, packet.color));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * First checks whether the clicker is a host. Any bond whose controller is no longer found is
     * dropped, and the search goes on.
     */
    private static void receiveHostResistanceClick(ServerPlayer sender) {
        // Iterates over a copy so BONDS can change inside the loop without breaking the iteration.
        for (Map.Entry<UUID, Bond> entry : new ArrayList<>(BONDS.entrySet())) {
            if (!entry.getValue().hostId().equals(sender.m_20148_())) continue;
            ServerPlayer controller = sender.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (controller != null) {
                acceptHostResistanceClick(controller, sender);
                return;
            }
            removeBondAndState(entry.getKey());
        }
        // If the clicker is not a host, it is treated as a controller, and the click counts only
        // when its host is a player.
        Bond bond = BONDS.get(sender.m_20148_());
        Entity entity = bond == null ? null : find(sender.m_20194_(), bond.hostId());
        if (entity instanceof ServerPlayer host) acceptHostResistanceClick(sender, host);
    }

    /**
     * A click is ignored unless the host is a full symbiote host and no forced half-face, cooldown
     * or takeover window is running.
     */
    private static void acceptHostResistanceClick(ServerPlayer controller, ServerPlayer host) {
        if (!FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) return;
        long now = host.m_20194_().m_129921_();
        if (HOST_RESISTANCE_HALF_ENDS.getOrDefault(controller.m_20148_(), 0L) > now) return;
        if (HOST_RESISTANCE_COOLDOWNS.getOrDefault(controller.m_20148_(), 0L) > now
                || HOST_CONTROL_TAKEOVERS.getOrDefault(controller.m_20148_(), 0L) > now) return;
        // With no earlier click, the default makes the interval 6 ticks, so the first click gains
        // 1.
        long previousClick = HOST_RESISTANCE_LAST_CLICKS.getOrDefault(controller.m_20148_(), now - 6L);
        long interval = now - previousClick;
        // Clicks less than 2 ticks apart are dropped without updating the last-click time.
        if (interval < 2L) return;
        HOST_RESISTANCE_LAST_CLICKS.put(controller.m_20148_(), now);
        HOST_RESISTANCE_STARTED.computeIfAbsent(controller.m_20148_(), ignored -> now);

        // Faster clicking gains more; past half the gain is capped.
        int paceGain = interval <= 3L ? 3 : interval <= 5L ? 2 : 1;
        int current = HOST_RESISTANCE.getOrDefault(controller.m_20148_(), 0);
        // Example: at 48, an interval of 3 gives +3 and reaches 51. From there the same pace gives
        // +2, and 99 + 2 is clamped to 100.
        int gain = current >= 50 ? Math.min(2, paceGain) : paceGain;
        int amount = Math.min(100, current + gain);
        HOST_RESISTANCE.put(controller.m_20148_(), amount);
        // The peak only ever rises during an attempt.
        HOST_RESISTANCE_PEAKS.merge(controller.m_20148_(), amount, Math::max);
        // Only the host gets progress updates; the controller is told only on reset.
        syncResistance(host, controller, amount, false, false);
    }

    /**
     * Clears every per-attempt entry first, so the next attempt starts from zero.
     */
    private static void resolveHostResistance(ServerPlayer controller, ServerPlayer host,
                                              int amount, long now) {
        HOST_RESISTANCE.remove(controller.m_20148_());
        HOST_RESISTANCE_STARTED.remove(controller.m_20148_());
        HOST_RESISTANCE_LAST_CLICKS.remove(controller.m_20148_());
        HOST_RESISTANCE_PEAKS.remove(controller.m_20148_());
        // Reaching 100 reverts the full body and blocks new clicks for 60 ticks. Any lower amount
        // forces half-face for 60 ticks and reports 50, whatever the real amount was.
        if (amount >= 100) {
            HOST_RESISTANCE_COOLDOWNS.put(controller.m_20148_(), now + 60L);
            beginFullBodyRevert(controller, host);
            syncResistance(host, controller, 100, false, true);
            return;
        }
        forceResistanceHalfFace(controller, host, now + 60L);
        syncResistance(host, controller, 50, false, true);
    }

    private static void forceResistanceHalfFace(ServerPlayer controller, ServerPlayer host,
                                                long endsAt) {
        // Without a bond, no half-face state is recorded at all.
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null) return;
        FULL_HALF_FACE_CONTROLLERS.add(controller.m_20148_());
        HOST_RESISTANCE_HALF_ENDS.put(controller.m_20148_(), endsAt);
        // Strips only a trailing "_symbiote" from the path, e.g. "red_symbiote" becomes "red". A
        // missing morph falls back to "venom".
        String slug = bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HalfFaceStatePacket packet = new HalfFaceStatePacket(
                controller.m_19879_(), host.m_19879_(), true, slug);
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller), packet);
        channel.send(PacketDistributor.PLAYER.with(() -> host), packet);
    }

    /**
     * The host is always told; the controller is told only when reset is true.
     */
    private static void syncResistance(ServerPlayer host, ServerPlayer controller, int amount,
                                       boolean takeover, boolean reset) {
        channel.send(PacketDistributor.PLAYER.with(() -> host),
                new HostResistanceStatePacket(amount, takeover, reset));
        if (reset)
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new HostResistanceStatePacket(amount, takeover, reset));
    }

    private static void toggleHostSwitchHand(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        long now = controller.m_20194_().m_129921_();
        // A non-null removal means the hand was armed, so this press cancels it.
        if (HOST_SWITCH_HAND_UNTIL.remove(controller.m_20148_()) != null) {
            sendHostSwitchWindow(controller, host, false);
            controller.m_213846_(Component.m_237113_("Host Switch Hand cancelled."));
        } else {
            // 100 ticks is the 5 seconds given in the message, at 20 ticks per second.
            HOST_SWITCH_HAND_UNTIL.put(controller.m_20148_(), now + 100L);
            sendHostSwitchWindow(controller, host, true);
            controller.m_213846_(Component.m_237113_(
                    "Host Switch Hand armed for 5 seconds. Your host must right-click the new host."));
        }
    }

    private static void switchHost(ServerPlayer controller, int targetId) {
        // Removing the expiry first makes the window single-use, so even a rejected target uses it
        // up. An expiry equal to the current tick still counts.
        Long expiry = HOST_SWITCH_HAND_UNTIL.remove(controller.m_20148_());
        if (expiry == null || expiry < controller.m_20194_().m_129921_()) return;
        Entity target = controller.m_284548_().m_6815_(targetId);
        Bond oldBond = BONDS.get(controller.m_20148_());
        Entity oldHost = oldBond == null ? null : find(controller.m_20194_(), oldBond.hostId());
        // A null target fails isHostSwitchTarget, since instanceof is false for null.
        if (target == controller || oldHost == null || !isHostSwitchTarget(target)
                || oldHost.m_20280_(target) > 64.0 || isSymbioteBondParticipant(target)) {
            controller.m_213846_(Component.m_237113_("That is not a valid host.").m_130940_(ChatFormatting.RED));
            return;
        }
        // Closes the window while the bond still exists, because sendHostSwitchWindow reads the
        // bond's morph for the slug and colour.
        if (oldHost instanceof ServerPlayer playerHost) sendHostSwitchWindow(controller, playerHost, false);
        // If unbinding fails, the switch stops here with the window already closed.
        if (!unbond(controller, false)) return;
        // Re-bonds by running the normal interaction handler with a built interact event.
        interact(new PlayerInteractEvent.EntityInteract(controller, InteractionHand.MAIN_HAND, target));
    }

    private static void sendHostSwitchWindow(ServerPlayer controller, ServerPlayer host, boolean active) {
        Bond bond = BONDS.get(controller.m_20148_());
        String slug = bond == null || bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HostSwitchWindowPacket packet = new HostSwitchWindowPacket(host.m_19879_(), active, slug, Symbioses.colorOfSlug(slug));
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), packet);
        channel.send(PacketDistributor.PLAYER.with(() -> host), packet);
    }

    private static boolean isHostSwitchTarget(Entity entity) {
        return entity instanceof ServerPlayer || entity instanceof Villager || entity instanceof Pillager
                || entity instanceof Vindicator || entity instanceof Evoker || entity instanceof Horse;
    }

    /**
     * Does nothing while the channel is unset.
     */
    public static void sendParachuteToggle() { if (channel != null) sendToServerSafely(new ParachuteTogglePacket()); }

    private static void toggleParachute(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null) return;
        Entity host = find(controller.m_20194_(), bond.hostId());
        if (!(host instanceof LivingEntity) || !host.m_6084_()) return;
        // A successful removal means the parachute was out, so this call retracts it.
        boolean deploying = !PARACHUTE_CONTROLLERS.remove(controller.m_20148_());
        if (deploying) PARACHUTE_CONTROLLERS.add(controller.m_20148_());
        String slug = bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        // Venom uses a fixed near-black colour instead of its slug colour.
        int color = "venom".equals(slug) ? 0x050505 : Symbioses.colorOfSlug(slug);
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host),
                new ParachuteStatePacket(host.m_19879_(), deploying, color));
        // A player host is also sent the state directly.
        if (host instanceof ServerPlayer serverPlayer) {
            channel.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new ParachuteStatePacket(host.m_19879_(), deploying, color));
        }
    }

    private static void toggleHalfFace(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Half-face can be toggled only for full symbiote hosts, and not while a forced half-face
        // from resistance is running.
        if (bond == null || !FULL_SYMBIOTE_HOSTS.contains(bond.hostId()) ||
                HOST_RESISTANCE_HALF_ENDS.getOrDefault(controller.m_20148_(), 0L)
                        > controller.m_20194_().m_129921_()) return;
        Entity host = find(controller.m_20194_(), bond.hostId());
        if (host == null) return;
        boolean active;
        if (FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_())) active = false;
        else { FULL_HALF_FACE_CONTROLLERS.add(controller.m_20148_()); active = true; }
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), active,
                        bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
        if (host instanceof ServerPlayer hostPlayer)
            channel.send(PacketDistributor.PLAYER.with(() -> hostPlayer),
                    new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), active,
                            bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
    }

    private static void clearHalfFace(ServerPlayer controller, Entity host) {
        // Sends nothing unless half-face was active. A missing host is sent as id -1.
        if (!FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_())) return;
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                new HalfFaceStatePacket(controller.m_19879_(), host == null ? -1 : host.m_19879_(), false, "venom"));
    }

    /**
     * Players who start tracking a controller after half-face was enabled missed the broadcast, so
     * they get the current state here.
     */
    @SubscribeEvent
    public static void syncHalfFaceTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer controller)
                || !FULL_HALF_FACE_CONTROLLERS.contains(controller.m_20148_())) return;
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        if (host == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> observer),
                new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), true,
                        bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
    }

    public static void sendEvokerAbility(int ability) { if (channel != null) sendToServerSafely(new EvokerAbilityPacket(ability)); }

    private static void castEvokerAbility(ServerPlayer controller, int ability) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Evoker spells need a bond to a living Evoker host with no head mode and no full symbiote
        // host.
        if (bond == null || HEAD_MODES.containsKey(controller.m_20148_()) ||
                FULL_SYMBIOTE_HOSTS.contains(bond.hostId()) ||
                !(find(controller.m_20194_(), bond.hostId()) instanceof Evoker evoker) || !evoker.m_6084_()) return;
        long now = controller.m_20194_().m_129921_();
        // Each controller has a separate cooldown for each ability.
        String cooldownKey = controller.m_20148_() + ":" + ability;
        // The sentinel is negative, so the previous >= 0 check lets a first cast through at once.
        long previous = EVOKER_SPELL_COOLDOWNS.getOrDefault(cooldownKey, -4611686018427387904L);
        // Only abilities 2 and 3 exist. Ability 2 waits 200 ticks between casts and ability 3
        // waits 100.
        if (ability != 2 && ability != 3) return;
        int cooldown = ability == 2 ? 200 : 100;
        if (previous >= 0 && now - previous < cooldown) return;
        // The cooldown is stamped before spawning, so a failed spawn still uses it.
        EVOKER_SPELL_COOLDOWNS.put(cooldownKey, now);
        ServerLevel level = (ServerLevel) evoker.m_9236_();
        if (ability == 2) {
            // Three vexes sit 120 degrees apart on a 1.5-block circle one block above the evoker.
            // At yaw 0 they are at 0, 120 and 240 degrees.
            for (int index = 0; index < 3; index++) {
                Vex vex = EntityType.f_20491_.m_20615_(level);
                // A vex that fails to create is skipped without retrying.
                if (vex == null) continue;
                double angle = Math.toRadians(evoker.m_146908_() + index * 120.0F);
                vex.m_7678_(evoker.m_20185_() + Math.cos(angle) * 1.5,
                        evoker.m_20186_() + 1.0, evoker.m_20189_() + Math.sin(angle) * 1.5,
                        evoker.m_146908_(), 0.0F);
                vex.m_33994_(evoker); vex.m_34033_(evoker.m_20183_()); vex.m_33987_(600);
                level.m_7967_(vex);
            }
            level.m_5594_(null, evoker.m_20183_(), SoundEvents.f_11868_, SoundSource.HOSTILE, 1.0F, 1.0F);
        } else {
            double angle = Math.toRadians(evoker.m_146908_());
            // Eight fangs run in a line along the facing direction, 1.25 blocks apart, from 1.25
            // to 10 blocks out. Their last constructor argument runs 2, 4 … 16, so each fang
            // starts later the farther out it is.
            for (int index = 1; index <= 8; index++) {
                double x = evoker.m_20185_() - Math.sin(angle) * index * 1.25;
                double z = evoker.m_20189_() + Math.cos(angle) * index * 1.25;
                level.m_7967_(new EvokerFangs(level, x,
                        evoker.m_20186_(), z, (float) angle, index * 2, evoker));
            }
            level.m_5594_(null, evoker.m_20183_(), SoundEvents.f_11867_, SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    private static void restoreRoamingFlight(ServerPlayer player) {
        // The backup is removed as it is read, so flight is restored only once. Without a backup
        // nothing changes.
        FlightBackup backup = ROAMING_FLIGHT_BACKUPS.remove(player.m_20148_());
        if (backup == null) return;
        player.m_150110_().f_35936_ = backup.mayfly;
        player.m_150110_().f_35935_ = backup.flying;
        player.m_6885_();
    }

    public static VoiceRoute voiceRoute(UUID speakerId) {
        return VOICE_ROUTES.get(speakerId);
    }

    /**
     * Evolution ticks carry on only with the same saved host. A different or missing host resets
     * them to 0. The last-tick stamp is updated in every case.
     */
    private static void beginSymbioteEvolution(ServerPlayer symbiote, UUID hostId) {
        CompoundTag data = symbiote.getPersistentData();
        UUID savedHost = data.m_128403_("SymbiosesEvolutionHost")
                ? data.m_128342_("SymbiosesEvolutionHost") : null;
        if (!hostId.equals(savedHost)) {
            data.m_128362_("SymbiosesEvolutionHost", hostId);
            data.m_128356_("SymbiosesEvolutionTicks", 0L);
        }
        data.m_128356_("SymbiosesEvolutionLastTick", symbiote.m_284548_().m_46467_());
    }

    /**
     * Adds up bonded time in the symbiote's persistent data. The count restarts whenever the
     * stored host differs from the current one.
     */
    private static void applySymbioteEvolution(ServerPlayer symbiote, LivingEntity host, Bond bond) {
        CompoundTag data = symbiote.getPersistentData();
        if (!data.m_128403_("SymbiosesEvolutionHost") || !bond.hostId.equals(data.m_128342_("SymbiosesEvolutionHost"))) {
            beginSymbioteEvolution(symbiote, bond.hostId);
        }
        long now = symbiote.m_284548_().m_46467_();
        long previous = data.m_128454_("SymbiosesEvolutionLastTick");
        // The difference is floored at zero, so a tick count lower than the stored one adds
        // nothing. For example, 500 stored, last tick 1000 and now 1200 gives 700.
        long elapsed = data.m_128454_("SymbiosesEvolutionTicks") + Math.max(0L, now - previous);
        // The stored total is capped, but the uncapped elapsed value still picks the tier below.
        data.m_128356_("SymbiosesEvolutionTicks", Math.min(240000L, elapsed));
        data.m_128356_("SymbiosesEvolutionLastTick", now);

        // Below 24000 gives no effect, 24000 to 71999 gives amplifier 0, 72000 to 239999 gives 1,
        // and 240000 or more gives 2.
        int amplifier = elapsed >= 240000L ? 2 : elapsed >= 72000L ? 1 : elapsed >= 24000L ? 0 : -1;
        if (amplifier >= 0) {
            // Recorded so clearEvolutionStrength only removes the effect from entities this code
            // gave it to.
            EVOLUTION_EFFECT_RECIPIENTS.add(symbiote.m_20148_());
            EVOLUTION_EFFECT_RECIPIENTS.add(host.m_20148_());

            refreshEvolutionStrength(symbiote, amplifier);
            refreshEvolutionStrength(host, amplifier);
        }
    }

    /**
     * Keeps a stronger or equal effect that has more than 40 ticks left. Otherwise it reapplies
     * 220 ticks, so a repeated caller keeps the effect running.
     */
    private static void refreshEvolutionStrength(LivingEntity entity, int amplifier) {
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19564_() >= amplifier && current.m_19557_() > 40) {
            return;
        }
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 220, amplifier, false, false, true));
    }

    /**
     * Only entities recorded as recipients are touched. An effect with more than 240 ticks left is
     * longer than anything granted here, so it is left alone.
     */
    private static void clearEvolutionStrength(LivingEntity entity) {
        if (!EVOLUTION_EFFECT_RECIPIENTS.remove(entity.m_20148_())) {
            return;
        }

        MobEffectInstance current = entity.m_21124_(MobEffects.f_19600_);
        if (current != null && current.m_19557_() <= 240 && !current.m_19572_()) {
            entity.m_21195_(MobEffects.f_19600_);
        }
    }

    public static boolean isBondedController(UUID playerId) {
        return BONDS.containsKey(playerId);
    }

    /**
     * True only for a player with a symbiote form who is neither a bonded controller nor captured.
     */
    public static boolean isNativeSymbiotePlayer(ServerPlayer player) {
        return player != null && currentSymbioteForm(player) != null
            && !BONDS.containsKey(player.m_20148_()) && !CAPTURED.containsKey(player.m_20148_());
    }

    /**
     * Either an active bond to a full-symbiote horse or the fixed health modifier is enough.
     */
    public static boolean isHorseSuitController(Player player) {
        Bond bond = BONDS.get(player.m_20148_());
        if (bond != null && isFullSymbioteHorse(find(player.m_20194_(), bond.hostId))) {
            return true;
        }
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        return health != null && health.m_22111_(HORSE_SUIT_HEALTH_BONUS) != null;
    }

    /**
     * The box starts at the player's feet and is 1 wide in X, 3 long in Z and 2.5 high, with no
     * yaw turn. At x=10, z=20 it spans x 9.5 to 10.5 and z 18.5 to 21.5.
     */
    private static void setHorseSuitBoundingBox(ServerPlayer controller) {
        double halfX = 0.5D;
        double halfZ = 1.5D;
        controller.m_20011_(new AABB(
            controller.m_20185_() - halfX, controller.m_20186_(), controller.m_20189_() - halfZ,
            controller.m_20185_() + halfX, controller.m_20186_() + 2.5D, controller.m_20189_() + halfZ));
    }

    public static boolean isFullSymbioteHorse(Entity entity) {
        return entity instanceof Horse && FULL_SYMBIOTE_HOSTS.contains(entity.m_20148_());
    }

    /**
     * The check runs both ways, so the order of the arguments does not matter.
     */
    public static boolean isHorseSuitRiderControllerPair(Entity first, Entity second) {
        return isHorseSuitRiderControllerPairOneWay(first, second) || isHorseSuitRiderControllerPairOneWay(second, first);
    }

    /**
     * The rider must be riding exactly the entity whose UUID is the controller's bonded host.
     */
    private static boolean isHorseSuitRiderControllerPairOneWay(Entity rider, Entity controllerEntity) {
        if (!(rider instanceof ServerPlayer) || !(controllerEntity instanceof ServerPlayer controller)) {
            return false;
        }
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId)
            && rider.m_20202_() != null && rider.m_20202_().m_20148_().equals(bond.hostId);
    }

    public static boolean isRoamingController(UUID playerId) {
        return ROAMING_MODES.contains(playerId);
    }

    public static boolean hasPrivateSymbioteVoice(UUID speakerId) {
        return PRIVATE_VOICE_SPEAKERS.contains(speakerId);
    }

    public static boolean isPossessedHost(UUID playerId) {
        return POSSESSED_PLAYERS.contains(playerId);
    }

    /**
     * Returns null when no bond names this host. If several do, HashMap iteration order decides
     * which one is returned.
     */
    public static UUID controllerForHost(UUID hostId) {
        return BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId.equals(hostId)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public static UUID fullTransformationControllerForHost(UUID hostId) {
        if (!FULL_SYMBIOTE_HOSTS.contains(hostId)) {
            return null;
        }
        return BONDS.entrySet().stream().filter(entry -> entry.getValue().hostId.equals(hostId)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /**
     * False when there is no running server, or when the controller or host is not an online
     * player.
     */
    public static boolean isArachnidFullHostSilenced(UUID hostId) {
        UUID controllerId = controllerForHost(hostId);
        if (controllerId == null) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        ServerPlayer controller = server.m_6846_().m_11259_(controllerId);
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        Bond bond = BONDS.get(controllerId);
        return controller != null && host != null && bond != null && bond.hostId.equals(hostId)
            && hasArachnidDna(host) && ARACHNID_UNIQUE_CONTROLLERS.contains(controllerId)
            && MANUAL_SYMBIOTE_CONTROLS.contains(controllerId);
    }

    public static boolean isHeadMode(UUID playerId) {
        return HEAD_MODES.containsKey(playerId);
    }

    public static boolean isFullHalfFaceController(UUID playerId) {
        return FULL_HALF_FACE_CONTROLLERS.contains(playerId);
    }

    public static boolean isFullHalfFaceHost(UUID playerId) {
        UUID controllerId = controllerForHost(playerId);
        return controllerId != null && FULL_HALF_FACE_CONTROLLERS.contains(controllerId);
    }

    public static boolean isFullTransformationController(UUID playerId) {
        Bond bond = BONDS.get(playerId);
        return bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId);
    }

    public static boolean isActivelyControlledHost(UUID hostId) {
        return ACTIVE_PLAYER_CONTROLS.contains(hostId);
    }

    /**
     * True for any server player that is the host of some bond.
     */
    public static boolean drainsHostHungerSlowly(Player player) {
        Map.Entry<UUID, Bond> bondEntry = BONDS.entrySet().stream()
            .filter(entry -> entry.getValue().hostId.equals(player.m_20148_()))
            .findFirst().orElse(null);
        return bondEntry != null && player instanceof ServerPlayer;
    }

    /**
     * Only server-player hosts count. Items that fail the first check, and the two excluded items,
     * grant nothing.
     */
    @SubscribeEvent
    public static void hostFoodRespite(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer host)) {
            return;
        }

        ItemStack stack = event.getItem();
        if (!stack.m_41614_() || stack.m_150930_(Items.f_42572_) || stack.m_150930_(Items.f_42575_)) {
            return;
        }

        grantHostFoodRespite(host);
    }

    /**
     * The respite is stored under the controller's UUID, not the host's, and lasts 24000 ticks
     * from the current server tick.
     */
    private static void grantHostFoodRespite(ServerPlayer host) {
        BONDS.entrySet().stream()
            .filter(entry -> entry.getValue().hostId.equals(host.m_20148_()))
            .findFirst()
            .ifPresent(entry -> HOST_HUNGER_RESPITES.put(entry.getKey(), host.m_20194_().m_129921_() + 24000L));
    }

    /**
     * A host with no entry counts as 100. Values above 90 have no effect.
     */
    private static void applyHostIntegrity(ServerPlayer symbiote, LivingEntity host) {
        int integrity = HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100);
        if (integrity > 90) {
            return;
        }

        if (integrity <= 0) {
            if (host instanceof ServerPlayer hostPlayer) {
                // The inventory is saved before it is cleared, so the saved copy still holds the
                // items.
                persistIntegrityDeathInventory(hostPlayer);
                clearInventory(hostPlayer);
                hostPlayer.f_36095_.m_38946_();
            }
            host.m_6074_();
            return;
        }

        // Integrity 90 to 71 gives amplifier 0, 70 gives 1, 50 gives 2, 30 gives 3, and 10 gives
        // 4. The result is capped at 4.
        int amplifier = Math.min(4, (90 - integrity) / 20);
        host.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, amplifier, false, false, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, amplifier, false, false, true));
    }

    private static int bondPercent(ServerPlayer symbiote, Bond bond) {
        // Base affinity comes from how many bits the symbiote's and host's UUIDs share.
        long xorMost = symbiote.m_20148_().getMostSignificantBits() ^ bond.hostId.getMostSignificantBits();
        long xorLeast = symbiote.m_20148_().getLeastSignificantBits() ^ bond.hostId.getLeastSignificantBits();
        int matchingBits = 128 - Long.bitCount(xorMost) - Long.bitCount(xorLeast);
        // Matching bits are scaled to 0 to 100, then 10 is added. For example, 64 matching bits
        // gives 50 + 10 = 60.
        int base = (int) Math.round((matchingBits * 100.0D) / 128.0D) + 10;
        // The pair bonus is added before clamping, so the result always stays within 0 to 100.
        return Math.min(100, Math.max(0, base + BOND_BONUSES.getOrDefault(new BondProgressKey(symbiote.m_20148_(), bond.hostId), 0)));
    }

    private static void applyBondBenefits(ServerPlayer symbiote, LivingEntity host, Bond bond) {
        int percent = bondPercent(symbiote, bond);
        // Tokens are checked before the 70% cut-off, though every token threshold is itself 70% or
        // more.
        grantBondThresholdTokens(symbiote, bond, percent);
        if (percent < 70) {
            return;
        }

        BOND_EFFECT_RECIPIENTS.add(symbiote.m_20148_());
        BOND_EFFECT_RECIPIENTS.add(host.m_20148_());

        // 70 to 79 gives amplifier 0, 80 to 89 gives 1, 90 to 99 gives 2, and 100 gives 3.
        int amplifier = Math.min(3, (percent - 70) / 10);
        refreshBondEffect(symbiote, MobEffects.f_19600_, amplifier);
        refreshBondEffect(symbiote, MobEffects.f_19606_, amplifier);
        refreshBondEffect(symbiote, MobEffects.f_19616_, amplifier);

        refreshBondEffect(host, MobEffects.f_19600_, amplifier);
        refreshBondEffect(host, MobEffects.f_19606_, amplifier);
        refreshBondEffect(host, MobEffects.f_19616_, amplifier);
    }

    private static void grantBondThresholdTokens(ServerPlayer symbiote, Bond bond, int percent) {
        CompoundTag awarded = symbiote.getPersistentData().m_128469_("SymbiosesBondTokenAwards");
        String key = bond.hostId.toString();
        // One bit per threshold (70%, 75%, 80%) so each reward is granted once per host.
        int claimed = awarded.m_128451_(key);
        for (int index = 0; index < 3; index++) {
            int threshold = 70 + index * 5;
            int bit = 1 << index;
            if (percent >= threshold && (claimed & bit) == 0) {
                claimed |= bit;
                runAsHost(symbiote, "scoreboard objectives add FSang.2.Symb.Nat dummy");
                runAsHost(symbiote, "scoreboard players add @s FSang.2.Symb.Nat 3");
                symbiote.m_5661_(Component.m_237113_("+3 Symbiote Tokens (Bond " + threshold + "%)").m_130940_(ChatFormatting.GREEN), true);
            }
        }
        // Writing the mask back into persistent data stops later calls from granting the same
        // threshold again.
        awarded.m_128405_(key, claimed);
        symbiote.getPersistentData().m_128365_("SymbiosesBondTokenAwards", awarded);
    }

    /**
     * The amplifier must match exactly, so an existing effect at any other level, higher included,
     * is replaced.
     */
    private static void refreshBondEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current != null && current.m_19564_() == amplifier && current.m_19557_() > 40) {
            return;
        }

        entity.m_7292_(new MobEffectInstance(effect, 220, amplifier, false, false, true));
    }

    private static void clearBondBenefits(ServerPlayer symbiote, LivingEntity host) {
        clearBondEffect(symbiote);
        clearBondEffect(host);
    }

    private static void clearBondEffect(LivingEntity entity) {
        if (!BOND_EFFECT_RECIPIENTS.remove(entity.m_20148_())) {
            return;
        }

        for (MobEffect effect : List.of(MobEffects.f_19600_, MobEffects.f_19606_, MobEffects.f_19616_)) {
            MobEffectInstance current = entity.m_21124_(effect);
            // Same guard as for evolution: effects longer than this code grants are kept.
            if (current != null && current.m_19557_() <= 240 && !current.m_19572_()) {
                entity.m_21195_(effect);
            }
        }
    }

    /**
     * One cooldown of 3600 ticks per symbiote. It is set even when there is no bond, and a call
     * made during the cooldown changes nothing.
     */
    private static void addBondBonus(ServerPlayer symbiote, Map<UUID, Long> cooldowns, int change) {
        long now = symbiote.m_20194_().m_129921_();
        if (now < cooldowns.getOrDefault(symbiote.m_20148_(), 0L)) {
            return;
        }

        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond != null) {
            BOND_BONUSES.merge(new BondProgressKey(symbiote.m_20148_(), bond.hostId), change,
                (oldValue, adjustment) -> Math.max(-100, Math.min(100, oldValue + adjustment)));
        }
        cooldowns.put(symbiote.m_20148_(), now + 3600L);
    }

    /**
     * Each use takes 5 integrity, stopping at 0. It raises the counter by 1, up to 10, and a
     * missing counter counts as 10.
     */
    private static void eatHost(ServerPlayer symbiote) {
        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond == null || !(find(symbiote.m_20194_(), bond.hostId) instanceof LivingEntity host) || !host.m_6084_()) {
            return;
        }

        int integrity = Math.max(0, HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100) - 5);
        HOST_INTEGRITIES.put(host.m_20148_(), integrity);
        if (integrity % 5 == 0) {
            BOND_BONUSES.merge(new BondProgressKey(symbiote.m_20148_(), bond.hostId), -5, Integer::sum);
        }
        channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(integrity));
        CompoundTag data = symbiote.getPersistentData();
        int phenethylamine = data.m_128441_("SymbiosesPhenethylamine") ? data.m_128451_("SymbiosesPhenethylamine") : 10;
        phenethylamine = Math.min(10, phenethylamine + 1);
        data.m_128405_("SymbiosesPhenethylamine", phenethylamine);
        sendPhenethylamine(symbiote, phenethylamine, true);
        // Runs after the integrity update, so any penalty or death uses the new value.
        applyHostIntegrity(symbiote, host);
    }

    public static void sendEatHost() {
        if (channel != null) {
            sendToServerSafely(new EatHostPacket());
        }
    }

    private static boolean isBondedHost(ServerPlayer controller, Entity target) {
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && bond.hostId.equals(target.m_20148_());
    }

    /**
     * Costs 2 food levels, heals 10 health, and adds 5 integrity, up to 100.
     */
    private static void healHost(ServerPlayer symbiote) {
        Bond bond = BONDS.get(symbiote.m_20148_());
        if (bond == null) {
            return;
        }

        Entity entity = find(symbiote.m_20194_(), bond.hostId);
        if (!(entity instanceof LivingEntity host) || !host.m_6084_()) {
            return;
        }

        // Healing is paid from the host's hunger when the host is a player, otherwise from the symbiote's.
        FoodData food = entity instanceof ServerPlayer hostPlayer ? hostPlayer.m_36324_() : symbiote.m_36324_();
        if (food.m_38702_() < 2) {
            symbiote.m_213846_(Component.m_237113_("Not enough hunger to heal the host.").m_130940_(ChatFormatting.RED));
            return;
        }

        food.m_38705_(food.m_38702_() - 2);
        host.m_5634_(10.0F);
        if (entity instanceof ServerPlayer hostPlayer) {
            // The symbiote's food values are copied from the host after paying, so both show the
            // same values.
            symbiote.m_36324_().m_38705_(food.m_38702_());
            symbiote.m_36324_().m_38717_(food.m_38722_());
            symbiote.m_36324_().m_150378_(food.m_150380_());
            hostPlayer.f_36095_.m_38946_();
        }
        int integrity = Math.min(100, HOST_INTEGRITIES.getOrDefault(host.m_20148_(), 100) + 5);
        HOST_INTEGRITIES.put(host.m_20148_(), integrity);
        addBondBonus(symbiote, HEAL_BOND_COOLDOWNS, 5);
        channel.send(PacketDistributor.PLAYER.with(() -> symbiote), new HostIntegrityPacket(integrity));
        symbiote.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.35F, 1.6F);
    }

    public record AbilityVisualPacket(int entityId, ResourceLocation powerId, String abilityId, boolean unlocked,
            boolean enabled, int maxCooldown, int cooldown, int maxActivationTimer, int activationTimer) {
        static void encode(AbilityVisualPacket message, FriendlyByteBuf buffer) {
            // Field order here must match decode exactly, or every later field is read out of
            // alignment.
            buffer.m_130130_(message.entityId);
            buffer.m_130085_(message.powerId);
            buffer.m_130070_(message.abilityId);
            buffer.writeBoolean(message.unlocked);
            buffer.writeBoolean(message.enabled);
            buffer.m_130130_(message.maxCooldown);
            buffer.m_130130_(message.cooldown);
            buffer.m_130130_(message.maxActivationTimer);
            buffer.m_130130_(message.activationTimer);
        }
        static AbilityVisualPacket decode(FriendlyByteBuf buffer) {
            return new AbilityVisualPacket(buffer.m_130242_(), buffer.m_130281_(), buffer.m_130277_(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }
        static void handle(AbilityVisualPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The packet can arrive while no client level is loaded. Drop it instead of
                // failing.
                if (minecraft.f_91073_ == null) return;
                Entity entity = minecraft.f_91073_.m_6815_(message.entityId);
                // The id may point at an entity that has unloaded or is not living. Ignore the
                // update in that case.
                if (!(entity instanceof LivingEntity living)) return;
                AbilityInstance instance = AbilityUtil.getInstance(living, message.powerId, message.abilityId);
                // The lookup gives null when this entity does not have that power or ability, so
                // the state is simply not applied.
                if (instance != null) instance.setClientState(living, instance.getHolder(), message.unlocked, message.enabled, message.maxCooldown, message.cooldown, message.maxActivationTimer, message.activationTimer);
            });
            ctx.setPacketHandled(true);
        }
    }

    public record HeadChompPacket() {
        static void encode(HeadChompPacket message, FriendlyByteBuf buffer) {
        }
        static HeadChompPacket decode(FriendlyByteBuf buffer) {
            return new HeadChompPacket();
        }
        static void handle(HeadChompPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> armHeadChomp(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    private static void armHeadChomp(ServerPlayer player) {
        if (!canUseHeadChomp(player)) {
            // Only bonded players are told why the chomp failed. Unbonded senders are ignored
            // without a message.
            if (BONDS.containsKey(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("Head Chomp requires Suit Up.").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        long now = player.m_20194_().m_129921_();
        // A player who has never armed gets Long.MIN_VALUE, so the first use is always ready.
        long readyAt = HEAD_CHOMP_COOLDOWNS.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        // Example: 21 ticks left gives (21 + 19) / 20 = 2s, and 1 tick left gives 1s.
        if (now < readyAt) {
            // Remaining ticks rounded up to whole seconds
            long seconds = Math.max(1L, (readyAt - now + 19L) / 20L);
            player.m_5661_(Component.m_237113_("Head Chomp recharging: " + seconds + "s").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // The bite window and the cooldown both end 100 ticks from now. The chomp can be re-armed
        // on the same tick the window closes.
        HEAD_CHOMP_WINDOWS.put(player.m_20148_(), now + 100L);
        HEAD_CHOMP_COOLDOWNS.put(player.m_20148_(), now + 100L);
        player.m_5661_(Component.m_237113_("Head Chomp Armed").m_130940_(ChatFormatting.DARK_RED), true);
    }

    private static boolean canUseHeadChomp(ServerPlayer player) {
        return BONDS.containsKey(player.m_20148_()) && isFsangSymbioteSuitActive(player);
    }

    /**
     * Adds 5 to the stored value, clamped to the range 0..10. For example, 7 becomes 10 and -3
     * becomes 5.
     */
    private static void rewardHeadChomp(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int phenethylamine = Math.min(10, Math.max(0, data.m_128451_("SymbiosesPhenethylamine")) + 5);
        data.m_128405_("SymbiosesPhenethylamine", phenethylamine);
        sendPhenethylamine(player, phenethylamine, true);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0F, 0.8F);

        Bond bond = BONDS.get(player.m_20148_());
        // The counter and the sound are always applied. The timed effects need a bond whose host
        // resolves to a living entity.
        if (bond == null || !(find(player.m_20194_(), bond.hostId()) instanceof LivingEntity host)) return;
        // 20 * 180 = 3600 ticks, which is 180 seconds at 20 ticks per second. Player and host get
        // the same pair of effects.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 20 * 180, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 20 * 180, 0, false, true, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 20 * 180, 0, false, true, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 20 * 180, 0, false, true, true));
    }

    public record HeadCoverageTogglePacket() {
        static void encode(HeadCoverageTogglePacket packet, FriendlyByteBuf buffer) { }
        static HeadCoverageTogglePacket decode(FriendlyByteBuf buffer) { return new HeadCoverageTogglePacket(); }
        static void handle(HeadCoverageTogglePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) ctx.enqueueWork(() -> toggleHeadCoverage(player));
            ctx.setPacketHandled(true);
        }
    }

    public record HeadCoverageStatePacket(int hostEntityId, boolean active, String slug, int color) {
        static void encode(HeadCoverageStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.hostEntityId);
            buffer.writeBoolean(packet.active);
            buffer.m_130070_(packet.slug);
            buffer.writeInt(packet.color);
        }
        static HeadCoverageStatePacket decode(FriendlyByteBuf buffer) {
            return new HeadCoverageStatePacket(buffer.readInt(), buffer.readBoolean(), buffer.m_130277_(), buffer.readInt());
        }
        static void handle(HeadCoverageStatePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHeadCoverage(packet.hostEntityId, packet.active, packet.slug, packet.color));
            ctx.setPacketHandled(true);
        }
    }

    public static void sendHeadCoverageToggle() {
        sendToServerSafely(new HeadCoverageTogglePacket());
    }

    // Head coverage is only available while bonded, not suited up and not in another control mode
    private static void toggleHeadCoverage(ServerPlayer player) {
        Bond bond = BONDS.get(player.m_20148_());
        if (bond == null || isFsangSymbioteSuitActive(player)
                || HEAD_MODES.containsKey(player.m_20148_())
                || ROAMING_MODES.contains(player.m_20148_())
                || FULL_TENDRIL_MODES.contains(player.m_20148_())) return;
        Entity rawHost = find(player.m_20194_(), bond.hostId());
        if (!(rawHost instanceof LivingEntity host) || !host.m_6084_()) return;
        // remove() returns true when coverage was on. This flips the state, and the UUID is
        // re-added only when turning it on.
        boolean active = !HEAD_COVERAGE_CONTROLLERS.remove(player.m_20148_());
        if (active) HEAD_COVERAGE_CONTROLLERS.add(player.m_20148_());
        // A null morph falls back to "venom". Otherwise one trailing "_symbiote" is stripped, for
        // example "foo_symbiote" becomes "foo".
        String slug = bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HeadCoverageStatePacket state = new HeadCoverageStatePacket(host.m_19879_(), active, slug, Symbioses.colorOfSlug(slug));
        // Send to everyone tracking the host, then to the controlling player separately. That
        // player may not be among the host's trackers.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), state);
        channel.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    /**
     * This scans every bond on each call. It runs for every effect application and every player
     * tick, so cost grows with the number of bonds.
     */
    private static boolean hostHasHeadCoverage(UUID hostId) {
        return BONDS.entrySet().stream().anyMatch(entry -> entry.getValue().hostId().equals(hostId)
                && HEAD_COVERAGE_CONTROLLERS.contains(entry.getKey()));
    }

    @SubscribeEvent
    public static void protectCoveredHostHead(MobEffectEvent.Applicable event) {
        // The host UUID is compared against bond hosts, not against the controlling players.
        if (event.getEntity().m_9236_().f_46443_ || !hostHasHeadCoverage(event.getEntity().m_20148_())) return;
        // Only HARMFUL effects are refused. Beneficial and neutral effects still apply to a
        // covered host.
        if (event.getEffectInstance().m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void protectCoveredHostAir(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, so the value set below is what stands after this player's
        // tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !hostHasHeadCoverage(event.player.m_20148_())) return;
        event.player.m_20301_(event.player.m_6062_());
    }

    public record HostHealPacket() {
        static void encode(HostHealPacket packet, FriendlyByteBuf buffer) {
        }
        static HostHealPacket decode(FriendlyByteBuf buffer) {
            return new HostHealPacket();
        }
        static void handle(HostHealPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> healHost(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    public static void sendHostHeal() {
        // Before the channel is set up, the request is dropped rather than sent.
        if (channel != null) sendToServerSafely(new HostHealPacket());
    }

    public static void sendNativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left, boolean right) {
        if (channel != null) {
            sendToServerSafely(new NativeClimbInputPacket(up, down, forward, back, left, right));
        }
    }

    public static void sendHeadChomp() {
        if (channel != null) sendToServerSafely(new HeadChompPacket());
    }

    private static void loadPrivateCuriosSnapshot(ListTag snapshot, ICuriosItemHandler target) {
        target.loadInventory(snapshot.m_6426_());
    }

    private static void savePrivateCuriosSnapshot(ServerPlayer player, ICuriosItemHandler source) {
        ListTag snapshot = source.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        // The map copy is in memory only. The copy in persistent data is stored with the player,
        // so the backup is still there after a reload.
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void backupPrivateCuriosSnapshot(ServerPlayer player, ICuriosItemHandler source) {
        ListTag snapshot = source.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void saveShapeCuriosSnapshot(ServerPlayer player, ICuriosItemHandler source) {
        ListTag snapshot = source.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void restoreHostLanternRingSlots(CompoundTag snapshot, ICuriosItemHandler target) {
        target.getStacksHandler("lantern_rings").ifPresent(handler -> {
            // Deserialize and update only when the stored slots differ from the current ones. This
            // avoids a needless update call every time it runs.
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    private static void backupHostLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> ADAPTIVE_HOST_LANTERN_RING_BACKUPS.put(
                player.m_20148_(), handler.serializeNBT().m_6426_()));
    }

    private static void restoreLanternRingSlots(CompoundTag snapshot, ICuriosItemHandler target) {
        target.getStacksHandler("lantern_rings").ifPresent(handler -> {
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    /**
     * Copies the lantern ring slots from another Curios inventory onto this player's own. Nothing
     * happens unless both sides have that slot type.
     */
    private static void mirrorLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> CuriosApi.getCuriosInventory(player)
                .ifPresent(target -> copyLanternRingSlots(handler, target)));
    }

    private static void copyLanternRingSlots(ICurioStacksHandler source, ICuriosItemHandler target) {
        target.getStacksHandler("lantern_rings").ifPresent(handler -> {
            CompoundTag snapshot = source.serializeNBT();
            // Same check as the restores: the target is rewritten and updated only when its
            // contents differ from the source.
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    private static void backupLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> ADAPTIVE_LANTERN_RING_BACKUPS.put(
                player.m_20148_(), handler.serializeNBT().m_6426_()));
    }

    /**
     * Returns false when the handler has no "lantern_rings" slot type.
     */
    private static Boolean containsLanternRing(ICuriosItemHandler source) {
        return source.getStacksHandler("lantern_rings").map(handler -> {
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                ItemStack stack = handler.getStacks().getStackInSlot(slot);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // Matches any item in that namespace whose path contains the text, not only one
                // exact id.
                if (id != null && id.m_135827_().equals("a_new_corps") && id.m_135815_().contains("greenlanternring")) return true;
            }
            return false;
        }).orElse(false);
    }

    public record ControlPacket(boolean forward, boolean back, boolean left, boolean right, boolean jump,
                                boolean sneak, boolean sprint, boolean attack, boolean use,
                                float mouseDX, float mouseDY, float viewYaw, float viewPitch,
                                boolean adaptiveFlying, float flightX, float flightY, float flightZ) {
        /**
         * An all-false, all-zero input, usable wherever no control input applies.
         */
        public static final ControlPacket IDLE =
                new ControlPacket(false, false, false, false, false, false, false,
                        false, false, 0.0F, 0.0F, 0.0F, 0.0F, false, 0.0F, 0.0F, 0.0F);

        /**
         * Field order here is the wire format: nine booleans, four floats, one boolean, then three
         * floats. decode must read in exactly this order, or every later field shifts.
         */
        static void encode(ControlPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.forward);
            buffer.writeBoolean(packet.back);
            buffer.writeBoolean(packet.left);
            buffer.writeBoolean(packet.right);
            buffer.writeBoolean(packet.jump);
            buffer.writeBoolean(packet.sneak);
            buffer.writeBoolean(packet.sprint);
            buffer.writeBoolean(packet.attack);
            buffer.writeBoolean(packet.use);

            buffer.writeFloat(packet.mouseDX);
            buffer.writeFloat(packet.mouseDY);
            buffer.writeFloat(packet.viewYaw);
            buffer.writeFloat(packet.viewPitch);
            buffer.writeBoolean(packet.adaptiveFlying);
            buffer.writeFloat(packet.flightX);
            buffer.writeFloat(packet.flightY);
            buffer.writeFloat(packet.flightZ);
        }

        /**
         * Must mirror encode one-for-one. Adding a field means adding it at the same position in
         * both methods.
         */
        static ControlPacket decode(FriendlyByteBuf buffer) {
            return new ControlPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readFloat(),
                    buffer.readFloat(), buffer.readFloat());
        }

        static void handle(ControlPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> receiveControls(player, packet));
            ctx.setPacketHandled(true);
        }
    }

    public record EvokerAbilityPacket(int ability) {
        static void encode(EvokerAbilityPacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.ability);
        }

        static EvokerAbilityPacket decode(FriendlyByteBuf buffer) {
            return new EvokerAbilityPacket(buffer.m_130242_());
        }

        static void handle(EvokerAbilityPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> castEvokerAbility(player, message.ability));
            ctx.setPacketHandled(true);
        }
    }

    public record FlightVisualPacket(int hostEntityId, boolean active, float boost, boolean moving) {
        static void encode(FlightVisualPacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.hostEntityId);
            buffer.writeBoolean(message.active);
            buffer.writeFloat(message.boost);
            buffer.writeBoolean(message.moving);
        }

        static FlightVisualPacket decode(FriendlyByteBuf buffer) {
            return new FlightVisualPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.readFloat(),
                    buffer.readBoolean());
        }

        static void handle(FlightVisualPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                Minecraft mc = Minecraft.m_91087_();
                // When f_91073_ is null the entity lookup is skipped, but the remote flight visual
                // below is still updated.
                if (mc.f_91073_ != null) {
                    Entity entity = mc.f_91073_.m_6815_(message.hostEntityId);
                    // Entities that are not a PalladiumPlayerExtension, or ids that resolve to
                    // nothing, leave the flight boost untouched.
                    if (entity instanceof PalladiumPlayerExtension extension)
                        extension.palladium$getFlightHandler().flightBoost =
                                message.active ? message.moving ? Math.max(message.boost, 1.01F) : message.boost : 0.0F;
                }
                // Runs whether or not the entity was found, so the client-side visual always
                // tracks the latest message.
                SymbiosesClient.setRemoteFlightVisual(message.active, message.boost, message.moving);
            });
            ctx.setPacketHandled(true);
        }
    }

    public record FullBodyStatePacket(boolean active, boolean controllerRole, int controllerEntityId,
                                      boolean suppressHost, boolean horseVisual, int horseTint) {
        public FullBodyStatePacket(boolean active, boolean controllerRole, int controllerEntityId,
                                   boolean suppressHost) {
            // Shorthand for states without the horse visual: horseVisual is false and horseTint is
            // 0.
            this(active, controllerRole, controllerEntityId, suppressHost, false, 0);
        }

        static void encode(FullBodyStatePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.active);
            buffer.writeBoolean(message.controllerRole);
            buffer.writeInt(message.controllerEntityId);
            buffer.writeBoolean(message.suppressHost);
            buffer.writeBoolean(message.horseVisual);
            buffer.writeInt(message.horseTint);
        }

        static FullBodyStatePacket decode(FriendlyByteBuf buffer) {
            // Reads in the order encode writes: boolean, boolean, int, boolean, boolean, int.
            return new FullBodyStatePacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readInt(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readInt());
        }

        static void handle(FullBodyStatePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setFullBodyState(message.active, message.controllerRole,
                    message.controllerEntityId, message.suppressHost, message.horseVisual, message.horseTint));
            ctx.setPacketHandled(true);
        }
    }

    public record HorseSuitStatePacket(int controllerEntityId, int horseEntityId, boolean active, int tint,
                                       boolean untinted, boolean moving, boolean sprinting, boolean riderMotion,
                                       float initialHorseYaw) {
        static void encode(HorseSuitStatePacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.controllerEntityId);
            buffer.m_130130_(message.horseEntityId);
            buffer.writeBoolean(message.active);
            buffer.writeInt(message.tint);
            buffer.writeBoolean(message.untinted);
            buffer.writeBoolean(message.moving);
            buffer.writeBoolean(message.sprinting);
            buffer.writeBoolean(message.riderMotion);
            buffer.writeFloat(message.initialHorseYaw);
        }

        static HorseSuitStatePacket decode(FriendlyByteBuf buffer) {
            // Two m_130242_ reads first, for controller then horse, matching the two m_130130_
            // writes in encode.
            return new HorseSuitStatePacket(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                    buffer.readInt(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readFloat());
        }

        static void handle(HorseSuitStatePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHorseSuitState(message.controllerEntityId,
                    message.horseEntityId, message.active, message.tint, message.untinted,
                    message.moving, message.sprinting, message.riderMotion, message.initialHorseYaw));
            ctx.setPacketHandled(true);
        }
    }

    public record HorseKickOffPacket() {
        static void encode(HorseKickOffPacket message, FriendlyByteBuf buffer) {
        }

        static HorseKickOffPacket decode(FriendlyByteBuf buffer) {
            return new HorseKickOffPacket();
        }

        static void handle(HorseKickOffPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> {
                    Bond bond = BONDS.get(player.m_20148_());
                    // find receives the server from the sender, so the host is looked up on the
                    // server side.
                    Entity host = bond == null ? null : find(player.m_20194_(), bond.hostId());
                    // Ignored unless the sender's bonded host resolves to a Horse that is a full
                    // symbiote host. A missing bond gives a null host, which fails the instanceof.
                    if (!(host instanceof Horse horse) || !FULL_SYMBIOTE_HOSTS.contains(horse.m_20148_()))
                        return;
                    // Throw every rider backwards, away from where the controller is looking, and slightly up.
                    Vec3 launch = player.m_20154_().m_82542_(-0.45D, 0.0D, -0.45D).m_82520_(0.0D, 0.28D, 0.0D);
                    // Iterates over a copy so the loop does not depend on the live passenger list
                    // staying unchanged while each passenger is handled.
                    for (Entity passenger : new ArrayList<>(horse.m_20197_())) {
                        passenger.m_8127_();
                        passenger.m_20256_(launch);
                        passenger.f_19864_ = true;
                    }
                });
            ctx.setPacketHandled(true);
        }
    }

    public record FullTendrilActionPacket(int action, int entityId) {
        static void encode(FullTendrilActionPacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.action);
            buffer.m_130130_(message.entityId);
        }

        static FullTendrilActionPacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilActionPacket(buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(FullTendrilActionPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> receiveFullTendrilAction(player, message));
            ctx.setPacketHandled(true);
        }
    }

    public record FullTendrilLengthPacket(int percent) {
        static void encode(FullTendrilLengthPacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.percent);
        }

        static FullTendrilLengthPacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilLengthPacket(buffer.m_130242_());
        }

        static void handle(FullTendrilLengthPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> {
                    // Lengths sent while tendril mode is off are dropped rather than stored.
                    if (FULL_TENDRIL_MODES.contains(player.m_20148_()))
                        FULL_TENDRIL_LENGTHS.put(player.m_20148_(), Mth.m_14045_(message.percent, 0, 100));
                });
            ctx.setPacketHandled(true);
        }
    }

    public record FullTendrilMinePacket(boolean active, BlockPos pos) {
        static void encode(FullTendrilMinePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.active);
            buffer.m_130064_(message.pos);
        }

        static FullTendrilMinePacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilMinePacket(buffer.readBoolean(), buffer.m_130135_());
        }

        static void handle(FullTendrilMinePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> {
                    // A stop request is always honoured, with no bond, mode or reach check, so
                    // mining and the tendril can be cleared even after the bond is gone.
                    if (!message.active) {
                        clearMining(player);
                        clearFullSuitTendril(player, player);
                        return;
                    }
                    Bond bond = BONDS.get(player.m_20148_());
                    // With no bond the host stays null and the check below rejects the request.
                    Entity host = bond == null ? null : find(player.m_20194_(), bond.hostId());
                    // Every condition must hold before any block is touched. Tendril mode must be
                    // on, the bond's host must resolve and be a full symbiote host, and the target
                    // must lie within the limit. The limit is fullTendrilReach squared, so a reach
                    // of 6 gives a threshold of 36.
                    if (!FULL_TENDRIL_MODES.contains(player.m_20148_()) || host == null || !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_()) || player.m_20238_(Vec3.m_82512_(message.pos)) > fullTendrilReach(player) * fullTendrilReach(player))
                        return;
                    minePlayerBlock(player, player, message.pos);
                    sendFullSuitTendril(player, player, Vec3.m_82512_(message.pos), -1, true);
                });
            ctx.setPacketHandled(true);
        }
    }

    public record FullTendrilModeTogglePacket() {
        static void encode(FullTendrilModeTogglePacket message, FriendlyByteBuf buffer) {
        }

        static FullTendrilModeTogglePacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilModeTogglePacket();
        }

        static void handle(FullTendrilModeTogglePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> toggleFullTendrilMode(player));
            ctx.setPacketHandled(true);
        }
    }

    public record HostSwitchTargetPacket(int entityId) {
        static void encode(HostSwitchTargetPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
        }

        static HostSwitchTargetPacket decode(FriendlyByteBuf buffer) {
            return new HostSwitchTargetPacket(buffer.m_130242_());
        }

        static void handle(HostSwitchTargetPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            var sender = ctx.getSender();
            if (sender != null) ctx.enqueueWork(() -> switchHost(sender, packet.entityId));
            ctx.setPacketHandled(true);
        }
    }

    public record HostResistanceClickPacket() {
        static void encode(HostResistanceClickPacket packet, FriendlyByteBuf buffer) {
        }

        static HostResistanceClickPacket decode(FriendlyByteBuf buffer) {
            return new HostResistanceClickPacket();
        }

        static void handle(HostResistanceClickPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            var sender = ctx.getSender();
            if (sender != null) ctx.enqueueWork(() -> receiveHostResistanceClick(sender));
            ctx.setPacketHandled(true);
        }
    }

    public record HostSwitchHandPacket() {
        static void encode(HostSwitchHandPacket packet, FriendlyByteBuf buffer) {
        }

        static HostSwitchHandPacket decode(FriendlyByteBuf buffer) {
            return new HostSwitchHandPacket();
        }

        static void handle(HostSwitchHandPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            var sender = ctx.getSender();
            if (sender != null) ctx.enqueueWork(() -> toggleHostSwitchHand(sender));
            ctx.setPacketHandled(true);
        }
    }

    public record HostStatePacket(List<ItemStack> hotbar, int selected, int food, float attackStrength) {
        static void encode(HostStatePacket packet, FriendlyByteBuf buffer) {
            // The count is written before the stacks so decode knows how many to read.
            buffer.m_130130_(packet.hotbar.size());
            packet.hotbar.forEach(buffer::m_130055_);
            buffer.m_130130_(packet.selected);
            buffer.m_130130_(packet.food);
            buffer.writeFloat(packet.attackStrength);
        }

        static HostStatePacket decode(FriendlyByteBuf buffer) {
            int size = buffer.m_130242_();
            // Decoding rejects any count outside 0 to 9 by throwing, so the encoder must never
            // send more than nine stacks.
            if (size < 0 || size > 9) {
                throw new IllegalArgumentException("Invalid Symbioses host hotbar size: " + size);
            }
            // After padding the list always has exactly nine entries. For example, a count of 3
            // gives three decoded stacks followed by six empty ones.
            List<ItemStack> hotbar = new ArrayList<>(9);
            for (int i = 0; i < size; i++) {
                hotbar.add(buffer.m_130267_());
            }
            // pad to a full hotbar with empty stacks
            while (hotbar.size() < 9) {
                hotbar.add(ItemStack.f_41583_);
            }
            // selected, food and attackStrength follow the hotbar in the buffer, so they can only
            // be read after all stacks are consumed.
            return new HostStatePacket(hotbar, buffer.m_130242_(), buffer.m_130242_(), buffer.readFloat());
        }

        static void handle(HostStatePacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.updateHostState(packet.hotbar, packet.selected, packet.food, packet.attackStrength));
            ctx.setPacketHandled(true);
        }
    }

    public record FullTendrilPlacePacket(BlockPos pos, Direction face, Vec3 hit) {
        static void encode(FullTendrilPlacePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.m_130068_(packet.face);
            buffer.writeDouble(packet.hit.f_82479_);
            buffer.writeDouble(packet.hit.f_82480_);
            buffer.writeDouble(packet.hit.f_82481_);
        }

        static FullTendrilPlacePacket decode(FriendlyByteBuf buffer) {
            // The coordinates are read as x, y, z, matching the three writeDouble calls in encode.
            return new FullTendrilPlacePacket(buffer.m_130135_(), buffer.m_130066_(Direction.class),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }

        static void handle(FullTendrilPlacePacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            var sender = ctx.getSender();
            if (sender != null) {
                ctx.enqueueWork(() -> {
                    // All preconditions are re-checked on the server. The sender must be in full
                    // tendril mode, hold a BlockItem in the main hand, and have a bond. Otherwise
                    // the packet is ignored silently.
                    if (!FULL_TENDRIL_MODES.contains(sender.m_20148_()) || !(sender.m_21205_().m_41720_() instanceof BlockItem) ||
                            BONDS.get(sender.m_20148_()) == null) {
                        return;
                    }
                    // The host is looked up by the bond's hostId. If it cannot be found, or it is
                    // not a full symbiote host, placement is refused.
                    var host = find(sender.m_20194_(), BONDS.get(sender.m_20148_()).hostId());
                    if (host == null || !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                        return;
                    }
                    // Squared distances are compared to avoid a square root. For example, a reach
                    // of 5 allows any distance squared up to 25, measured to the block centre.
                    if (sender.m_20238_(Vec3.m_82512_(packet.pos)) > fullTendrilReach(sender) * fullTendrilReach(sender)) {
                        return;
                    }
                    // The hit data comes from the client as is. Only the reach check above limits
                    // where it may point.
                    var hit = new BlockHitResult(packet.hit, packet.face, packet.pos, false);
                    // Placement uses the sender's own level, main-hand stack and hand, so it acts
                    // as the sender's right click on that face.
                    sender.f_8941_.m_7179_(sender, sender.m_9236_(), sender.m_21205_(),
                            InteractionHand.MAIN_HAND, hit);
                    // This runs only after the placement call, and only when every check above has
                    // passed.
                    sendFullSuitTendril(sender, sender, packet.hit, 260, false);
                });
            }
            ctx.setPacketHandled(true);
        }
    }

    public record HalfFaceStatePacket(int controllerEntityId, int hostEntityId, boolean active, String symbioteSlug) {
        static void encode(HalfFaceStatePacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.controllerEntityId);
            buf.writeInt(pkt.hostEntityId);
            buf.writeBoolean(pkt.active);
            // The 64 limit here must match the one in decode. A longer slug fails on one side or
            // the other.
            buf.m_130072_(pkt.symbioteSlug, 64);
        }

        static HalfFaceStatePacket decode(FriendlyByteBuf buf) {
            return new HalfFaceStatePacket(buf.readInt(), buf.readInt(), buf.readBoolean(), buf.m_130136_(64));
        }

        static void handle(HalfFaceStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            context.enqueueWork(() -> SymbiosesClient.setHalfFaceState(pkt.controllerEntityId, pkt.hostEntityId, pkt.active, pkt.symbioteSlug));
            context.setPacketHandled(true);
        }
    }

    public record HalfFaceTogglePacket() {
        static void encode(HalfFaceTogglePacket pkt, FriendlyByteBuf buf) { }
        static HalfFaceTogglePacket decode(FriendlyByteBuf buf) { return new HalfFaceTogglePacket(); }
        static void handle(HalfFaceTogglePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleHalfFace(sender));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server packet carrying six climb keys as one boolean each, six bytes in all.
     * Encode and decode must keep the order up, down, forward, back, left, right, or keys arrive
     * swapped.
     */
    public record NativeClimbInputPacket(boolean up, boolean down, boolean forward, boolean back, boolean left,
                                         boolean right) {
        static void encode(NativeClimbInputPacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.up);
            buf.writeBoolean(packet.down);
            buf.writeBoolean(packet.forward);
            buf.writeBoolean(packet.back);
            buf.writeBoolean(packet.left);
            buf.writeBoolean(packet.right);
        }

        /**
         * Argument order matches the read order, which matches the write order in encode.
         */
        static NativeClimbInputPacket decode(FriendlyByteBuf buf) {
            return new NativeClimbInputPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }

        /**
         * Stores the keys only for a sender that passes isNativeSymbiotePlayer when the work runs.
         * Packets from anyone else are dropped without effect.
         */
        static void handle(NativeClimbInputPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            // getSender is null when the packet did not come from a server-side player connection,
            // so there is no one to record keys for.
            if (player != null) {
                ctx.enqueueWork(() -> {
                    // Checked inside the queued work, not at receipt, so the check sees player
                    // state as of the tick that applies the input.
                    if (isNativeSymbiotePlayer(player)) {
                        // A newer packet replaces the older entry outright. The stamp is the
                        // server tick at processing time, not the time the client sent it.
                        NATIVE_CLIMB_INPUTS.put(player.m_20148_(),
                                new NativeClimbInput(packet.up, packet.down, packet.forward, packet.back,
                                        packet.left, packet.right, player.m_20194_().m_129921_()));
                    }
                });
            }
            // Marked handled on every path, including a null sender and a non-symbiote player, so
            // the packet is never reported as unhandled.
            ctx.setPacketHandled(true);
        }
    }

    public record RoamingModeTogglePacket() {
        static void encode(RoamingModeTogglePacket packet, FriendlyByteBuf buf) {
        }

        static RoamingModeTogglePacket decode(FriendlyByteBuf buf) {
            return new RoamingModeTogglePacket();
        }

        static void handle(RoamingModeTogglePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> toggleRoamingMode(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    public record ArachnidUniqueTogglePacket() {
        static void encode(ArachnidUniqueTogglePacket packet, FriendlyByteBuf buf) {
        }

        static ArachnidUniqueTogglePacket decode(FriendlyByteBuf buf) {
            return new ArachnidUniqueTogglePacket();
        }

        static void handle(ArachnidUniqueTogglePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> toggleArachnidUnique(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Slot is written as one byte and read unsigned. A slot outside 0 to 255 arrives as its low
     * byte, for example 257 as 1 and -1 as 255.
     */
    public record SelectedSlotPacket(int slot) {
        static void encode(SelectedSlotPacket packet, FriendlyByteBuf buf) {
            buf.writeByte(packet.slot);
        }

        static SelectedSlotPacket decode(FriendlyByteBuf buf) {
            return new SelectedSlotPacket(buf.readUnsignedByte());
        }

        static void handle(SelectedSlotPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> receiveSelectedSlot(player, packet.slot));
            }
            ctx.setPacketHandled(true);
        }
    }

    public record RoamingHeldItemPacket(boolean showing) {
        static void encode(RoamingHeldItemPacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.showing);
        }

        static RoamingHeldItemPacket decode(FriendlyByteBuf buf) {
            return new RoamingHeldItemPacket(buf.readBoolean());
        }

        static void handle(RoamingHeldItemPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> {
                    // Ignored unless the sender is currently in roaming mode.
                    if (!ROAMING_MODES.contains(player.m_20148_())) {
                        return;
                    }
                    // A hide request, or the second check on the player's held stack, clears the
                    // tendril instead of sending a visual.
                    if (!packet.showing || player.m_21205_().m_41619_()) {
                        // The player may have no bond, in which case host is null and
                        // clearRoamingTendril receives null.
                        Bond bond = BONDS.get(player.m_20148_());
                        Entity host = bond == null ? null : find(
                                player.m_20194_(), bond.hostId());
                        clearRoamingTendril(player, host);
                        return;
                    }
                    sendRoamingHeldItemVisual(player);
                });
            }
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client tendril animation. Encode and decode order: host id, three target doubles,
     * three tipLook doubles, color, travelMs, holdMs, item, swinging.
     */
    public record RoamingTendrilPacket(int hostEntityId, Vec3 target, Vec3 tipLook, int color,
                                       int travelMs, int holdMs,
                                       ItemStack heldItem, boolean swinging) {
        static void encode(RoamingTendrilPacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.hostEntityId);
            // Each vector goes out as three doubles, x then y then z, 24 bytes per vector. Decode
            // rebuilds them in the same order.
            buf.writeDouble(packet.target.f_82479_);
            buf.writeDouble(packet.target.f_82480_);
            buf.writeDouble(packet.target.f_82481_);
            buf.writeDouble(packet.tipLook.f_82479_);
            buf.writeDouble(packet.tipLook.f_82480_);
            buf.writeDouble(packet.tipLook.f_82481_);
            // Color uses a fixed four-byte int. travelMs and holdMs use the same writer as the
            // entity id, and decode mirrors each choice field by field.
            buf.writeInt(packet.color);
            buf.m_130130_(packet.travelMs);
            buf.m_130130_(packet.holdMs);
            buf.m_130055_(packet.heldItem);
            buf.writeBoolean(packet.swinging);
        }

        /**
         * The argument order here fixes the read order, so it must track encode exactly.
         */
        static RoamingTendrilPacket decode(FriendlyByteBuf buf) {
            return new RoamingTendrilPacket(buf.m_130242_(), new Vec3(
                    buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readInt(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130267_(), buf.readBoolean());
        }

        static void handle(RoamingTendrilPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.showRoamingTendril(packet.hostEntityId,
                    packet.target, packet.tipLook, packet.color, packet.travelMs,
                    packet.holdMs, packet.heldItem, packet.swinging));
            ctx.setPacketHandled(true);
        }
    }
}
