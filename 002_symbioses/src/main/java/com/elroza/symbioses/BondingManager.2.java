package com.elroza.symbioses;

import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Registered on the Forge event bus, so the static event handlers of this class receive game
 * events without any explicit registration call.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Stays null until registerNetwork runs. That call must happen once during setup, before any
     * message is sent or received.
     */
    private static SimpleChannel channel;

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
     * Sent from server to client. It carries no sender check because a client-side context has no
     * sender to check.
     */
    public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModeStatePacket m, FriendlyByteBuf b) {
            b.writeBoolean(m.symbioteMode);
        }

        static AdaptivePowerModeStatePacket decode(FriendlyByteBuf b) {
            return new AdaptivePowerModeStatePacket(b.readBoolean());
        }

        static void handle(AdaptivePowerModeStatePacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            c.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(m.symbioteMode));
            c.setPacketHandled(true);
        }
    }

    public record AnchorHostStatePacket(boolean anchored) {
        static void encode(AnchorHostStatePacket m, FriendlyByteBuf b) {
            b.writeBoolean(m.anchored);
        }

        static AnchorHostStatePacket decode(FriendlyByteBuf b) {
            return new AnchorHostStatePacket(b.readBoolean());
        }

        static void handle(AnchorHostStatePacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            c.enqueueWork(() -> SymbiosesClient.setHostAnchored(m.anchored));
            c.setPacketHandled(true);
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

    public record AttackAnimationPacket() {
        static void encode(AttackAnimationPacket m, FriendlyByteBuf b) {
        }

        static AttackAnimationPacket decode(FriendlyByteBuf b) {
            return new AttackAnimationPacket();
        }

        static void handle(AttackAnimationPacket m, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context c = supplier.get();
            c.enqueueWork(SymbiosesClient::serverConfirmedAttack);
            c.setPacketHandled(true);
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
                net.minecraft.network.FriendlyByteBuf b) {
        }

        static EatHostPacket decode(
                net.minecraft.network.FriendlyByteBuf b) {
            return new EatHostPacket();
        }

        static void handle(EatHostPacket m,
                java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> ctx) {
            net.minecraftforge.network.NetworkEvent.Context c = ctx.get();
            net.minecraft.server.level.ServerPlayer sender = c.getSender();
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
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("symbioses", "bonding"), () -> "1", "1"::equals, "1"::equals);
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
}
