package com.elroza.symbioses;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes on the mod event bus and only on the client, so the renderer, layer and key
 * registrations below never run on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    private static final ResourceLocation OVERLAY = new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");
    private static final ResourceLocation SYMBIOTE_UNSTABLE_OVERLAY = new ResourceLocation("symbioses", "textures/mob_effect/symbiote_unstable.png");
    private static final ResourceLocation VENOM_HEAD = new ResourceLocation("fsang", "textures/models/skin/symbiote_venom2.png");
    private static final ResourceLocation PARACHUTE_TEXTURE = new ResourceLocation("symbioses", "textures/item/symbiote_parachute.png");
    private static final ResourceLocation TENDRIL_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    private static final ResourceLocation GUI_ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    private static ResourceLocation pillagerArmTexture;
    /**
     * The half heads are built once, at class initialisation, and shared by every render; the
     * outer variants pass 0.25F and 32 to the overload that takes them.
     */
    private static final ModelPart HALF_SYMBIOTE_HEAD = createHalfHead(false);
    private static final ModelPart HALF_HOST_HEAD = createHalfHead(true);
    private static final ModelPart HALF_SYMBIOTE_HEAD_OUTER = createHalfHead(false, 0.25F, 32);
    private static final ModelPart HALF_HOST_HEAD_OUTER = createHalfHead(true, 0.25F, 32);
    private static final ResourceLocation PARACHUTE_GEOMETRY = new ResourceLocation("symbioses", "models/item/symbiote_parachute.json");
    private static final ResourceLocation SYMBIOTE_HORSE_MODEL = new ResourceLocation("symbioses", "models/entity/symbiote_horse.obj");
    private static final ResourceLocation SYMBIOTE_HORSE_LEGS = new ResourceLocation("symbioses", "models/entity/symbiote_horse_legs.png");
    private static final ResourceLocation SYMBIOTE_HORSE_BODY = new ResourceLocation("symbioses", "models/entity/symbiote_horse_body.png");
    private static final ResourceLocation SYMBIOTE_HORSE_TEETH = new ResourceLocation("symbioses", "models/entity/symbiote_horse_teeth.png");
    private static final ResourceLocation SYMBIOTE_HORSE_DETAIL = new ResourceLocation("symbioses", "models/entity/symbiote_horse_detail.png");
    private static HorseObjModel symbioteHorseModel;
    private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS = new HashMap<>();
    private static List<ParachuteElement> parachuteElements;
    private static final Map<Integer, HalfFaceView> HALF_FACE_HOSTS = new HashMap<>();
    private static final Set<Integer> FULL_HALF_FACE_RENDER_IDS = new HashSet<>();
    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    private static final Set<Integer> HIDDEN_CONTROLLER_RENDER_IDS = new HashSet<>();
    private static final Set<Integer> NATIVE_SYMBIOTE_ENTITY_IDS = new HashSet<>();
    private static boolean bonded;
    /**
     * -1 means no bond; setBondCamera stores the entity id here and derives bonded from whether it
     * is non-negative.
     */
    private static int bondedHostId = -1;
    private static boolean zombieHost;
    /**
     * One entry per hotbar slot (nine), each starting as ItemStack.f_41583_.
     */
    private static final ItemStack[] playerHostHotbar = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_
    };
    private static int playerHostSelected;
    private static int playerHostFood = 20;
    private static float playerHostAttackStrength = 1.0F;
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
    private static final Map<Integer, HostSwitchArmView> HOST_SWITCH_ARMS = new HashMap<>();
    private static BondingManager.ControlPacket hostControls = BondingManager.ControlPacket.IDLE;
    private static boolean haveMousePosition;
    private static double lastMouseX;
    private static double lastMouseY;
    private static double mouseDX;
    private static double mouseDY;
    private static boolean previousAttackDown;
    private static boolean adaptiveFlightToggled;
    /**
     * Defaults to true and is set back to true whenever the bond ends.
     */
    private static boolean adaptiveSymbiotePowerMode = true;
    private static boolean adaptivePlayerBond;
    private static ResourceLocation adaptiveHostPowerSet;
    private static boolean remoteFlightVisualActive;
    private static float remoteFlightVisualBoost;
    private static boolean remoteFlightVisualMoving;
    private static boolean previousAdaptiveJumpDown;
    private static long lastAdaptiveJumpPressNanos;
    private static boolean previousRoamingUseDown;
    private static int roamingGrabTargetId = -1;
    private static ItemStack previousRoamingHeldItem = ItemStack.f_41583_;
    private static long swingStartedNanos;
    private static long lastHostControlPacketNanos;
    private static float hostControlTargetYaw;
    private static float hostControlTargetPitch;
    private static float hostControlFromYaw;
    private static float hostControlFromPitch;
    private static long hostControlInterpolationStartNanos;
    private static boolean hostControlLookInitialized;
    private static int lastSentPlayerHostSlot = -1;
    private static int containerIntegrity = -1;
    private static long containerIntegrityUntilNanos;
    private static boolean fullBodyController;
    private static boolean fullBodyHostView;
    private static boolean arachnidHostSuppressed;
    private static boolean nativeSymbioteForm;
    private static boolean nativeClimbAttached;
    private static int fullBodyControllerId = -1;
    private static boolean headMode;
    private static int headEntityId = -1;
    private static boolean roamingMode;
    private static boolean fullTendrilMode;
    private static boolean carnageFullTendrilMode;
    private static int fullTendrilLength = 20;
    private static boolean fullTendrilMining;
    private static boolean fullTendrilGrabHeld;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks;
    private static final Map<Integer, RoamingTendrilView> ROAMING_TENDRILS = new HashMap<>();
    private static final Map<Integer, HeadCoverageView> HEAD_COVERAGES = new HashMap<>();
    private static final Map<Integer, ParachuteView> PARACHUTES = new HashMap<>();
    private static final KeyMapping FLOATING_HEAD_KEY = new KeyMapping(
            "key.symbioses.floating_head", InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, "key.categories.true_symbioses"
    );
    private static final KeyMapping TENDRIL_MODE_KEY = new KeyMapping(
            "key.symbioses.tendril_mode", InputConstants.Type.KEYSYM, InputConstants.KEY_R, "key.categories.true_symbioses"
    );
    private static final KeyMapping PARTIAL_FORM_KEY = new KeyMapping(
            "key.symbioses.partial_form", InputConstants.Type.KEYSYM, InputConstants.KEY_G, "key.categories.true_symbioses"
    );
    private static final KeyMapping TAKE_CONTROL_KEY = new KeyMapping(
            "key.symbioses.take_give_control", InputConstants.Type.KEYSYM, InputConstants.KEY_L, "key.categories.true_symbioses"
    );
    private static boolean manualSymbioteControl;
    private static int unbondCounter;
    private static long bondViewSettlingUntilNanos;
    private static long lastControllerBodyInputNanos;
    private static int phenethylamine = 10;
    private static boolean phenethylamineVisible;
    /**
     * hostIntegrity, bondStrength and deathBar use -1 as "no value"; setBondCamera restores that
     * on unbond.
     */
    private static int hostIntegrity = -1;
    private static int bondStrength = -1;
    private static int deathBar = -1;
    private static boolean deathBarVisible;
    private static boolean sonicExposure;
    private static int sonicExposureColor;
    private static boolean entityDetectionActive;
    private static boolean entityDetectionShaderLoaded;
    private static final ResourceLocation ENTITY_DETECTION_SHADER =
            new ResourceLocation("symbioses", "shaders/post/entity_detection.json");
    /**
     * Holds each highlighted entity's glow state from before detection began, so it can be put
     * back later. Entities stay referenced here until they are restored or the map is cleared.
     */
    private static final Map<Entity, Boolean> ENTITY_DETECTION_GLOW_RESTORE = new HashMap<>();
    private static final KeyMapping EAT_HOST_KEY = new KeyMapping(
            "key.symbioses.eat_host", InputConstants.Type.KEYSYM, InputConstants.KEY_K, "key.categories.true_symbioses"
    );
    private static final KeyMapping HOST_HEAL_KEY = new KeyMapping(
            "key.symbioses.host_heal", InputConstants.Type.KEYSYM, InputConstants.KEY_Y, "key.categories.true_symbioses"
    );
    private static final KeyMapping HEAD_CHOMP_KEY = new KeyMapping(
            "key.symbioses.head_chomp", InputConstants.Type.KEYSYM, InputConstants.KEY_B, "key.categories.true_symbioses"
    );
    private static final KeyMapping UNBOND_KEY = new KeyMapping(
            "key.symbioses.unbond", InputConstants.Type.KEYSYM, 332, "key.categories.true_symbioses"
    );
    private static final KeyMapping PARACHUTE_KEY = new KeyMapping(
            "key.symbioses.parachute", InputConstants.Type.KEYSYM, InputConstants.KEY_P, "key.categories.true_symbioses"
    );
    private static final KeyMapping SYMBIOTE_POWER_SET_SWITCH_KEY = new KeyMapping(
            "key.symbioses.power_set_switch", InputConstants.Type.KEYSYM, InputConstants.KEY_J, "key.categories.true_symbioses"
    );
    private static final KeyMapping ARACHNID_UNIQUE_SWITCH_KEY = new KeyMapping(
            "key.symbioses.arachnid_unique_switch", InputConstants.Type.KEYSYM, InputConstants.KEY_BACKSLASH, "key.categories.true_symbioses"
    );
    private static final KeyMapping ENTITY_DETECTION_KEY = new KeyMapping(
            "key.symbioses.entity_detection_toggle", InputConstants.Type.KEYSYM, InputConstants.KEY_U, "key.categories.true_symbioses"
    );
    private static final KeyMapping INVENTORY_SUIT_UP_SWITCH_KEY = new KeyMapping(
            "key.symbioses.inventory_suit_up_switch", InputConstants.Type.KEYSYM, 334, "key.categories.true_symbioses"
    );
    private static final KeyMapping HEAD_COVERAGE_KEY = new KeyMapping(
            "key.symbioses.head_coverage", InputConstants.Type.KEYSYM, InputConstants.KEY_RBRACKET, "key.categories.true_symbioses"
    );
    private static final KeyMapping MODE_WHEEL_KEY = new KeyMapping(
            "key.symbioses.mode_wheel", InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, "key.categories.true_symbioses"
    );
    private static boolean modeWheelHeld;
    private static int modeWheelSelection = -1;
    private static boolean modeWheelDismissedUntilRelease;

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Symbioses.SYMBIOTE_HEAD.get(), SymbioteHeadRenderer::new);
    }

    @SubscribeEvent
    public static void playerLayers(EntityRenderersEvent.AddLayers event) {
        // getSkin can return null for a skin type, so each renderer gets the layer only if it
        // exists.
        PlayerRenderer normal = event.getSkin("default");
        PlayerRenderer slim = event.getSkin("slim");
        if (normal != null) normal.m_115326_(new PartialTransformationLayer(normal));
        if (slim != null) slim.m_115326_(new PartialTransformationLayer(slim));
    }

    @SubscribeEvent
    public static void keyMappings(RegisterKeyMappingsEvent event) {
        event.register(PARTIAL_FORM_KEY);
        event.register(TAKE_CONTROL_KEY);
        event.register(EAT_HOST_KEY);
        event.register(HOST_HEAL_KEY);
        event.register(HEAD_CHOMP_KEY);
        event.register(UNBOND_KEY);
        event.register(SYMBIOTE_POWER_SET_SWITCH_KEY);
        event.register(ARACHNID_UNIQUE_SWITCH_KEY);
        event.register(MODE_WHEEL_KEY);
    }

    public static void setBondCamera(int entityId, boolean zombie) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without both a level and a player nothing is changed, not even bonded, so a call made
        // too early is dropped rather than deferred.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        bonded = entityId >= 0;
        // Unbonding resets the HUD values to their -1 sentinels and clears every adaptive and
        // roaming flag, so a later bond starts from defaults.
        if (!bonded) {
            hostIntegrity = -1;
            bondStrength = -1;
            deathBar = -1;
            deathBarVisible = false;
            adaptiveSymbiotePowerMode = true;
            adaptivePlayerBond = false;
            adaptiveHostPowerSet = null;
            roamingMode = false;
            manualSymbioteControl = false;
            adaptiveFlightToggled = false;
            remoteFlightVisualActive = false;
            remoteFlightVisualBoost = 0.0F;
            remoteFlightVisualMoving = false;
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
        }
        bondedHostId = entityId;
        zombieHost = zombie;
        // Records the current f_35977_ value at every bond change, giving later slot comparisons a
        // fresh baseline.
        lastSentPlayerHostSlot = minecraft.f_91074_.m_150109_().f_35977_;
        // Dropping the stored mouse position and zeroing the deltas stops movement gathered before
        // the change from being applied to the new view.
        haveMousePosition = false;
        mouseDY = 0.0;
        mouseDX = 0.0;
        // Settling window of 350_000_000 ns (0.35 s) after a bond starts; 0 when unbonded.
        bondViewSettlingUntilNanos = bonded ? System.nanoTime() + 350_000_000L : 0L;
        lastControllerBodyInputNanos = 0L;
        minecraft.m_91118_(minecraft.f_91074_);
        minecraft.f_91074_.m_6210_();
    }

    public static boolean isBonded() {
        return bonded;
    }

    public static boolean isModeWheelHeld() {
        return modeWheelHeld;
    }

    public static boolean isEntityDetectionRenderingActive() {
        Minecraft mc = Minecraft.m_91087_();
        // Requires the toggle, a loaded player and level, and either a bond or an active native
        // form; any one missing turns rendering off.
        return entityDetectionActive && mc.f_91074_ != null && mc.f_91073_ != null && (bonded || hasNativeSymbioteForm());
    }

    private static void tickEntityDetection(Minecraft mc) {
        // Any failed condition restores every saved glow state and unloads the shader, so turning
        // detection off leaves no entity highlighted.
        if (!entityDetectionActive || mc.f_91074_ == null || mc.f_91073_ == null || (!bonded && !hasNativeSymbioteForm())) {
            clearEntityDetectionGlow();
            clearEntityDetectionShader(mc);
            return;
        }
        Set<Entity> inRange = new HashSet<>(mc.f_91073_.m_6249_(
                mc.f_91074_,
                mc.f_91074_.m_20191_().m_82400_(30.0D),
                (Entity entity) -> entity != mc.f_91074_
        ));
        for (Entity entity : inRange) {
            // putIfAbsent keeps the value seen the first time an entity came into range;
            // overwriting it each tick would save the true this method sets itself.
            ENTITY_DETECTION_GLOW_RESTORE.putIfAbsent(entity, entity.m_142038_());
            entity.m_146915_(true);
        }
        // Loops over a copy because entries are removed while iterating.
        for (Entity entity : new ArrayList<>(ENTITY_DETECTION_GLOW_RESTORE.keySet())) {
            // Entities still in range with m_213877_() false keep their highlight; all others get
            // their saved value back and leave the map.
            if (inRange.contains(entity) && !entity.m_213877_()) continue;
            entity.m_146915_(ENTITY_DETECTION_GLOW_RESTORE.remove(entity));
        }
    }

    private static void clearEntityDetectionGlow() {
        for (var entry : new ArrayList<>(ENTITY_DETECTION_GLOW_RESTORE.entrySet())) {
            // Entities whose m_213877_() is true are skipped, yet the map is still emptied below.
            if (!entry.getKey().m_213877_()) {
                entry.getKey().m_146915_(entry.getValue());
            }
        }
        ENTITY_DETECTION_GLOW_RESTORE.clear();
    }

    private static void ensureEntityDetectionShader(Minecraft mc) {
        // The flag stops the shader from loading again on every call. When f_91063_ is null
        // nothing loads and the flag stays false, so the next call tries again.
        if (!entityDetectionShaderLoaded && mc.f_91063_ != null) {
            mc.f_91063_.m_109128_(ENTITY_DETECTION_SHADER);
            entityDetectionShaderLoaded = true;
        }
    }

    private static void clearEntityDetectionShader(Minecraft mc) {
        if (entityDetectionShaderLoaded && mc.f_91063_ != null) {
            mc.f_91063_.m_109086_();
        }
        // The flag is cleared even when f_91063_ is null, so a later ensure call will load the
        // shader again.
        entityDetectionShaderLoaded = false;
    }

    public static boolean isZombieHost() {
        return bonded && zombieHost;
    }

    public static boolean usesMobPossessionCamera() {
        // Only a zombie host uses this camera, and only when no full-body, head or roaming mode is
        // active.
        return bonded && zombieHost && !fullBodyController && !headMode && !roamingMode;
    }

    public static boolean isEvokerHost() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The host is looked up by id on every call, so this is false while the host entity is not
        // present in the client level.
        return bonded && minecraft.f_91073_ != null && minecraft.f_91073_.m_6815_(bondedHostId) instanceof Evoker;
    }

    private static boolean isVillagerHost() {
        Minecraft minecraft = Minecraft.m_91087_();
        return bonded && minecraft.f_91073_ != null && minecraft.f_91073_.m_6815_(bondedHostId) instanceof Villager;
    }

    public static boolean isPillagerHost() {
        Minecraft minecraft = Minecraft.m_91087_();
        return bonded && minecraft.f_91073_ != null && minecraft.f_91073_.m_6815_(bondedHostId) instanceof Pillager;
    }

    public static boolean isIllagerHost() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Evoker and Pillager both extend AbstractIllager, so this is true whenever isEvokerHost
        // or isPillagerHost is.
        return bonded && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_6815_(bondedHostId) instanceof AbstractIllager;
    }

    public static boolean isBeingPossessed() {
        return beingPossessed;
    }

    public static boolean isHostAnchored() {
        return hostAnchored;
    }

    public static void setHostAnchored(boolean anchored) {
        hostAnchored = anchored;
    }

    public static boolean isFullBodyController() {
        return fullBodyController;
    }

    public static boolean isFullBodyHostView() {
        return fullBodyHostView;
    }

    public static void setHalfFaceState(int controllerId, int hostId, boolean active, String symbioteSlug) {
        if (active) {
            // Both the controller and, when one exists (hostId >= 0), the host are marked for full
            // half-face rendering.
            HALF_FACE_HOSTS.put(controllerId, new HalfFaceView(hostId, System.nanoTime(), false, symbioteSlug));
            FULL_HALF_FACE_RENDER_IDS.add(controllerId);
            if (hostId >= 0) {
                FULL_HALF_FACE_RENDER_IDS.add(hostId);
            }
        } else {
            // Turning off keeps the entry but marks it retracting, with a new start time so the
            // retraction runs from now. If the controller was never active, nothing happens.
            // Neither path removes ids from FULL_HALF_FACE_RENDER_IDS.
            HalfFaceView previous = HALF_FACE_HOSTS.get(controllerId);
            if (previous != null) {
                HALF_FACE_HOSTS.put(controllerId,
                        new HalfFaceView(previous.hostId(), System.nanoTime(), true, previous.symbioteSlug()));
            }
        }
    }

    public static void setNativeSymbioteForm(boolean active) {
        nativeSymbioteForm = active;
        // Leaving the native form also detaches from any climb surface.
        if (!active) {
            nativeClimbAttached = false;
        }
        // Refresh the local player's dimensions and bounding box for the new form.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_6210_();
            syncNativeSymbioteClientBox(mc.f_91074_, active);
        }
    }

    public static void setNativeClimbAttached(boolean attached) {
        nativeClimbAttached = attached;
    }

    public static boolean hasNativeSymbioteForm() {
        // False while bonded or captured, even when nativeSymbioteForm is set.
        return nativeSymbioteForm && !bonded && !isCaptured();
    }

    public static boolean isFullTendrilMode() {
        return fullTendrilMode;
    }

    public static boolean isFullHalfFaceLookLocked() {
        Minecraft mc = Minecraft.m_91087_();
        // Any entry for the local player counts, including one that is still retracting.
        return mc.f_91074_ != null && HALF_FACE_HOSTS.containsKey(mc.f_91074_.m_19879_());
    }

    public static boolean isFullHalfFaceHostCamera() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && fullBodyHostView && FULL_HALF_FACE_RENDER_IDS.contains(mc.f_91074_.m_19879_());
    }

    private record HorseObjModel(List<Vec3> positions, List<float[]> uvs, List<HorseObjFace> faces) {}

    private record ParachuteElement(float[] from, float[] to, float[] origin, String axis, float angle,
            java.util.Map<String, float[]> faces) {}

    /**
     * startedNanos is a System.nanoTime() reading; retracting tells whether the view is growing in
     * or pulling back from that moment.
     */
    private record HalfFaceView(int hostId, long startedNanos, boolean retracting, String symbioteSlug) {}

    private record PartialFormView(int mode, String slug, int color, long startedNanos) {}

    private record HeadCoverageView(String slug, int color, long startedNanos) {}

    private record ParachuteView(boolean deploying, int color, long startedNanos, float lockedYaw) {}

    private record HostSwitchArmView(String slug, int color, long startedNanos) {}

    /**
     * startedAtNanos and expiresAtNanos are absolute System.nanoTime() readings, while travelNanos
     * and holdNanos are durations measured from the start.
     */
    private record RoamingTendrilView(Vec3 target, Vec3 fromTarget, int color, long startedAtNanos,
            long travelNanos, long holdNanos, long expiresAtNanos, ItemStack heldItem,
            boolean swinging, Vec3 tipLook) {}

}
