package com.elroza.symbioses;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.util.property.PalladiumProperties;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side runtime: key bindings, camera ownership and body hiding.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS = new HashMap<>();
    private static boolean bonded = false;
    private static boolean zombieHost = false;
    private static int playerHostSelected = 0;
    private static boolean beingPossessed = false;
    private static int possessingControllerId = -1;
    private static boolean hostControlActive = false;
    private static int hostResistance = 0;
    private static boolean hostResistanceTakeover = false;
    private static long hostResistanceLastDrainNanos = 0;
    private static BondingManager.ControlPacket hostControls = BondingManager.ControlPacket.IDLE;
    private static double mouseDX = 0;
    private static double mouseDY = 0;
    private static boolean previousAttackDown = false;
    private static boolean adaptiveFlightToggled = false;
    private static boolean remoteFlightVisualActive = false;
    private static boolean previousRoamingUseDown = false;
    private static int roamingGrabTargetId = -1;
    private static ItemStack previousRoamingHeldItem = ItemStack.f_41583_;
    private static long swingStartedNanos = 0;
    private static long lastHostControlPacketNanos = 0;
    private static boolean hostControlLookInitialized = false;
    private static int lastSentPlayerHostSlot = -1;
    private static boolean fullBodyController = false;
    private static boolean fullBodyHostView = false;
    private static boolean arachnidHostSuppressed = false;
    private static boolean nativeClimbAttached = false;
    private static boolean headMode = false;
    private static boolean roamingMode = false;
    private static boolean fullTendrilMode = false;
    private static boolean fullTendrilMining = false;
    private static boolean fullTendrilGrabHeld = false;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks = 0;
    private static long lastControllerBodyInputNanos = 0;
    private static final KeyMapping HOST_HEAL_KEY = new KeyMapping(
            "key.symbioses.host_heal",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y,
            "key.categories.true_symbioses"
    );
    private static final KeyMapping HEAD_CHOMP_KEY = new KeyMapping(
            "key.symbioses.head_chomp",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.true_symbioses"
    );
    private static final KeyMapping ARACHNID_UNIQUE_SWITCH_KEY = new KeyMapping(
            "key.symbioses.arachnid_unique_switch",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_BACKSLASH,
            "key.categories.true_symbioses"
    );

    public static void clientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both phases; all work runs once, after the tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        long resistanceNow = System.nanoTime();
        // Higher resistance drains faster: one point per 0.2 s at 60 or more, per 0.3 s at 20 to
        // 59, and per 0.5 s below 20. For example, 80 falls to 0 in roughly 4 + 12 + 10 = 26
        // seconds. The timing uses wall-clock nanos, so it is at most one point per client tick.
        long resistanceDrainPeriod = hostResistance >= 60
                ? 200_000_000L
                : hostResistance >= 20
                ? 300_000_000L
                : 500_000_000L;
        // A last-drain time of 0 means no drain has happened yet, so the first eligible tick
        // drains at once. Draining stops during a takeover and never goes below 0.
        if (fullBodyHostView && hostResistance > 0 && !hostResistanceTakeover
                && (hostResistanceLastDrainNanos == 0L
                || resistanceNow - hostResistanceLastDrainNanos >= resistanceDrainPeriod)) {
            hostResistance--;
            hostResistanceLastDrainNanos = resistanceNow;
        }
        // Each horse-suit vehicle is pinned to its controller's position and yaw every tick.
        // Entries whose controller or vehicle is not loaded are skipped but kept in the map.
        if (mc.f_91073_ != null && !HORSE_SUIT_CONTROLLERS.isEmpty()) {
            for (Map.Entry<Integer, HorseSuitView> entry : HORSE_SUIT_CONTROLLERS.entrySet()) {
                Entity controller = mc.f_91073_.m_6815_(entry.getKey());
                if (controller == null) continue;
                setHorseSuitVisualBoundingBox(controller);
                Entity vehicle = mc.f_91073_.m_6815_(entry.getValue().horseEntityId);
                if (vehicle == null) continue;
                vehicle.m_6034_(controller.m_20185_(), controller.m_20186_(), controller.m_20189_());
                vehicle.m_146922_(controller.m_146908_());
                for (Entity rider : vehicle.m_20197_()) {
                    vehicle.m_7332_(rider);
                    if (!isHorseSuitRiderMotion(vehicle)) {
                    }
                }
            }
        }
        // While suppressed, these mappings are forced released every tick, so held physical keys
        // never reach movement or the body-input check below.
        if (arachnidHostSuppressed) {
            mc.f_91066_.f_92085_.m_7249_(false);
            mc.f_91066_.f_92087_.m_7249_(false);
            mc.f_91066_.f_92086_.m_7249_(false);
            mc.f_91066_.f_92088_.m_7249_(false);
            mc.f_91066_.f_92089_.m_7249_(false);
            mc.f_91066_.f_92090_.m_7249_(false);
            mc.f_91066_.f_92091_.m_7249_(false);
            mc.f_91066_.f_92096_.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            mc.m_91106_().m_120405_();
        }
        updateAdaptiveFlightToggle(mc);
        if (hasNativeSymbioteForm() && mc.f_91080_ == null) {
            BondingManager.sendNativeClimbInput(
                    mc.f_91066_.f_92089_.m_90857_(),
                    mc.f_91066_.f_92090_.m_90857_(),
                    mc.f_91066_.f_92085_.m_90857_(),
                    mc.f_91066_.f_92087_.m_90857_(),
                    mc.f_91066_.f_92086_.m_90857_(),
                    mc.f_91066_.f_92088_.m_90857_()
            );
        }
        // Climb attachment holds while there is collision either 0.03 above the top of the box or
        // one block ahead (0.75 along the yaw's horizontal direction, 0.15 up). With neither, the
        // player detaches.
        if (hasNativeSymbioteForm() && mc.f_91074_ != null && nativeClimbAttached) {
            BlockPos ceiling = BlockPos.m_274561_(
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20191_().f_82292_ + 0.03,
                    mc.f_91074_.m_20189_()
            );
            boolean againstCeiling = !mc.f_91073_.m_8055_(ceiling).m_60812_(mc.f_91073_, ceiling).m_83281_();
            Direction facing = Direction.m_122364_(mc.f_91074_.m_146908_());
            BlockPos wall = BlockPos.m_274561_(
                    mc.f_91074_.m_20185_() + facing.m_122429_() * 0.75,
                    mc.f_91074_.m_20186_() + 0.15,
                    mc.f_91074_.m_20189_() + facing.m_122431_() * 0.75
            );
            boolean againstWall = !mc.f_91073_.m_8055_(wall).m_60812_(mc.f_91073_, wall).m_83281_();
            if (!againstCeiling && !againstWall) {
                nativeClimbAttached = false;
                mc.f_91074_.m_20242_(false);
                Vec3 motion = mc.f_91074_.m_20184_();
                // Vertical speed is clamped to at most 0, so detaching can drop the player but
                // never launch them upward.
                mc.f_91074_.m_20334_(motion.f_82479_, Math.min(0.0, motion.f_82480_), motion.f_82481_);
            } else {
                mc.f_91074_.m_20242_(true);
                Vec3 motion = mc.f_91074_.m_20184_();
                // While attached, vertical velocity is zeroed and climbing moves the position
                // directly, 0.12 per tick.
                mc.f_91074_.m_20334_(motion.f_82479_, 0.0, motion.f_82481_);
                if (mc.f_91080_ == null) {
                    // On a ceiling only the down mapping acts. On a wall, up wins over down when
                    // both are held.
                    double vertical = againstCeiling
                            ? (mc.f_91066_.f_92090_.m_90857_() ? -0.12 : 0.0)
                            : (mc.f_91066_.f_92089_.m_90857_() ? 0.12 : (mc.f_91066_.f_92090_.m_90857_() ? -0.12 : 0.0));
                    if (vertical != 0.0) {
                        mc.f_91074_.m_6034_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_() + vertical, mc.f_91074_.m_20189_());
                    }
                }
            }
        }
        tickModeWheel(mc);
        if (mc.f_91080_ == null) {
            // Each loop drains every queued press, so several presses within one tick each send
            // one packet.
            while (ARACHNID_UNIQUE_SWITCH_KEY.m_90859_()) {
                BondingManager.sendArachnidUniqueToggle();
            }
            while (HOST_HEAL_KEY.m_90859_()) {
                BondingManager.sendHostHeal();
            }
            while (HEAD_CHOMP_KEY.m_90859_()) {
                BondingManager.sendHeadChomp();
            }
        }
        if (isAdaptiveBondedController() && !fullBodyController && !roamingMode
                && mc.f_91074_ instanceof PalladiumPlayerExtension extension) {
            setHostPalladiumFlightState(extension.palladium$getFlightHandler(), mc.f_91074_, adaptiveFlightToggled);
        }
        silenceLocalSymbioteShape(mc);
        tickEntityDetection(mc);
        if (hasNativeSymbioteForm() && mc.f_91074_ != null) syncNativeSymbioteClientBox(mc.f_91074_, true);
        // A partially bonded controller's own box is collapsed to zero volume at its position.
        if (bonded && !fullBodyController && !roamingMode && mc.f_91074_ != null) {
            double x = mc.f_91074_.m_20185_();
            double y = mc.f_91074_.m_20186_();
            double z = mc.f_91074_.m_20189_();
            mc.f_91074_.m_20011_(new AABB(x, y, z, x, y, z));
        }
        // While possessed, the controlling entity's box is collapsed, unless the full-body host
        // view is in use.
        if (beingPossessed && !fullBodyHostView && mc.f_91073_ != null) {
            Entity hidden = mc.f_91073_.m_6815_(possessingControllerId);
            if (hidden != null) {
                double x = hidden.m_20185_();
                double y = hidden.m_20186_();
                double z = hidden.m_20189_();
                hidden.m_20011_(new AABB(x, y, z, x, y, z));
            }
        }
        if (fullBodyHostView && mc.f_91074_ != null) {
            mc.f_91074_.m_6842_(true);
            Entity body = fullBodyViewEntity();
            double x = mc.f_91074_.m_20185_();
            double y = mc.f_91074_.m_20186_();
            double z = mc.f_91074_.m_20189_();
            mc.f_91074_.m_20011_(new AABB(x, y, z, x, y, z));
            // The camera is reassigned only when it differs, so it is not reset every tick. A null
            // body leaves the current camera in place.
            Entity camera = mc.f_91066_.m_92176_().m_90612_() ? mc.f_91074_ : body;
            if (camera != null && mc.m_91288_() != camera) mc.m_91118_(camera);
        }
        // Watchdog: when no host-control packet has arrived for over 0.5 s, control is dropped and
        // horizontal velocity is zeroed, keeping vertical. A lost controller then cannot leave the
        // host walking.
        if (beingPossessed && hostControlActive && System.nanoTime() - lastHostControlPacketNanos > 500_000_000L) {
            hostControlActive = false;
            hostControlLookInitialized = false;
            hostControls = BondingManager.ControlPacket.IDLE;
            if (mc.f_91074_ != null) {
                Vec3 velocity = mc.f_91074_.m_20184_();
                mc.f_91074_.m_20334_(0.0, velocity.f_82480_, 0.0);
            }
        }
        // Remote flight keys are mirrored into Palladium's key properties each tick, and flight is
        // forced on for the host.
        if (beingPossessed && hostControlActive && mc.f_91074_ != null && hostControls.adaptiveFlying()) {
            PalladiumProperties.FORWARD_KEY_DOWN.set(mc.f_91074_, hostControls.forward());
            PalladiumProperties.BACKWARDS_KEY_DOWN.set(mc.f_91074_, hostControls.back());
            PalladiumProperties.LEFT_KEY_DOWN.set(mc.f_91074_, hostControls.left());
            PalladiumProperties.RIGHT_KEY_DOWN.set(mc.f_91074_, hostControls.right());
            PalladiumProperties.JUMP_KEY_DOWN.set(mc.f_91074_, hostControls.jump());
            mc.f_91074_.m_6858_(hostControls.sprint());
            if (mc.f_91074_ instanceof PalladiumPlayerExtension extension) {
                FlightHandler handler = extension.palladium$getFlightHandler();
                setHostPalladiumFlightState(handler, mc.f_91074_, true);
            }
            mc.f_91074_.f_19789_ = 0.0F;
        }
        if (remoteFlightVisualActive && bondedHost() instanceof PalladiumPlayerExtension extension) {
            extension.palladium$getFlightHandler().flightBoost = remoteFlightAnimationBoost();
        }
        if (bonded && mc.f_91074_ != null) {
            if (fullTendrilMode) {
                // While the grab is held, the target is re-sent every 4 ticks as action 1. Release
                // sends action 2 exactly once and clears the grab state. The counter keeps
                // counting while the target id is negative, so the first heartbeat after a target
                // is known goes out at once.
                if (fullTendrilGrabHeld) {
                    boolean useDown = mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
                    if (useDown) {
                        fullTendrilGrabHeartbeatTicks++;
                        if (fullTendrilGrabHeartbeatTicks >= 4 && fullTendrilGrabTargetId >= 0) {
                            BondingManager.sendFullTendrilAction(1, fullTendrilGrabTargetId);
                            fullTendrilGrabHeartbeatTicks = 0;
                        }
                    } else {
                        BondingManager.sendFullTendrilAction(2, -1);
                        fullTendrilGrabHeld = false;
                        fullTendrilGrabTargetId = -1;
                        fullTendrilGrabHeartbeatTicks = 0;
                    }
                }
                BlockHitResult block = null;
                // Mining uses its own 50-block ray while the attack mapping is held, and a start
                // is re-sent every tick. The stop is sent once; the flag keeps it from repeating.
                if (mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                        && mc.f_91074_.m_19907_(50.0, 0.0F, false) instanceof BlockHitResult hit) {
                    block = hit;
                }
                if (block != null) {
                    BondingManager.sendFullTendrilMine(true, block.m_82425_());
                    fullTendrilMining = true;
                } else if (fullTendrilMining) {
                    BondingManager.sendFullTendrilMine(false, BlockPos.f_121853_);
                    fullTendrilMining = false;
                }
            } else if (fullTendrilMining) {
                BondingManager.sendFullTendrilMine(false, BlockPos.f_121853_);
                fullTendrilMining = false;
            }
            if (isAdaptiveBondedController()) {
                refreshAdaptiveAbilityTabs();
            }
            if (roamingMode) {
                mc.f_91074_.m_6842_(false);
                if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
                // Unlike tendril mining, roaming mining sends a start or stop every tick with no
                // edge detection.
                if (mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                        && mc.f_91077_ instanceof BlockHitResult blockHit) {
                    BondingManager.sendRoamingMining(true, blockHit.m_82425_());
                } else {
                    BondingManager.sendRoamingMining(false, null);
                }
                ItemStack held = mc.f_91074_.m_21205_();
                // Only changes to the held stack are reported. The stored value is reset on
                // leaving roaming, so re-entry reports again if the stack differs.
                if (!ItemStack.m_41728_(held, previousRoamingHeldItem)) {
                    previousRoamingHeldItem = held.m_41777_();
                    BondingManager.sendRoamingHeldItem(!held.m_41619_());
                }
                boolean useDown = mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
                Entity useTarget = useDown ? findRoamingEntityTarget(mc) : null;
                // Item pickup and grab start fire only on the press edge. Later ticks with use
                // held refresh the grab, and the release edge ends it with id -1.
                if (useTarget instanceof ItemEntity item && !previousRoamingUseDown) {
                    BondingManager.sendRoamingItem(item.m_19879_());
                } else if (useTarget != null && !(useTarget instanceof ItemEntity) && !previousRoamingUseDown) {
                    roamingGrabTargetId = useTarget.m_19879_();
                    BondingManager.sendRoamingGrab(useTarget.m_19879_(), true);
                } else if (useDown && roamingGrabTargetId >= 0) {
                    BondingManager.sendRoamingGrab(roamingGrabTargetId, true);
                } else if (!useDown && previousRoamingUseDown) {
                    BondingManager.sendRoamingGrab(-1, false);
                    roamingGrabTargetId = -1;
                }
                previousRoamingUseDown = useDown;
                // Mouse deltas are discarded in roaming, so stale motion is not sent on leaving
                // it.
                mouseDY = 0;
                mouseDX = 0;
            } else {
            // Outside roaming, the edge and grab state is reset, so the next roaming entry starts
            // clean.
            previousRoamingUseDown = false;
            roamingGrabTargetId = -1;
            previousRoamingHeldItem = ItemStack.f_41583_;
            if (fullBodyController) {
                mc.f_91074_.m_6842_(false);
                if (mc.m_91288_() != mc.f_91074_) {
                    mc.m_91118_(mc.f_91074_);
                }
                Entity hiddenHost = bondedHost();
                if (hiddenHost != null) {
                    double x = hiddenHost.m_20185_();
                    double y = hiddenHost.m_20186_();
                    double z = hiddenHost.m_20189_();
                    hiddenHost.m_20011_(new AABB(x, y, z, x, y, z));
                }
                // The slot is sent only on change. The initial -1 makes the first tick always
                // send.
                int selected = mc.f_91074_.m_150109_().f_35977_;
                if (selected != lastSentPlayerHostSlot) {
                    lastSentPlayerHostSlot = selected;
                    playerHostSelected = selected;
                    BondingManager.sendSelectedSlot(selected);
                }
            } else if (mc.f_91080_ == null && mc.m_91302_()) {
                mc.f_91074_.m_6842_(false);
                Entity hostCamera = headMode ? headViewEntity() : bondedHost();
                if (isAdaptiveBondedController() && hostCamera != null) {
                    mc.f_91074_.m_6034_(hostCamera.m_20185_(), hostCamera.m_20186_(), hostCamera.m_20189_());
                }
                if (headMode && hostCamera != null) {
                    mc.f_91074_.m_6034_(hostCamera.m_20185_(), hostCamera.m_20186_(), hostCamera.m_20189_());
                }
                Entity possessionCamera = mc.f_91066_.m_92176_().m_90612_() ? mc.f_91074_ : hostCamera;
                if (possessionCamera != null && mc.m_91288_() != possessionCamera) {
                    mc.m_91118_(possessionCamera);
                }
                // A zombie host and partial mode 2 skip slot sync.
                if (!zombieHost && bondedPartialMode() != 2) {
                    int selected = mc.f_91074_.m_150109_().f_35977_;
                    if (selected != lastSentPlayerHostSlot) {
                        lastSentPlayerHostSlot = selected;
                        playerHostSelected = selected;
                        BondingManager.sendSelectedSlot(selected);
                    }
                }
                // Deltas are consumed and zeroed, so each mouse movement is sent exactly once.
                double dx = mouseDX;
                double dy = mouseDY;
                mouseDX = 0;
                mouseDY = 0;
                boolean attackDown = mc.f_91066_.f_92096_.m_90857_();
                long now = System.nanoTime();
                // For a zombie host, the swing timer restarts on the press edge and then every 0.3
                // s while attack stays held.
                if (attackDown && zombieHost && (!previousAttackDown
                        || now - swingStartedNanos >= 300_000_000L)) {
                    swingStartedNanos = now;
                }
                previousAttackDown = attackDown;
                // Mouse motion counts as body input only above 0.001 on either axis.
                boolean bodyInput = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                        || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                        || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                        || mc.f_91066_.f_92091_.m_90857_() || attackDown
                        || mc.f_91066_.f_92095_.m_90857_()
                        || Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001;
                // Head mode never updates the last body-input time.
                if (!headMode && bodyInput) {
                    lastControllerBodyInputNanos = now;
                }
                boolean adaptiveSprint = isAdaptiveBondedController() && adaptiveSprintDown(mc);
                if (isAdaptiveBondedController()) mc.f_91074_.m_6858_(adaptiveSprint);
                BondingManager.sendControls(
                        mc.f_91066_.f_92085_.m_90857_(),
                        mc.f_91066_.f_92087_.m_90857_(),
                        mc.f_91066_.f_92086_.m_90857_(),
                        mc.f_91066_.f_92088_.m_90857_(),
                        mc.f_91066_.f_92089_.m_90857_(),
                        mc.f_91066_.f_92090_.m_90857_(),
                        adaptiveSprint,
                        attackDown,
                        mc.f_91066_.f_92095_.m_90857_(),
                        (float) dx,
                        (float) dy,
                        mc.f_91074_.m_146908_(),
                        mc.f_91074_.m_146909_(),
                        adaptiveFlightActive(),
                        adaptiveFlightMotion()
                );
            } else {
                mouseDX = 0;
                mouseDY = 0;
                BondingManager.sendControls(
                        false, false, false, false, false, false, false, false, false,
                        0.0F, 0.0F, mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(), false, Vec3.f_82478_
                );
            }
            }
        }
    }

    /**
     * Picks the item whose box, grown by 0.35, is hit first by an 8-block ray from the eye along
     * the look vector. The candidate search box is the player box stretched 8 along the look and
     * grown by 1. Returns null when no world or player exists, or nothing is hit.
     */
    private static ItemEntity findRoamingItemTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 start = mc.f_91074_.m_146892_();
        Vec3 end = start.m_82549_(mc.f_91074_.m_20154_().m_82490_(8.0));
        ItemEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ItemEntity item : mc.f_91073_.m_6443_(ItemEntity.class,
                mc.f_91074_.m_20191_().m_82369_(mc.f_91074_.m_20154_().m_82490_(8.0)).m_82400_(1.0),
                Entity::m_6084_)) {
            Optional<Vec3> hit = item.m_20191_().m_82400_(0.35).m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.m_82557_(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = item;
            }
        }
        return best;
    }

}
