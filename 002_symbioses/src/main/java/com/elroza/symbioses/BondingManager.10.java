package com.elroza.symbioses;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();
    private static final Map<UUID, UUID> NATIVE_SYMBIOTE_BODIES = new HashMap<>();
    private static final Map<UUID, VoiceRoute> VOICE_ROUTES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_HALF_FACE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, RoamingMineState> ROAMING_MINES = new HashMap<>();
    private static final Map<UUID, BlockPos> ROAMING_INTERACTION_TARGETS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_INTERACTION_DEADLINES = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Set<UUID> ROAMING_LATCHED_TENDRILS = new HashSet<>();
    private static final Map<UUID, MeteorTrap> METEOR_TRAPS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_TRANSFORMS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_REVERTS = new HashMap<>();
    private static final ResourceLocation MYSTERIOUS_BLOCK = new ResourceLocation("fsang", "symbiote_block");
    private static final ResourceLocation SYMBIOTE_METEOR = new ResourceLocation("fsang", "meteor_symbiote");
    private static final Set<UUID> POSSESSED_PLAYERS = ConcurrentHashMap.newKeySet();
    private static SimpleChannel channel;

    /**
     * This is a snapshot of the controller's flags, morph and start position taken when the bond
     * begins. restore writes it back.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

    public record CameraPacket(int entityId, boolean zombie) {
        /**
         * The write order must match decode exactly.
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
            // The client camera update is queued to run as main-thread work rather than on the
            // network thread.
            context.enqueueWork(() -> SymbiosesClient.setBondCamera(packet.entityId, packet.zombie));
            context.setPacketHandled(true);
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

    /**
     * These flags hold the player's values from before trapping, restored on release.
     */
    private static record MeteorTrap(ResourceKey<Level> dimension, BlockPos block, boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics) {}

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

    private static void tickMeteorTraps(net.minecraft.server.MinecraftServer server) {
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

    private static void releaseMeteorTrap(net.minecraft.server.MinecraftServer server, UUID playerId) {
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
            player.m_6885_();
        }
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
}
