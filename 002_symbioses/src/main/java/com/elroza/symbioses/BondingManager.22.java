package com.elroza.symbioses;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Long> FULL_TENDRIL_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, TendrilCarriedBlock> TENDRIL_CARRIED_BLOCKS = new HashMap<>();
    private static final Map<UUID, RoamingMineState> ROAMING_MINES = new HashMap<>();
    private static final Map<UUID, RoamingItemState> ROAMING_ITEMS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_GRAB_HEARTBEATS = new HashMap<>();
    private static final Map<UUID, Boolean> TENDRIL_HELD_NO_GRAVITY = new HashMap<>();
    private static final Map<UUID, Boolean> TENDRIL_HELD_NO_PHYSICS = new HashMap<>();

    private static SimpleChannel channel;

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
                        float originalPitch) {

    }

    public record TendrilBlockCarryPacket(BlockPos pos, Direction face) {
        static void encode(TendrilBlockCarryPacket p, net.minecraft.network.FriendlyByteBuf b) {
            b.m_130064_(p.pos);
            b.m_130068_(p.face);
        }

        static TendrilBlockCarryPacket decode(net.minecraft.network.FriendlyByteBuf b) {
            return new TendrilBlockCarryPacket(b.m_130135_(), b.m_130066_(Direction.class));
        }

        static void handle(TendrilBlockCarryPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() -> receiveTendrilBlockCarry(player, p));
            }
            context.setPacketHandled(true);
        }
    }

    private record TendrilCarriedBlock(ResourceKey<Level> dimension, BlockPos source, BlockState state,
                                       CompoundTag blockEntityData, ItemStack visualItem) {

    }

    public record RoamingItemPacket(int entityId) {
        static void encode(RoamingItemPacket p, FriendlyByteBuf b) {
            b.m_130130_(p.entityId);
        }

        static RoamingItemPacket decode(FriendlyByteBuf b) {
            return new RoamingItemPacket(b.m_130242_());
        }

        static void handle(RoamingItemPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() -> receiveRoamingItem(player, p.entityId));
            }
            context.setPacketHandled(true);
        }
    }

    private record RoamingItemState(UUID itemId, long finishTick) {
    }

    public record RoamingMinePacket(boolean active, BlockPos target) {
        static void encode(RoamingMinePacket p, net.minecraft.network.FriendlyByteBuf b) {
            b.writeBoolean(p.active);
            if (p.active) b.m_130064_(p.target);
        }

        static RoamingMinePacket decode(net.minecraft.network.FriendlyByteBuf b) {
            boolean active = b.readBoolean();
            return new RoamingMinePacket(active, active ? b.m_130135_() : BlockPos.f_121853_);
        }

        static void handle(RoamingMinePacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) context.enqueueWork(() -> receiveRoamingMine(player, p));
            context.setPacketHandled(true);
        }
    }

    private record RoamingMineState(BlockPos target, long arrivalTick, long lastPacketTick) {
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

        TendrilCarriedBlock carrying = TENDRIL_CARRIED_BLOCKS.get(controller.m_20148_());
        if (carrying == null) pickUpTendrilBlock(controller, host, clicked, fullSuit);
        else {
            // The carried block goes onto the clicked face
            BlockPos target = clicked.m_121945_(packet.face()).m_7949_();
            if (controller.m_20238_(Vec3.m_82512_(target)) <= reach * reach) {
                placeTendrilBlock(controller, host, target, fullSuit, carrying);
            }
        }
    }

    /**
     * Any entity the controller holds is released first, so a controller never holds an entity and
     * a block at once. The block entity data is read before the block is replaced with air; after
     * that it would be gone.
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

}
