package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

/**
 * Shared bond state for all players lives in static collections here, next to the packet records
 * that change it or report it. The annotation subscribes the class to the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * A plain HashMap, unlike the two sets below. Every read shown here runs inside enqueueWork,
     * so it happens on the game thread and not on the network thread.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    /**
     * Concurrent sets, so membership checks are safe from any thread.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    /**
     * One entry per bond. It records the controller's entity flags, dimension, position and view
     * angles alongside the host and morph, all taken at bonding time.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics,
                        ResourceLocation morphId, ItemStack zombieMainHand, ResourceKey<Level> originalDimension,
                        Vec3 originalPosition, float originalYaw, float originalPitch) {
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

    public record InventorySuitUpSwitchPacket() {
        static void encode(InventorySuitUpSwitchPacket packet, FriendlyByteBuf buffer) {
        }

        static InventorySuitUpSwitchPacket decode(FriendlyByteBuf buffer) {
            return new InventorySuitUpSwitchPacket();
        }

        static void handle(InventorySuitUpSwitchPacket packet, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleInventorySuitUpSwitch(sender));
            context.setPacketHandled(true);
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

    public record HostResistanceStatePacket(int amount, boolean takeover, boolean reset) {
        static void encode(HostResistanceStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount);
            buffer.writeBoolean(packet.takeover);
            buffer.writeBoolean(packet.reset);
        }

        static HostResistanceStatePacket decode(FriendlyByteBuf buffer) {
            return new HostResistanceStatePacket(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(HostResistanceStatePacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHostResistance(packet.amount, packet.takeover, packet.reset));
            ctx.setPacketHandled(true);
        }
    }

    public record HostHealPacket() {
        static void encode(HostHealPacket packet, FriendlyByteBuf buffer) { }
        static HostHealPacket decode(FriendlyByteBuf buffer) { return new HostHealPacket(); }
        static void handle(HostHealPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            var sender = ctx.getSender();
            if (sender != null) ctx.enqueueWork(() -> healHost(sender));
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

    public record HostPossessedPacket(boolean possessed, int controllerEntityId) {
        static void encode(HostPossessedPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.possessed);
            buffer.writeInt(packet.controllerEntityId);
        }

        static HostPossessedPacket decode(FriendlyByteBuf buffer) {
            return new HostPossessedPacket(buffer.readBoolean(), buffer.readInt());
        }

        static void handle(HostPossessedPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setBeingPossessed(packet.possessed, packet.controllerEntityId));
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

    public record FullTendrilStatePacket(boolean active, int lengthPercent, boolean carnage) {
        static void encode(FullTendrilStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.active);
            buffer.m_130130_(packet.lengthPercent);
            buffer.writeBoolean(packet.carnage);
        }

        static FullTendrilStatePacket decode(FriendlyByteBuf buffer) {
            return new FullTendrilStatePacket(buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(FullTendrilStatePacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setFullTendrilMode(packet.active, packet.lengthPercent, packet.carnage));
            ctx.setPacketHandled(true);
        }
    }

    public record HiddenControllerRenderPacket(int entityId, boolean hidden) {
        static void encode(HiddenControllerRenderPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            buffer.writeBoolean(packet.hidden);
        }

        static HiddenControllerRenderPacket decode(FriendlyByteBuf buffer) {
            return new HiddenControllerRenderPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(HiddenControllerRenderPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setControllerRenderHidden(packet.entityId, packet.hidden));
            ctx.setPacketHandled(true);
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

    public record HostIntegrityPacket(int integrity) {
        static void encode(HostIntegrityPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.integrity);
        }
        static HostIntegrityPacket decode(FriendlyByteBuf buffer) {
            return new HostIntegrityPacket(buffer.m_130242_());
        }
        static void handle(HostIntegrityPacket packet, Supplier<NetworkEvent.Context> context) {
            var ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHostIntegrity(packet.integrity));
            ctx.setPacketHandled(true);
        }
    }

    public record HalfFaceStatePacket(int controllerId, int hostId, boolean active, String symbioteSlug) {
        static void encode(HalfFaceStatePacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.controllerId);
            buf.writeInt(pkt.hostId);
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
            context.enqueueWork(() -> SymbiosesClient.setHalfFaceState(pkt.controllerId, pkt.hostId, pkt.active, pkt.symbioteSlug));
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

    public record ParachuteTogglePacket() {
        static void encode(ParachuteTogglePacket pkt, FriendlyByteBuf buf) { }
        static ParachuteTogglePacket decode(FriendlyByteBuf buf) { return new ParachuteTogglePacket(); }
        static void handle(ParachuteTogglePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleParachute(sender));
            context.setPacketHandled(true);
        }
    }

    public record ParachuteStatePacket(int hostId, boolean deploying, int color) {
        static void encode(ParachuteStatePacket pkt, FriendlyByteBuf buf) {
            buf.writeInt(pkt.hostId);
            buf.writeBoolean(pkt.deploying);
            buf.writeInt(pkt.color);
        }

        static ParachuteStatePacket decode(FriendlyByteBuf buf) {
            return new ParachuteStatePacket(buf.readInt(), buf.readBoolean(), buf.readInt());
        }

        static void handle(ParachuteStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            context.enqueueWork(() -> SymbiosesClient.setParachuteState(pkt.hostId, pkt.deploying, pkt.color));
            context.setPacketHandled(true);
        }
    }

    public record HeadModeTogglePacket() {
        static void encode(HeadModeTogglePacket p, FriendlyByteBuf b) { }
        static HeadModeTogglePacket decode(FriendlyByteBuf b) { return new HeadModeTogglePacket(); }
        static void handle(HeadModeTogglePacket p, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleHeadMode(sender));
            context.setPacketHandled(true);
        }
    }

    public record HeadModeStatePacket(boolean active, int entityId) {
        static void encode(HeadModeStatePacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.active);
            b.writeInt(p.entityId);
        }

        static HeadModeStatePacket decode(FriendlyByteBuf b) {
            return new HeadModeStatePacket(b.readBoolean(), b.readInt());
        }

        static void handle(HeadModeStatePacket p, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            context.enqueueWork(() -> SymbiosesClient.setHeadMode(p.active, p.entityId));
            context.setPacketHandled(true);
        }
    }

    public record HeadChompPacket() {
        static void encode(HeadChompPacket p, FriendlyByteBuf b) { }
        static HeadChompPacket decode(FriendlyByteBuf b) { return new HeadChompPacket(); }
        static void handle(HeadChompPacket p, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> armHeadChomp(sender));
            context.setPacketHandled(true);
        }
    }

    public record HeadCoverageTogglePacket() {
        static void encode(HeadCoverageTogglePacket p, FriendlyByteBuf b) { }
        static HeadCoverageTogglePacket decode(FriendlyByteBuf b) { return new HeadCoverageTogglePacket(); }
        static void handle(HeadCoverageTogglePacket p, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            var sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleHeadCoverage(sender));
            context.setPacketHandled(true);
        }
    }

    public record HeadCoverageStatePacket(int hostEntityId, boolean active, String slug, int color) {
        static void encode(HeadCoverageStatePacket p, FriendlyByteBuf b) {
            b.writeInt(p.hostEntityId);
            b.writeBoolean(p.active);
            b.m_130070_(p.slug);
            b.writeInt(p.color);
        }

        static HeadCoverageStatePacket decode(FriendlyByteBuf b) {
            return new HeadCoverageStatePacket(b.readInt(), b.readBoolean(), b.m_130277_(), b.readInt());
        }

        static void handle(HeadCoverageStatePacket p, Supplier<NetworkEvent.Context> ctx) {
            var context = ctx.get();
            context.enqueueWork(() -> SymbiosesClient.setHeadCoverage(p.hostEntityId, p.active, p.slug, p.color));
            context.setPacketHandled(true);
        }
    }

    /**
     * The stack list and selected slot are kept together, so the hotbar and its selection are
     * restored as a pair.
     */
    private record InventoryBackup(List<ItemStack> items, int selected) {
    }

    private record MeteorTrap(ResourceKey<Level> dimension, BlockPos block, boolean wasInvulnerable,
                              boolean hadNoGravity, boolean hadNoPhysics) {
    }

    /**
     * The dimension is part of the key because equal BlockPos values in different dimensions must
     * not collide. Record equality compares both fields.
     */
    private record MeteorBlockKey(ResourceKey<Level> dimension, BlockPos block) {
    }

    /**
     * The breaker id is stored with the position so progress stays tied to one breaker at one
     * block.
     */
    private record MiningProgress(BlockPos pos, float progress, int breakerId) {
    }

    private record NativeClimbContact(Direction surface, BlockPos block) {
    }

    private record NativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left,
                                    boolean right, long receivedTick) {
        /**
         * Long.MIN_VALUE as receivedTick marks this input as older than any real tick, and every
         * direction is false.
         */
        private static final NativeClimbInput IDLE = new NativeClimbInput(false, false, false, false, false, false,
                Long.MIN_VALUE);
    }
}
