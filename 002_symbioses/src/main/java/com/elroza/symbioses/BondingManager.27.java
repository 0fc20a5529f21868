package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)

public final class BondingManager {
    /**
     * Keyed by the id of the player whose packets drive the bond. Bond.hostId names the entity
     * being driven and is resolved with find in the handlers. The handlers in this class read it
     * only inside enqueued work, on the main thread.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    /**
     * Holds host ids, not controller ids. The handlers check a resolved host's id against it.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Holds the ids of players with tendril mode on. Length and mine requests are gated on
     * membership.
     */
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    /**
     * Only written while the player is in FULL_TENDRIL_MODES. Values stay within 0..100.
     */
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
                        float originalPitch) {
    }

    public record CameraPacket(int entityId, boolean zombie) {
        static void encode(CameraPacket msg, FriendlyByteBuf buffer) {
            buffer.writeInt(msg.entityId);
            buffer.writeBoolean(msg.zombie);
        }

        static CameraPacket decode(FriendlyByteBuf buffer) {
            return new CameraPacket(buffer.readInt(), buffer.readBoolean());
        }

        static void handle(CameraPacket msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // Client-bound: there is no sender to check, and the camera change is queued onto the
            // client main thread.
            ctx.enqueueWork(() -> SymbiosesClient.setBondCamera(msg.entityId, msg.zombie));
            // Marked handled right away, before the queued work has run.
            ctx.setPacketHandled(true);
        }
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

    /**
     * Mutable unlike the records. The punch counter, integrity, timing and last known location
     * change in place while the state is held. The final fields are fixed when the state is
     * created.
     */
    private static final class CapturedState {
        final GameType gameMode;
        final boolean wasInvisible;
        final boolean wasInvulnerable;
        final boolean hadNoGravity;
        final boolean hadNoPhysics;
        int punches;
        /**
         * Starts at 100 and is what ContainerIntegrityPacket carries to the client.
         */
        int integrity = 100;
        /**
         * Half of Long.MIN_VALUE leaves room to subtract it from a tick count without wrapping. 0
         * - (Long.MIN_VALUE / 2) is 2^62, which is still positive, while 0 - Long.MIN_VALUE would
         * wrap back to Long.MIN_VALUE. This keeps the first punch looking long past when it is
         * compared as an elapsed difference.
         */
        long lastPunchTick = Long.MIN_VALUE / 2;
        int missingContainerTicks;
        ServerLevel lastLevel;
        Vec3 lastPosition;

        CapturedState(GameType gameMode, boolean wasInvisible,
                      boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics) {
            this.gameMode = gameMode;
            this.wasInvisible = wasInvisible;
            this.wasInvulnerable = wasInvulnerable;
            this.hadNoGravity = hadNoGravity;
            this.hadNoPhysics = hadNoPhysics;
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

    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick,
                                boolean previousAttack, boolean previousUse) {
    }

    private record DeadHostWindow(UUID hostId, long expiresAtTick) {
    }

    public record DeathBarPacket(int amount, boolean visible) {
        static void encode(DeathBarPacket message, FriendlyByteBuf buffer) {
            buffer.m_130130_(message.amount);
            buffer.writeBoolean(message.visible);
        }

        static DeathBarPacket decode(FriendlyByteBuf buffer) {
            return new DeathBarPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(DeathBarPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setDeathBar(message.amount, message.visible));
            ctx.setPacketHandled(true);
        }
    }

    public record EatHostPacket() {
        static void encode(EatHostPacket message, FriendlyByteBuf buffer) {
        }

        static EatHostPacket decode(FriendlyByteBuf buffer) {
            return new EatHostPacket();
        }

        static void handle(EatHostPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null)
                ctx.enqueueWork(() -> eatHost(player));
            ctx.setPacketHandled(true);
        }
    }

    private record EatingProgress(UUID hostId, Item item, int ticks) {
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

    private record FlightBackup(boolean mayfly, boolean flying) {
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
}
