package com.elroza.symbioses;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

// Packet records with their encode, decode and handle methods, which relay client requests
// to the server-side handlers and server state to the client, plus the bonding state records.
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Bond entries keyed by player UUID. A plain HashMap, so reads and writes belong on the server
     * thread; the handlers in this file reach the shared maps only inside enqueueWork.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    /**
     * Latest climb keys per native symbiote player. Written only from the queued work in
     * NativeClimbInputPacket.handle, never directly on the network thread.
     */
    private static final Map<UUID, NativeClimbInput> NATIVE_CLIMB_INPUTS = new HashMap<>();
    /**
     * A concurrent set, unlike the two maps above, so membership can be checked from any thread.
     * RoamingHeldItemPacket still checks it inside queued work.
     */
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
                        float originalPitch) {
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

    private record NativeClimbState(Direction surface, BlockPos block) {
    }

    private record PartialEffectBackup(MobEffectInstance speed, MobEffectInstance jump) {
    }

    /**
     * Carries a tick after which recovery may run and a count of repairs left.
     */
    private record RejoinMorphRecovery(ResourceLocation morphId, long readyTick, int repairsRemaining) {
    }

    private record RoamingAnchor(ResourceKey<Level> dimension, BlockPos block, Vec3 point, Vec3 normal,
                                 double length, long createdTick) {
    }

    private record TendrilCarriedBlock(ResourceKey<Level> dimension, BlockPos source, BlockState state,
                                       CompoundTag blockEntityData, ItemStack visualItem) {
    }

    private record RoamingItemState(UUID itemId, long finishTick) {
    }

    private record RoamingMineState(BlockPos target, long arrivalTick, long lastPacketTick) {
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

    public record RoamingGrabPacket(int entityId, boolean active) {
        static void encode(RoamingGrabPacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.entityId);
            buf.writeBoolean(packet.active);
        }

        static RoamingGrabPacket decode(FriendlyByteBuf buf) {
            return new RoamingGrabPacket(buf.m_130242_(), buf.readBoolean());
        }

        static void handle(RoamingGrabPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> receiveRoamingGrab(player, packet));
            }
            ctx.setPacketHandled(true);
        }
    }

    public record PhenethylaminePacket(int amount, boolean visible) {
        static void encode(PhenethylaminePacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.amount);
            buf.writeBoolean(packet.visible);
        }

        static PhenethylaminePacket decode(FriendlyByteBuf buf) {
            return new PhenethylaminePacket(buf.m_130242_(), buf.readBoolean());
        }

        static void handle(PhenethylaminePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setPhenethylamine(packet.amount, packet.visible));
            ctx.setPacketHandled(true);
        }
    }

    public record UnbondCounterPacket(int count) {
        static void encode(UnbondCounterPacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.count);
        }

        static UnbondCounterPacket decode(FriendlyByteBuf buf) {
            return new UnbondCounterPacket(buf.m_130242_());
        }

        static void handle(UnbondCounterPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setUnbondCounter(packet.count));
            ctx.setPacketHandled(true);
        }
    }

    public record BellExposurePacket(boolean active, int color) {
        static void encode(BellExposurePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
            buf.writeInt(packet.color);
        }

        static BellExposurePacket decode(FriendlyByteBuf buf) {
            return new BellExposurePacket(buf.readBoolean(), buf.readInt());
        }

        static void handle(BellExposurePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setSonicExposure(
                    packet.active, packet.color));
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

    public record ArachnidHostSuppressionPacket(boolean active) {
        static void encode(ArachnidHostSuppressionPacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
        }

        static ArachnidHostSuppressionPacket decode(FriendlyByteBuf buf) {
            return new ArachnidHostSuppressionPacket(buf.readBoolean());
        }

        static void handle(ArachnidHostSuppressionPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setArachnidHostSuppressed(
                    packet.active));
            ctx.setPacketHandled(true);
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

    public record TakeControlTogglePacket() {
        static void encode(TakeControlTogglePacket packet, FriendlyByteBuf buf) {
        }

        static TakeControlTogglePacket decode(FriendlyByteBuf buf) {
            return new TakeControlTogglePacket();
        }

        static void handle(TakeControlTogglePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> toggleManualSymbioteControl(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    public record TakeControlStatePacket(boolean active) {
        static void encode(TakeControlStatePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
        }

        static TakeControlStatePacket decode(FriendlyByteBuf buf) {
            return new TakeControlStatePacket(buf.readBoolean());
        }

        static void handle(TakeControlStatePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setManualSymbioteControl(
                    packet.active));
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

    public record NativeSymbioteStatePacket(boolean active) {
        static void encode(NativeSymbioteStatePacket packet, FriendlyByteBuf buf) {
            buf.writeBoolean(packet.active);
        }

        static NativeSymbioteStatePacket decode(FriendlyByteBuf buf) {
            return new NativeSymbioteStatePacket(buf.readBoolean());
        }

        static void handle(NativeSymbioteStatePacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setNativeSymbioteForm(packet.active));
            ctx.setPacketHandled(true);
        }
    }

    public record NativeSymbioteObserverPacket(int entityId, boolean active) {
        static void encode(NativeSymbioteObserverPacket packet, FriendlyByteBuf buf) {
            buf.m_130130_(packet.entityId);
            buf.writeBoolean(packet.active);
        }

        static NativeSymbioteObserverPacket decode(FriendlyByteBuf buf) {
            return new NativeSymbioteObserverPacket(buf.m_130242_(), buf.readBoolean());
        }

        static void handle(NativeSymbioteObserverPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setNativeSymbioteEntity(
                    packet.entityId, packet.active));
            ctx.setPacketHandled(true);
        }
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

    /**
     * The sound is sent as an identifier plus two floats, read back in the same order.
     */
    public record PlacementSoundPacket(ResourceLocation soundId, float volume, float pitch) {
        static void encode(PlacementSoundPacket packet, FriendlyByteBuf buf) {
            buf.m_130085_(packet.soundId);
            buf.writeFloat(packet.volume);
            buf.writeFloat(packet.pitch);
        }

        static PlacementSoundPacket decode(FriendlyByteBuf buf) {
            return new PlacementSoundPacket(buf.m_130281_(), buf.readFloat(),
                    buf.readFloat());
        }

        static void handle(PlacementSoundPacket packet,
                           Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.playPlacementSound(
                    packet.soundId, packet.volume, packet.pitch));
            ctx.setPacketHandled(true);
        }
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
     * Record equality compares both ids in order, so (a, b) and (b, a) are different keys.
     */
    private record BondProgressKey(UUID symbioteId, UUID hostId) {
    }
}
