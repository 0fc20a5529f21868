package com.elroza.symbioses;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.util.property.EntityPropertyHandler;
import net.threetag.palladium.util.property.PalladiumProperties;
import net.threetag.palladium.util.property.PalladiumProperty;

/**
 * Per-tick control of a bonded mob or host player by a controller, keyed by the controller's UUID.
 * Most maps are plain HashMaps; only FULL_SYMBIOTE_HOSTS and HEAD_MODES are concurrent.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Set<UUID> ADAPTIVE_FLIGHT_SESSIONS = new HashSet<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static SimpleChannel channel;

    /**
     * Stored in BONDS under the controller's UUID; hostId is what FULL_SYMBIOTE_HOSTS is checked
     * against.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
                        boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw,
                        float originalPitch) {
    }

    /**
     * lastPacketTick is compared against the server tick. Input older than 10 ticks is treated as
     * IDLE. previousAttack lets attacks fire only on the press, not while held.
     */
    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick, boolean previousAttack,
                                boolean previousUse) {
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
        boolean transformed = activeControl;
        boolean releasedControl = false;
        if (transformed) ACTIVE_PLAYER_CONTROLS.add(player.m_20148_());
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
                new HostControlPacket(transformed, actionPacket, hostYaw, hostPitch));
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
        if (!transformed && !actionOnly) {
            clearMining(controller);
            return;
        }
        // The mouse deltas in the stored state are zeroed, so they are applied only once per
        // received packet.
        if (packet.mouseDX != 0 || packet.mouseDY != 0) {
            ControlPacket visibleYaw = new ControlPacket(packet.forward, packet.back, packet.left, packet.right,
                    packet.jump, packet.sneak, packet.sprint, packet.attack, packet.use, 0, 0,
                    packet.viewYaw, packet.viewPitch, packet.adaptiveFlying, packet.flightX, packet.flightY, packet.flightZ);
            CONTROLS.put(controller.m_20148_(),
                    new ControlState(visibleYaw, cs.lastInputTick, cs.lastPacketTick, cs.previousAttack, cs.previousUse));
        }
        ControlPacket hand = actionOnly && cs != null ? cs.packet : packet;
        if (hand.attack) {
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

    public record HostControlPacket(boolean active, ControlPacket controls,
                                    float yaw, float pitch) {
        /**
         * Field order here must match decode exactly: active, controls, yaw, pitch.
         */
        static void encode(HostControlPacket message, FriendlyByteBuf buf) {
            buf.writeBoolean(message.active);
            ControlPacket.encode(message.controls, buf);
            buf.writeFloat(message.yaw);
            buf.writeFloat(message.pitch);
        }

        static HostControlPacket decode(FriendlyByteBuf buf) {
            return new HostControlPacket(buf.readBoolean(), ControlPacket.decode(buf),
                    buf.readFloat(), buf.readFloat());
        }

        static void handle(HostControlPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context packetContext = context.get();
            packetContext.enqueueWork(() -> SymbiosesClient.updateHostControls(
                    message.active, message.controls, message.yaw, message.pitch));
            packetContext.setPacketHandled(true);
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
}
