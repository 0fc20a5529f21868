package com.elroza.symbioses;
import com.mojang.blaze3d.platform.InputConstants;
import com.elroza.symbioses.client.SymbioteHorseRenderer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS =
            new HashMap<>();
    private static List<ParachuteElement> parachuteElements;

    private static final Map<Integer, HalfFaceView> HALF_FACE_HOSTS = new HashMap<>();
    private static final Set<Integer> FULL_HALF_FACE_RENDER_IDS = new HashSet<>();
    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    private static final Set<Integer> NATIVE_SYMBIOTE_ENTITY_IDS = new HashSet<>();
    private static boolean bonded;
    private static int bondedHostId = -1;
    private static boolean zombieHost;
    private static boolean beingPossessed;
    private static boolean hostAnchored;
    private static int possessingControllerId = -1;
    private static int capturedMode;
    private static int capturedAnchorEntityId = -2;
    private static boolean hostControlActive;
    private static int hostResistance;
    private static boolean hostResistanceTakeover;
    private static long hostResistanceLastDrainNanos;
    private static boolean hostSwitchHandArmed;
    private static long hostSwitchWindowUntilNanos;
    private static final Map<Integer, HostSwitchArmView> HOST_SWITCH_ARMS =
            new HashMap<>();
    private static BondingManager.ControlPacket hostControls =
            BondingManager.ControlPacket.IDLE;
    private static boolean haveMousePosition;
    private static double mouseDX;
    private static double mouseDY;
    private static boolean adaptiveFlightToggled;
    private static boolean remoteFlightVisualActive;
    private static float remoteFlightVisualBoost;
    private static boolean remoteFlightVisualMoving;
    private static boolean previousAdaptiveJumpDown;
    private static long lastAdaptiveJumpPressNanos;
    private static int containerIntegrity = -1;
    private static long containerIntegrityUntilNanos;
    private static boolean fullBodyController;
    private static boolean fullBodyHostView;
    private static boolean arachnidHostSuppressed;
    private static boolean nativeSymbioteForm;
    private static int fullBodyControllerId = -1;
    private static boolean headMode;
    private static int headEntityId = -1;
    private static boolean roamingMode;
    private static boolean fullTendrilMode;
    private static int fullTendrilLength = 20;
    private static boolean fullTendrilMining;
    private static boolean fullTendrilGrabHeld;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks;
    private static final Map<Integer, RoamingTendrilView> ROAMING_TENDRILS = new HashMap<>();
    private static final Map<Integer, HeadCoverageView> HEAD_COVERAGES =
            new HashMap<>();
    private static boolean manualSymbioteControl;
    private static int unbondCounter;
    private static long lastControllerBodyInputNanos;
    private static int phenethylamine = 10;
    private static boolean phenethylamineVisible;
    private static boolean sonicExposure;
    private static int sonicExposureColor;
    private static boolean entityDetectionActive;
    private static final KeyMapping MODE_WHEEL_KEY = new KeyMapping("key.symbioses.mode_wheel",
            InputConstants.Type.KEYSYM, 342, "key.categories.true_symbioses");
    private static boolean modeWheelHeld;
    private static int modeWheelSelection = -1;
    private static boolean modeWheelDismissedUntilRelease;

    private enum ModeWheelAction {
        HEAD_MODE("Head Mode"),
        TENDRIL_MODE("Tendril Mode"),
        HALF_HEAD_MODE("Half Head Mode"),
        FULL_TENDRIL_MODE("Tendril Mode"),
        HEAD_COVERAGE("Head Coverage"),
        HOST_HEAL("Host Heal"),
        EAT_HOST("Eat Host"),
        ENTITY_DETECTION("Entity Detection"),
        INVENTORY_SWITCH("Inventory Suit up Switch"),
        PARTIAL_TRANSFORMATION("Partial Transformation"),
        PARACHUTE("Symbiote Parachute"),
        KICK_OFF("Kick Off"),
        ARACHNID_UNIQUE_SWITCH("Arachnid Unique Switch"),
        HOST_SWITCH_HAND("Host Switch Hand");

        final String label;

        ModeWheelAction(final String label) {
            this.label = label;
        }
    }

    private record RoamingTendrilView(
            Vec3 target, Vec3 fromTarget, int color, long startedAtNanos, long travelNanos,
            long holdNanos, long expiresAtNanos, ItemStack heldItem, boolean swinging, Vec3 tipLook) {
    }

    public static void showRoamingTendril(
            int hostEntityId,
            Vec3 target,
            Vec3 tipLook,
            int color,
            int travelMs,
            int holdMs,
            ItemStack heldItem,
            boolean swinging
    ) {
        // A negative travelMs starts the return of the host's current tendril; if the host has
        // none, nothing happens.
        if (travelMs < 0) {
            var existing = ROAMING_TENDRILS.get(hostEntityId);
            if (existing != null) {
                var now = System.nanoTime();
                // The start is pushed back by one travel time so the outward leg already counts as
                // finished, hold is 0 and expiry is one travel time from now, leaving only the
                // return leg. The previous target is dropped.
                ROAMING_TENDRILS.put(hostEntityId, new RoamingTendrilView(existing.target, null, existing.color, now - existing.travelNanos, existing.travelNanos,
                        0L, now + existing.travelNanos, existing.heldItem, false, existing.tipLook));
            }
        } else {
            var now = System.nanoTime();
            var previous = ROAMING_TENDRILS.get(hostEntityId);
            // A negative holdMs keeps the tendril in place until it is replaced or retracted.
            var persistent = holdMs < 0;
            // Travel is clamped to at least 50 ms, and the old target is kept as fromTarget so the
            // tendril can move on from where it was.
            ROAMING_TENDRILS.put(hostEntityId, new RoamingTendrilView(target, previous == null ? null : previous.target, color, now, Math.max(50, travelMs) * 1_000_000L,
                    persistent ? Long.MAX_VALUE / 4 : Math.max(0, holdMs) * 1_000_000L,
                    persistent ? Long.MAX_VALUE
                            : now + ((long) Math.max(50, travelMs) + Math.max(0, holdMs) + Math.max(50, travelMs)) * 1_000_000L, heldItem.m_41777_(), swinging,
                    tipLook));
        }
    }

    public static boolean shouldFollowHostLook() {
        return bonded && !headMode && !fullBodyController && !manualSymbioteControl;
    }

    public static boolean isPassivelyWatchingIllager() {
        return isIllagerHost() && !headMode && !fullBodyController && !roamingMode && !manualSymbioteControl;
    }

    public static void setHeadMode(final boolean active, final int entityId) {
        headMode = active;
        // headEntityId is -1 whenever head mode is off.
        headEntityId = active ? entityId : -1;

        var mc = Minecraft.m_91087_();

        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

    public static Entity headViewEntity() {
        var mc = Minecraft.m_91087_();

        // Null when head mode is off, no level is loaded, or the entity isn't present client-side.
        return headMode && mc.f_91073_ != null ? mc.f_91073_.m_6815_(headEntityId) : null;
    }

    public static boolean isCaptured() {
        // -2 is the "no anchor" value that setCapturedCamera(3, ...) and resetConnectionState both
        // write.
        return capturedMode >= 0 && capturedAnchorEntityId != -2;
    }

    public static boolean isCapturedBlack() {
        return isCaptured() && capturedMode == 0;
    }

    public static void setUnbondCounter(int count) {
        // Clamped to 0..5; phenethylamine below is clamped to 0..10 and container integrity to
        // 0..100.
        unbondCounter = Math.max(0, Math.min(5, count));
    }

    public static void setPhenethylamine(int amount, boolean visible) {
        phenethylamine = Math.max(0, Math.min(10, amount));
        phenethylamineVisible = visible;
    }

    public static void setSonicExposure(boolean active, int color) {
        sonicExposure = active;
        sonicExposureColor = color;
    }

    public static void showContainerIntegrity(int integrity) {
        containerIntegrity = Math.max(0, Math.min(100, integrity));
        // The integrity value is shown for two seconds from the latest call.
        containerIntegrityUntilNanos = System.nanoTime() + 2_000_000_000L;
    }

    public static void setCapturedCamera(int mode, int entityId) {
        // Mode 3 releases the capture. It stores mode 0 with anchor -2, which isCaptured() reads
        // as not captured.
        if (mode == 3) {
            capturedMode = 0;
            capturedAnchorEntityId = -2;

            var mc = Minecraft.m_91087_();

            if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
        } else {
            capturedMode = mode;
            capturedAnchorEntityId = entityId;

            var mc = Minecraft.m_91087_();

            if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
        }
    }

    public static Vec3 capturedCameraPosition(float partialTick) {
        // Mode 0 has no camera position, and callers get null. They also get null when the level
        // or anchor entity is missing.
        if (!isCaptured() || capturedMode == 0) return null;

        var mc = Minecraft.m_91087_();

        if (mc.f_91073_ == null) return null;

        var anchor = mc.f_91073_.m_6815_(capturedAnchorEntityId);

        if (anchor == null) return null;

        // partialTick blends two per-tick positions of the anchor so the camera doesn't step once
        // per tick.
        var x = Mth.m_14139_(partialTick, anchor.f_19790_, anchor.m_20185_());
        var y = Mth.m_14139_(partialTick, anchor.f_19791_, anchor.m_20186_());
        var z = Mth.m_14139_(partialTick, anchor.f_19792_, anchor.m_20189_());

        // Mode 2 sits almost on the anchor's position.
        if (capturedMode == 2) return new Vec3(x, y + 0.05, z);

        // Other modes sit at eye height, 0.48 ahead along the look, 0.28 to the side of the
        // look-up cross product and 0.55 down.
        var look = anchor.m_20252_(partialTick);
        var right = look.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();

        return new Vec3(x, y + anchor.m_20192_(), z).m_82549_(look.m_82490_(0.48)).m_82549_(right.m_82490_(0.28))
                .m_82520_(0.0, -0.55, 0.0);
    }

    public static void playPlacementSound(
            final ResourceLocation soundId, final float volume, final float pitch) {
        var minecraft = Minecraft.m_91087_();

        // The sound plays at the camera entity's position and needs both a level and a camera
        // entity.
        if (minecraft.f_91073_ != null && minecraft.m_91288_() != null) {
            var camera = minecraft.m_91288_();

            minecraft.f_91073_.m_7785_(
                    camera.m_20185_(),
                    camera.m_20186_(),
                    camera.m_20189_(),
                    SoundEvent.m_262824_(soundId),
                    SoundSource.BLOCKS,
                    volume,
                    pitch,
                    false);
        }
    }

    public static void setBeingPossessed(boolean value, int controllerEntityId) {
        beingPossessed = value;
        possessingControllerId = value ? controllerEntityId : -1;

        // When possession ends, host control state is cleared and three key mappings are set to
        // not-pressed, so nothing driven during possession stays held.
        if (!value) {
            hostControlActive = false;
            hostAnchored = false;
            hostControls = BondingManager.ControlPacket.IDLE;

            var mc = Minecraft.m_91087_();

            if (mc.f_91074_ != null) {
                mc.f_91066_.f_92096_.m_7249_(false);
                mc.f_91066_.f_92095_.m_7249_(false);
                mc.f_91066_.f_92097_.m_7249_(false);
            }
        }
    }

    public static void setFullBodyState(
            final boolean active, final boolean controllerRole, final int controllerEntityId,
            final boolean suppressHost) {
        // Same as the full form with no horse visual.
        setFullBodyState(active, controllerRole, controllerEntityId, suppressHost, false, 0);
    }

    public static void setFullBodyState(
            final boolean active, final boolean controllerRole, final int controllerEntityId,
            final boolean suppressHost, final boolean horseVisual, final int horseTint) {
        if (!active) {
            fullTendrilMode = false;
            // Ending the controller role drops every horse-suit controller, not just this one.
            if (controllerRole) HORSE_SUIT_CONTROLLERS.clear();
        } else if (controllerRole && horseVisual)
            SymbioteHorseRenderer.reset(controllerEntityId);

        // The controller and host-view flags never hold together, and host suppression only
        // applies to the host view.
        fullBodyController = active && controllerRole;
        fullBodyHostView = active && !controllerRole;
        arachnidHostSuppressed = active && !controllerRole && suppressHost;
        // These fields must be set before fullBodyViewEntity() below, which reads fullBodyHostView
        // and fullBodyControllerId.
        fullBodyControllerId = active ? controllerEntityId : -1;

        var mc = Minecraft.m_91087_();

        if (mc.f_91074_ != null) {
            if (!controllerRole) mc.f_91074_.m_6842_(active);

            var camera = fullBodyViewEntity();

            // When this check holds, the host keeps the local player as camera instead of the
            // controller entity.
            if (active && !controllerRole && mc.f_91066_.m_92176_().m_90612_()) camera = mc.f_91074_;

            // Falls back to the local player if the controller entity isn't loaded.
            mc.m_91118_(camera != null ? camera : mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

    public static void setArachnidHostSuppressed(final boolean suppressed) {
        arachnidHostSuppressed = suppressed;

        // Clearing suppression does nothing else here; only setting it has a side effect.
        if (suppressed) {
            var minecraft = Minecraft.m_91087_();

            minecraft.m_91106_().m_120405_();
        }
    }

    /**
     * Order matters: modeWheelIndex returns a position in this list, and the click handler indexes
     * the list rebuilt at click time. An unbonded client gets an empty list.
     */
    private static List<ModeWheelAction> availableModeWheelActions() {
        List<ModeWheelAction> actions = new ArrayList<>();
        if (!bonded) return actions;
        if (fullBodyController) {
            actions.add(ModeWheelAction.FULL_TENDRIL_MODE);
            actions.add(ModeWheelAction.HALF_HEAD_MODE);
            actions.add(ModeWheelAction.INVENTORY_SWITCH);
            actions.add(ModeWheelAction.PARACHUTE);
            actions.add(ModeWheelAction.ENTITY_DETECTION);
            actions.add(ModeWheelAction.KICK_OFF);
        } else {
            actions.add(ModeWheelAction.HEAD_MODE);
            actions.add(ModeWheelAction.TENDRIL_MODE);
            // Head coverage is only offered while no head, roaming or full tendril mode is on.
            if (!headMode && !roamingMode && !fullTendrilMode) actions.add(ModeWheelAction.HEAD_COVERAGE);
            actions.add(ModeWheelAction.ENTITY_DETECTION);
            if (hasArachnidBondHost()) actions.add(ModeWheelAction.ARACHNID_UNIQUE_SWITCH);
            if (!zombieHost) actions.add(ModeWheelAction.INVENTORY_SWITCH);
            actions.add(ModeWheelAction.PARACHUTE);
            actions.add(ModeWheelAction.HOST_SWITCH_HAND);
        }
        return actions;
    }

    private static boolean hasArachnidBondHost() {
        var mc = Minecraft.m_91087_();
        // The host must be loaded and a Player, and one of its Palladium superpower ids must
        // match.
        if (mc.f_91073_ == null || bondedHostId < 0) {
            return false;
        }

        var host = mc.f_91073_.m_6815_(bondedHostId);

        if (!(host instanceof Player player)) return false;

        try {
            for (var id : SuperpowerUtil.getSuperpowerIds(player)) {
                if ("fsang".equals(id.m_135827_()) && (
                        id.m_135815_().contains("spider") || id.m_135815_().contains("arachnid"))) {
                    return true;
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
        return false;
    }

    private static void tickModeWheel(final Minecraft mc) {
        var held = mc.f_91080_ == null && bonded && MODE_WHEEL_KEY.m_90857_();
        if (held) {
            // After a click the wheel stays shut until the key is let go (cleared at 394).
            if (modeWheelDismissedUntilRelease) return;
            // The mouse call runs once when a hold begins; the release branch makes the paired
            // call.
            if (!modeWheelHeld) {
                modeWheelHeld = true;

                mc.f_91067_.m_91602_();
            }
            var hovered = modeWheelIndex(mc, availableModeWheelActions().size());

            modeWheelSelection = hovered;
        } else if (modeWheelHeld) {
            modeWheelHeld = false;
            modeWheelSelection = -1;

            mc.f_91067_.m_91601_();
        }
        if (!held) modeWheelDismissedUntilRelease = false;
    }

    public static boolean handleModeWheelMouseButton(final int button, final int action) {
        // GLFW left button (0) press (1). Returning true consumes the click.
        if (modeWheelHeld && button == 0 && action == 1) {
            var mc = Minecraft.m_91087_();
            var actions = availableModeWheelActions();
            var selection = modeWheelSelection;
            modeWheelHeld = false;
            modeWheelSelection = -1;
            // State is cleared before acting, so a selection of -1 (none) or -2 (centre) just
            // closes the wheel.
            modeWheelDismissedUntilRelease = true;
            mc.f_91067_.m_91601_();
            if (selection >= 0 && selection < actions.size()) {
                activateModeWheelAction(mc, actions.get(selection));
            }
            return true;
        }
        return false;
    }

    // Returns the hovered entry, -2 for the wheel's centre, or -1 for none.
    private static int modeWheelIndex(final Minecraft mc, final int count) {
        // An empty wheel returns -1 without reaching the per-entry division by count.
        if (count == 0) return -1;
        // Scales raw mouse coordinates by the ratio of the two window sizes so they share units
        // with centerX and centerY.
        final var mouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        final var mouseY = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        final var centerX = mc.m_91268_().m_85445_() / 2;
        final var centerY = mc.m_91268_().m_85446_() / 2;

        // The 52×52 centre square is tested first, so it wins over any entry box.
        if (mouseX >= centerX - 26 && mouseX <= centerX + 26 && mouseY >= centerY - 26
                && mouseY <= centerY + 26) return -2;

        var radius = 116;

        for (var i = 0; i < count; i++) {
            // Entries are spread evenly from the top, turning clockwise since screen y grows
            // downward. With count 4 the boxes centre at (cx, cy-116), (cx+116, cy), (cx, cy+116),
            // (cx-116, cy).
            var angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / count;
            var boxX = centerX + (int) (Math.cos(angle) * radius);
            var boxY = centerY + (int) (Math.sin(angle) * radius);

            // Each entry's hit box is 96 wide and 22 tall.
            if (mouseX >= boxX - 48 && mouseX <= boxX + 48 && mouseY >= boxY - 11
                    && mouseY <= boxY + 11) return i;
        }
        return -1;
    }

    private static void activateModeWheelAction(final Minecraft mc, final ModeWheelAction action) {
        switch (action) {
            case HEAD_MODE:
                // Head and tendril entries send different toggles depending on the full-body
                // controller role.
                if (fullBodyController) BondingManager.sendHalfFaceToggle();
                else BondingManager.sendHeadModeToggle();
                break;
            case TENDRIL_MODE:
                if (fullBodyController) BondingManager.sendFullTendrilModeToggle();
                else BondingManager.sendRoamingModeToggle();
                break;
            case HEAD_COVERAGE:
                BondingManager.sendHeadCoverageToggle();
                break;
            case HOST_HEAL:
                BondingManager.sendHostHeal();
                break;
            case EAT_HOST:
                BondingManager.sendEatHost();
                break;
            case ENTITY_DETECTION:
                // Entity detection is toggled locally with no packet; turning it off clears both
                // glow and shader.
                entityDetectionActive = !entityDetectionActive;
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(Component.m_237113_(
                            "Entity Detection " + (entityDetectionActive ? "enabled" : "disabled")), true);
                }
                if (!entityDetectionActive) {
                    clearEntityDetectionGlow();
                    clearEntityDetectionShader(mc);
                }
                break;
            case INVENTORY_SWITCH:
                BondingManager.sendInventorySuitUpSwitch();
                break;
            case PARTIAL_TRANSFORMATION:
                BondingManager.sendPartialFormToggle();
                break;
            case PARACHUTE:
                BondingManager.sendParachuteToggle();
                break;
            case HALF_HEAD_MODE:
                BondingManager.sendHalfFaceToggle();
                break;
            case FULL_TENDRIL_MODE:
                BondingManager.sendFullTendrilModeToggle();
                break;
            case KICK_OFF:
                BondingManager.sendHorseKickOff();
                break;
            case ARACHNID_UNIQUE_SWITCH:
                BondingManager.sendArachnidUniqueToggle();
                break;
            case HOST_SWITCH_HAND:
                BondingManager.sendHostSwitchHandToggle();
                break;
        }
    }

    private static void resetConnectionState() {
        SymbioteHorseRenderer.clear();
        parachuteElements = null;
        bonded = false;
        bondedHostId = -1;
        zombieHost = false;
        beingPossessed = false;
        hostAnchored = false;
        possessingControllerId = -1;
        hostControlActive = false;
        hostResistance = 0;
        hostResistanceTakeover = false;
        hostResistanceLastDrainNanos = 0L;
        hostSwitchHandArmed = false;
        hostSwitchWindowUntilNanos = 0L;
        HOST_SWITCH_ARMS.clear();
        hostControls = BondingManager.ControlPacket.IDLE;
        fullBodyController = false;
        fullBodyHostView = false;
        arachnidHostSuppressed = false;
        fullBodyControllerId = -1;
        fullTendrilMode = false;
        fullTendrilLength = 20;
        fullTendrilMining = false;
        fullTendrilGrabHeld = false;
        fullTendrilGrabTargetId = -1;
        fullTendrilGrabHeartbeatTicks = 0;
        adaptiveFlightToggled = false;
        modeWheelHeld = false;
        modeWheelSelection = -1;
        modeWheelDismissedUntilRelease = false;
        remoteFlightVisualActive = false;
        remoteFlightVisualBoost = 0.0F;
        remoteFlightVisualMoving = false;
        previousAdaptiveJumpDown = false;
        lastAdaptiveJumpPressNanos = 0L;
        HALF_FACE_HOSTS.clear();
        FULL_HALF_FACE_RENDER_IDS.clear();
        PARTIAL_FORMS.clear();
        headMode = false;
        headEntityId = -1;
        roamingMode = false;
        nativeSymbioteForm = false;
        ROAMING_TENDRILS.clear();
        HEAD_COVERAGES.clear();
        NATIVE_SYMBIOTE_ENTITY_IDS.clear();
        // Mode 0 with anchor -2 is the not-captured state.
        capturedMode = 0;
        capturedAnchorEntityId = -2;
        unbondCounter = 0;
        phenethylamineVisible = false;
        haveMousePosition = false;
        mouseDY = 0;
        mouseDX = 0;
        lastControllerBodyInputNanos = 0L;
        var mc = Minecraft.m_91087_();
        // Hands the camera back to the local player after all view state is cleared.
        if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
    }

    public static Entity fullBodyViewEntity() {
        var mc = Minecraft.m_91087_();
        // Null unless this client is the full-body host view and the controller entity is loaded.
        return fullBodyHostView && mc.f_91073_ != null ? mc.f_91073_.m_6815_(fullBodyControllerId) : null;
    }

}
