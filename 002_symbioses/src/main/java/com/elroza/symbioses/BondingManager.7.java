package com.elroza.symbioses;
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Set<UUID> PRIVATE_VOICE_SPEAKERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, RejoinMorphRecovery> PENDING_REJOIN_MORPHS = new HashMap<>();
    private static SimpleChannel channel;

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
            float originalPitch
    ) {
    }

    private record NativeClimbContact(Direction surface, BlockPos block) {
    }

    private record NativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left, boolean right, long receivedTick) {
        private static final NativeClimbInput IDLE = new NativeClimbInput(false, false, false, false, false, false, Long.MIN_VALUE);
    }

    private record NativeClimbState(Direction surface, BlockPos block) {
    }

    public record NativeClimbStatePacket(boolean attached) {
        static void encode(NativeClimbStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.attached);
        }

        static NativeClimbStatePacket decode(FriendlyByteBuf buffer) {
            return new NativeClimbStatePacket(buffer.readBoolean());
        }

        static void handle(NativeClimbStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            var context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setNativeClimbAttached(packet.attached));
            context.setPacketHandled(true);
        }
    }

    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    private static final Map<UUID, NativeClimbState> NATIVE_CLIMB_STATES = new HashMap<>();

    private record RejoinMorphRecovery(ResourceLocation morphId, long readyTick, int repairsRemaining) {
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
        // The false packet goes out only when this tick started attached, so players who never
        // attached are sent nothing.
        boolean stillAttached = state != null && isStillOnClimbSurface(player, state);
        if (!stillAttached) {
            player.m_20242_(false);
            player.f_19794_ = false;
            var releaseMotion = player.m_20184_();
            player.m_20334_(releaseMotion.f_82479_, Math.min(0.0, releaseMotion.f_82480_), releaseMotion.f_82481_);
            player.f_19789_ = 0f;
            NATIVE_CLIMB_STATES.remove(player.m_20148_());
            if (wasAttached) {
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
     * Releases when the block has lost its collision or the player is more than 0.5 from the face
     * being held. For an EAST wall at block X 5 the face is at 5.0, so x 4.69 is 0.31 away and
     * stays attached.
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
        return distance <= 0.5;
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
}
