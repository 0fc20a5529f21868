/*
 * Holds the client's view of symbiote bonds, possessions and body modes in static fields, and
 * turns it into input, camera and rendering behaviour. Public setters store state handed to this
 * client, and the query methods read it back for other client code. clientTick runs at the end of
 * each client tick. It drains timers, syncs horse suits and collision boxes, moves the camera, and
 * reports keys, mouse motion and hotbar changes through BondingManager. The nested
 * ForgeClientEvents handlers read the same fields while rendering to hide bodies, replace HUD
 * parts, and draw tendrils, parachutes and the horse suit. resetConnectionState clears most of it
 * on login and logout.
 */
package com.elroza.symbioses;

import com.elroza.symbioses.client.SymbioteHorseRenderer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.SilverfishRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.util.property.PalladiumProperties;
import org.lwjgl.glfw.GLFW;

/**
 * Subscribes on the mod bus for client-only setup: entity renderers, player render layers and key
 * mappings. Everything below is static, so the nested Forge-bus subscriber and the nested
 * renderers share one copy of the state.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {

    /**
     * Generic symbiote skin. It is the fallback when no slug-specific skin exists, which callers
     * detect so they can tint it with the symbiote colour. It is also the first-person hand
     * texture in full-body modes and the overlay drawn on the host switch arm.
     */
    private static final ResourceLocation OVERLAY = new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");
    private static final ResourceLocation SYMBIOTE_UNSTABLE_OVERLAY = new ResourceLocation("symbioses", "textures/mob_effect/symbiote_unstable.png");
    /**
     * Last-resort head texture when neither a detailed nor a plain skin exists for a slug.
     */
    private static final ResourceLocation VENOM_HEAD = new ResourceLocation("fsang", "textures/models/skin/symbiote_venom2.png");
    private static final ResourceLocation PARACHUTE_TEXTURE = new ResourceLocation("symbioses", "textures/item/symbiote_parachute.png");
    /**
     * Plain texture under the tendril tubes, the parachute canopy and the horse-suit tendrils;
     * vertex colour supplies the tint.
     */
    private static final ResourceLocation TENDRIL_TEXTURE = new ResourceLocation("minecraft",
            "textures/block/white_concrete.png");
    /**
     * Vanilla sprite sheets used to redraw the host's hearts, armour, food and hotbar in place of
     * the cancelled vanilla overlays.
     */
    private static final ResourceLocation GUI_ICONS = new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("minecraft", "textures/gui/widgets.png");
    /**
     * Location of the generated illager arm texture; null until pillagerFirstPersonArmTexture
     * first builds it, then reused.
     */
    private static ResourceLocation pillagerArmTexture;
    /**
     * Left and right halves of a player head cube, built once at class load. The outer pair is
     * inflated by 0.25 and samples the texture 32 pixels further along u, matching the hat layer
     * of a 64x64 skin.
     */
    private static final ModelPart HALF_SYMBIOTE_HEAD = createHalfHead(false);
    private static final ModelPart HALF_HOST_HEAD = createHalfHead(true);
    private static final ModelPart HALF_SYMBIOTE_HEAD_OUTER = createHalfHead(false, 0.25F, 32);
    private static final ModelPart HALF_HOST_HEAD_OUTER = createHalfHead(true, 0.25F, 32);
    /**
     * Block-model style JSON read by parachuteElements; only its elements array is used.
     */
    private static final ResourceLocation PARACHUTE_GEOMETRY = new ResourceLocation("symbioses", "models/item/symbiote_parachute.json");
    /**
     * Wavefront OBJ mesh parsed line by line by symbioteHorseModel.
     */
    private static final ResourceLocation SYMBIOTE_HORSE_MODEL = new ResourceLocation("symbioses", "models/entity/symbiote_horse.obj");
    private static final ResourceLocation SYMBIOTE_HORSE_LEGS = new ResourceLocation("symbioses", "models/entity/symbiote_horse_legs.png");
    private static final ResourceLocation SYMBIOTE_HORSE_BODY = new ResourceLocation("symbioses", "models/entity/symbiote_horse_body.png");
    private static final ResourceLocation SYMBIOTE_HORSE_TEETH = new ResourceLocation("symbioses", "models/entity/symbiote_horse_teeth.png");
    private static final ResourceLocation SYMBIOTE_HORSE_DETAIL = new ResourceLocation("symbioses", "models/entity/symbiote_horse_detail.png");
    /**
     * Lazy cache of the parsed horse mesh; set on the first call of symbioteHorseModel.
     */
    private static HorseObjModel symbioteHorseModel;
    /**
     * Horse-suit state keyed by controller entity id. clientTick moves the linked horse entity
     * onto its controller each tick, and the after-entities render pass draws the suit at the
     * controller's position.
     */
    private static final Map<Integer, HorseSuitView> HORSE_SUIT_CONTROLLERS = new HashMap<>();
    /**
     * Cached parachute geometry. It stays null until a load returns at least one element, and
     * resetConnectionState clears it so the next render reloads it.
     */
    private static List<ParachuteElement> parachuteElements;
    /**
     * Half-face state keyed by controller entity id. A retracting entry is removed by
     * isFullHalfFaceEntity once 0.95 s have passed since the retract began.
     */
    private static final Map<Integer, HalfFaceView> HALF_FACE_HOSTS = new HashMap<>();
    /**
     * Ids of both sides of each half-face pairing, controller and host. isFullHalfFaceHostCamera
     * looks up the local player here.
     */
    private static final Set<Integer> FULL_HALF_FACE_RENDER_IDS = new HashSet<>();
    /**
     * Partial transformation per host entity id. In PartialTransformationLayer mode 1 draws over
     * the arms and mode 2 over the legs.
     */
    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    /**
     * Entity ids whose rendering the living and player render events cancel.
     */
    private static final Set<Integer> HIDDEN_CONTROLLER_RENDER_IDS = new HashSet<>();
    /**
     * Entity ids marked as native symbiote bodies through setNativeSymbioteEntity.
     */
    private static final Set<Integer> NATIVE_SYMBIOTE_ENTITY_IDS = new HashSet<>();
    /**
     * True while the local player is bonded into a host. bondedHostId is that host's entity id, or
     * -1 when there is none.
     */
    private static boolean bonded = false;
    private static int bondedHostId = -1;
    /**
     * Set when the bonded host is a mob rather than a player. It changes hotbar sync, first-person
     * hand handling and whether the host food bar is drawn.
     */
    private static boolean mobHost = false;
    /**
     * The player host's nine hotbar stacks as last reported by updateHostState; possessedHeldItem
     * shows the selected one in first person.
     */
    private static final ItemStack[] playerHostHotbar = {
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_
    };
    /**
     * Host hotbar selection clamped to 0..8, and host food clamped to 0..20, as last reported.
     */
    private static int playerHostSelected = 0;
    private static int playerHostFood = 20;
    private static float playerHostAttackStrength = 1.0F;
    /**
     * True while another controller possesses this client's player. possessingControllerId holds
     * that controller's id, or -1 when none.
     */
    private static boolean beingPossessed = false;
    /**
     * While anchored, updateHostControls drops incoming host controls and isHostControlActive
     * reports false.
     */
    private static boolean hostAnchored;
    private static int possessingControllerId = -1;
    /**
     * Captured-camera mode and its anchor entity. An anchor id of -2 means not captured, and mode
     * 0 means the black screen rather than a camera position.
     */
    private static int capturedMode;
    private static int capturedAnchorEntityId = -2;
    private static boolean hostControlActive = false;
    /**
     * Host resistance percentage 0..100. Clicks raise it locally, the server can overwrite it, and
     * clientTick drains it over time in host view unless a takeover is running.
     */
    private static int hostResistance = 0;
    private static boolean hostResistanceTakeover = false;
    /**
     * Time of the last resistance drain. A value of 0 lets the next drain happen straight away.
     */
    private static long hostResistanceLastDrainNanos = 0;
    private static boolean hostSwitchHandArmed;
    /**
     * End of the host switch window; allowsHostSwitchUse stays true until this time passes.
     */
    private static long hostSwitchWindowUntilNanos;
    /**
     * Host switch arm overlays keyed by host entity id; PartialTransformationLayer draws them as a
     * growing arm.
     */
    private static final Map<Integer, HostSwitchArmView> HOST_SWITCH_ARMS = new HashMap<>();
    /**
     * Latest controls from the possessing controller. IDLE stands in whenever no host control is
     * active.
     */
    private static BondingManager.ControlPacket hostControls = BondingManager.ControlPacket.IDLE;
    /**
     * Mouse tracking. haveMousePosition is false until a first position is seen after a reset, and
     * mouseDX/mouseDY add up motion between ticks until clientTick sends and clears them.
     */
    private static boolean haveMousePosition;
    private static double lastMouseX;
    private static double lastMouseY;
    private static double mouseDX = 0;
    private static double mouseDY = 0;
    /**
     * Attack key state from the previous tick, used to find the press edge that restarts the
     * mob-host swing.
     */
    private static boolean previousAttackDown = false;
    /**
     * Adaptive flight flag, flipped by a double tap of jump in updateAdaptiveFlightToggle.
     */
    private static boolean adaptiveFlightToggled = false;
    /**
     * Adaptive power mode: true selects symbiote powers, false host powers. adaptivePlayerBond
     * records that the mode was set explicitly, and adaptiveHostPowerSet remembers the last host
     * power set that ended up selected.
     */
    private static boolean adaptiveSymbiotePowerMode = true;
    private static boolean adaptivePlayerBond;
    private static ResourceLocation adaptiveHostPowerSet;
    /**
     * Remote flight visual for the bonded host; clientTick copies the boost into the host's
     * Palladium flight handler while active.
     */
    private static boolean remoteFlightVisualActive = false;
    private static float remoteFlightVisualBoost;
    private static boolean remoteFlightVisualMoving;
    /**
     * Jump key state and last press time for double-tap detection; a time of 0 means no press is
     * waiting for a second one.
     */
    private static boolean previousAdaptiveJumpDown;
    private static long lastAdaptiveJumpPressNanos;
    /**
     * Roaming use state: the previous use-key state for edge detection, the entity being grabbed
     * or -1, and the held item last reported.
     */
    private static boolean previousRoamingUseDown = false;
    private static int roamingGrabTargetId = -1;
    private static ItemStack previousRoamingHeldItem = ItemStack.f_41583_;
    /**
     * Start of the current first-person possession swing. possessionSwing animates over 0.3 s from
     * here, and 0 means no swing has started.
     */
    private static long swingStartedNanos = 0;
    /**
     * Arrival time of the last host control packet; clientTick drops host control after 0.5 s
     * without a new one.
     */
    private static long lastHostControlPacketNanos = 0;
    private static float hostControlTargetYaw;
    private static float hostControlTargetPitch;
    private static float hostControlFromYaw;
    private static float hostControlFromPitch;
    private static long hostControlInterpolationStartNanos;
    private static boolean hostControlLookInitialized = false;
    /**
     * Hotbar slot last reported, so clientTick only sends a slot when the local selection differs
     * from it.
     */
    private static int lastSentPlayerHostSlot = -1;
    /**
     * Container integrity shown for 2 s after showContainerIntegrity; -1 hides it.
     */
    private static int containerIntegrity = -1;
    private static long containerIntegrityUntilNanos;
    /**
     * Full-body roles. fullBodyController is set when this client drives the suit and
     * fullBodyHostView when it watches from inside the host, with fullBodyControllerId naming the
     * controller entity.
     */
    private static boolean fullBodyController = false;
    private static boolean fullBodyHostView = false;
    /**
     * While set, clientTick forces the movement and action bindings up every tick, and
     * capturedBlack paints the screen black.
     */
    private static boolean arachnidHostSuppressed = false;
    /**
     * Native symbiote form of the local player. It only counts while not bonded and not captured,
     * see hasNativeSymbioteForm. nativeClimbAttached tracks clinging to a wall or ceiling.
     */
    private static boolean nativeSymbioteForm;
    private static boolean nativeClimbAttached = false;
    private static int fullBodyControllerId = -1;
    /**
     * Head mode state; headEntityId names the floating head entity while active and is -1
     * otherwise.
     */
    private static boolean headMode = false;
    private static int headEntityId = -1;
    private static boolean roamingMode = false;
    private static boolean fullTendrilMode = false;
    private static boolean carnageFullTendrilMode;
    /**
     * Full tendril reach in percent, clamped to 0..100. It starts at 20 and scrolling changes it
     * in steps of 5.
     */
    private static int fullTendrilLength = 20;
    /**
     * Set while a full tendril mine request is open, so exactly one stop message follows when
     * mining ends.
     */
    private static boolean fullTendrilMining = false;
    /**
     * Full tendril grab state. While the grab is held, clientTick resends it every 4 ticks using
     * the target id and the tick counter.
     */
    private static boolean fullTendrilGrabHeld = false;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks = 0;
    /**
     * Roaming tendril visuals keyed by holder entity id; renderRoamingTendrils drops them once
     * expired or when the holder is gone.
     */
    private static final Map<Integer, RoamingTendrilView> ROAMING_TENDRILS = new HashMap<>();
    /**
     * Head coverage keyed by host entity id. An entry also makes hidePlayerCameraBody hide that
     * player's head and hat until the post-render restore.
     */
    private static final Map<Integer, HeadCoverageView> HEAD_COVERAGES = new HashMap<>();
    /**
     * Parachutes keyed by host entity id; renderParachutes removes retracted ones after 3 s.
     */
    private static final Map<Integer, ParachuteView> PARACHUTES = new HashMap<>();
    /**
     * Key bindings in the mod's own category. The matches...Key helpers test raw key events
     * against them, and only the bindings passed to keyMappings are registered.
     */
    private static final KeyMapping FLOATING_HEAD_KEY = new KeyMapping("key.symbioses.floating_head",
            InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, "key.categories.true_symbioses");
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
    /**
     * Unbond counter clamped to 0..5 by setUnbondCounter.
     */
    private static int unbondCounter;
    /**
     * End of the 350 ms window after a bond starts. During it possessedHeldItem shows an empty
     * hand for player hosts.
     */
    private static long bondViewSettlingUntilNanos;
    /**
     * Time of the controller's last movement, attack, use or mouse input outside head mode.
     */
    private static long lastControllerBodyInputNanos = 0;
    /**
     * Phenethylamine amount 0..10; the phenethylamine handler draws that many lit segments in
     * place of the experience bar while visible.
     */
    private static int phenethylamine = 10;
    private static boolean phenethylamineVisible;
    /**
     * Host integrity, bond strength and death bar percentages; -1 hides each readout.
     */
    private static int hostIntegrity = -1;
    private static int bondStrength = -1;
    private static int deathBar = -1;
    private static boolean deathBarVisible;
    /**
     * Sonic exposure flag and the RGB colour of its full-screen wash.
     */
    private static boolean sonicExposure;
    private static int sonicExposureColor;
    /**
     * Entity detection toggle. entityDetectionShaderLoaded records whether this class loaded the
     * post effect, so it is loaded once and cleared only when it was loaded here.
     */
    private static boolean entityDetectionActive;
    private static boolean entityDetectionShaderLoaded;
    private static final ResourceLocation ENTITY_DETECTION_SHADER =
            new ResourceLocation("symbioses", "shaders/post/entity_detection.json");
    /**
     * Glowing flag each entity had before detection made it glow. It is restored when the entity
     * leaves range or detection stops.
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
            "key.symbioses.unbond", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_MULTIPLY, "key.categories.true_symbioses"
    );
    private static final KeyMapping PARACHUTE_KEY = new KeyMapping(
            "key.symbioses.parachute", InputConstants.Type.KEYSYM, InputConstants.KEY_P, "key.categories.true_symbioses"
    );
    private static final KeyMapping SYMBIOTE_POWER_SET_SWITCH_KEY = new KeyMapping(
            "key.symbioses.power_set_switch", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J,
            "key.categories.true_symbioses");
    private static final KeyMapping ARACHNID_UNIQUE_SWITCH_KEY = new KeyMapping(
            "key.symbioses.arachnid_unique_switch", InputConstants.Type.KEYSYM, InputConstants.KEY_BACKSLASH, "key.categories.true_symbioses"
    );
    private static final KeyMapping ENTITY_DETECTION_KEY = new KeyMapping(
            "key.symbioses.entity_detection_toggle", InputConstants.Type.KEYSYM, InputConstants.KEY_U, "key.categories.true_symbioses"
    );
    private static final KeyMapping INVENTORY_SUIT_UP_SWITCH_KEY = new KeyMapping(
            "key.symbioses.inventory_suit_up_switch", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_KP_ADD, "key.categories.true_symbioses"
    );
    private static final KeyMapping HEAD_COVERAGE_KEY = new KeyMapping(
            "key.symbioses.head_coverage", InputConstants.Type.KEYSYM, InputConstants.KEY_RBRACKET, "key.categories.true_symbioses"
    );
    private static final KeyMapping MODE_WHEEL_KEY = new KeyMapping(
            "key.symbioses.mode_wheel", InputConstants.Type.KEYSYM, InputConstants.KEY_LALT, "key.categories.true_symbioses"
    );
    /**
     * Mode wheel state. modeWheelHeld is set while the wheel is open, modeWheelSelection is the
     * hovered index (-2 for the centre, -1 for none), and modeWheelDismissedUntilRelease keeps it
     * shut after a click until the key is let go.
     */
    private static boolean modeWheelHeld;
    private static int modeWheelSelection = -1;
    private static boolean modeWheelDismissedUntilRelease;

    /**
     * Registers the floating head renderer, plus one PureSymbioteRenderer for each symbiote
     * definition's entity type.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Symbioses.SYMBIOTE_HEAD.get(), SymbioteHeadRenderer::new);
        Symbioses.DEFINITIONS.values().forEach(d -> event.registerEntityRenderer(d.type().get(), PureSymbioteRenderer::new));
    }

    /**
     * Adds PartialTransformationLayer to both player skin renderers, so partial forms, head
     * coverage and host switch arms draw over any player. A missing skin renderer is skipped.
     */
    @SubscribeEvent
    public static void playerLayers(EntityRenderersEvent.AddLayers event) {
        PlayerRenderer normal = event.getSkin("default");
        PlayerRenderer slim = event.getSkin("slim");
        if (normal != null) normal.m_115326_(new PartialTransformationLayer(normal));
        if (slim != null) slim.m_115326_(new PartialTransformationLayer(slim));
    }

    /**
     * Registers the bindings shown in the controls screen; the remaining KeyMapping fields are
     * only matched through the helpers.
     */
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

    /**
     * Enters a bond when entityId is 0 or more and leaves it on a negative id. Leaving clears the
     * HUD bars and the adaptive, roaming, manual and flight state. Both cases reset mouse
     * tracking, treat the current hotbar slot as already sent, point the camera back at the local
     * player and refresh the player's size. Does nothing without a level and player.
     */
    public static void setBondCamera(int entityId, boolean mob) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        bonded = entityId >= 0;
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
        mobHost = mob;
        lastSentPlayerHostSlot = minecraft.f_91074_.m_150109_().f_35977_;
        haveMousePosition = false;
        mouseDY = 0.0;
        mouseDX = 0.0;
        // Bonding at time T sets the settle window to T + 0.35 s; leaving a bond sets 0, so the
        // window is already over.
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

    /**
     * True only when the toggle is on and the player is either bonded or in native form; it
     * matches the condition tickEntityDetection uses.
     */
    public static boolean isEntityDetectionRenderingActive() {
        Minecraft mc = Minecraft.m_91087_();
        return entityDetectionActive && mc.f_91074_ != null && mc.f_91073_ != null && (bonded || hasNativeSymbioteForm());
    }

    /**
     * Each tick while detection applies, loads the post shader once and makes every other entity
     * near the player glow. The first time an entity is seen, its own glowing flag is saved. Once
     * it leaves range or is removed, the saved flag is put back and the entry dropped. In any
     * other state glow and shader are undone at once.
     */
    private static void tickEntityDetection(Minecraft mc) {
        if (!entityDetectionActive || mc.f_91074_ == null || mc.f_91073_ == null || (!bonded && !hasNativeSymbioteForm())) {
            clearEntityDetectionGlow();
            clearEntityDetectionShader(mc);
            return;
        }
        ensureEntityDetectionShader(mc);
        // The search box is the player's bounding box grown by 30 blocks on every axis, so the
        // range is a cube rather than a sphere.
        Set<Entity> inRange = new HashSet<>(mc.f_91073_.m_6249_(
                mc.f_91074_,
                mc.f_91074_.m_20191_().m_82400_(30.0D),
                (Entity entity) -> entity != mc.f_91074_
        ));
        for (Entity entity : inRange) {
            // putIfAbsent keeps the flag from before the first glow; overwriting it on later ticks
            // would store true and the original would be lost.
            ENTITY_DETECTION_GLOW_RESTORE.putIfAbsent(entity, entity.m_142038_());
            entity.m_146915_(true);
        }
        // Iterates a copy of the keys because entries are removed inside the loop. Removed
        // entities are also restored and dropped here.
        for (Entity entity : new ArrayList<>(ENTITY_DETECTION_GLOW_RESTORE.keySet())) {
            if (inRange.contains(entity) && !entity.m_213877_()) continue;
            entity.m_146915_(ENTITY_DETECTION_GLOW_RESTORE.remove(entity));
        }
    }

    /**
     * Puts back saved flags on entities still present, skips removed ones, then forgets every
     * entry.
     */
    private static void clearEntityDetectionGlow() {
        for (var entry : new ArrayList<>(ENTITY_DETECTION_GLOW_RESTORE.entrySet())) {
            if (!entry.getKey().m_213877_()) {
                entry.getKey().m_146915_(entry.getValue());
            }
        }
        ENTITY_DETECTION_GLOW_RESTORE.clear();
    }

    /**
     * The loaded flag keeps the post effect from being reloaded every tick.
     */
    private static void ensureEntityDetectionShader(Minecraft mc) {
        if (!entityDetectionShaderLoaded && mc.f_91063_ != null) {
            mc.f_91063_.m_109128_(ENTITY_DETECTION_SHADER);
            entityDetectionShaderLoaded = true;
        }
    }

    /**
     * Clears the post effect only if this class loaded it, and resets the flag in every case so
     * the next activation loads again.
     */
    private static void clearEntityDetectionShader(Minecraft mc) {
        if (entityDetectionShaderLoaded && mc.f_91063_ != null) {
            mc.f_91063_.m_109086_();
        }
        entityDetectionShaderLoaded = false;
    }

    public static boolean isMobHost() {
        return bonded && mobHost;
    }

    public static boolean usesMobPossessionCamera() {
        // Only a mob host uses this camera, and only when no full-body, head or roaming mode is
        // active.
        return bonded && mobHost && !fullBodyController && !headMode && !roamingMode;
    }

    /**
     * These host checks look up the bonded host each call and test its class; each is false when
     * not bonded or with no level.
     */
    public static boolean isEvokerHost() {
        Minecraft minecraft = Minecraft.m_91087_();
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

    /**
     * Activation records host, start time and slug, and adds both ids to the render set; a
     * negative host id is left out. Deactivation keeps the entry but restamps it as retracting, so
     * the retract animation plays before isFullHalfFaceEntity removes it. Deactivating an unknown
     * controller does nothing.
     */
    public static void setHalfFaceState(int controllerId, int hostId, boolean active, String symbioteSlug) {
        if (active) {
            HALF_FACE_HOSTS.put(controllerId, new HalfFaceView(hostId, System.nanoTime(), false, symbioteSlug));
            FULL_HALF_FACE_RENDER_IDS.add(controllerId);
            if (hostId >= 0) {
                FULL_HALF_FACE_RENDER_IDS.add(hostId);
            }
        } else {
            HalfFaceView previous = HALF_FACE_HOSTS.get(controllerId);
            if (previous != null) {
                HALF_FACE_HOSTS.put(controllerId,
                        new HalfFaceView(previous.hostId(), System.nanoTime(), true, previous.symbioteSlug()));
            }
        }
    }

    /**
     * Leaving native form also drops any wall or ceiling attachment.
     */
    public static void setNativeSymbioteForm(boolean active) {
        nativeSymbioteForm = active;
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

    /**
     * Bonding or capture override native form without clearing the flag, so it applies again once
     * both end.
     */
    public static boolean hasNativeSymbioteForm() {
        return nativeSymbioteForm && !bonded && !isCaptured();
    }

    public static boolean isFullTendrilMode() {
        return fullTendrilMode;
    }

    /**
     * True while the local player is a half-face controller; the lookup is by controller id only.
     */
    public static boolean isFullHalfFaceLookLocked() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && HALF_FACE_HOSTS.containsKey(mc.f_91074_.m_19879_());
    }

    /**
     * True when the local player is in full-body host view and also part of a half-face pairing.
     */
    public static boolean isFullHalfFaceHostCamera() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && fullBodyHostView && FULL_HALF_FACE_RENDER_IDS.contains(mc.f_91074_.m_19879_());
    }

	/**
	 * Parsed horse mesh: vertex positions, UV pairs with V flipped, and triangles that index into
	 * both lists.
	 */
	private record HorseObjModel(List<Vec3> positions, List<float[]> uvs, List<HorseObjFace> faces) {
	}

	/**
	 * One cuboid from the parachute JSON. from and to are corners in model pixels, with a single
	 * rotation of angle degrees about origin on one axis, and a UV rectangle per face name.
	 */
	private record ParachuteElement(float[] from, float[] to, float[] origin, String axis, float angle, Map<String, float[]> faces) {
	}

    /**
     * startedNanos marks the start of the reveal, or of the retract once retracting is set.
     */
    private record HalfFaceView(int hostId, long startedNanos, boolean retracting, String symbioteSlug) {}

    private record PartialFormView(int mode, String slug, int color, long startedNanos) {}

    private record HeadCoverageView(String slug, int color, long startedNanos) {}

    /**
     * lockedYaw is taken once, when the parachute first appears, and carried over on later
     * updates.
     */
    private record ParachuteView(boolean deploying, int color, long startedNanos, float lockedYaw) {
    }

    private record HostSwitchArmView(String slug, int color, long startedNanos) {}

    /**
     * fromTarget is the previous target the tip slides from, or null to grow from the holder.
     * expiresAtNanos ends the visual, and tipLook orients the curve near the tip.
     */
    private record RoamingTendrilView(Vec3 target, Vec3 fromTarget, int color, long startedAtNanos,
            long travelNanos, long holdNanos, long expiresAtNanos, ItemStack heldItem,
            boolean swinging, Vec3 tipLook) {}

	/**
	 * Besides answering, this purges a half-face whose retraction has run 0.95 s, removing both
	 * ids from the render set. So the renderer calling it is what clears finished retractions.
	 */
	public static boolean isFullHalfFaceEntity(final Entity entity) {
		if (entity == null) return false;
		final HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
		if (view == null) return false;
		// A retracting half-face expires once its retract animation has had time to finish
		if (view.retracting && System.nanoTime() - view.startedNanos >= 950_000_000L) {
			HALF_FACE_HOSTS.remove(entity.m_19879_());
			FULL_HALF_FACE_RENDER_IDS.remove(entity.m_19879_());
			FULL_HALF_FACE_RENDER_IDS.remove(view.hostId);
			return false;
		}
		return true;
	}

	/**
	 * Skin of the host player for a half-face controller. Null when the controller has no entry or
	 * the host is not a loaded client player.
	 */
	public static ResourceLocation fullHalfFaceHostTexture(final AbstractClientPlayer visibleBody) {
		if (visibleBody == null) return null;
		final HalfFaceView view = HALF_FACE_HOSTS.get(visibleBody.m_19879_());
		final Minecraft mc = Minecraft.m_91087_();
		return view != null && mc.f_91073_ != null && mc.f_91073_.m_6815_(view.hostId) instanceof final AbstractClientPlayer host ? host.m_108560_() : null;
	}

	public static boolean shouldHideFullSuitOuterHead(final Entity entity) {
		return false;
	}

	private static ModelPart createHalfHead(final boolean rightHalf) {
		return createHalfHead(rightHalf, 0.0F, 0);
	}

	/**
	 * Builds one 4x8x8 cube, half of a standard 8x8x8 head, as a standalone part on a 64x64
	 * texture. The right half spans x 0..4 and its UV starts 4 pixels further along u; the left
	 * half spans x -4..0. Example: createHalfHead(true, 0.25F, 32) gives the right outer half,
	 * inflated by 0.25, with UV origin (36, 0).
	 */
	private static ModelPart createHalfHead(final boolean rightHalf, final float inflate, final int textureOffset) {
		final MeshDefinition mesh = new MeshDefinition();
		mesh.m_171576_().m_171599_("half", CubeListBuilder.m_171558_()
						.m_171514_(textureOffset + (rightHalf ? 4 : 0), 0)
						.m_171488_(rightHalf ? 0.0F : -4.0F, -8.0F, -4.0F, 4.0F, 8.0F, 8.0F, new CubeDeformation(inflate)),
				PartPose.f_171404_);
		return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("half");
	}

	/**
	 * Reads the elements array of the parachute model JSON. An element without rotation gets
	 * origin (0, 0, 0), axis y and angle 0. Any exception, including a missing resource, stops
	 * parsing and returns what was read so far.
	 */
	private static List<ParachuteElement> parachuteElements() {
		if (parachuteElements != null) return parachuteElements;
		final List<ParachuteElement> result = new ArrayList<>();
		try (final var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_213713_(PARACHUTE_GEOMETRY).orElseThrow().m_215507_(), StandardCharsets.UTF_8)) {
			final JsonArray elements = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("elements");
			for (final JsonElement raw : elements) {
				final JsonObject element = raw.getAsJsonObject();
				final float[] from = jsonVector(element.getAsJsonArray("from"));
				final float[] to = jsonVector(element.getAsJsonArray("to"));
				final JsonObject rotation = element.has("rotation") ? element.getAsJsonObject("rotation") : null;
				final float[] origin = rotation == null ? new float[]{0f, 0f, 0f} : jsonVector(rotation.getAsJsonArray("origin"));
				final String axis = rotation == null ? "y" : rotation.get("axis").getAsString();
				final float angle = rotation == null ? 0f : rotation.get("angle").getAsFloat();
				final Map<String, float[]> faces = new HashMap<>();
				for (final Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
					faces.put(face.getKey(), jsonVector(face.getValue().getAsJsonObject().getAsJsonArray("uv")));
				}
				result.add(new ParachuteElement(from, to, origin, axis, angle, faces));
			}
		} catch (final Exception ignored) {
		}
		// Only cache a successful load so a missing resource is retried later
		if (!result.isEmpty()) parachuteElements = result;
		return result;
	}

	/**
	 * Copies a JSON number array of any length into floats. It serves both three-component
	 * positions and four-component UV rectangles.
	 */
	private static float[] jsonVector(final JsonArray values) {
		final float[] vector = new float[values.size()];
		for (int i = 0; i < vector.length; i++) vector[i] = values.get(i).getAsFloat();
		return vector;
	}

	/**
	 * On activation, the first call creates the view, and its initialHorseYaw and 2 s spawn-copy
	 * timer stay fixed from then on; later calls only update tint, flags and horse id. The
	 * controller's box is widened at once rather than waiting for the next tick. Deactivation
	 * drops the view and refreshes the controller, so its normal box returns.
	 */
	public static void setHorseSuitState(final int controllerEntityId, final int horseEntityId, final boolean active, final int tint, final boolean untinted, final boolean moving, final boolean sprinting, final boolean riderMotion, final float initialHorseYaw) {
		if (active) {
			final HorseSuitView view = HORSE_SUIT_CONTROLLERS.get(controllerEntityId);
			if (view == null) HORSE_SUIT_CONTROLLERS.put(controllerEntityId, new HorseSuitView(tint, untinted, horseEntityId, moving, sprinting, riderMotion, initialHorseYaw));
			else view.update(tint, untinted, horseEntityId, moving, sprinting, riderMotion);
			final Entity controller = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(controllerEntityId);
			if (controller != null) setHorseSuitVisualBoundingBox(controller);
		} else {
			HORSE_SUIT_CONTROLLERS.remove(controllerEntityId);
			final Entity controller = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(controllerEntityId);
			if (controller != null) controller.m_6210_();
		}
	}

	public static boolean isHorseSuitVisualController(final Entity entity) {
		return entity != null && HORSE_SUIT_CONTROLLERS.containsKey(entity.m_19879_());
	}

	/**
	 * Scans every view; a vehicle counts when any view links it and that view reports rider
	 * motion.
	 */
	public static boolean isHorseSuitRiderMotion(final Entity vehicle) {
		if (vehicle == null) return false;
		for (final HorseSuitView view : HORSE_SUIT_CONTROLLERS.values()) if (view.horseEntityId == vehicle.m_19879_() && view.riderMotion) return true;
		return false;
	}

	/**
	 * True for any entity that is the horse of some suit; this is a linear scan over all views.
	 */
	public static boolean isHorseSuitHost(final Entity entity) {
		return entity != null && HORSE_SUIT_CONTROLLERS.values().stream().anyMatch(view -> view.horseEntityId == entity.m_19879_());
	}

	public static boolean isRidingHorseSuit(final Entity entity) {
		if (entity == null || entity.m_20202_() == null) return false;
		final int vehicleId = entity.m_20202_().m_19879_();
		return HORSE_SUIT_CONTROLLERS.values().stream().anyMatch(view -> view.horseEntityId == vehicleId);
	}

	/**
	 * True when one entity rides a horse-suit horse and the other is a horse-suit controller, in
	 * either order.
	 */
	public static boolean isHorseSuitRiderControllerPair(final Entity first, final Entity second) {
		return first != null && second != null && ((isRidingHorseSuit(first) && isHorseSuitVisualController(second)) || (isRidingHorseSuit(second) && isHorseSuitVisualController(first)));
	}

	/**
	 * Sets a box 1 block across x, 3 along z and 2.5 tall from the controller's feet, whatever the
	 * controller's facing. Example: a controller at (10, 64, 20) gets x 9.5..10.5, y 64..66.5 and
	 * z 18.5..21.5.
	 */
	private static void setHorseSuitVisualBoundingBox(final Entity controller) {
		final double halfX = 1.0 / 2.0;
		final double halfZ = 3.0 / 2.0;
		controller.m_20011_(new AABB(controller.m_20185_() - halfX, controller.m_20186_(), controller.m_20189_() - halfZ, controller.m_20185_() + halfX, controller.m_20186_() + 2.5, controller.m_20189_() + halfZ));
	}

	/**
	 * Parses a subset of Wavefront OBJ: v positions, vt UVs with V flipped to 1 - v, usemtl lines
	 * mapped to material numbers 0 to 3 (1 by default), and f faces. The result is cached after
	 * the first call whether or not the read completed, so a failure is not retried.
	 */
	private static HorseObjModel symbioteHorseModel() {
		if (symbioteHorseModel != null) return symbioteHorseModel;
		final List<Vec3> positions = new ArrayList<>();
		final List<float[]> uvs = new ArrayList<>();
		final List<HorseObjFace> faces = new ArrayList<>();
		int material = 1;
		try (final var reader = new BufferedReader(new InputStreamReader(Minecraft.m_91087_().m_91098_().m_213713_(SYMBIOTE_HORSE_MODEL).orElseThrow().m_215507_(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final String[] part = line.trim().split("\\s+");
				if (part.length == 0) continue;
				if ("v".equals(part[0]) && part.length >= 4) positions.add(new Vec3(Double.parseDouble(part[1]), Double.parseDouble(part[2]), Double.parseDouble(part[3])));
				else if ("vt".equals(part[0]) && part.length >= 3) uvs.add(new float[]{Float.parseFloat(part[1]), 1.0F - Float.parseFloat(part[2])});
				else if ("usemtl".equals(part[0]) && part.length >= 2) material = switch (part[1]) { case "m_39b7b710-0a6b-83c1-a390-c0c2a46b2169" -> 0; case "m_0a459536-ab6b-77c6-fb1a-8f37d51eafda" -> 2; case "m_8a96ad40-3544-40d2-f69a-e8d22a68a457" -> 3; default -> 1; };
				else if ("f".equals(part[0]) && part.length >= 4) {
					final int[] vertex = new int[part.length - 1];
					final int[] uv = new int[part.length - 1];
					for (int i = 1; i < part.length; i++) {
						final String[] index = part[i].split("/");
						// OBJ indices are one-based, so 1 becomes 0. A face corner without a UV
						// index, such as "7//3" or "7", gets -1.
						vertex[i - 1] = Integer.parseInt(index[0]) - 1;
						uv[i - 1] = index.length > 1 && !index[1].isEmpty() ? Integer.parseInt(index[1]) - 1 : -1;
					}
					// Fan-triangulate polygons
					for (int i = 1; i < vertex.length - 1; i++) faces.add(new HorseObjFace(material, new int[]{vertex[0], vertex[i], vertex[i + 1]}, new int[]{uv[0], uv[i], uv[i + 1]}));
				}
			}
		} catch (final Exception ignored) {
		}
		symbioteHorseModel = new HorseObjModel(positions, uvs, faces);
		return symbioteHorseModel;
	}

	/**
	 * Draws each horse suit in the after-entities stage. It skips controllers that are not loaded,
	 * and in first person the local player or camera entity. During the first 2 s the real horse
	 * is also drawn forced visible, and its previous visibility is restored. The suit is placed at
	 * the smoothed controller position, turned to 270 - yaw, nudged, scaled by 4.8 and shifted
	 * half a unit back, so the mesh's unit cube is centred on the position.
	 */
	private static void renderHorseSuitModels(final RenderLevelStageEvent event) {
		if (HORSE_SUIT_CONTROLLERS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		final Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		final var camera = event.getCamera().m_90583_();
		final float partial = event.getPartialTick();
		for (final var entry : HORSE_SUIT_CONTROLLERS.entrySet()) {
			if (!(mc.f_91073_.m_6815_(entry.getKey()) instanceof final LivingEntity controller)) continue;
			if (mc.f_91066_.m_92176_().m_90612_() && (controller == mc.f_91074_ || controller == mc.m_91288_())) continue;
			final PoseStack pose = event.getPoseStack();
			pose.m_85836_();
			final Vec3 target = new Vec3(Mth.m_14139_(partial, controller.f_19854_, controller.m_20185_()), Mth.m_14139_(partial, controller.f_19855_, controller.m_20186_()), Mth.m_14139_(partial, controller.f_19856_, controller.m_20189_()));
			final HorseSuitView view = entry.getValue();
			Entity horseEntity = mc.f_91073_.m_6815_(view.horseEntityId);
			// Briefly keep drawing the original horse while the suit takes its shape
			if (view.isSpawnCopyActive() && horseEntity instanceof LivingEntity horse) {
				final boolean wasInvisible = horse.m_20145_();
				horse.m_6842_(false);
				mc.m_91290_().m_114384_(horse, horse.m_20185_() - camera.f_82479_, horse.m_20186_() - camera.f_82480_, horse.m_20189_() - camera.f_82481_, Mth.m_14179_(partial, horse.f_19859_, horse.m_146908_()), partial, event.getPoseStack(), mc.m_91269_().m_110104_(), 0xF000F0);
				horse.m_6842_(wasInvisible);
			}
			// Smoothing runs once per drawn frame, so faster frame rates settle sooner.
			final Vec3 location = view.smoothLocation(target);
			pose.m_85837_(location.f_82479_ - camera.f_82479_, location.f_82480_ - camera.f_82480_, location.f_82481_ - camera.f_82481_);
			// During the spawn copy the yaw stays at the horse's starting yaw, so the suit lines
			// up with the original horse. After that it follows the controller's smoothed body
			// yaw.
			final float yaw = view.isSpawnCopyActive() ? view.initialHorseYaw : view.smoothYaw(Mth.m_14189_(partial, controller.f_20884_, controller.f_20883_));
			pose.m_252781_(Axis.f_252436_.m_252977_(270.0F - yaw));
			pose.m_85837_(-0.3, 0.0, -0.15);
			pose.m_85841_(4.8F, 4.8F, 4.8F);
			pose.m_85837_(-0.5, -0.51, -0.5);
			SymbioteHorseRenderer.render(pose, controller, mc.m_91269_().m_110104_(), entry.getValue().tint, entry.getValue().untinted, entry.getValue().moving, entry.getValue().sprinting);
			renderHorseSuitTendrils(pose, mc.m_91269_().m_110104_(), entry.getValue().tint, controller.m_19879_(), controller.f_19797_ + partial);
			pose.m_85849_();
		}
	}

	/**
	 * Draws twelve tendrils of nine segments from a fixed rear anchor in the suit's model space,
	 * inside a 0.15 scale about that anchor. Each segment is 0.095 long before scaling. It points
	 * mostly along -x with a small sideways angle, and its lift falls along the tendril. The seed
	 * varies the sway by owner id, so separate suits do not move in step.
	 */
	private static void renderHorseSuitTendrils(final PoseStack pose, final MultiBufferSource.BufferSource buffers, final int tint, final int ownerId, final float age) {
		final VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(TENDRIL_TEXTURE));
		final Vec3 rearOrigin = new Vec3(0.10000000000000009, 0.8812500000000001, 0.5203125000000002);
		// Shrink the tendril bundle around its rear anchor point
		pose.m_85836_();
		pose.m_85837_(rearOrigin.f_82479_, rearOrigin.f_82480_, rearOrigin.f_82481_);
		pose.m_85841_(0.15F, 0.15F, 0.15F);
		pose.m_85837_(-rearOrigin.f_82479_, -rearOrigin.f_82480_, -rearOrigin.f_82481_);
		for (int tendril = 0; tendril < 12; tendril++) {
			// fan spreads the tendrils evenly: tendril 0 gives -1, tendril 11 gives +1 and tendril
			// 5 gives about -0.09.
			final double fan = (tendril - 5.5) / 5.5;
			final double seed = ownerId * 0.371 + tendril * 2.731;
			Vec3 previous = rearOrigin;
			for (int segment = 1; segment <= 9; segment++) {
				final double t = segment / 9.0;
				// tendril % 4 picks one of four sway speeds, from 0.275 to 0.4625 radians per age
				// unit.
				final double sway = age * (0.275 + tendril % 4 * 0.0625) + seed + segment * 0.34;
				final double fanAngle = fan * 0.2 + Math.sin(sway * 0.43) * 0.08;
				final Vec3 horizontal = new Vec3(-Math.cos(fanAngle), 0.0, Math.sin(fanAngle));
				final double lift = 0.46 - t * 0.82 + Math.cos(sway * 1.17) * 0.3 + fan * 0.015;
				final Vec3 direction = horizontal.m_82490_(0.52 + Math.sin(sway) * 0.1).m_82520_(0.0, lift, 0.0).m_82541_();
				final Vec3 current = previous.m_82549_(direction.m_82490_(0.095));
				drawRoamingTendrilTube(consumer, pose, previous, current, 15728880, tint);
				previous = current;
			}
		}
		pose.m_85849_();
	}

	private static void renderHorseFace(final VertexConsumer consumer, final PoseStack pose, final HorseObjModel model, final HorseObjFace face, final int light, final int red, final int green, final int blue) {
		final Vec3 first = model.positions.get(face.vertex[0]);
		final Vec3 second = model.positions.get(face.vertex[1]);
		final Vec3 third = model.positions.get(face.vertex[2]);
		final Vec3 normal = second.m_82546_(first).m_82537_(third.m_82546_(first)).m_82541_();
		for (int i = 0; i < 3; i++) {
			final Vec3 point = model.positions.get(face.vertex[i]);
			final float[] uv = face.uv[i] >= 0 && face.uv[i] < model.uvs.size() ? model.uvs.get(face.uv[i]) : new float[]{0.0F, 0.0F};
			consumer.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
					.m_6122_(red, green, blue, 255).m_7421_(uv[0], uv[1])
					.m_86008_(OverlayTexture.f_118083_).m_85969_(light)
					.m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
					.m_5752_();
		}
	}

	/**
	 * Mutable suit state per controller. Network updates replace tint, flags and horse id, but
	 * keep the smoothing state, the spawn time and the initial yaw.
	 */
	private static final class HorseSuitView {
		private int tint;
		private boolean untinted;
		private int horseEntityId;
		private Vec3 smoothedLocation;
		private float smoothedYaw;
		private boolean initialized;
		private boolean yawInitialized;
		private boolean moving;
		private boolean sprinting;
		private boolean riderMotion;
		/**
		 * The spawn copy lasts 2 s from construction.
		 */
		private final long spawnCopyEndsAtNanos = System.nanoTime() + 2_000_000_000L;
		private final float initialHorseYaw;

		HorseSuitView(final int tint, final boolean untinted, final int horseEntityId, final boolean moving, final boolean sprinting, final boolean riderMotion, final float initialHorseYaw) {
			this.initialHorseYaw = initialHorseYaw;
			update(tint, untinted, horseEntityId, moving, sprinting, riderMotion);
		}

		void update(final int tint, final boolean untinted, final int horseEntityId, final boolean moving, final boolean sprinting, final boolean riderMotion) {
			this.tint = tint;
			this.untinted = untinted;
			this.horseEntityId = horseEntityId;
			this.moving = moving;
			this.sprinting = sprinting;
			this.riderMotion = riderMotion;
		}

		boolean isSpawnCopyActive() {
			return System.nanoTime() < spawnCopyEndsAtNanos;
		}

		/**
		 * Otherwise it moves 38% of the remaining gap each frame: a 1-block step leaves 0.62 after
		 * one frame and about 0.38 after two.
		 */
		Vec3 smoothLocation(final Vec3 target) {
			// Snap instead of easing when the target jumps more than 6 blocks
			if (!initialized || smoothedLocation == null || smoothedLocation.m_82557_(target) > 36.0) {
				smoothedLocation = target;
				initialized = true;
			} else smoothedLocation = smoothedLocation.m_165921_(target, 0.38);
			return smoothedLocation;
		}

		/**
		 * Same 38% per-frame easing for yaw, through the angle-aware interpolation; the first call
		 * snaps to the target.
		 */
		float smoothYaw(final float target) {
			if (!yawInitialized) {
				smoothedYaw = target;
				yawInitialized = true;
			} else smoothedYaw = Mth.m_14189_(0.38F, smoothedYaw, target);
			return smoothedYaw;
		}
	}

	/**
	 * One triangle: a material number and three position and UV indices, where -1 means no UV.
	 */
	private record HorseObjFace(int material, int[] vertex, int[] uv) {
	}

    /**
     * Draws the half-face overlay on a controller player inside the suit head's transform. The
     * host half-head pair is drawn with the symbiote texture at full size. Then a copy pushed
     * 0.0125 forward and scaled to 0.93 draws the symbiote half-head pair with the host's skin,
     * and a back quad closes the head. Returns without drawing unless the entity is a player in
     * half-face and the host skin is available.
     */
    public static void renderFullHalfFace(Entity entity, HumanoidModel<?> suit, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        if (!(entity instanceof AbstractClientPlayer player) || !isFullHalfFaceEntity(entity)) {
            return;
        }
        ResourceLocation hostTexture = fullHalfFaceHostTexture(player);
        if (hostTexture == null) {
            return;
        }
        HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
        // A missing view falls back to the venom slug.
        ResourceLocation symbioteTexture = halfFaceSymbioteTexture(view == null ? "venom" : view.symbioteSlug);

        pose.m_85836_();
        // Follow the suit's head transform.
        suit.f_102808_.m_104299_(pose);

        // The host half-head layers are drawn with the symbiote texture.
        pose.m_85841_(1.0F, 1.0F, 1.0F);
        HALF_HOST_HEAD.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(symbioteTexture)), light, overlay);
        HALF_HOST_HEAD_OUTER.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(symbioteTexture)), light, overlay);

        // The inner push keeps the forward shift and 0.93 scale away from the outer head
        // transform; the two pops at the end pair with the two pushes.
        pose.m_85836_();
        // Slightly forward and scaled-down copy for the symbiote half-head layers.
        pose.m_252880_(0.0F, 0.0F, -0.0125F);
        pose.m_85841_(0.93F, 0.93F, 0.93F);
        HALF_SYMBIOTE_HEAD.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(hostTexture)), light, overlay);
        HALF_SYMBIOTE_HEAD_OUTER.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(hostTexture)), light, overlay);

        VertexConsumer symbioteFace = buffers.m_6299_(RenderType.m_110458_(symbioteTexture));
        // Back quad over x -4..0 pixels, using u 24..28 of the symbiote texture.
        drawHalfFaceBack(symbioteFace, pose, -4.0F, 0.0F, 24.0F, 28.0F, light, overlay);
        pose.m_85849_();
        pose.m_85849_();
    }

    /**
     * Maps death_angel to deathangel and uses the detailed fsang skin for the slug if that
     * resource exists, else VENOM_HEAD. Example: slug venom checks symbiote_venom2.png, the same
     * location as VENOM_HEAD.
     */
    private static ResourceLocation halfFaceSymbioteTexture(String slug) {
        String safeSlug = "death_angel".equals(slug) ? "deathangel" : slug;
        ResourceLocation detailed = new ResourceLocation("fsang", "textures/models/skin/symbiote_" + safeSlug + "2.png");
        return Minecraft.m_91087_().m_91098_().m_213713_(detailed).isPresent()
                ? detailed
                : VENOM_HEAD;
    }


    private static void drawHalfFaceFront(VertexConsumer c, PoseStack pose, float x0, float x1, float u0, float u1, int light, int overlay) {
        float y0 = -0.5F, y1 = 0.0F, z = -0.250625F;
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float top = 0.125F, bottom = 0.250F;
        halfFaceVertex(c, pose, x0 / 16.0F, y0, z, a, top, light, overlay);
        halfFaceVertex(c, pose, x0 / 16.0F, y1, z, a, bottom, light, overlay);
        halfFaceVertex(c, pose, x1 / 16.0F, y1, z, b, bottom, light, overlay);
        halfFaceVertex(c, pose, x1 / 16.0F, y0, z, b, top, light, overlay);
    }

    /**
     * Emits one quad at z 0.266 with normal +z, spanning y -0.5..0 and x from x0/16 to x1/16 in
     * block units. The u values are reversed against the x order: u1 at x0 and u0 at x1. v runs
     * from 0.125 to 0.25, rows 8 to 16 of a 64-pixel texture.
     */
    private static void drawHalfFaceBack(VertexConsumer c, PoseStack pose, float x0, float x1, float u0, float u1, int light, int overlay) {
        float y0 = -0.5F, y1 = 0.0F, z = 0.2660F;
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float top = 0.125F, bottom = 0.250F;
        halfFaceBackVertex(c, pose, x0 / 16.0F, y0, z, b, top, light, overlay);
        halfFaceBackVertex(c, pose, x0 / 16.0F, y1, z, b, bottom, light, overlay);
        halfFaceBackVertex(c, pose, x1 / 16.0F, y1, z, a, bottom, light, overlay);
        halfFaceBackVertex(c, pose, x1 / 16.0F, y0, z, a, top, light, overlay);
    }

    /**
     * White, full-alpha vertex with a fixed +z normal, transformed by the current pose.
     */
    private static void halfFaceBackVertex(VertexConsumer c, PoseStack pose, float x, float y, float z,
            float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), 0, 0, 1).m_5752_();
    }

    private static void drawHalfFaceRightSide(VertexConsumer c, PoseStack pose, float x, float z0, float u0, float u1, int light, int overlay) {
        float outsideX = x / 16.0F - 0.016625F;
        float y0 = -0.5F, y1 = 0.0F;
        float a = u0 / 64.0F, b = u1 / 64.0F;
        float top = 0.125F, bottom = 0.250F;
        halfFaceSideVertex(c, pose, outsideX, y0, -0.25F, a, top, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y1, -0.25F, a, bottom, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y1, 0.25F, b, bottom, light, overlay);
        halfFaceSideVertex(c, pose, outsideX, y0, 0.25F, b, top, light, overlay);
    }

    private static void halfFaceSideVertex(VertexConsumer c, PoseStack pose, float x, float y, float z, float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), -1, 0, 0).m_5752_();
    }

    private static void halfFaceVertex(VertexConsumer c, PoseStack pose, float x, float y, float z, float u, float v, int light, int overlay) {
        c.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), 0, 0, -1).m_5752_();
    }

    public static void traceHalfFaceRender(String layer, Entity entity, Object model) {
    }

    /**
     * Looks the entity up as a controller first, then as the host of any half-face, and returns 0
     * if neither matches. Time since startedNanos over 0.95 s is clamped to 0..1 and
     * smoothstepped. Example: after 237.5 ms raw is 0.25, giving 0.25² × 2.5 = 0.15625; at 475 ms
     * both are 0.5.
     */
    public static float fullHalfFaceRevealProgress(Entity entity) {
        if (entity == null) {
            return 0.0F;
        }
        HalfFaceView view = HALF_FACE_HOSTS.get(entity.m_19879_());
        if (view == null) {
            view = HALF_FACE_HOSTS.values().stream().filter(candidate -> candidate.hostId == entity.m_19879_()).findFirst().orElse(null);
        }
        if (view == null) {
            return 0.0F;
        }
        float raw = Mth.m_14036_((System.nanoTime() - view.startedNanos) / 950_000_000.0F, 0.0F, 1.0F);
        return raw * raw * (3.0F - 2.0F * raw);
    }

    /**
     * Only controllers have a depth; every other entity gets 1. Revealing goes from 1 down to 0.75
     * and retracting back up to 1, so halfway through either the depth is 0.875.
     */
    public static float fullHalfFaceHeadDepth(Entity entity) {
        HalfFaceView view = entity == null ? null : HALF_FACE_HOSTS.get(entity.m_19879_());
        if (view == null) {
            return 1.0F;
        }
        float progress = fullHalfFaceRevealProgress(entity);
        return view.retracting ? Mth.m_14179_(progress, 0.75F, 1.0F) : Mth.m_14179_(progress, 1.0F, 0.75F);
    }

    /**
     * The Carnage variant only counts while active, and the length is clamped, so 150 becomes 100.
     * Turning off clears mining and grab state locally without sending any release.
     */
    public static void setFullTendrilMode(boolean active, int lengthPercent, boolean carnage) {
        fullTendrilMode = active;
        carnageFullTendrilMode = active && carnage;
        fullTendrilLength = Mth.m_14045_(lengthPercent, 0, 100);
        if (!active) {
            fullTendrilMining = false;
            fullTendrilGrabHeld = false;
            fullTendrilGrabTargetId = -1;
            fullTendrilGrabHeartbeatTicks = 0;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_6210_();
        }
    }

    /**
     * Replaces the view only when deploying or colour changes, so repeated identical updates keep
     * the animation clock. The yaw is read from the host on the first call (0 if it is not loaded)
     * and carried over afterwards, so the canopy does not turn with the host. A switch to
     * retracting restarts the 3 s clock with the same yaw.
     */
    public static void setParachuteState(int hostId, boolean deploying, int color) {
        ParachuteView current = PARACHUTES.get(hostId);
        if (current == null || current.deploying != deploying || current.color != color) {
            Minecraft minecraft = Minecraft.m_91087_();
            Entity host = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(hostId);
            float lockedYaw = current == null ? (host == null ? 0.0F : host.m_146908_()) : current.lockedYaw;
            PARACHUTES.put(hostId, new ParachuteView(deploying, color, System.nanoTime(), lockedYaw));
        }
    }

    /**
     * True while bonded and the bonded host's parachute is deploying; the hand handler then
     * cancels every first-person hand.
     */
    private static boolean parachuteActiveForLocalBond() {
        ParachuteView view = PARACHUTES.get(bondedHostId);
        return bonded && view != null && view.deploying;
    }

    /**
     * First removes parachutes that finished retracting 3 s ago, then draws each remaining one
     * whose host is loaded. Progress over 3 s is smoothstepped and scales the canopy from 0.05 to
     * 2.55 when deploying, or back down when retracting. Example: halfway, progress stays 0.5 and
     * the scale is 1.3.
     */
    private static void renderParachutes(RenderLevelStageEvent event) {
        if (PARACHUTES.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        long now = System.nanoTime();
        // Drop parachutes whose retraction has finished.
        PARACHUTES.entrySet().removeIf(parachuteEntry -> { ParachuteView parachuteValue = parachuteEntry.getValue(); return !parachuteValue.deploying && now - parachuteValue.startedNanos >= 3_000_000_000L; });

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();

        for (Map.Entry<Integer, ParachuteView> entry : PARACHUTES.entrySet()) {
            Entity host = minecraft.f_91073_.m_6815_(entry.getKey());
            if (host == null) {
                continue;
            }

            ParachuteView view = entry.getValue();
            float progress = Mth.m_14036_((now - view.startedNanos) / 3_000_000_000F, 0.0F, 1.0F);
            progress = progress * progress * (3.0F - 2.0F * progress);
            float scale = view.deploying ? Mth.m_14179_(progress, 0.05F, 2.55F)
                    : Mth.m_14179_(progress, 2.55F, 0.05F);
            float yaw = view.lockedYaw;

            double smoothX = Mth.m_14139_(partial, host.f_19854_, host.m_20185_());
            double smoothY = Mth.m_14139_(partial, host.f_19855_, host.m_20186_());
            double smoothZ = Mth.m_14139_(partial, host.f_19856_, host.m_20189_());
            // Offsets from the locked yaw: 0.42 along one horizontal axis and 0.22 along the
            // other. Example: yaw 0 gives +0.42 on x and -0.22 on z.
            double rightX = Math.cos(Math.toRadians(yaw)) * 0.42D;
            double rightZ = Math.sin(Math.toRadians(yaw)) * 0.42D;
            double backX = Math.sin(Math.toRadians(yaw)) * 0.22D;
            double backZ = -Math.cos(Math.toRadians(yaw)) * 0.22D;
            pose.m_85836_();
            // The anchor sits 1.15 × the host's height above its interpolated feet.
            pose.m_85837_(smoothX - camera.f_82479_ + rightX + backX,
                    smoothY - camera.f_82480_ + host.m_20206_() * 1.15F,
                    smoothZ - camera.f_82481_ + rightZ + backZ);
            pose.m_252781_(Axis.f_252436_.m_252977_(270.0F - yaw));
            pose.m_252880_(0.0F, 0.0F, 0.26F);
            // Model coordinates are in pixels, hence scale / 16. The final shift puts model point
            // (11, 12, 8) on the anchor.
            pose.m_85841_(scale / 16.0F, scale / 16.0F, scale / 16.0F);
            pose.m_252880_(-11.0F, -12.0F, -8.0F);

            // Splits RGB into channels for the vertex tint; any alpha bits are ignored and
            // vertices use 255.
            int tintRed = (view.color >> 16) & 0xFF;
            int tintGreen = (view.color >> 8) & 0xFF;
            int tintBlue = view.color & 0xFF;
            VertexConsumer parachuteBuffer = minecraft.m_91269_().m_110104_().m_6299_(RenderType.m_110458_(TENDRIL_TEXTURE));
            for (ParachuteElement modelElement : parachuteElements()) {
                renderParachuteElement(parachuteBuffer, pose, modelElement, 0xF000F0, OverlayTexture.f_118083_, tintRed,
                        tintGreen, tintBlue);
            }
            pose.m_85849_();
        }
    }

    /**
     * Applies the element's rotation about its origin (translate, rotate, translate back), then
     * draws each listed face. Any axis other than x or z rotates about y, and the UV pixel values
     * are divided by 64.
     */
    private static void renderParachuteElement(VertexConsumer buffer, PoseStack pose, ParachuteElement element,
            int light, int overlay, int red, int green, int blue) {
        pose.m_85836_();
        pose.m_252880_(element.origin[0], element.origin[1], element.origin[2]);
        float radians = (float) Math.toRadians(element.angle);
        if ("x".equals(element.axis)) {
            pose.m_252781_(Axis.f_252529_.m_252961_(radians));
        } else if ("z".equals(element.axis)) {
            pose.m_252781_(Axis.f_252403_.m_252961_(radians));
        } else {
            pose.m_252781_(Axis.f_252436_.m_252961_(radians));
        }
        pose.m_252880_(-element.origin[0], -element.origin[1], -element.origin[2]);
        for (Map.Entry<String, float[]> face : element.faces.entrySet()) {
            float[] uv = face.getValue();
            renderParachuteFace(buffer, pose, element.from, element.to, face.getKey(), uv[0] / 64.0F, uv[1] / 64.0F,
                    uv[2] / 64.0F, uv[3] / 64.0F, light, overlay, red, green, blue);
        }
        pose.m_85849_();
    }

    /**
     * Picks the four corners and axis normal for the named side of the cuboid. Any name other than
     * north, south, west, east or up draws the down face. Corners are ordered so (u0, v0) lands on
     * the first and (u1, v0) on the last.
     */
    private static void renderParachuteFace(VertexConsumer c, PoseStack pose, float[] from, float[] to, String face,
            float u0, float v0, float u1, float v1, int light, int overlay, int red, int green, int blue) {
        float x0 = from[0], y0 = from[1], z0 = from[2], x1 = to[0], y1 = to[1], z1 = to[2];
        float nx = 0, ny = 0, nz = 0;
        float[][] points;
        switch (face) {
            case "north" -> { points = new float[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}}; nz = -1; }
            case "south" -> { points = new float[][] {{x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}}; nz = 1; }
            case "west" -> { points = new float[][] {{x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}}; nx = -1; }
            case "east" -> { points = new float[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}}; nx = 1; }
            case "up" -> { points = new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}}; ny = 1; }
            default -> { points = new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}}; ny = -1; }
        }
        parachuteVertex(c, pose, points[0], u0, v0, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[1], u0, v1, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[2], u1, v1, nx, ny, nz, light, overlay, red, green, blue);
        parachuteVertex(c, pose, points[3], u1, v0, nx, ny, nz, light, overlay, red, green, blue);
    }

    private static void parachuteVertex(VertexConsumer c, PoseStack pose, float[] point, float u, float v,
            float nx, float ny, float nz, int light, int overlay, int red, int green, int blue) {
        c.m_252986_(pose.m_85850_().m_252922_(), point[0], point[1], point[2]).m_6122_(red, green, blue, 255).m_7421_(u, v)
                .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz).m_5752_();
    }

    /**
     * Adding or removing an id is idempotent, so repeated updates are harmless.
     */
    public static void setNativeSymbioteEntity(int entityId, boolean active) {
        if (active) {
            NATIVE_SYMBIOTE_ENTITY_IDS.add(entityId);
        } else {
            NATIVE_SYMBIOTE_ENTITY_IDS.remove(entityId);
        }
    }

    /**
     * Also true for the local player while in native form, even if its id was never added.
     */
    public static boolean isNativeSymbioteEntity(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity != null && (NATIVE_SYMBIOTE_ENTITY_IDS.contains(entity.m_19879_())
                || hasNativeSymbioteForm() && entity == minecraft.f_91074_);
    }

    /**
     * True for the native body entity owned by the local player, which hidePlayerCameraBody draws
     * on the player instead.
     */
    public static boolean shouldHideNativeSymbioteProxy(Entity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity instanceof SymbioteEntity body
                && (body.isNativeBody() && minecraft.f_91074_ != null && body.getNativeOwnerId() == minecraft.f_91074_.m_19879_());
    }

    /**
     * Linear scan over every loaded entity for the local player's native body; null if there is
     * none.
     */
    private static SymbioteEntity localNativeSymbioteProxy() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return null;
        }
        for (Entity candidate : minecraft.f_91073_.m_104735_()) {
            if (candidate instanceof SymbioteEntity body
                    && (body.isNativeBody() && body.getNativeOwnerId() == minecraft.f_91074_.m_19879_())) {
                return body;
            }
        }
        return null;
    }

    /**
     * Renders the proxy with the player event's pose stack and the player's yaw, so the body is
     * drawn where the local player is drawn. The caller cancels the player model afterwards.
     */
    private static void renderLocalNativeSymbioteOnPlayer(RenderPlayerEvent.Pre event) {
        // Draw the local player's native symbiote body with the player's yaw and pose.
        SymbioteEntity body = localNativeSymbioteProxy();
        if (body == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        EntityRenderer<SymbioteEntity> bodyRenderer = (EntityRenderer<SymbioteEntity>) Minecraft.m_91087_().m_91290_().m_114382_(body);
        if (bodyRenderer != null) {
            bodyRenderer.m_7392_(body, event.getEntity().m_146908_(), event.getPartialTick(),
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        }
    }

    public static boolean shouldSuppressNativeSymbioteJump() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!hasNativeSymbioteForm() || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        // Suppress on a solid block just above the hitbox, or on a solid block ahead while colliding horizontally.
        Player player = minecraft.f_91074_;
        // Probes the block just above the top of the box (0.03 up) at the player's x and z; any
        // non-empty collision shape there suppresses the jump.
        BlockPos ceiling = BlockPos.m_274561_(player.m_20185_(), player.m_20191_().f_82292_ + 0.03D, player.m_20189_());
        if (!minecraft.f_91073_.m_8055_(ceiling).m_60812_(minecraft.f_91073_, ceiling).m_83281_()) {
            return true;
        }
        if (!player.f_19862_) {
            return false;
        }
        // The forward probe is 0.75 blocks along the horizontal direction nearest the yaw and 0.15
        // above the feet. It is only checked while the player is colliding horizontally.
        Direction facing = Direction.m_122364_(player.m_146908_());
        BlockPos probe = BlockPos.m_274561_(player.m_20185_() + facing.m_122429_() * 0.75D,
                player.m_20186_() + 0.15D,
                player.m_20189_() + facing.m_122431_() * 0.75D);
        return !minecraft.f_91073_.m_8055_(probe).m_60812_(minecraft.f_91073_, probe).m_83281_();
    }

    /**
     * Refreshes only for an active form; clientTick calls it every tick while native form applies.
     */
    private static void syncNativeSymbioteClientBox(Entity entity, boolean active) {
        if (active && entity != null) {
            entity.m_6210_();
        }
    }

    /**
     * The plain bonded mode, outside full-body, head and roaming modes.
     */
    public static boolean usesPossessionInteractionRelay() {
        return bonded && !fullBodyController && !headMode && !roamingMode;
    }

    public static boolean shouldKeepManualControlFeedback() {
        return usesPossessionInteractionRelay() && manualSymbioteControl;
    }

    /**
     * Needs a player host. Then it holds when the power mode was set explicitly, when adaptive
     * flight is on, or when the local player has any superpower other than
     * fsang_secondary:symbiote_natural. Example: a player whose only power is that symbiote power
     * gets false unless one of the two flags is set.
     */
    public static boolean isAdaptiveBondedController() {
        Minecraft mc = Minecraft.m_91087_();
        if (!bonded || mobHost || mc.f_91074_ == null) {
            return false;
        }
        if (adaptivePlayerBond) {
            return true;
        }
        return adaptiveFlightToggled || SuperpowerUtil.getSuperpowerIds(mc.f_91074_).stream()
                .anyMatch(id -> !"fsang_secondary".equals(id.m_135827_()) || !"symbiote_natural".equals(id.m_135815_()));
    }

    /**
     * Non-adaptive bonds count as symbiote mode; adaptive ones follow the stored flag.
     */
    public static boolean isSymbiotePowerMode() {
        return !isAdaptiveBondedController() || adaptiveSymbiotePowerMode;
    }

    /**
     * Marks the bond as adaptive from now on and reselects the matching ability list.
     */
    public static void setAdaptiveSymbiotePowerMode(boolean symbioteMode) {
        adaptivePlayerBond = true;
        adaptiveSymbiotePowerMode = symbioteMode;
        refreshAdaptiveAbilityTabs();
    }

    public static boolean adaptiveFlightActive() {
        return !roamingMode && isAdaptiveBondedController() && adaptiveFlightToggled;
    }

    /**
     * Resets the double-tap state and returns while roaming, unbonded, mob-hosted or without a
     * player. It also stands down, unless flight is already toggled, when no adaptive superpower
     * is found (the local player's, or the host's in full body), and outside full body when the
     * flight owner cannot fly. Otherwise two jump presses within 0.4 s flip flight. Example:
     * presses at 0 s and 0.3 s toggle and clear the timer; at 0 s and 0.5 s the second press
     * simply becomes the new first.
     */
    private static void updateAdaptiveFlightToggle(Minecraft mc) {
        if (roamingMode) {
            adaptiveFlightToggled = false;
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        if (!bonded || mobHost || mc.f_91074_ == null) {
            adaptiveFlightToggled = false;
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        boolean detectedAdaptiveHost = SuperpowerUtil.getSuperpowerIds(mc.f_91074_).stream()
                .anyMatch(id -> !"fsang_secondary".equals(id.m_135827_()) || !"symbiote_natural".equals(id.m_135815_()));
        if (fullBodyController && bondedHost() instanceof Player host) {
            detectedAdaptiveHost |= SuperpowerUtil.getSuperpowerIds(host).stream()
                    .anyMatch(id -> !"fsang_secondary".equals(id.m_135827_()) || !"symbiote_natural".equals(id.m_135815_()));
        }
        if (!detectedAdaptiveHost && !adaptiveFlightToggled) {
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        if (!fullBodyController && !hasAdaptiveFlightCapability(adaptiveFlightOwner(mc)) && !adaptiveFlightToggled) {
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        boolean jump = mc.f_91066_.f_92089_.m_90857_();
        if (jump && !previousAdaptiveJumpDown) {
            long now = System.nanoTime();
            if (lastAdaptiveJumpPressNanos != 0L && now - lastAdaptiveJumpPressNanos <= 400_000_000L) {
                adaptiveFlightToggled = !adaptiveFlightToggled;
                lastAdaptiveJumpPressNanos = 0L;
            } else {
                lastAdaptiveJumpPressNanos = now;
            }
        }
        // Keeping the state makes a held jump key count as one press.
        previousAdaptiveJumpDown = jump;
    }

    /**
     * True when the player's abilities flag is set, when Palladium reports an available flight
     * type, or when the palladium:flight_speed attribute exceeds 0.001.
     */
    private static boolean hasAdaptiveFlightCapability(Player player) {
        if (player.m_150110_().f_35936_ || FlightHandler.getAvailableFlightType(player).isNotNull()) return true;
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
        return speed != null && player.m_21133_(speed) > 0.001D;
    }

    /**
     * In full body the local player owns flight; otherwise the bonded host does if it is a player,
     * else the local player.
     */
    private static Player adaptiveFlightOwner(Minecraft mc) {
        if (fullBodyController) {
            return mc.f_91074_;
        }
        return bondedHost() instanceof Player player ? player : mc.f_91074_;
    }

    public static boolean isSymbioteAbilityTabSelected() {
        return isSymbiotePowerMode();
    }

    /**
     * Handles Palladium's switch-ability-list key for adaptive controllers. The binding is found
     * by reflection, so a missing class just returns false. Returns true to consume the key. In
     * full body it only consumes. In host mode it first tries to step to the next host power set;
     * if that fails, or in symbiote mode, it flips the mode, sends it and shows a status line.
     */
    public static boolean cycleAdaptiveAbilityList(int key, int scanCode) {
        if (!isAdaptiveBondedController()) {
            return false;
        }
        try {
            Class<?> mappings = Class.forName("net.threetag.palladium.client.PalladiumKeyMappings");
            if (!(mappings.getField("SWITCH_ABILITY_LIST").get(null) instanceof KeyMapping keyMapping) || !keyMapping.m_90832_(key, scanCode)) {
                return false;
            }
            if (fullBodyController) {
                return true;
            }
            if (!adaptiveSymbiotePowerMode && cycleHostAbilitySet()) {
                return true;
            }
            adaptiveSymbiotePowerMode = !adaptiveSymbiotePowerMode;
            BondingManager.sendAdaptivePowerMode(adaptiveSymbiotePowerMode);
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_(adaptiveSymbiotePowerMode ? "Symbiote Powers selected" : "Host Powers selected"), true);
            }
            return true;
        } catch (LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Handler for the power set switch key; refused outside adaptive control and in full body.
     * Unlike the ability list key, it always flips the mode before reselecting the tab.
     */
    public static boolean toggleSymbiotePowerSet() {
        if (!isAdaptiveBondedController() || fullBodyController) {
            return false;
        }
        adaptiveSymbiotePowerMode = !adaptiveSymbiotePowerMode;
        BondingManager.sendAdaptivePowerMode(adaptiveSymbiotePowerMode);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(adaptiveSymbiotePowerMode ? "Symbiote Powers selected" : "Host Powers selected"), true);
        }
        refreshAdaptiveAbilityTabs();
        return true;
    }

    /**
     * Refreshes Palladium's ability bar by reflection and sets its SELECTED index to match the
     * mode. In symbiote mode it picks the first list whose power id is
     * fsang_secondary:symbiote_natural. In host mode it prefers the remembered host set, then the
     * current selection if it is a host list, then the first host list. SELECTED is left alone
     * when no index qualifies. clientTick calls this every tick for adaptive controllers.
     */
    private static void refreshAdaptiveAbilityTabs() {
        try {
            Class<?> renderer = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer");
            renderer.getMethod("updateCurrentLists").invoke(null);
            Object rawLists = renderer.getMethod("getAbilityLists").invoke(null);
            if (rawLists instanceof List<?> abilityLists) {
                StringBuilder diagnostic = new StringBuilder(adaptiveSymbiotePowerMode ? "SYM" : "HOST");
                int desiredIndex = -1;
                int firstHostIndex = -1;
                int currentlySelected = renderer.getField("SELECTED").getInt(null);
                for (int index = 0; index < abilityLists.size(); index++) {
                    Object list = abilityLists.get(index);
                    Object listPower = list.getClass().getMethod("getPower").invoke(list);
                    Object id = listPower == null ? null : listPower.getClass().getMethod("getId").invoke(listPower);
                    int displayedCount = list.getClass().getMethod("getDisplayedAbilities").invoke(list) instanceof Object[] abilities
                            ? abilities.length : -1;
                    diagnostic.append(" [").append(index).append(':').append(id).append(" abilities=").append(displayedCount).append(']');
                    boolean isSymbiote = id instanceof ResourceLocation location
                            && ("fsang_secondary".equals(location.m_135827_()) && "symbiote_natural".equals(location.m_135815_()));
                    // Symbiote mode takes the first matching list; later symbiote lists are
                    // ignored.
                    if (adaptiveSymbiotePowerMode && desiredIndex < 0 && isSymbiote) {
                        desiredIndex = index;
                    }
                    if (!isSymbiote) {
                        if (firstHostIndex < 0) firstHostIndex = index;
                        if (!adaptiveSymbiotePowerMode && adaptiveHostPowerSet != null && adaptiveHostPowerSet.equals(id)) {
                            desiredIndex = index;
                        }
                    }
                }
                if (!adaptiveSymbiotePowerMode && desiredIndex < 0 && currentlySelected >= 0 && currentlySelected < abilityLists.size()
                        && !isSymbioteAbilityList(abilityLists.get(currentlySelected))) {
                    desiredIndex = currentlySelected;
                }
                if (!adaptiveSymbiotePowerMode && desiredIndex < 0) {
                    desiredIndex = firstHostIndex;
                }
                if (desiredIndex >= 0) {
                    renderer.getField("SELECTED").setInt(null, desiredIndex);
                }
                Object selected = renderer.getMethod("getSelectedList").invoke(null);
                Object selectedPower = selected == null ? null : selected.getClass().getMethod("getPower").invoke(selected);
                Object selectedId = selectedPower == null ? null : selectedPower.getClass().getMethod("getId").invoke(selectedPower);
                // Remember the host power set that ends up selected while in host mode.
                if (!adaptiveSymbiotePowerMode && selectedId instanceof ResourceLocation location) {
                    adaptiveHostPowerSet = location;
                }
                diagnostic.append(" selected=").append(selectedId);
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
        }
    }

    /**
     * Moves SELECTED to the next non-symbiote list, wrapping around. If the current selection is
     * not a host list, the position of the remembered host set is used, and failing that the first
     * host list is chosen. Example: lists [symbiote, A, B] give host indices [1, 2]; selection 0
     * moves to 1, and selection 2 wraps to 1. Returns false with no host lists or on reflection
     * failure.
     */
    private static boolean cycleHostAbilitySet() {
        try {
            Class<?> renderer = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer");
            renderer.getMethod("updateCurrentLists").invoke(null);
            Object rawLists = renderer.getMethod("getAbilityLists").invoke(null);
            if (!(rawLists instanceof List<?> abilityLists)) {
                return false;
            }
            List<Integer> hostIndices = new ArrayList<>();
            for (int index = 0; index < abilityLists.size(); index++) {
                if (!isSymbioteAbilityList(abilityLists.get(index))) {
                    hostIndices.add(index);
                }
            }
            if (hostIndices.isEmpty()) {
                return false;
            }
            int selected = renderer.getField("SELECTED").getInt(null);
            int position = hostIndices.indexOf(selected);
            if (position < 0 && adaptiveHostPowerSet != null) {
                for (int index = 0; index < hostIndices.size(); index++) {
                    if (adaptiveHostPowerSet.equals(abilityListId(abilityLists.get(hostIndices.get(index))))) {
                        position = index;
                        break;
                    }
                }
            }
            // A position of -1 yields (−1 + 1) % n = 0, the first host list.
            int nextIndex = hostIndices.get((Math.max(position, -1) + 1) % hostIndices.size());
            renderer.getField("SELECTED").setInt(null, nextIndex);
            Object id = abilityListId(abilityLists.get(nextIndex));
            if (id instanceof ResourceLocation location) {
                adaptiveHostPowerSet = location;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("Host powers: " + (id == null ? "unknown" : id)), true);
            }
            refreshAdaptiveAbilityTabs();
            return true;
        } catch (LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Same id test as refreshAdaptiveAbilityTabs, on a single list.
     */
    private static boolean isSymbioteAbilityList(Object list) throws ReflectiveOperationException {
        Object id = abilityListId(list);
        return id instanceof ResourceLocation location
                && ("fsang_secondary".equals(location.m_135827_()) && "symbiote_natural".equals(location.m_135815_()));
    }

    /**
     * Reads list.getPower().getId() by reflection; null when the list or its power is absent.
     */
    private static Object abilityListId(Object list) throws ReflectiveOperationException {
        Object power = list == null ? null : list.getClass().getMethod("getPower").invoke(list);
        return power == null ? null : power.getClass().getMethod("getId").invoke(power);
    }

    /**
     * Zero unless adaptive flight is active. It starts from the player's velocity. Speed is the
     * owner's palladium:flight_speed value floored at 0.20, or 0.35 when the attribute is missing.
     * Jump lifts vertical speed to at least 0.65 × speed, and the other vertical key lowers it to
     * at most the negative of that. Sprint with the forward key replaces the motion with the look
     * vector times max(0.60, speed), plus or minus 0.35 × speed vertically.
     */
    public static Vec3 adaptiveFlightMotion() {
        Minecraft mc = Minecraft.m_91087_();
        if (!adaptiveFlightActive() || mc.f_91074_ == null) {
            return Vec3.f_82478_;
        }
        Vec3 motion = mc.f_91074_.m_20184_();
        Player flightOwner = adaptiveFlightOwner(mc);
        Attribute flightSpeedAttribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
        // Example: an attribute value of 0.1 becomes 0.2, so jump gives at least 0.13 upward, and
        // sprint-forward with jump gives 0.6 along the look plus 0.07 up.
        double speed = flightSpeedAttribute != null && flightOwner.m_21051_(flightSpeedAttribute) != null ? Math.max(0.20D, flightOwner.m_21133_(flightSpeedAttribute)) : 0.35D;
        if (mc.f_91066_.f_92089_.m_90857_()) {
            motion = new Vec3(motion.f_82479_, Math.max(motion.f_82480_, speed * 0.65D), motion.f_82481_);
        } else if (mc.f_91066_.f_92090_.m_90857_()) {
            motion = new Vec3(motion.f_82479_, Math.min(motion.f_82480_, -speed * 0.65D), motion.f_82481_);
        }
        if (adaptiveSprintDown(mc) && mc.f_91066_.f_92085_.m_90857_()) {
            motion = mc.f_91074_.m_20154_().m_82541_().m_82490_(Math.max(0.60D, speed));
            if (mc.f_91066_.f_92089_.m_90857_()) {
                motion = motion.m_82520_(0.0D, speed * 0.35D, 0.0D);
            } else if (mc.f_91066_.f_92090_.m_90857_()) {
                motion = motion.m_82520_(0.0D, -speed * 0.35D, 0.0D);
            }
        }
        return motion;
    }

    /**
     * Both Ctrl keys are polled from the window in addition to the sprint binding.
     */
    private static boolean adaptiveSprintDown(Minecraft mc) {
        return mc.f_91066_.f_92091_.m_90857_()
                || InputConstants.m_84830_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.m_84830_(mc.m_91268_().m_85439_(), GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean isHeadMode() {
        return headMode;
    }

    public static boolean isRoamingMode() {
        return roamingMode;
    }

    /**
     * Records the id for the render-cancel checks and also sets the entity's invisibility flag if
     * it is loaded. An entity that loads later only gets the id check.
     */
    public static void setControllerRenderHidden(int entityId, boolean hidden) {
        if (hidden) {
            HIDDEN_CONTROLLER_RENDER_IDS.add(entityId);
        } else {
            HIDDEN_CONTROLLER_RENDER_IDS.remove(entityId);
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Entity entity = mc.f_91073_.m_6815_(entityId);
            if (entity != null) entity.m_6842_(hidden);
        }
    }

    public static boolean isControllerRenderHidden(Entity entity) {
        return entity != null && HIDDEN_CONTROLLER_RENDER_IDS.contains(entity.m_19879_());
    }

    /**
     * Each helper compares a raw key and scan code against the binding's current key. None of them
     * consumes a click or tracks press state.
     */
    public static boolean matchesFloatingHeadKey(int key, int scanCode) {
        return FLOATING_HEAD_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesTendrilModeKey(int key, int scanCode) {
        return TENDRIL_MODE_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesPartialFormKey(int key, int scanCode) {
        return PARTIAL_FORM_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesEatHostKey(int key, int scanCode) {
        return EAT_HOST_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesHostHealKey(int key, int scanCode) {
        return HOST_HEAL_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesHeadChompKey(int key, int scanCode) {
        return HEAD_CHOMP_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesUnbondKey(int key, int scanCode) {
        return UNBOND_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesSymbiotePowerSetSwitch(int key, int scanCode) {
        return SYMBIOTE_POWER_SET_SWITCH_KEY.m_90832_(key, scanCode);
    }

    public static boolean matchesTakeControlKey(int key, int scanCode) {
        return TAKE_CONTROL_KEY.m_90832_(key, scanCode);
    }

    /**
     * The refresh lets size-dependent code react to the change.
     */
    public static void setManualSymbioteControl(boolean active) {
        manualSymbioteControl = active;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_6210_();
    }

    /**
     * Bonded in the plain mode without manual control, so the controller only watches the host.
     */
    public static boolean isPassiveBondedObserver() {
        return bonded && !manualSymbioteControl && !fullBodyController && !headMode && !roamingMode;
    }

    /**
     * Scroll only changes length in full tendril mode with no screen open.
     */
    public static boolean allowsFullTendrilLengthScroll() {
        Minecraft mc = Minecraft.m_91087_();
        return fullTendrilMode && mc.f_91074_ != null && mc.f_91080_ == null;
    }

    /**
     * A negative value hides the readout as -1, and anything above 100 is capped. Example: 130
     * shows 100, and -5 hides it.
     */
    public static void setHostIntegrity(int integrity) {
        hostIntegrity = integrity < 0 ? -1 : Math.min(100, integrity);
    }

    /**
     * Clamped into 0..100, so unlike host integrity a negative value shows 0 instead of hiding.
     */
    public static void setBondStrength(int percent) {
        bondStrength = Math.max(0, Math.min(100, percent));
    }

    /**
     * The amount is clamped to 0..100; visibility is separate, and the bar only draws when not
     * bonded.
     */
    public static void setDeathBar(int amount, boolean visible) {
        deathBar = Math.max(0, Math.min(100, amount));
        deathBarVisible = visible;
    }

    /**
     * Mode 0 removes the entry. Any other mode replaces it and pops only when the mode or slug
     * changes; a colour-only update keeps the start time. Slugs must be non-null, because the
     * stored slug is dereferenced on the next update.
     */
    public static void setPartialForm(int hostId, int mode, String slug, int color) {
        PartialFormView old = PARTIAL_FORMS.get(hostId);
        if (mode == 0) {
            PARTIAL_FORMS.remove(hostId);
        } else if (old == null || old.mode != mode || !old.slug.equals(slug)) {
            PARTIAL_FORMS.put(hostId, new PartialFormView(mode, slug, color, System.nanoTime()));
            playPartialPop(hostId, color);
        } else {
            PARTIAL_FORMS.put(hostId, new PartialFormView(mode, slug, color, old.startedNanos));
        }
    }

    // Quiet pop sound at the host plus a small particle puff when a partial form appears.
    private static void playPartialPop(int hostId, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            Entity host = mc.f_91073_.m_6815_(hostId);
            if (host != null) {
                mc.f_91073_.m_7785_(host.m_20185_(), host.m_20186_(), host.m_20189_(),
                        SoundEvents.f_12384_, SoundSource.PLAYERS, 0.10F, 0.7F, false);
                for (int index = 0; index < 14; index++) {
                    double x = host.m_20185_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
                    double y = host.m_20186_() + 0.15D + mc.f_91073_.f_46441_.m_188500_() * 1.5D;
                    double z = host.m_20189_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123765_, x, y, z, 0.0D, 0.02D, 0.0D);
                }
            }
        }
    }

    /**
     * Resets the camera to the local player and refreshes its size for the mode.
     */
    public static void setRoamingMode(boolean active) {
        roamingMode = active;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

    /**
     * Entries the mode wheel can offer; label is the text drawn in the entry's box.
     * FULL_TENDRIL_MODE shares TENDRIL_MODE's label.
     */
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

        ModeWheelAction(String label) {
            this.label = label;
        }
    }

    /**
     * A negative travelMs retracts an existing tendril. The start time is backdated by one travel
     * time and the hold set to 0, so rendering enters the return phase at once and the entry
     * expires one travel later. Otherwise the tip travels from the previous target, or from the
     * holder, to target. Travel is at least 50 ms and hold at least 0. Example: travel 200 and
     * hold 1000 expire 1.4 s from now; travel 20 counts as 50.
     */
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
        if (travelMs < 0) {
            var existing = ROAMING_TENDRILS.get(hostEntityId);
            if (existing != null) {
                var now = System.nanoTime();
                ROAMING_TENDRILS.put(hostEntityId, new RoamingTendrilView(existing.target, null, existing.color, now - existing.travelNanos, existing.travelNanos,
                        0L, now + existing.travelNanos, existing.heldItem, false, existing.tipLook));
            }
        } else {
            var now = System.nanoTime();
            var previous = ROAMING_TENDRILS.get(hostEntityId);
            var persistent = holdMs < 0;
            // A negative hold makes the tendril persistent. Its hold is Long.MAX_VALUE / 4, so
            // travel + hold in the render check cannot overflow, and its expiry is Long.MAX_VALUE,
            // so it is never dropped as expired.
            ROAMING_TENDRILS.put(hostEntityId, new RoamingTendrilView(target, previous == null ? null : previous.target, color, now, Math.max(50, travelMs) * 1_000_000L,
                    persistent ? Long.MAX_VALUE / 4 : Math.max(0, holdMs) * 1_000_000L,
                    persistent ? Long.MAX_VALUE
                            : now + ((long) Math.max(50, travelMs) + Math.max(0, holdMs) + Math.max(50, travelMs)) * 1_000_000L, heldItem.m_41777_(), swinging,
                    tipLook));
        }
    }

    /**
     * The camera follows the host's look only in the plain mode without manual control.
     */
    public static boolean shouldFollowHostLook() {
        return bonded && !headMode && !fullBodyController && !manualSymbioteControl;
    }

    /**
     * Same plain-mode test for an illager host, additionally excluding roaming.
     */
    public static boolean isPassivelyWatchingIllager() {
        return isIllagerHost() && !headMode && !fullBodyController && !roamingMode && !manualSymbioteControl;
    }

    /**
     * Stores the head entity only while active (-1 otherwise), resets the camera to the local
     * player and refreshes its size; headViewEntity resolves the id on each call.
     */
    public static void setHeadMode(final boolean active, final int entityId) {
        headMode = active;
        headEntityId = active ? entityId : -1;

        var mc = Minecraft.m_91087_();

        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

    public static Entity headViewEntity() {
        var mc = Minecraft.m_91087_();

        return headMode && mc.f_91073_ != null ? mc.f_91073_.m_6815_(headEntityId) : null;
    }

    /**
     * Captured needs both a non-negative mode and an anchor other than -2.
     */
    public static boolean isCaptured() {
        return capturedMode >= 0 && capturedAnchorEntityId != -2;
    }

    public static boolean isCapturedBlack() {
        return isCaptured() && capturedMode == 0;
    }

    /**
     * Clamped to 0..5.
     */
    public static void setUnbondCounter(int count) {
        unbondCounter = Math.max(0, Math.min(5, count));
    }

    /**
     * Amount clamped to 0..10; visible controls whether the gauge replaces the experience bar.
     */
    public static void setPhenethylamine(int amount, boolean visible) {
        phenethylamine = Math.max(0, Math.min(10, amount));
        phenethylamineVisible = visible;
    }

    public static void setSonicExposure(boolean active, int color) {
        sonicExposure = active;
        sonicExposureColor = color;
    }

    /**
     * Shows for 2 s from the latest call: a call at T hides after T + 2 s.
     */
    public static void showContainerIntegrity(int integrity) {
        containerIntegrity = Math.max(0, Math.min(100, integrity));
        containerIntegrityUntilNanos = System.nanoTime() + 2_000_000_000L;
    }

    /**
     * Mode 3 ends capture by restoring mode 0 and anchor -2; any other mode stores mode and
     * anchor. Both branches reset the camera to the local player.
     */
    public static void setCapturedCamera(int mode, int entityId) {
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

    /**
     * Null when not captured, in black mode 0, or without a level or anchor. Mode 2 sits 0.05
     * above the anchor's interpolated feet. Other modes sit at eye height, 0.48 along the anchor's
     * look, 0.28 to the side given by look × up, and 0.55 lower.
     */
    public static Vec3 capturedCameraPosition(float partialTick) {
        if (!isCaptured() || capturedMode == 0) return null;

        var mc = Minecraft.m_91087_();

        if (mc.f_91073_ == null) return null;

        var anchor = mc.f_91073_.m_6815_(capturedAnchorEntityId);

        if (anchor == null) return null;

        var x = Mth.m_14139_(partialTick, anchor.f_19790_, anchor.m_20185_());
        var y = Mth.m_14139_(partialTick, anchor.f_19791_, anchor.m_20186_());
        var z = Mth.m_14139_(partialTick, anchor.f_19792_, anchor.m_20189_());

        if (capturedMode == 2) return new Vec3(x, y + 0.05, z);

        var look = anchor.m_20252_(partialTick);
        var right = look.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();

        return new Vec3(x, y + anchor.m_20192_(), z).m_82549_(look.m_82490_(0.48)).m_82549_(right.m_82490_(0.28))
                .m_82520_(0.0, -0.55, 0.0);
    }

    /**
     * Played at the camera entity's position in the blocks category without distance delay;
     * skipped without a level or camera entity.
     */
    public static void playPlacementSound(
            final ResourceLocation soundId, final float volume, final float pitch) {
        var minecraft = Minecraft.m_91087_();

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

    /**
     * Ending possession clears host control and anchoring, and forces three bindings up so none
     * stays held after control ends.
     */
    public static void setBeingPossessed(boolean value, int controllerEntityId) {
        beingPossessed = value;
        possessingControllerId = value ? controllerEntityId : -1;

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

    /**
     * Shorthand for the case without a horse visual.
     */
    public static void setFullBodyState(
            final boolean active, final boolean controllerRole, final int controllerEntityId,
            final boolean suppressHost) {
        setFullBodyState(active, controllerRole, controllerEntityId, suppressHost, false, 0);
    }

    /**
     * Leaving full body turns off full tendril mode and, for the controller, drops every horse
     * suit. Entering as controller with a horse visual resets that controller's horse renderer.
     * Host suppression only applies to the host view. The host view hides the local player and
     * keeps the camera on it in first person; otherwise the camera moves to the controller entity
     * when it is loaded.
     */
    public static void setFullBodyState(
            final boolean active, final boolean controllerRole, final int controllerEntityId,
            final boolean suppressHost, final boolean horseVisual, final int horseTint) {
        if (!active) {
            fullTendrilMode = false;
            if (controllerRole) HORSE_SUIT_CONTROLLERS.clear();
        } else if (controllerRole && horseVisual)
            SymbioteHorseRenderer.reset(controllerEntityId);

        fullBodyController = active && controllerRole;
        fullBodyHostView = active && !controllerRole;
        arachnidHostSuppressed = active && !controllerRole && suppressHost;
        fullBodyControllerId = active ? controllerEntityId : -1;

        var mc = Minecraft.m_91087_();

        if (mc.f_91074_ != null) {
            if (!controllerRole) mc.f_91074_.m_6842_(active);

            var camera = fullBodyViewEntity();

            if (active && !controllerRole && mc.f_91066_.m_92176_().m_90612_()) camera = mc.f_91074_;

            mc.m_91118_(camera != null ? camera : mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

    /**
     * Turning suppression on makes the same call clientTick repeats every tick while suppressed.
     */
    public static void setArachnidHostSuppressed(final boolean suppressed) {
        arachnidHostSuppressed = suppressed;

        if (suppressed) {
            var minecraft = Minecraft.m_91087_();

            minecraft.m_91106_().m_120405_();
        }
    }

    /**
     * Empty when not bonded, so the wheel neither draws nor selects anything. Full-body
     * controllers get six fixed entries. Otherwise head coverage needs none of head, roaming or
     * full tendril modes, the arachnid switch needs an arachnid player host, and the inventory
     * switch needs a player host. List order is wheel order, clockwise from the top.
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
            if (!headMode && !roamingMode && !fullTendrilMode) actions.add(ModeWheelAction.HEAD_COVERAGE);
            actions.add(ModeWheelAction.ENTITY_DETECTION);
            if (hasArachnidBondHost()) actions.add(ModeWheelAction.ARACHNID_UNIQUE_SWITCH);
            if (!mobHost) actions.add(ModeWheelAction.INVENTORY_SWITCH);
            actions.add(ModeWheelAction.PARACHUTE);
            actions.add(ModeWheelAction.HOST_SWITCH_HAND);
        }
        return actions;
    }

    /**
     * True when the bonded host is a player with any fsang superpower whose path contains spider
     * or arachnid. Linkage or runtime errors from the lookup count as false.
     */
    private static boolean hasArachnidBondHost() {
        var mc = Minecraft.m_91087_();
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

    /**
     * Opens while no screen is open, the player is bonded and the key is down. Opening makes one
     * mouse handler call, and each tick while held the hovered entry is recomputed. Releasing the
     * key closes it with no action and makes the opposite mouse handler call.
     */
    private static void tickModeWheel(final Minecraft mc) {
        var held = mc.f_91080_ == null && bonded && MODE_WHEEL_KEY.m_90857_();
        if (held) {
            // After a click the wheel stays shut until the key is let go (cleared below).
            if (modeWheelDismissedUntilRelease) return;
            if (!modeWheelHeld) {
                modeWheelHeld = true;

                mc.f_91067_.m_91602_();
            }
            modeWheelSelection = modeWheelIndex(mc, availableModeWheelActions().size());
        } else if (modeWheelHeld) {
            modeWheelHeld = false;
            modeWheelSelection = -1;

            mc.f_91067_.m_91601_();
        }
        if (!held) modeWheelDismissedUntilRelease = false;
    }

    /**
     * A left press while open closes the wheel, keeps it shut until the key is released and runs
     * the hovered action. The click is consumed even on the centre or empty space, which cancels.
     * Other buttons pass through.
     */
    public static boolean handleModeWheelMouseButton(final int button, final int action) {
        // Returning true consumes the click.
        if (modeWheelHeld && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {
            var mc = Minecraft.m_91087_();
            var actions = availableModeWheelActions();
            var selection = modeWheelSelection;
            modeWheelHeld = false;
            modeWheelSelection = -1;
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
        if (count == 0) return -1;
        // Window pixels are converted to GUI units by the ratio of GUI size to window size.
        // Example: a 1920-wide window at a 960 GUI width turns x 1000 into 500.
        final var mouseX = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
        final var mouseY = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
        final var centerX = mc.m_91268_().m_85445_() / 2;
        final var centerY = mc.m_91268_().m_85446_() / 2;

        // The 52×52 square in the centre counts as cancel.
        if (mouseX >= centerX - 26 && mouseX <= centerX + 26 && mouseY >= centerY - 26
                && mouseY <= centerY + 26) return -2;

        // Entries sit on a circle of radius 116 starting at the top, each a 96×22 box, the same
        // layout the modeWheel handler draws. With four entries they are top, right, bottom and
        // left. The first box containing the mouse wins.
        var radius = 116;

        for (var i = 0; i < count; i++) {
            var angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / count;
            var boxX = centerX + (int) (Math.cos(angle) * radius);
            var boxY = centerY + (int) (Math.sin(angle) * radius);

            if (mouseX >= boxX - 48 && mouseX <= boxX + 48 && mouseY >= boxY - 11
                    && mouseY <= boxY + 11) return i;
        }
        return -1;
    }

    /**
     * In full body, head mode sends the half-face toggle and tendril mode the full tendril toggle
     * instead of the plain-bond variants. Entity detection is purely local: it flips the flag and
     * reports it, and turning it off restores glow and clears the shader at once. Every other
     * action only sends a request through BondingManager.
     */
    private static void activateModeWheelAction(final Minecraft mc, final ModeWheelAction action) {
        switch (action) {
            case HEAD_MODE:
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

    /**
     * Returns shared state to its defaults on both login and logout. Fields not touched here, such
     * as parachutes, the horse-suit map, hidden controller ids and the entity detection toggle,
     * keep their values across a reconnect.
     */
    private static void resetConnectionState() {
        SymbioteHorseRenderer.clear();
        // Clearing the cached geometry makes the next parachute render reload it from resources.
        parachuteElements = null;
        bonded = false;
        bondedHostId = -1;
        mobHost = false;
        hostIntegrity = -1;
        bondStrength = -1;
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
        capturedMode = 0;
        capturedAnchorEntityId = -2;
        unbondCounter = 0;
        phenethylamineVisible = false;
        haveMousePosition = false;
        mouseDY = 0;
        mouseDX = 0;
        lastControllerBodyInputNanos = 0L;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
    }

    /**
     * The controller body watched in host view; null outside host view or when it is not loaded.
     */
    public static Entity fullBodyViewEntity() {
        var mc = Minecraft.m_91087_();
        return fullBodyHostView && mc.f_91073_ != null ? mc.f_91073_.m_6815_(fullBodyControllerId) : null;
    }

    /**
     * Full-body roles draw first-person hands with the generic symbiote skin.
     */
    public static ResourceLocation fullBodyHandTexture() {
        return fullBodyHostView || fullBodyController ? OVERLAY : null;
    }

    /**
     * Uses the bonded host's partial form when bonded, or the local player's own while possessed.
     * Only arm mode 1 yields a texture.
     */
    public static ResourceLocation partialLocalArmTexture() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        int hostId = bonded ? bondedHostId : beingPossessed ? mc.f_91074_.m_19879_() : -1;
        PartialFormView v = PARTIAL_FORMS.get(hostId);
        if (v == null || v.mode != 1) return null;
        return partialTexture(v);
    }



    /**
     * Same slug mapping and detailed-skin lookup as the half face, falling back to OVERLAY.
     * Callers compare against OVERLAY to decide whether to tint.
     */
    private static ResourceLocation partialTexture(PartialFormView v) {
        String slug = "death_angel".equals(v.slug) ? "deathangel" : v.slug;
        ResourceLocation detailed = new ResourceLocation("fsang", "textures/models/skin/symbiote_" + slug + "2.png");
        Minecraft mc = Minecraft.m_91087_();
        return mc.m_91098_().m_213713_(detailed).isPresent() ? detailed : OVERLAY;
    }

    /**
     * Hidden entities are the possessing controller as seen by its host, the local player while
     * bonded outside full body, and the bonded host while this client drives the full body.
     */
    public static boolean isHiddenControllerEntity(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        return entity != null && (isPossessingControllerEntity(entity)
                || bonded && !fullBodyController && entity == mc.f_91074_
                || fullBodyController && isBondedCameraEntity(entity));
    }

    /**
     * Matching stops in host view, where the controller is the visible body.
     */
    public static boolean isPossessingControllerEntity(Entity entity) {
        return beingPossessed && !fullBodyHostView && entity != null && entity.m_19879_() == possessingControllerId;
    }

    public static boolean isFullBodyViewEntity(Entity entity) {
        return fullBodyHostView && entity != null && entity.m_19879_() == fullBodyControllerId;
    }

    public static boolean isLocalFullBodyHost(Entity entity) {
        return fullBodyHostView && entity != null && entity == Minecraft.m_91087_().f_91074_;
    }

    public static boolean isHostControlActive() {
        return beingPossessed && hostControlActive && !hostAnchored;
    }

    public static boolean allowsHostSwitchUse() {
        return System.nanoTime() < hostSwitchWindowUntilNanos;
    }

    /**
     * A left press with no screen open, in host view or while possessed, sends a resistance click
     * and raises the local value by 1 (capped at 100) without waiting for the server. The click is
     * consumed.
     */
    public static boolean handleHostResistanceClick(int button, int action) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || action != GLFW.GLFW_PRESS
                || Minecraft.m_91087_().f_91080_ != null
                || !(fullBodyHostView || beingPossessed)) {
            return false;
        }
        BondingManager.sendHostResistanceClick();
        hostResistance = Mth.m_14045_(hostResistance + 1, 0, 100);
        return true;
    }

    /**
     * Opens a 5 s window and shows a switch arm on the host, or closes both. Example: activation
     * at T allows host switch use until T + 5 s.
     */
    public static void setHostSwitchWindow(int hostEntityId, boolean active, String slug, int color) {
        hostSwitchWindowUntilNanos = active ? System.nanoTime() + 5_000_000_000L : 0L;
        if (active) {
            HOST_SWITCH_ARMS.put(hostEntityId, new HostSwitchArmView(slug, color, System.nanoTime()));
        } else {
            HOST_SWITCH_ARMS.remove(hostEntityId);
        }
        Minecraft mc = Minecraft.m_91087_();
        if (active && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_("Host Switch Hand: right-click a new host."), true);
        }
    }

    /**
     * Partial mode of the local player's own body while possessed, 0 otherwise; it decides how
     * much of the host controls updateHostControls applies.
     */
    public static int hostPartialControlMode() {
        Minecraft mc = Minecraft.m_91087_();
        if (!beingPossessed || mc.f_91074_ == null) return 0;
        PartialFormView v = PARTIAL_FORMS.get(mc.f_91074_.m_19879_());
        return v == null ? 0 : v.mode;
    }

    public static int bondedPartialMode() {
        PartialFormView v = PARTIAL_FORMS.get(bondedHostId);
        return v == null ? 0 : v.mode;
    }

    /**
     * The transformation key is Palladium's ability slot 0.
     */
    public static boolean isFsangTransformationKey(int key, int scanCode) {
        return isFsangAbilityKey(0, key, scanCode);
    }

    public static boolean isFsangAbilityKey(int slot, int key, int scanCode) {
        // Palladium's key mappings are looked up reflectively; any failure counts as no match.
        try {
            Class<?> mappings = Class.forName("net.threetag.palladium.client.PalladiumKeyMappings");
            Object[] keys = (Object[]) mappings.getField("ABILITY_KEYS").get(null);
            return keys != null && slot >= 0 && slot < keys.length
                    && keys[slot] instanceof KeyMapping mapping
                    && mapping.m_90832_(key, scanCode);
        } catch (LinkageError | ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static BondingManager.ControlPacket hostControls() {
        return hostControls;
    }

    /**
     * Only engages flight. When flying and Palladium reports an available type that differs from
     * the current one, it switches to it. With flying false the handler is left unchanged.
     */
    private static void setHostPalladiumFlightState(FlightHandler handler, Player player, boolean flying) {
        if (!flying) return;
        FlightHandler.FlightType wanted = FlightHandler.getAvailableFlightType(player);
        if (wanted.isNotNull() && handler.getFlightType() != wanted) {
            handler.setFlightType(wanted);
        }
    }

    public static void setRemoteFlightVisual(boolean active, float boost, boolean moving) {
        remoteFlightVisualActive = active;
        remoteFlightVisualBoost = boost;
        remoteFlightVisualMoving = moving;
    }

    /**
     * -1 means no remote visual. While moving the boost is at least 1.01, so 0.4 becomes 1.01 and
     * 1.5 stays 1.5.
     */
    public static float remoteFlightAnimationBoost() {
        if (!remoteFlightVisualActive) return -1f;
        return remoteFlightVisualMoving ? Math.max(remoteFlightVisualBoost, 1.01f) : remoteFlightVisualBoost;
    }

    /**
     * True for the local player's or the bonded host's flight handler while a remote visual is
     * active.
     */
    public static boolean mirrorsRemoteFlightAnimation(FlightHandler handler) {
        if (!remoteFlightVisualActive) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ instanceof PalladiumPlayerExtension playerExtension
                && playerExtension.palladium$getFlightHandler() == handler) {
            return true;
        }
        return bondedHost() instanceof PalladiumPlayerExtension extension
                && extension.palladium$getFlightHandler() == handler;
    }

    /**
     * Stores controls from the possessing controller and stamps the arrival time for the 0.5 s
     * timeout. Controls are dropped unless possessed and not anchored. Except in leg mode 2, three
     * bindings are forced up so local presses do not mix in. Arm mode 1 applies nothing further.
     * Otherwise the look, sprint and Palladium key properties follow the packet, and flight is
     * engaged when flying.
     */
    public static void updateHostControls(boolean active, BondingManager.ControlPacket controls, float yaw, float pitch) {
        lastHostControlPacketNanos = System.nanoTime();
        active = active && beingPossessed;
        if (hostAnchored) active = false;
        hostControlActive = active;
        hostControls = active ? controls : BondingManager.ControlPacket.IDLE;
        Minecraft mc = Minecraft.m_91087_();
        if (!active || !beingPossessed || mc.f_91074_ == null) {
            hostControlLookInitialized = false;
            return;
        }
        int partialMode = hostPartialControlMode();
        if (partialMode != 2) {
            mc.f_91066_.f_92096_.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            mc.f_91066_.f_92097_.m_7249_(false);
        }
        if (partialMode == 1) {
            return;
        }
        hostControlTargetYaw = yaw;
        hostControlTargetPitch = pitch;
        hostControlLookInitialized = true;
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.m_5616_(yaw);
        mc.f_91074_.m_146926_(pitch);
        mc.f_91074_.m_6858_(controls.sprint());
        PalladiumProperties.FORWARD_KEY_DOWN.set(mc.f_91074_, controls.forward());
        PalladiumProperties.BACKWARDS_KEY_DOWN.set(mc.f_91074_, controls.back());
        PalladiumProperties.LEFT_KEY_DOWN.set(mc.f_91074_, controls.left());
        PalladiumProperties.RIGHT_KEY_DOWN.set(mc.f_91074_, controls.right());
        PalladiumProperties.JUMP_KEY_DOWN.set(mc.f_91074_, controls.jump());
        if (mc.f_91074_ instanceof PalladiumPlayerExtension extension) {
            setHostPalladiumFlightState(extension.palladium$getFlightHandler(), mc.f_91074_, controls.adaptiveFlying());
            if (controls.adaptiveFlying()) {
                mc.f_91074_.f_19789_ = 0.0f;
            }
        }
        // With no movement keys and not flying, horizontal velocity is zeroed so the body stops at
        // once instead of drifting.
        if (!controls.adaptiveFlying() && !controls.forward() && !controls.back() && !controls.left() && !controls.right()) {
            Vec3 velocity = mc.f_91074_.m_20184_();
            mc.f_91074_.m_20334_(0.0, velocity.f_82480_, 0.0);
        }
    }

    /**
     * Clamped to 0..100; a reset without takeover zeroes it.
     */
    public static void setHostResistance(int amount, boolean takeover, boolean reset) {
        hostResistance = Mth.m_14045_(amount, 0, 100);
        hostResistanceTakeover = takeover;
        if (reset && !takeover) hostResistance = 0;
    }

    public static boolean isBondedCameraEntity(Entity entity) {
        return bonded && entity != null && entity.m_19879_() == bondedHostId;
    }

    public static Entity bondedHost() {
        Minecraft mc = Minecraft.m_91087_();
        return bonded && mc.f_91073_ != null ? mc.f_91073_.m_6815_(bondedHostId) : null;
    }

    /**
     * Snaps the possessed local player to the given position and look; ignored when not possessed.
     */
    public static void applyPossessedBody(double x, double y, double z, float yaw, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (!beingPossessed || mc.f_91074_ == null) return;
        mc.f_91074_.m_6034_(x, y, z);
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.m_5616_(yaw);
        mc.f_91074_.m_146926_(pitch);
    }

    /**
     * Starts the first-person possession swing clock and the local main-hand swing.
     */
    public static void serverConfirmedAttack() {
        swingStartedNanos = System.nanoTime();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Missing hotbar entries become empty stacks, selected is clamped to 0..8 and food to 0..20.
     * Example: a five-item list fills slots 0..4 and empties 5..8, and selected 12 becomes 8.
     */
    public static void updateHostState(List<ItemStack> hotbar, int selected, int food, float attackStrength) {
        for (int i = 0; i < 9; i++) {
            playerHostHotbar[i] = i < hotbar.size() ? hotbar.get(i) : ItemStack.f_41583_;
        }
        playerHostSelected = Math.max(0, Math.min(8, selected));
        Minecraft mc = Minecraft.m_91087_();
        // The local selected slot only mirrors the host while bonded to a player host in
        // normal mode.
        if (bonded && !mobHost && !headMode && !roamingMode && mc.f_91074_ != null) {
            mc.f_91074_.m_150109_().f_35977_ = playerHostSelected;
            lastSentPlayerHostSlot = playerHostSelected;
        }
        playerHostFood = Math.max(0, Math.min(20, food));
        playerHostAttackStrength = attackStrength;
    }

    /**
     * Full-body, head and roaming modes keep the original stack. A player-host bond shows the
     * host's selected stack, or an empty hand during the settle window after bonding. Mob hosts
     * and unbonded players keep the original.
     */
    public static ItemStack possessedHeldItem(ItemStack original) {
        if (fullBodyController) return original;
        if (headMode || roamingMode) return original;
        if (bonded && !mobHost && System.nanoTime() < bondViewSettlingUntilNanos) {
            return ItemStack.f_41583_;
        }
        return bonded && !mobHost ? playerHostHotbar[playerHostSelected] : original;
    }

    /**
     * Arm skin for mob hosts. Null for player hosts, for the local player itself, for a missing
     * host and for unlisted mobs; the zombie skin for zombies; the generated texture for the three
     * illager types.
     */
    public static ResourceLocation possessedSkinTexture() {
        Minecraft mc = Minecraft.m_91087_();
        if (!bonded || mc.f_91073_ == null) return null;
        Entity host = mc.f_91073_.m_6815_(bondedHostId);
        if (host == null || host == mc.f_91074_ || mc.f_91074_ != null && host.m_20148_().equals(mc.f_91074_.m_20148_())) return null;
        if (host instanceof AbstractClientPlayer) return null;
        if (host instanceof Zombie) return new ResourceLocation("minecraft", "textures/entity/zombie/zombie.png");
        if (host instanceof Pillager || host instanceof Vindicator || host instanceof Evoker) {
            return pillagerFirstPersonArmTexture();
        }
        return null;
    }

    /**
     * Paints fixed opaque rectangles into an otherwise transparent 64×64 image, registers it as a
     * dynamic texture and caches the location. The image is built once and survives connection
     * resets.
     */
    private static ResourceLocation pillagerFirstPersonArmTexture() {
        if (pillagerArmTexture != null) return pillagerArmTexture;
        NativeImage image = new NativeImage(64, 64, true);
        fill(image, 0, 0, 64, 64, 0x00000000);
        fill(image, 44, 16, 48, 20, 0xFF929292);
        fill(image, 48, 16, 52, 20, 0xFF707070);
        fill(image, 40, 20, 44, 32, 0xFF7D7D7D);
        fill(image, 44, 20, 48, 32, 0xFF999999);
        fill(image, 48, 20, 52, 32, 0xFF898989);
        fill(image, 52, 20, 56, 32, 0xFF747474);
        fill(image, 40, 29, 56, 32, 0xFF40383F);
        pillagerArmTexture = Minecraft.m_91087_().m_91097_().m_118490_(
                "symbioses_pillager_first_person_arm", new DynamicTexture(image));
        return pillagerArmTexture;
    }

    /**
     * Right and bottom are exclusive: fill(image, 44, 16, 48, 20, c) writes a 4×4 block.
     */
    private static void fill(NativeImage image, int left, int top, int right, int bottom, int color) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                image.m_84988_(x, y, color);
            }
        }
    }

    /**
     * Adds up cursor motion while bonded with no screen open. A screen or an unbonded state resets
     * the baseline, so the next move only records a position. Example: moves to (100, 100) then
     * (103, 98) add +3 and -2.
     */
    public static void mouseMoved(double x, double y) {
        if (!bonded || Minecraft.m_91087_().f_91080_ != null) {
            haveMousePosition = false;
            return;
        }
        if (haveMousePosition) {
            double dx = x - lastMouseX;
            double dy = y - lastMouseY;
            // A jump above 250 pixels on either axis is dropped but still becomes the new
            // baseline.
            if (Math.abs(dx) <= 250.0 && Math.abs(dy) <= 250.0) {
                mouseDX += dx;
                mouseDY += dy;
            }
        }
        lastMouseX = x;
        lastMouseY = y;
        haveMousePosition = true;
    }

    /**
     * Routes raw mouse events by state without consuming them. A left press sends a resistance
     * click in host view, starts the swing for a mob host and punches when captured. In full
     * tendril mode it attacks the entity under the 50-block ray, or else mines the block. A right
     * press with a block item places against the hit block. Other right events grab on press and
     * release otherwise.
     */
    public static void mouseButton(int button, int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS
                && mc.f_91080_ == null && fullBodyHostView) {
            BondingManager.sendHostResistanceClick();
        }

        if (bonded && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS
                && Minecraft.m_91087_().f_91080_ == null && mobHost) {
            swingStartedNanos = System.nanoTime();
        }

        if (isCaptured() && button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                        && action == GLFW.GLFW_PRESS
                        && Minecraft.m_91087_().f_91080_ == null) {
                    BondingManager.sendCapturedPunch();
                }

        if (fullTendrilMode && mc.f_91080_ == null) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS) {
                Entity target = fullTendrilTarget(mc);
                if (target != null) BondingManager.sendFullTendrilAction(0, target.m_19879_());
                else if (mc.f_91074_ != null
                        && mc.f_91074_.m_19907_(50.0, 0.0F, false) instanceof BlockHitResult block)
                    BondingManager.sendFullTendrilMine(true, block.m_82425_());
            }
            else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                // Any right-button event that is not a press with a block item, including every
                // release, reaches the grab branch; a press with no target sends a release.
                if (action == GLFW.GLFW_PRESS && mc.f_91074_ != null && mc.f_91074_.m_21205_().m_41720_() instanceof BlockItem) {
                    if (mc.f_91074_.m_19907_(50.0, 0.0F, false) instanceof BlockHitResult block)
                        BondingManager.sendFullTendrilPlace(block.m_82425_(), block.m_82434_(), block.m_82450_());
                } else {
                    Entity target = fullTendrilTarget(mc);
                    if (action == GLFW.GLFW_PRESS && target != null) {
                        fullTendrilGrabHeld = true;
                        fullTendrilGrabTargetId = target.m_19879_();
                        fullTendrilGrabHeartbeatTicks = 0;
                        BondingManager.sendFullTendrilAction(1, target.m_19879_());
                    } else {
                        fullTendrilGrabHeld = false;
                        fullTendrilGrabTargetId = -1;
                        fullTendrilGrabHeartbeatTicks = 0;
                        BondingManager.sendFullTendrilAction(2, -1);
                    }
                }
            }
        }

        // While roaming, a right press at nothing requests an anchor release.
        if (roamingMode && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_PRESS
                && mc.f_91080_ == null && mc.f_91077_ != null
                && mc.f_91077_.m_6662_() == HitResult.Type.MISS) {
            BondingManager.sendAnchorReleaseRequest();
        }
    }

    /**
     * A middle press in roaming or full tendril mode carries the block under a 20- or 50-block
     * ray. The press is consumed even when nothing is hit.
     */
    public static boolean handleTendrilBlockCarryMouseButton(int button, int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (button != GLFW.GLFW_MOUSE_BUTTON_MIDDLE || action != GLFW.GLFW_PRESS
                || mc.f_91080_ != null
                || !(roamingMode || fullTendrilMode)
                || mc.f_91074_ == null) {
            return false;
        }
        double reach = fullTendrilMode ? 50.0 : 20.0;
        if (mc.f_91074_.m_19907_(reach, 0.0F, false) instanceof BlockHitResult block) {
            BondingManager.sendTendrilBlockCarry(block.m_82425_(), block.m_82434_());
        }
        return true;
    }

    /**
     * Returns true to consume the scroll. In full tendril mode it changes length by 5, clamped (20
     * scrolled up becomes 25), and sends it. Otherwise only a player-host bond in plain mode
     * without adaptive control scrolls: leg mode 2 swallows it, and any other case moves one slot
     * with wrap-around.
     */
    public static boolean scrollPossessedHotbar(double amount) {
        Minecraft mc = Minecraft.m_91087_();
        if (fullTendrilMode && amount != 0 && mc.f_91074_ != null && mc.f_91080_ == null) {
            fullTendrilLength = Mth.m_14045_(fullTendrilLength + (amount > 0.0 ? 5 : -5), 0, 100);
            mc.f_91074_.m_5661_(Component.m_237113_("Tendril Length: " + fullTendrilLength + "%"), true);
            BondingManager.sendFullTendrilLength(fullTendrilLength);
            return true;
        }

        // Scrolling up gives direction -1, so slot 0 wraps to floorMod(-1, 9) = 8; the new slot is
        // applied locally, mirrored and sent.
        if (!bonded || headMode || roamingMode || mobHost) return false;
        if (amount == 0.0 || mc.f_91074_ == null || mc.f_91080_ != null) return false;
        if (isAdaptiveBondedController()) return false;
        if (bondedPartialMode() == 2) return true;
        int direction = amount > 0.0 ? -1 : 1;
        playerHostSelected = Math.floorMod(playerHostSelected + direction, 9);
        lastSentPlayerHostSlot = playerHostSelected;
        mc.f_91074_.m_150109_().f_35977_ = playerHostSelected;
        BondingManager.sendSelectedSlot(playerHostSelected);
        return true;
    }

    /**
     * Entity ray 50 blocks from the eyes along the look, over pickable entities other than the
     * player. The search box is the player's box stretched along the ray and grown by 1.
     */
    private static Entity fullTendrilTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 start = mc.f_91074_.m_146892_();
        Vec3 end = start.m_82549_(mc.f_91074_.m_20154_().m_82490_(50.0));
        AABB box = mc.f_91074_.m_20191_().m_82369_(mc.f_91074_.m_20154_().m_82490_(50.0)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(mc.f_91074_, start, end, box,
                entity -> entity.m_6087_() && entity != mc.f_91074_, 0.0);
        return hit == null ? null : hit.m_82443_();
    }

    /**
     * Runs once per client tick, in the END phase. In order: it drains resistance, syncs horse
     * suits, applies suppression and native climbing, reads the mode wheel and queued keys,
     * updates flight, detection and collision boxes, times out host control, and finally sends the
     * controller's inputs for the current bond mode. Each step checks its own state, so unrelated
     * modes do not interfere.
     */
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        long resistanceNow = System.nanoTime();
        // Drain period by level: 0.2 s at 60 or more, 0.3 s from 20 to 59, else 0.5 s. Example:
        // from 70 it falls about 5 per second down to 59, then about 3.3 per second. Only the host
        // view drains, and never during a takeover.
        long resistanceDrainPeriod = hostResistance >= 60
                ? 200_000_000L
                : hostResistance >= 20
                ? 300_000_000L
                : 500_000_000L;
        if (fullBodyHostView && hostResistance > 0 && !hostResistanceTakeover
                && (hostResistanceLastDrainNanos == 0L
                || resistanceNow - hostResistanceLastDrainNanos >= resistanceDrainPeriod)) {
            hostResistance--;
            hostResistanceLastDrainNanos = resistanceNow;
        }
        // Each tick every horse suit keeps its widened box and drags the linked horse to the
        // controller's position and yaw, then repositions the horse's riders.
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
        // While suppressed, nine movement and action bindings are forced up every tick, so held
        // keys have no effect.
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
        // In native form the six movement keys are reported to the server every tick while no
        // screen is open.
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
        // While clinging, the player stays attached only with a solid block just above its box or
        // 0.75 ahead at foot level. Detached: the m_20242_ flag is cleared and upward speed is
        // removed. Attached: vertical speed is zeroed and keys move the player 0.12 per tick, only
        // downward on a ceiling and up or down on a wall.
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
                mc.f_91074_.m_20334_(motion.f_82479_, Math.min(0.0, motion.f_82480_), motion.f_82481_);
            } else {
                mc.f_91074_.m_20242_(true);
                Vec3 motion = mc.f_91074_.m_20184_();
                mc.f_91074_.m_20334_(motion.f_82479_, 0.0, motion.f_82481_);
                if (mc.f_91080_ == null) {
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
            // Each loop repeats until the binding reports no more pending presses, so several
            // presses in one tick each send a request.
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
        // Adaptive controllers outside full body and roaming engage Palladium flight while
        // toggled; the helper never disengages it.
        if (isAdaptiveBondedController() && !fullBodyController && !roamingMode
                && mc.f_91074_ instanceof PalladiumPlayerExtension extension) {
            setHostPalladiumFlightState(extension.palladium$getFlightHandler(), mc.f_91074_, adaptiveFlightToggled);
        }
        silenceLocalSymbioteShape(mc);
        tickEntityDetection(mc);
        if (hasNativeSymbioteForm() && mc.f_91074_ != null) syncNativeSymbioteClientBox(mc.f_91074_, true);
        // While bonded outside full body and roaming, the local player's box collapses to a point
        // every tick. A hidden possessing controller and, in host view, the local player get the
        // same.
        if (bonded && !fullBodyController && !roamingMode && mc.f_91074_ != null) {
            double x = mc.f_91074_.m_20185_();
            double y = mc.f_91074_.m_20186_();
            double z = mc.f_91074_.m_20189_();
            mc.f_91074_.m_20011_(new AABB(x, y, z, x, y, z));
        }
        if (beingPossessed && !fullBodyHostView && mc.f_91073_ != null) {
            Entity hidden = mc.f_91073_.m_6815_(possessingControllerId);
            if (hidden != null) {
                double x = hidden.m_20185_();
                double y = hidden.m_20186_();
                double z = hidden.m_20189_();
                hidden.m_20011_(new AABB(x, y, z, x, y, z));
            }
        }
        // Host view keeps the local player invisible. The camera is the local player in first
        // person and the controller body otherwise, switched only when it differs.
        if (fullBodyHostView && mc.f_91074_ != null) {
            mc.f_91074_.m_6842_(true);
            Entity body = fullBodyViewEntity();
            double x = mc.f_91074_.m_20185_();
            double y = mc.f_91074_.m_20186_();
            double z = mc.f_91074_.m_20189_();
            mc.f_91074_.m_20011_(new AABB(x, y, z, x, y, z));
            Entity camera = mc.f_91066_.m_92176_().m_90612_() ? mc.f_91074_ : body;
            if (camera != null && mc.m_91288_() != camera) mc.m_91118_(camera);
        }
        // Without a control packet for 0.5 s, host control lapses and horizontal motion stops.
        if (beingPossessed && hostControlActive && System.nanoTime() - lastHostControlPacketNanos > 500_000_000L) {
            hostControlActive = false;
            hostControlLookInitialized = false;
            hostControls = BondingManager.ControlPacket.IDLE;
            if (mc.f_91074_ != null) {
                Vec3 velocity = mc.f_91074_.m_20184_();
                mc.f_91074_.m_20334_(0.0, velocity.f_82480_, 0.0);
            }
        }
        // While flying under host control, the key properties, sprint and flight are reapplied
        // every tick, not only when packets arrive.
        if (beingPossessed && hostControlActive && mc.f_91074_ != null && hostControls.adaptiveFlying()) {
            PalladiumProperties.FORWARD_KEY_DOWN.set(mc.f_91074_, hostControls.forward());
            PalladiumProperties.BACKWARDS_KEY_DOWN.set(mc.f_91074_, hostControls.back());
            PalladiumProperties.LEFT_KEY_DOWN.set(mc.f_91074_, hostControls.left());
            PalladiumProperties.RIGHT_KEY_DOWN.set(mc.f_91074_, hostControls.right());
            PalladiumProperties.JUMP_KEY_DOWN.set(mc.f_91074_, hostControls.jump());
            mc.f_91074_.m_6858_(hostControls.sprint());
            if (mc.f_91074_ instanceof PalladiumPlayerExtension extension) {
                setHostPalladiumFlightState(extension.palladium$getFlightHandler(), mc.f_91074_, true);
            }
            mc.f_91074_.f_19789_ = 0.0F;
        }
        if (remoteFlightVisualActive && bondedHost() instanceof PalladiumPlayerExtension extension) {
            extension.palladium$getFlightHandler().flightBoost = remoteFlightAnimationBoost();
        }
        if (bonded && mc.f_91074_ != null) {
            if (fullTendrilMode) {
                // Grab heartbeat: while use stays down the grab is resent every fourth tick, and
                // letting go of use sends one release.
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
                // Holding attack on a block within 50 blocks sends mine start every tick. When
                // that stops, one stop message is sent with the origin position.
                BlockHitResult block = null;
                if (mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                        && mc.f_91074_.m_19907_(50.0, 0.0F, false) instanceof BlockHitResult hit
                        && hit.m_6662_() != HitResult.Type.MISS) {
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
            // Roaming keeps the visible local player as camera and reports mining every tick, with
            // a stop when not aiming at a block. It reports held-item changes as present or empty.
            // Use picks up an item entity on the press edge, grabs another entity on the press
            // edge and resends while held, and releases on the release edge. Mouse deltas are
            // discarded.
            if (roamingMode) {
                mc.f_91074_.m_6842_(false);
                if (mc.m_91288_() != mc.f_91074_) mc.m_91118_(mc.f_91074_);
                if (mc.f_91080_ == null && mc.f_91066_.f_92096_.m_90857_()
                        && mc.f_91077_ instanceof BlockHitResult blockHit
                        && blockHit.m_6662_() != HitResult.Type.MISS) {
                    BondingManager.sendRoamingMining(true, blockHit.m_82425_());
                } else {
                    BondingManager.sendRoamingMining(false, null);
                }
                ItemStack held = mc.f_91074_.m_21205_();
                if (!ItemStack.m_41728_(held, previousRoamingHeldItem)) {
                    previousRoamingHeldItem = held.m_41777_();
                    BondingManager.sendRoamingHeldItem(!held.m_41619_());
                }
                boolean useDown = mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
                Entity useTarget = useDown ? findRoamingEntityTarget(mc) : null;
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
                mouseDY = 0;
                mouseDX = 0;
            } else {
            previousRoamingUseDown = false;
            roamingGrabTargetId = -1;
            previousRoamingHeldItem = ItemStack.f_41583_;
            // Full-body controller: the visible local player is the camera, the host's box is
            // collapsed, and local hotbar changes are sent as the host slot.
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
                // A mob host and partial mode 2 skip slot sync.
                if (!mobHost && bondedPartialMode() != 2) {
                    int selected = mc.f_91074_.m_150109_().f_35977_;
                    if (selected != lastSentPlayerHostSlot) {
                        lastSentPlayerHostSlot = selected;
                        playerHostSelected = selected;
                        BondingManager.sendSelectedSlot(selected);
                    }
                }
                // Mouse motion since the last tick is taken and cleared, so each delta is sent
                // once.
                double dx = mouseDX;
                double dy = mouseDY;
                mouseDX = 0;
                mouseDY = 0;
                boolean attackDown = mc.f_91066_.f_92096_.m_90857_();
                long now = System.nanoTime();
                // For a mob host, the swing timer restarts on the press edge and then every 0.3
                // s while attack stays held.
                if (attackDown && mobHost && (!previousAttackDown
                        || now - swingStartedNanos >= 300_000_000L)) {
                    swingStartedNanos = now;
                }
                previousAttackDown = attackDown;
                // Any movement, attack, use or mouse motion counts as body input and stamps the
                // time, except in head mode.
                boolean bodyInput = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
                        || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
                        || mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()
                        || mc.f_91066_.f_92091_.m_90857_() || attackDown
                        || mc.f_91066_.f_92095_.m_90857_()
                        || Math.abs(dx) > 0.001 || Math.abs(dy) > 0.001;
                if (!headMode && bodyInput) {
                    lastControllerBodyInputNanos = now;
                }
                // Adaptive sprint comes from the sprint binding or either Ctrl key, and is applied
                // to the local player as well as sent.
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
                // Otherwise an all-idle control set is still sent each tick, with the current
                // look.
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

    /**
     * Picks the entity whose box, grown by 0.25, the 8-block eye ray hits nearest the eye,
     * skipping the bonded host; null if none.
     */
    private static Entity findRoamingEntityTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }

        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 end = eye.m_82549_(mc.f_91074_.m_20154_().m_82490_(8.0D));
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : mc.f_91073_.m_6249_(
                mc.f_91074_,
                mc.f_91074_.m_20191_()
                        .m_82369_(mc.f_91074_.m_20154_().m_82490_(8.0D))
                        .m_82400_(1.0D),
                Entity::m_6084_
        )) {
            // The host is looked up again for each candidate.
            if (entity == bondedHost()) {
                continue;
            }

            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.25D).m_82371_(eye, end);
            if (hit.isPresent()) {
                double distance = eye.m_82557_(hit.get());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = entity;
                }
            }
        }
        return best;
    }

    /**
     * When the Walkers API gives the player a shape whose type is in the symbioses namespace,
     * calls m_20225_(true) on that shape each tick. A missing API is ignored.
     */
    private static void silenceLocalSymbioteShape(Minecraft mc) {
        if (mc.f_91074_ == null) {
            return;
        }

        try {
            Class<?> api = Class.forName("tocraft.walkers.api.PlayerShape");
            Object shape = api.getMethod("getCurrentShape", Player.class).invoke(null, mc.f_91074_);
            if (shape instanceof LivingEntity living) {
                ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
                if (id != null && "symbioses".equals(id.m_135827_())) {
                    living.m_20225_(true);
                }
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
            // Walkers is an optional dependency.
        }
    }

    /**
     * Drops expired entries and those whose holder is gone. Each remaining tendril starts 0.3
     * behind the holder at 0.7 × eye height. It runs two fixed segments to a point behind the
     * shoulder, then a 12-step quadratic curve to the tip. Progress eases out over travel, holds
     * at 1, then eases back over another travel time. Example: with 200 ms travel, at 100 ms t is
     * 0.5 and the tip is halfway from its start.
     */
    private static void renderRoamingTendrils(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        long now = System.nanoTime();
        ROAMING_TENDRILS.entrySet().removeIf(e -> e.getValue().expiresAtNanos < now || mc.f_91073_.m_6815_(e.getKey()) == null);
        if (ROAMING_TENDRILS.isEmpty()) {
            return;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        float partialTick = event.getPartialTick();

        for (Map.Entry<Integer, RoamingTendrilView> tendril : ROAMING_TENDRILS.entrySet()) {
            Entity holderEntity = mc.f_91073_.m_6815_(tendril.getKey());
            if (holderEntity == null) {
                continue;
            }

            double x = Mth.m_14139_(partialTick, holderEntity.f_19790_, holderEntity.m_20185_());
            double y = Mth.m_14139_(partialTick, holderEntity.f_19791_, holderEntity.m_20186_());
            double z = Mth.m_14139_(partialTick, holderEntity.f_19792_, holderEntity.m_20189_());
            float yaw = Mth.m_14189_(partialTick, holderEntity.f_19859_, holderEntity.m_146908_());
            Vec3 forward = new Vec3(-Math.sin(Math.toRadians(yaw)), 0.0D, Math.cos(Math.toRadians(yaw)));
            Vec3 start = new Vec3(x, y + holderEntity.m_20192_() * 0.7D, z).m_82546_(forward.m_82490_(0.3D));
            RoamingTendrilView view = tendril.getValue();
            long elapsed = Math.max(0L, now - view.startedAtNanos);
            double progress;
            if (elapsed < view.travelNanos) {
                double t = (double) elapsed / view.travelNanos;
                progress = t * t * (3.0D - 2.0D * t);
            } else if (elapsed < view.travelNanos + view.holdNanos) {
                progress = 1.0D;
            } else {
                double t = Math.min(1.0D, (double) (elapsed - view.travelNanos - view.holdNanos) / view.travelNanos);
                double smooth = t * t * (3.0D - 2.0D * t);
                progress = 1.0D - smooth;
            }
            // With no previous target the tip grows from the holder's start point; otherwise it
            // slides from the old target to the new one.
            Vec3 renderedFromTarget = view.fromTarget == null ? start : view.fromTarget;
            Vec3 target = renderedFromTarget.m_82549_(view.target.m_82546_(renderedFromTarget).m_82490_(progress));
            Vec3 localStart = start.m_82546_(camera);
            Vec3 localTarget = target.m_82546_(camera);
            Vec3 delta = localTarget.m_82546_(localStart);
            Vec3 shoulderSide = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            Vec3 shoulderStart = localStart.m_82549_(shoulderSide.m_82490_(0.30D)).m_82520_(0.0D, 0.14D, 0.0D);
            Vec3 backControl = shoulderStart.m_82546_(forward.m_82490_(0.72D)).m_82520_(0.0D, 0.18D, 0.0D);
            int segment = 0;
            drawTexturedRoamingTendrilSegment(buffer, poseStack, localStart, shoulderStart, 0x00F000F0, view.color, tendril.getKey(), segment++);
            drawTexturedRoamingTendrilSegment(buffer, poseStack, shoulderStart, backControl, 0x00F000F0, view.color, tendril.getKey(), segment++);

            // The control point sits back from the tip along tipLook by 0.45 to 1.35 depending on
            // distance. It is pulled 24% toward the shoulder point and raised by up to 0.85, which
            // hooks the curve into the target.
            Vec3 aim = view.tipLook.m_82556_() < 0.0001D ? forward : view.tipLook.m_82541_();
            Vec3 control = localTarget.m_82546_(aim.m_82490_(Math.min(1.35D, Math.max(0.45D, delta.m_82553_() * 0.42D))))
                    .m_82549_(backControl.m_82546_(localTarget).m_82490_(0.24D))
                    .m_82520_(0.0D, Math.min(0.85D, 0.14D + delta.m_82553_() * 0.035D), 0.0D);
            Vec3 previous = backControl;
            // Quadratic curve from behind the shoulder to the tip.
            for (int i = 1; i <= 12; i++) {
                double t = i / 12.0D;
                double mt = 1.0D - t;
                Vec3 point = backControl.m_82490_(mt * mt)
                        .m_82549_(control.m_82490_(2.0D * mt * t))
                        .m_82549_(localTarget.m_82490_(t * t));
                drawTexturedRoamingTendrilSegment(buffer, poseStack, previous, point, 0x00F000F0, view.color, tendril.getKey(), segment++);
                previous = point;
            }
            ItemStack heldItem = view.heldItem;
            if (!heldItem.m_41619_()) {
                poseStack.m_85836_();
                poseStack.m_85837_(localTarget.f_82479_, localTarget.f_82480_, localTarget.f_82481_);
                if (view.swinging) {
                    // A swinging item rocks up to 52 degrees, one full cycle every 150 ms.
                    float swingAngle = Mth.m_14031_((float) (now / 75_000_000.0D * Math.PI)) * 52.0F;
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(swingAngle));
                }
                // Tools get an extra 90-degree x turn before the shared 45-degree y turn and 0.825
                // scale.
                if (heldItem.m_41720_() instanceof PickaxeItem
                        || heldItem.m_41720_() instanceof AxeItem
                        || heldItem.m_41720_() instanceof SwordItem) {
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
                }
                poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
                poseStack.m_85841_(0.825F, 0.825F, 0.825F);
                mc.m_91291_().m_269128_(
                        heldItem,
                        ItemDisplayContext.GROUND,
                        0x00F000F0,
                        OverlayTexture.f_118083_,
                        poseStack,
                        buffer,
                        mc.f_91073_,
                        0
                );
                poseStack.m_85849_();
            }
        }

        if (!ROAMING_TENDRILS.isEmpty()) {
            mc.m_91269_().m_110104_().m_109911_();
        }
    }

    /**
     * Five segment textures; drawTexturedRoamingTendrilSegment picks one per segment.
     */
    private static final ResourceLocation[] TENDRIL_SEGMENT_TEXTURES = {
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_1.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_2.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_3.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_4.png"),
            new ResourceLocation("symbioses", "textures/entity/tendril/tendril_segmet_5.png")
    };

    private static void drawTexturedRoamingTendrilSegment(
            MultiBufferSource.BufferSource buffer,
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            int light,
            int color,
            int entityId,
            int segment
    ) {
        // The index mixes entity id and segment, so neighbouring segments vary but each stays the
        // same between frames. Example: entity 3, segment 0 gives 93 mod 5 = 3, and segment 1
        // gives 110 mod 5 = 0.
        int textureIndex = Math.floorMod(entityId * 31 + segment * 17, TENDRIL_SEGMENT_TEXTURES.length);
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110446_(TENDRIL_SEGMENT_TEXTURES[textureIndex]));
        drawRoamingTendrilTube(vertices, poseStack, start, end, light, color);
    }

    /**
     * Draws a box tube 0.124 wide and 0.108 high around the line, lengthened by 0.075 at each end
     * so consecutive segments overlap at the joints. A near-vertical line builds its sides from
     * the x axis instead of up. Lines shorter than 0.001 draw nothing.
     */
    private static void drawRoamingTendrilTube(
            VertexConsumer vertices,
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            int light,
            int color
    ) {
        Vec3 line = end.m_82546_(start);
        if (line.m_82556_() < 0.000001D) {
            return;
        }

        Vec3 axis = line.m_82541_();
        start = start.m_82546_(axis.m_82490_(0.075D));
        end = end.m_82549_(axis.m_82490_(0.075D));
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.0001D) {
            side = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_().m_82490_(0.062D);
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(0.054D);
        Vec3[] startCorners = {
                start.m_82549_(side).m_82549_(up),
                start.m_82549_(side).m_82546_(up),
                start.m_82546_(side).m_82546_(up),
                start.m_82546_(side).m_82549_(up)
        };
        Vec3[] endCorners = {
                end.m_82549_(side).m_82549_(up),
                end.m_82549_(side).m_82546_(up),
                end.m_82546_(side).m_82546_(up),
                end.m_82546_(side).m_82549_(up)
        };
        // Four side quads; each normal is the cross product of the ring edge and the edge along
        // the tube.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) & 3;
            Vec3 normal = startCorners[next].m_82546_(startCorners[i])
                    .m_82537_(endCorners[i].m_82546_(startCorners[i]))
                    .m_82541_();
            roamingTubeVertex(vertices, poseStack, startCorners[i], normal, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i], normal, 0.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[next], normal, 1.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[next], normal, 1.0F, 0.0F, light, color);
        }
        Vec3 startCap = axis.m_82490_(-1.0D);
        Vec3 endCap = axis;
        // Each cap is a fan of triangles (0,1,2) and (0,2,3). The start cap uses the opposite
        // vertex order to the end cap, so each faces away from the tube. The buffer takes quads,
        // so each triangle's last corner is sent twice.
        for (int i = 1; i < 3; i++) {
            roamingTubeVertex(vertices, poseStack, startCorners[0], startCap, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[i + 1], startCap, 1.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[i], startCap, 1.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, startCorners[i], startCap, 1.0F, 0.0F, light, color);

            roamingTubeVertex(vertices, poseStack, endCorners[0], endCap, 0.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i], endCap, 1.0F, 0.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i + 1], endCap, 1.0F, 1.0F, light, color);
            roamingTubeVertex(vertices, poseStack, endCorners[i + 1], endCap, 1.0F, 1.0F, light, color);
        }
    }

    /**
     * Vertex colour from the RGB channels with full alpha and the default overlay.
     */
    private static void roamingTubeVertex(
            VertexConsumer vertices,
            PoseStack poseStack,
            Vec3 pos,
            Vec3 normal,
            float u,
            float v,
            int light,
            int color
    ) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        vertices.m_252986_(poseStack.m_85850_().m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(poseStack.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Only the main hand draws. The pose follows possessionSwing. A player host's right arm is
     * drawn with its renderer. For the listed mobs, the default-skin model arm is drawn with its
     * scale fields set to 1.5 for zombies and 1 otherwise, then restored. During a host switch
     * window the local right arm is drawn again with OVERLAY at 0.82 alpha.
     */
    private static void renderHostArm(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        Entity hostEntity = mc.f_91073_.m_6815_(bondedHostId);
        boolean right = event.getHand() == InteractionHand.MAIN_HAND;
        if (!right) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        float side = right ? 1.0F : -1.0F;
        float swing = possessionSwing(event.getPartialTick());
        float swingRoot = (float) Math.sqrt(swing);
        float offsetX = -0.15F * (float) Math.sin(swingRoot * Math.PI);
        float offsetY = 0.2F * (float) Math.sin(swingRoot * Math.PI * 2.0D);
        float offsetZ = -0.2F * (float) Math.sin(swing * Math.PI);
        poseStack.m_252880_(side * offsetX, offsetY, offsetZ);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * (float) Math.sin(swingRoot * Math.PI) * 35.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * (float) Math.sin(swing * swing * Math.PI) * -10.0F));
        poseStack.m_252880_(side * 0.82F, -0.6F, -0.71999997F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * 45.0F));
        poseStack.m_252880_(side * -1.0F, 3.6F, 3.5F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * 120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * -135.0F));
        poseStack.m_252880_(side * 5.6F, 0.0F, 0.0F);

        // The lookup returns the renderer the game uses for that player, so a slim host gets the
        // slim arm.
        if (hostEntity instanceof AbstractClientPlayer player
                && mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer) {
            if (right) {
                renderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            } else {
                renderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            }
        } else if ((hostEntity instanceof Zombie || hostEntity instanceof Pillager || hostEntity instanceof Vindicator || hostEntity instanceof Evoker)
                && mc.f_91074_ != null) {
            Object renderer = mc.m_91290_().getSkinMap().get("default");
            if (renderer instanceof PlayerRenderer playerRenderer) {
                PlayerModel<AbstractClientPlayer> model = playerRenderer.m_7200_();
                float rightArmX = model.f_102811_.f_233553_;
                float rightArmZ = model.f_102811_.f_233555_;
                float rightSleeveX = model.f_103375_.f_233553_;
                float rightSleeveZ = model.f_103375_.f_233555_;
                float rigScale = hostEntity instanceof Zombie ? 1.5F : 1.0F;
                model.f_102811_.f_233553_ = rigScale;
                model.f_102811_.f_233555_ = rigScale;
                model.f_103375_.f_233553_ = rigScale;
                model.f_103375_.f_233555_ = rigScale;
                playerRenderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), mc.f_91074_);
                model.f_102811_.f_233553_ = rightArmX;
                model.f_102811_.f_233555_ = rightArmZ;
                model.f_103375_.f_233553_ = rightSleeveX;
                model.f_103375_.f_233555_ = rightSleeveZ;
            }
        }
        if (allowsHostSwitchUse() && mc.f_91074_ != null) {
            if (mc.m_91290_().m_114382_(mc.f_91074_) instanceof PlayerRenderer localRenderer) {
                var localModel = localRenderer.m_7200_();
                localModel.f_102811_.m_104306_(
                        poseStack,
                        event.getMultiBufferSource().m_6299_(RenderType.m_110473_(OVERLAY)),
                        event.getPackedLight(),
                        OverlayTexture.f_118083_,
                        1.0F,
                        1.0F,
                        1.0F,
                        0.82F
                );
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Linear 0..1 over 0.3 s since the swing began, then 0. Example: 150 ms in gives 0.5.
     */
    private static float possessionSwing(float partialTick) {
        if (swingStartedNanos == 0L) {
            return 0.0F;
        }
        float elapsed = (System.nanoTime() - swingStartedNanos) / 300_000_000.0F;
        return elapsed >= 1.0F ? 0.0F : Math.max(0.0F, elapsed);
    }

    /**
     * Draws the vanilla hotbar frame, selection box and the local player's nine slots at z 250,
     * above the other HUD layers; returns early when that options flag is set.
     */
    private static void renderPossessionHotbar(GuiGraphics guiGraphics, Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        int centerX = guiGraphics.m_280182_() / 2;
        int left = centerX - 91;
        int top = guiGraphics.m_280206_() - 22;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 250.0F);
        guiGraphics.m_280218_(WIDGETS, left, top, 0, 0, 182, 22);
        int selected = mc.f_91074_.m_150109_().f_35977_;
        guiGraphics.m_280218_(WIDGETS, left - 1 + selected * 20, top - 1, 0, 22, 24, 22);

        for (int index = 0; index < 9; index++) {
            ItemStack stack = mc.f_91074_.m_150109_().m_8020_(index);
            int x = left + 3 + index * 20;
            int y = guiGraphics.m_280206_() - 19;
            guiGraphics.m_280638_(mc.f_91074_, stack, x, y, index);
            guiGraphics.m_280370_(mc.f_91062_, stack, x, y);
        }
        guiGraphics.m_280168_().m_85849_();
    }

    private static void renderHostFood(GuiGraphics guiGraphics) {
        renderHostFood(guiGraphics, playerHostFood);
    }

    /**
     * Ten icons right to left from the hotbar's right edge, each worth 2 points. Example: food 13
     * draws six full icons, one half and three empty.
     */
    private static void renderHostFood(GuiGraphics guiGraphics, int hostFoodLevel) {
        int centerX = guiGraphics.m_280182_() / 2;
        int right = centerX + 91;
        int top = guiGraphics.m_280206_() - 39;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        for (int index = 0; index < 10; index++) {
            int x = right - 9 - index * 8;
            guiGraphics.m_280218_(GUI_ICONS, x, top, 16, 27, 9, 9);
            int remaining = hostFoodLevel - index * 2;
            if (remaining >= 2) {
                guiGraphics.m_280218_(GUI_ICONS, x, top, 52, 27, 9, 9);
            } else if (remaining == 1) {
                guiGraphics.m_280218_(GUI_ICONS, x, top, 61, 27, 9, 9);
            }
        }
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * One heart per 2 max health, rounded up, wrapping every 10 hearts onto rows 10 pixels higher.
     * Current health is also rounded up. Example: max 20 and health 6.5 give 10 slots at health 7:
     * three full hearts and one half.
     */
    private static void renderHostHearts(GuiGraphics graphics, LivingEntity host) {
        int max = Math.max(1, (int) Math.ceil(host.m_21233_() / 2.0F));
        int health = Math.max(0, (int) Math.ceil(host.m_21223_()));
        int left = graphics.m_280182_() / 2 - 91;
        int y = graphics.m_280206_() - 39;
        // Lift the icons in z so they draw over the other HUD layers.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 300.0f);
        for (int i = 0; i < max; i++) {
            int x = left + i % 10 * 8;
            int hy = y - i / 10 * 10;
            graphics.m_280218_(GUI_ICONS, x, hy, 16, 0, 9, 9);
            int half = health - i * 2;
            if (half >= 2) {
                graphics.m_280218_(GUI_ICONS, x, hy, 52, 0, 9, 9);
            } else if (half == 1) {
                graphics.m_280218_(GUI_ICONS, x, hy, 61, 0, 9, 9);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Skipped with no armour. The bar sits one row above all heart rows.
     */
    private static void renderHostArmor(GuiGraphics graphics, LivingEntity host) {
        int armor = Math.max(0, (int) Math.ceil(host.m_21230_()));
        if (armor <= 0) {
            return;
        }
        // Rows match the heart rows: max health 40 gives 2 rows, lifting the armour bar 20 pixels.
        int rows = Math.max(1, (int) Math.ceil(host.m_21233_() / 20.0F));
        int left = graphics.m_280182_() / 2 - 91;
        int y = graphics.m_280206_() - 39 - rows * 10;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 300.0f);
        for (int i = 0; i < 10; i++) {
            int x = left + i * 8;
            graphics.m_280218_(GUI_ICONS, x, y, 16, 9, 9, 9);
            int value = armor - i * 2;
            if (value >= 2) {
                graphics.m_280218_(GUI_ICONS, x, y, 34, 9, 9, 9);
            } else if (value == 1) {
                graphics.m_280218_(GUI_ICONS, x, y, 25, 9, 9, 9);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Game-bus handlers that read the outer class's static state during ticks, chat, login and
     * rendering.
     */
    @Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeClientEvents {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            clientTick(event);
        }

        /**
         * While bonded or possessed, drops one fixed fsang line, and at any time drops chat lines
         * starting with <name> for a symbiote definition.
         */
        @SubscribeEvent
        public static void suppressFsangSymbioteVoiceLines(ClientChatReceivedEvent event) {
            String message = event.getMessage().getString().trim();
            if (bonded || beingPossessed) {
                if (message.equals("You feel your secondary ability being removed from your system.")) {
                    event.setCanceled(true);
                    return;
                }
            }
            for (Symbioses.SymbioteDefinition definition : Symbioses.DEFINITIONS.values()) {
                if (message.startsWith("<" + definition.name() + ">")) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        /**
         * Login and logout both clear the per-connection state.
         */
        @SubscribeEvent
        public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            resetConnectionState();
        }

        @SubscribeEvent
        public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            resetConnectionState();
        }

        @SubscribeEvent
        public static void opening(ScreenEvent.Opening event) {
        }

        /**
         * Handles first-person hands in priority order. A local parachute hides both hands. In
         * host view with an open switch window, an empty main hand shows the host arm. Outside a
         * plain bond nothing else changes. Manual control draws the host arm on an empty main hand
         * for player hosts. Mob hosts get the per-type handling below.
         */
        @SubscribeEvent
        public static void hand(RenderHandEvent event) {
            if (parachuteActiveForLocalBond()) {
                event.setCanceled(true);
                return;
            }
            if (fullBodyHostView && allowsHostSwitchUse() && event.getHand() == InteractionHand.MAIN_HAND
                    && event.getItemStack().m_41619_()) {
                event.setCanceled(true);
                renderHostArm(event);
                return;
            }
            // The manual-control and mob-host branches below apply only while bonded, outside
            // full-body control, host view and roaming.
            if (fullBodyController || fullBodyHostView || !bonded || roamingMode) {
                return;
            }
            if (manualSymbioteControl && !mobHost && event.getHand() == InteractionHand.MAIN_HAND && event.getItemStack().m_41619_()) {
                event.setCanceled(true);
                renderHostArm(event);
                return;
            }
            if (!mobHost) {
                return;
            }
            // For a mob host, an empty off hand is hidden.
            if (event.getHand() != InteractionHand.MAIN_HAND) {
                if (event.getItemStack().m_41619_()) {
                    event.setCanceled(true);
                }
                return;
            }
            // A pillager host's crossbow is not drawn.
            if (isPillagerHost() && event.getItemStack().m_41720_() instanceof CrossbowItem) {
                event.setCanceled(true);
                return;
            }
            // Villager hosts draw no empty hand, and held items are shifted sideways.
            if (isVillagerHost()) {
                if (event.getItemStack().m_41619_()) {
                    event.setCanceled(true);
                } else {
                    event.getPoseStack().m_252880_(-0.42f, 0.13f, 0.0f);
                }
                return;
            }

            // Reset the hand's pose and normal matrices before drawing the host arm.
            if (event.getItemStack().m_41619_()) {
                event.setCanceled(true);
            }
            event.getPoseStack().m_85850_().m_252922_().identity();
            event.getPoseStack().m_85850_().m_252943_().identity();
            event.getPoseStack().m_252880_(0.04f, 0.04f, 0.0f);
            if (event.getItemStack().m_41619_() && !parachuteActiveForLocalBond()) {
                renderHostArm(event);
            }
        }

        /**
         * All three world overlays draw only in the after-entities stage.
         */
        @SubscribeEvent
        public static void roamingTendrils(RenderLevelStageEvent event) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderRoamingTendrils(event);
                renderParachutes(event);
                renderHorseSuitModels(event);
            }
        }

        /**
         * Vanilla food is hidden while bonded; the possession hotbar handler draws the host's food
         * for player hosts.
         */
        @SubscribeEvent
        public static void food(RenderGuiOverlayEvent.Pre event) {
            if (bonded && event.getOverlay() == VanillaGuiOverlay.FOOD_LEVEL.type()) {
                event.setCanceled(true);
            }
        }

        /**
         * Draws the cancel square and one box per available action at the positions modeWheelIndex
         * tests, so the drawn boxes and the hovered entry agree.
         */
        @SubscribeEvent
        public static void modeWheel(RenderGuiEvent.Post event) {
            if (!modeWheelHeld) {
                return;
            }
            List<ModeWheelAction> actions = availableModeWheelActions();
            if (actions.isEmpty()) {
                return;
            }
            GuiGraphics g = event.getGuiGraphics();
            int cx = g.m_280182_() / 2;
            int cy = g.m_280206_() / 2;
            int radius = 116;
            g.m_280509_(cx - 26, cy - 26, cx + 26, cy + 26, 0xC0101010);
            boolean cancelSelected = modeWheelSelection == -2;
            if (cancelSelected) {
                g.m_280509_(cx - 26, cy - 26, cx + 26, cy + 26, 0xE0439BFF);
            }
            g.m_280137_(Minecraft.m_91087_().f_91062_, "Cancel", cx, cy - 4, 0xFFFFFFFF);
            g.m_280137_(Minecraft.m_91087_().f_91062_, "release to cancel", cx, cy + 7, cancelSelected ? 0xFFFFFFFF : 0xFFB0B0B0);
            for (int i = 0; i < actions.size(); i++) {
                double angle = -Math.PI / 2.0 + Math.PI * 2.0 * i / actions.size();
                int x = cx + (int) (Math.cos(angle) * radius);
                int y = cy + (int) (Math.sin(angle) * radius);
                boolean selected = i == modeWheelSelection;
                int background = selected ? 0xE0439BFF : 0xC0181818;
                int foreground = selected ? 0xFFFFFFFF : 0xFFD0D0D0;
                g.m_280509_(x - 48, y - 11, x + 48, y + 11, background);
                g.m_280137_(Minecraft.m_91087_().f_91062_, actions.get(i).label, x, y - 4, foreground);
            }
        }


        /**
         * A bar 182 wide above the hotbar. The fill is resistance × 182 / 100 with integer
         * division, so 50% fills 91. A takeover changes colour and text.
         */
        @SubscribeEvent
        public static void hostResistance(RenderGuiEvent.Post event) {
            if (!fullBodyHostView || Minecraft.m_91087_().f_91066_.f_92062_) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            int width = 182;
            int left = (graphics.m_280182_() - width) / 2;
            int y = graphics.m_280206_() - 54;
            graphics.m_280509_(left, y, left + width, y + 7, 0xD0201010);
            int filled = hostResistance * width / 100;
            int color = hostResistanceTakeover ? 0xFF62D9FF : 0xFFE14B4B;
            graphics.m_280509_(left + 1, y + 1, left + 1 + filled, y + 6, color);
            String text = hostResistanceTakeover ? "HOST CONTROL \u2014 10 seconds" : "Resistance " + hostResistance + "%";
            graphics.m_280137_(Minecraft.m_91087_().f_91062_, text, graphics.m_280182_() / 2, y - 10, 0xFFFFFFFF);
        }

        /**
         * Vanilla health and armour are hidden while bonded outside full body;
         * suppressDuplicateBondedHotbar draws the host's instead.
         */
        @SubscribeEvent
        public static void hostHealth(RenderGuiOverlayEvent.Pre event) {
            if (bonded && !fullBodyController && event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void hostArmor(RenderGuiOverlayEvent.Pre event) {
            if (bonded && !fullBodyController && event.getOverlay() == VanillaGuiOverlay.ARMOR_LEVEL.type()) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void phenethylamine(RenderGuiOverlayEvent.Pre event) {
            if (!phenethylamineVisible || event.getOverlay() != VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
                return;
            }
            event.setCanceled(true);
            // Replaces the experience bar with a ten-segment phenethylamine gauge.
            GuiGraphics g = event.getGuiGraphics();
            int width = 182;
            int left = (g.m_280182_() - width) / 2;
            int y = g.m_280206_() - 29;
            g.m_280509_(left, y, left + width, y + 5, 0xFF261814);
            // Segment i lights while i < amount, so 4 lights segments 0..3. Each is 15 wide at
            // 18-pixel steps.
            for (int i = 0; i < 10; i++) {
                int x = left + 2 + i * 18;
                int color = i < phenethylamine ? 0xFFB85C4D : 0xFF4A302B;
                g.m_280509_(x, y + 1, x + 15, y + 4, color);
            }
        }

        /**
         * Adds a fixed line to the chocolate bar tooltip while the gauge is visible or the player
         * is bonded.
         */
        @SubscribeEvent
        public static void chocolateTooltip(ItemTooltipEvent event) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ == null
                    || event.getItemStack().m_41720_() != Symbioses.CHOCOLATE_BAR.get()
                    || !(phenethylamineVisible || bonded)) {
                return;
            }
            event.getToolTip().add(Component.m_237113_("Phenethylamine Amount: 1 Bar").m_130940_(ChatFormatting.LIGHT_PURPLE));
        }

        /**
         * Replaces the vanilla hotbar while bonded outside full body: the local hotbar, the host's
         * hearts and armour, and food for player hosts. The vanilla hotbar is cancelled even when
         * the host is not loaded.
         */
        @SubscribeEvent
        public static void suppressDuplicateBondedHotbar(RenderGuiOverlayEvent.Pre event) {
            if (!bonded || fullBodyController || event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ != null
                    && minecraft.f_91073_.m_6815_(bondedHostId) instanceof LivingEntity host) {
                renderPossessionHotbar(event.getGuiGraphics(), minecraft);
                renderHostHearts(event.getGuiGraphics(), host);
                renderHostArmor(event.getGuiGraphics(), host);
                if (!mobHost) {
                    renderHostFood(event.getGuiGraphics());
                }
            }
            event.setCanceled(true);
        }


        @SubscribeEvent
        public static void health(RenderGuiOverlayEvent.Post event) {
        }

        @SubscribeEvent
        public static void fullFormHostFood(RenderGuiOverlayEvent.Post event) {
            // In full body, host food is drawn after the hotbar; zombie hosts get none.
            if (bonded && fullBodyController && event.getOverlay() == VanillaGuiOverlay.HOTBAR.type()) {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91073_ != null
                        && minecraft.f_91073_.m_6815_(bondedHostId) instanceof LivingEntity host
                        && !(host instanceof Zombie)) {
                    // Player hosts show their own food level; other hosts use the tracked value.
                    int displayedFood = host instanceof Player player ? player.m_36324_().m_38702_() : playerHostFood;
                    renderHostFood(event.getGuiGraphics(), displayedFood);
                }
            }
        }

        /**
         * Paints the screen black before the rest of the GUI in captured mode 0 or while the host
         * is suppressed.
         */
        @SubscribeEvent
        public static void capturedBlack(RenderGuiEvent.Pre event) {
            if (isCapturedBlack() || arachnidHostSuppressed) {
                event.getGuiGraphics().m_280509_(0, 0, event.getWindow().m_85445_(), event.getWindow().m_85446_(), 0xFF000000);
            }
        }

        /**
         * Pulsing colour wash. Alpha runs from 150 to 205 on a sine with a period of about 0.57 s.
         * Stripes 7 pixels high repeat every 42 pixels and scroll one pixel per 25 ms, and bands
         * 18 pixels high sit at the top and bottom.
         */
        @SubscribeEvent
        public static void sonicExposureOverlay(RenderGuiEvent.Post event) {
            if (!sonicExposure) {
                return;
            }
            int red = (sonicExposureColor >> 16) & 0xFF;
            int green = (sonicExposureColor >> 8) & 0xFF;
            int blue = sonicExposureColor & 0xFF;
            double time = System.nanoTime() / 90_000_000.0D;
            int alpha = 150 + (int) (55.0D * (0.5D + 0.5D * Math.sin(time)));
            GuiGraphics g = event.getGuiGraphics();
            int width = event.getWindow().m_85445_();
            int height = event.getWindow().m_85446_();
            g.m_280509_(0, 0, width, height, (alpha << 24) | (red << 16) | (green << 8) | blue);
            int stripeOffset = (int) ((System.nanoTime() / 25_000_000L) % 42);
            int stripe = (0x24 << 24) | (red << 16) | (green << 8) | blue;
            for (int y = stripeOffset - 42; y < height; y += 42) {
                g.m_280509_(0, y, width, y + 7, stripe);
            }
            int edge = (0x46 << 24) | (red << 16) | (green << 8) | blue;
            g.m_280509_(0, 0, width, 18, edge);
            g.m_280509_(0, height - 18, width, height, edge);
        }

        /**
         * Drawn at half scale, so the screen size is doubled to find the centre.
         */
        @SubscribeEvent
        public static void containerIntegrity(RenderGuiEvent.Post event) {
            if (containerIntegrity < 0 || System.nanoTime() > containerIntegrityUntilNanos) {
                return;
            }
            Minecraft minecraft = Minecraft.m_91087_();
            String text = "Container Integrity at " + containerIntegrity + "%";
            PoseStack pose = event.getGuiGraphics().m_280168_();
            pose.m_85836_();
            pose.m_85841_(0.5F, 0.5F, 1.0F);
            int scaledWidth = event.getWindow().m_85445_() * 2;
            int scaledHeight = event.getWindow().m_85446_() * 2;
            event.getGuiGraphics().m_280137_(minecraft.f_91062_, text, scaledWidth / 2, scaledHeight / 2, 0xFFFFFF);
            pose.m_85849_();
        }

        @SubscribeEvent
        public static void unbondCounter(RenderGuiEvent.Post event) {
        }

        /**
         * Integrity text at y 8 with its bar at 19..23, and bond text at 27 with its bar at
         * 38..42, each 90 wide. Integrity uses three colour bands split at 30 and 90, and bond two
         * bands split at 70. The fill rounds: 45% gives round(40.5) = 41.
         */
        @SubscribeEvent
        public static void hostIntegrity(RenderGuiEvent.Post event) {
            if (hostIntegrity < 0 && bondStrength < 0) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            int width = 90;

            // An unknown integrity draws nothing; the bond below still shows.
            if (hostIntegrity >= 0) {
                int color = hostIntegrity <= 30 ? 0xFFFF5555 : (hostIntegrity <= 90 ? 0xFFFFAA00 : 0xFFFFFFFF);

                graphics.m_280056_(
                        Minecraft.m_91087_().f_91062_,
                        "Host Integrity: " + hostIntegrity + "%",
                        8,
                        8,
                        color,
                        true
                );

                int filled = Math.round(width * hostIntegrity / 100.0F);

                graphics.m_280509_(8, 19, 8 + width, 23, 0xAA303030);
                graphics.m_280509_(8, 19, 8 + filled, 23, color);
            }

            // Bond appears directly below Host Integrity.
            if (bondStrength >= 0) {
                int bondColor = bondStrength < 70 ? 0xFFFFAA00 : 0xFF55FF55;
                int bondFilled = Math.round(width * bondStrength / 100.0F);

                graphics.m_280056_(
                        Minecraft.m_91087_().f_91062_,
                        "Bond: " + bondStrength + "%",
                        8,
                        27,
                        bondColor,
                        true
                );

                graphics.m_280509_(8, 38, 8 + width, 42, 0xAA303030);
                graphics.m_280509_(8, 38, 8 + bondFilled, 42, bondColor);
            }
        }

        /**
         * Shown only when not bonded, with colour bands split at 25 and 50.
         */
        @SubscribeEvent
        public static void deathBar(RenderGuiEvent.Post event) {
            if (bonded || !deathBarVisible || deathBar < 0) {
                return;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            int color = deathBar <= 25 ? 0xFFFF5555 : (deathBar <= 50 ? 0xFFFFAA00 : 0xFFFFFFFF);
            graphics.m_280056_(Minecraft.m_91087_().f_91062_, "Death Bar: " + deathBar + "%", 8, 8, color, true);
            int width = 90;
            int filled = Math.round(width * deathBar / 100.0F);
            graphics.m_280509_(8, 19, 8 + width, 23, 0xAA303030);
            graphics.m_280509_(8, 19, 8 + filled, 23, color);
        }

        // Draws the SYM/HOST power set indicator for adaptive bonded controllers.
        @SubscribeEvent
        public static void adaptivePowerSwitcher(RenderGuiEvent.Post event) {
            if (SymbiosesClient.isAdaptiveBondedController()) {
                GuiGraphics graphics = event.getGuiGraphics();
                int x = 150;
                int y = 5;
                String switchKey = SymbiosesClient.SYMBIOTE_POWER_SET_SWITCH_KEY.m_90863_().getString();
                // The box fits the key name plus the arrow with 6 pixels of padding, and is at
                // least 38 wide.
                int width = Math.max(38, Minecraft.m_91087_().f_91062_.m_92895_(switchKey + " \u2194") + 6);
                graphics.m_280509_(x, y, x + width, y + 22, -803200992);
                graphics.m_280509_(x, y, x + width, y + 1, -1);
                graphics.m_280509_(x, y + 21, x + width, y + 22, -1);
                String mode = SymbiosesClient.adaptiveSymbiotePowerMode ? "SYM" : "HOST";
                graphics.m_280056_(Minecraft.m_91087_().f_91062_, switchKey + " \u2194", x + 3, y + 3, 16777215, true);
                int modeX = x + 3;
                int modeY = y + 12;
                int modeColor = SymbiosesClient.adaptiveSymbiotePowerMode ? -6596097 : -10102529;
                graphics.m_280056_(Minecraft.m_91087_().f_91062_, mode, modeX, modeY, modeColor, true);
            }
        }

        /**
         * Cancels living renders for the local full-body host, hidden controllers, the controller
         * body in first-person host view and the possessing controller. Otherwise it hides the
         * bonded host in first person outside head and roaming modes. Native bodies with a tilt
         * above 0.01 degrees are rotated about a pivot 0.15 up.
         */
        @SubscribeEvent
        public static void hideCameraBody(RenderLivingEvent.Pre<?, ?> event) {
            Minecraft mc = Minecraft.m_91087_();
            if (SymbiosesClient.isLocalFullBodyHost(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isControllerRenderHidden(event.getEntity())) {
                event.setCanceled(true);
            } else if (mc.f_91066_.m_92176_().m_90612_() && SymbiosesClient.isFullBodyViewEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isPossessingControllerEntity(event.getEntity())) {
                event.setCanceled(true);
            } else {
                if (!SymbiosesClient.headMode && !SymbiosesClient.roamingMode && mc.f_91066_.m_92176_().m_90612_()
                        && SymbiosesClient.isBondedCameraEntity(event.getEntity())) {
                    event.setCanceled(true);
                }
                // Tilt the symbiote body around a pivot slightly above its origin.
                if (event.getEntity() instanceof SymbioteEntity body
                        && Math.abs(body.getNativeSurfaceTilt()) > 0.01F) {
                    float tilt = body.getNativeSurfaceTilt();
                    event.getPoseStack().m_252880_(0.0F, 0.15F, 0.0F);
                    event.getPoseStack().m_252781_(Axis.f_252529_.m_252977_(tilt));
                    event.getPoseStack().m_252880_(0.0F, -0.15F, 0.0F);
                }
            }
        }

        /**
         * First poses riders of a horse suit with rider motion. Then cancels, in order: horse-suit
         * controllers, the local native-form player (drawing its native body instead outside first
         * person), the local full-body host, hidden controllers, the first-person controller body,
         * the possessing controller, the local player when bonded in third person outside full
         * body, and the bonded host in first person.
         */
        @SubscribeEvent
        public static void hidePlayerCameraBody(RenderPlayerEvent.Pre event) {
            Minecraft mc = Minecraft.m_91087_();
            if (SymbiosesClient.isHorseSuitRiderMotion(event.getEntity().m_20202_())) {
                SymbiosesClient.applyHorseSuitRiderPose(event.getRenderer().m_7200_(),
                        event.getEntity().f_19797_ + event.getPartialTick());
            }
            if (SymbiosesClient.HORSE_SUIT_CONTROLLERS.containsKey(event.getEntity().m_19879_())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.hasNativeSymbioteForm() && event.getEntity() == mc.f_91074_) {
                if (!mc.f_91066_.m_92176_().m_90612_()) {
                    SymbiosesClient.renderLocalNativeSymbioteOnPlayer(event);
                }
                event.setCanceled(true);
            } else if (SymbiosesClient.isLocalFullBodyHost(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isControllerRenderHidden(event.getEntity())) {
                event.setCanceled(true);
            } else if (mc.f_91066_.m_92176_().m_90612_() && SymbiosesClient.isFullBodyViewEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.isPossessingControllerEntity(event.getEntity())) {
                event.setCanceled(true);
            } else if (SymbiosesClient.bonded && !SymbiosesClient.fullBodyController && event.getEntity() == mc.f_91074_
                    && !mc.f_91066_.m_92176_().m_90612_()) {
                event.setCanceled(true);
            } else if (!SymbiosesClient.headMode && !SymbiosesClient.roamingMode && mc.f_91066_.m_92176_().m_90612_()
                    && SymbiosesClient.isBondedCameraEntity(event.getEntity())) {
                event.setCanceled(true);
            }
            // Hide the player's own head while a symbiote covers it; restored after rendering.
            if (!event.isCanceled() && SymbiosesClient.HEAD_COVERAGES.containsKey(event.getEntity().m_19879_())) {
                event.getRenderer().m_7200_().f_102808_.f_104207_ = false;
                event.getRenderer().m_7200_().f_102809_.f_104207_ = false;
            }
        }

        @SubscribeEvent
        public static void restoreCoveredPlayerHead(RenderPlayerEvent.Post event) {
            if (SymbiosesClient.HEAD_COVERAGES.containsKey(event.getEntity().m_19879_())) {
                event.getRenderer().m_7200_().f_102808_.f_104207_ = true;
                event.getRenderer().m_7200_().f_102809_.f_104207_ = true;
            }
        }
    }

    /**
     * Overwrites the rotations of the body, head, arms and legs with a fixed hunched pose plus a
     * small sway. The wave completes a cycle about every 19 ticks.
     */
    private static void applyHorseSuitRiderPose(PlayerModel<AbstractClientPlayer> model, float age) {
        float wave = Mth.m_14031_(age * 0.3278178F);
        model.f_102810_.f_104203_ = 1.61F;
        model.f_102810_.f_104204_ = wave * 0.08F;
        model.f_102810_.f_104205_ = -0.14F;
        model.f_102808_.f_104203_ = 0.72F + wave * 0.06F;
        model.f_102808_.f_104204_ = 0.0F;
        model.f_102811_.f_104203_ = -1.42F - wave * 0.18F;
        model.f_102811_.f_104204_ = -0.42F;
        model.f_102811_.f_104205_ = 0.28F;
        model.f_102812_.f_104203_ = -1.3F + wave * 0.18F;
        model.f_102812_.f_104204_ = 0.42F;
        model.f_102812_.f_104205_ = -0.28F;
        model.f_102813_.f_104203_ = 1.47F + wave * 0.14F;
        model.f_102813_.f_104204_ = 0.1F;
        model.f_102814_.f_104203_ = 1.47F - wave * 0.14F;
        model.f_102814_.f_104204_ = -0.1F;
    }

    /**
     * Activation restamps the start time, so a repeat restarts the growth animation.
     */
    public static void setHeadCoverage(int hostEntityId, boolean active, String slug, int color) {
        if (active) {
            HEAD_COVERAGES.put(hostEntityId, new HeadCoverageView(slug, color, System.nanoTime()));
        } else {
            HEAD_COVERAGES.remove(hostEntityId);
        }
    }

    /**
     * Player render layer drawing head coverage, then the host switch arm, then the partial form.
     * Each uses partialTexture and is tinted only when that falls back to OVERLAY. Invisible
     * players get none.
     */
    private static final class PartialTransformationLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        PartialTransformationLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
            HeadCoverageView coverage = SymbiosesClient.HEAD_COVERAGES.get(player.m_19879_());
            if (coverage != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(new PartialFormView(0, coverage.slug,
                        coverage.color, coverage.startedNanos));
                // The generic overlay texture is tinted with the symbiote color.
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                float red = fallback ? (coverage.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (coverage.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (coverage.color & 0xff) / 255.0F : 1.0F;
                // The head grows with smoothstep from 0.08 to 1.2 over 0.55 s; at 0.275 s the
                // scale is 0.64.
                float progress = Mth.m_14036_((System.nanoTime() - coverage.startedNanos) / 5.5E08F, 0.0F, 1.0F);
                float scale = Mth.m_14179_(progress * progress * (3.0F - 2.0F * progress), 0.08F, 1.2F);
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // Head and hat are forced visible for this draw, since hidePlayerCameraBody hides
                // them for covered players, and then restored.
                boolean headWasVisible = model.f_102808_.f_104207_;
                boolean hatWasVisible = model.f_102809_.f_104207_;
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
                renderPoppingPart(model.f_102808_, scale, pose, buffers.m_6299_(RenderType.m_110473_(texture)), light,
                        red, green, blue);
                renderPoppingPart(model.f_102809_, scale * 1.025F, pose, buffers.m_6299_(RenderType.m_110473_(texture)),
                        light, red, green, blue);
                model.f_102808_.f_104207_ = headWasVisible;
                model.f_102809_.f_104207_ = hatWasVisible;
            }
            PartialFormView view = SymbiosesClient.PARTIAL_FORMS.get(player.m_19879_());
            HostSwitchArmView switchArm = SymbiosesClient.HOST_SWITCH_ARMS.get(player.m_19879_());
            if (switchArm != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(new PartialFormView(0, switchArm.slug,
                        switchArm.color, switchArm.startedNanos));
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                float red = fallback ? (switchArm.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (switchArm.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (switchArm.color & 0xff) / 255.0F : 1.0F;
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // The arm grows linearly over 0.25 s, with the lower clamp starting it at 0.15.
                float grow = Mth.m_14036_((System.nanoTime() - switchArm.startedNanos) / 2.5E08F, 0.15F, 1.0F);
                renderPoppingPart(model.f_102811_, grow, pose, buffers.m_6299_(RenderType.m_110473_(texture)), light,
                        red, green, blue);
            }
            if (view != null && !player.m_20145_()) {
                ResourceLocation texture = SymbiosesClient.partialTexture(view);
                boolean fallback = texture.equals(SymbiosesClient.OVERLAY);
                float red = fallback ? (view.color >> 16 & 0xff) / 255.0F : 1.0F;
                float green = fallback ? (view.color >> 8 & 0xff) / 255.0F : 1.0F;
                float blue = fallback ? (view.color & 0xff) / 255.0F : 1.0F;
                // Example: at progress 0.36 (126 ms) pop is 0.2 + 0.5 × 0.96 = 0.68. It peaks at
                // 1.16 at progress 0.72 and settles to 1.0 at 350 ms.
                float elapsed = (System.nanoTime() - view.startedNanos) / 3.5E08F;
                float progress = Mth.m_14036_(elapsed, 0.0F, 1.0F);
                // Overshoot to 1.16 before settling back to full size.
                float pop = progress < 0.72F ? Mth.m_14179_(progress / 0.72F, 0.2F, 1.16F)
                        : Mth.m_14179_((progress - 0.72F) / 0.28F, 1.16F, 1.0F);
                VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(texture));
                PlayerModel<AbstractClientPlayer> model = m_117386_();
                // Mode 1 draws over both arms and mode 2 over both legs; other modes draw nothing.
                if (view.mode == 1) {
                    renderPoppingPart(model.f_102812_, pop, pose, consumer, light, red, green, blue);
                    renderPoppingPart(model.f_102811_, pop, pose, consumer, light, red, green, blue);
                } else if (view.mode == 2) {
                    renderPoppingPart(model.f_102814_, pop, pose, consumer, light, red, green, blue);
                    renderPoppingPart(model.f_102813_, pop, pose, consumer, light, red, green, blue);
                }
            }
        }

        /**
         * Temporarily sets the part's three scale fields, widening two of them by 1.025 so the
         * overlay sits just outside the skin, renders it, then restores the saved values.
         */
        private static void renderPoppingPart(ModelPart part, float scale, PoseStack pose, VertexConsumer consumer,
                int light, float red, float green, float blue) {
            float oldX = part.f_233553_;
            float oldY = part.f_233554_;
            float oldZ = part.f_233555_;
            float shell = scale * 1.025F;
            part.f_233553_ = shell;
            part.f_233554_ = scale;
            part.f_233555_ = shell;
            part.m_104306_(pose, consumer, light, OverlayTexture.f_118083_, red, green, blue, 1.0F);
            part.f_233553_ = oldX;
            part.f_233554_ = oldY;
            part.f_233555_ = oldZ;
        }
    }




    /**
     * Renders the floating head entity. Tendrils to its host are drawn on every call, and the head
     * cube unless the head is the camera in first person.
     */
    private static final class SymbioteHeadRenderer extends EntityRenderer<SymbioteHeadEntity> {
        private final ModelPart head;
        private final ModelPart hat;

        SymbioteHeadRenderer(EntityRendererProvider.Context context) {
            super(context);
            ModelPart root = context.m_174023_(ModelLayers.f_171162_);
            this.head = root.m_171324_("head");
            this.hat = root.m_171324_("hat");
            this.f_114477_ = 0.0F;
        }

        /**
         * Tendrils draw before the first-person check, so they stay visible when the head is the
         * camera.
         */
        @Override
        public void m_7392_(SymbioteHeadEntity entity, float yaw, float partialTick,
                PoseStack pose, MultiBufferSource buffers, int light) {
            Minecraft minecraft = Minecraft.m_91087_();
            renderTendrils(entity, partialTick, pose, buffers, light);
            if (minecraft.f_91066_.m_92176_().m_90612_() && headViewEntity() == entity) {
                return;
            }
            pose.m_85836_();
            // Flips x and y and turns by 180 + yaw. The entity's pitch in radians becomes the head
            // and hat x rotation.
            pose.m_85837_(0.0D, -0.25D, 0.0D);
            pose.m_85841_(-1.0F, -1.0F, 1.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F + yaw));
            this.head.f_104203_ = entity.m_146909_() * 0.017453292F;
            this.head.f_104204_ = 0.0F;
            this.hat.f_104203_ = this.head.f_104203_;
            this.hat.f_104204_ = 0.0F;
            ResourceLocation texture = headTexture(entity);
            VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(texture));
            this.head.m_104306_(pose, vertices, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            this.hat.m_104306_(pose, vertices, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
            super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        }

        /**
         * Eight tendrils run from points on the host's back (0.72 × eye height, 0.27 behind) to
         * points behind the head, each a 12-segment cubic Bézier in head-relative coordinates.
         * side and height spread the starts, and headSide and headHeight set the ends in two rows
         * of four. Venom uses a fixed colour and other slugs their registered colour. Skipped
         * while the host is not loaded.
         */
        private void renderTendrils(SymbioteHeadEntity entity, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            Entity host = entity.m_9236_().m_6815_(entity.getHostEntityId());
            if (host == null) return;
            Vec3 headPosition = new Vec3(
                    Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            double hostX = Mth.m_14139_(partialTick, host.f_19790_, host.m_20185_());
            double hostY = Mth.m_14139_(partialTick, host.f_19791_, host.m_20186_());
            double hostZ = Mth.m_14139_(partialTick, host.f_19792_, host.m_20189_());
            float hostYaw = Mth.m_14189_(partialTick, host.f_19859_, host.m_146908_());
            double radians = Math.toRadians(hostYaw);
            Vec3 forward = new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
            Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
            float headYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
            double headRadians = Math.toRadians(headYaw);
            Vec3 headForward = new Vec3(-Math.sin(headRadians), 0.0D, Math.cos(headRadians));
            Vec3 headBack = headForward.m_82490_(-1.0D);
            Vec3 headRight = new Vec3(headForward.f_82481_, 0.0D, -headForward.f_82479_);
            Vec3 backCenter = new Vec3(hostX, hostY + host.m_20192_() * 0.72D, hostZ)
                    .m_82546_(forward.m_82490_(0.27D));
            VertexConsumer tubes = buffers.m_6299_(RenderType.m_110446_(TENDRIL_TEXTURE));
            double[] side = {-0.24D, -0.16D, -0.08D, -0.025D, 0.025D, 0.08D, 0.16D, 0.24D};
            double[] height = {-0.16D, 0.02D, 0.14D, -0.06D, 0.1D, -0.12D, 0.05D, 0.17D};
            double[] headSide = {-0.20D, -0.07D, 0.07D, 0.20D, -0.20D, -0.07D, 0.07D, 0.20D};
            double[] headHeight = {-0.16D, -0.18D, -0.18D, -0.16D, 0.07D, 0.10D, 0.10D, 0.07D};
            int tendrilColor = "venom".equals(entity.getSymbioteType()) ? 0x050505
                    : Symbioses.colorOfSlug(entity.getSymbioteType());
            for (int index = 0; index < side.length; index++) {
                Vec3 start = backCenter.m_82549_(right.m_82490_(side[index]))
                        .m_82520_(0.0D, height[index], 0.0D).m_82546_(headPosition);
                Vec3 end = headBack.m_82490_(0.265D).m_82549_(headRight.m_82490_(headSide[index]))
                        .m_82520_(0.0D, headHeight[index], 0.0D);
                Vec3 span = end.m_82546_(start);
                // Sag grows with span: a 1-block span gives 0.25.
                double sag = 0.16D + span.m_82553_() * 0.09D;
                Vec3 lateral = right.m_82490_(side[index] * 0.75D);
                Vec3 control1 = start.m_82549_(forward.m_82490_(0.34D)).m_82549_(lateral)
                        .m_82520_(0.0D, 0.28D + Math.abs(height[index]) * 0.4D, 0.0D)
                        .m_82520_(0.0D, -sag * 0.28D, 0.0D);
                Vec3 control2 = end.m_82549_(headBack.m_82490_(0.52D)).m_82549_(lateral.m_82490_(0.2D))
                        .m_82520_(0.0D, sag * 0.14D, 0.0D);
                Vec3 previous = start;
                for (int segment = 1; segment <= 12; segment++) {
                    double progress = segment / 12.0D;
                    double inverse = 1.0D - progress;
                    Vec3 current = start.m_82490_(inverse * inverse * inverse)
                            .m_82549_(control1.m_82490_(3.0D * inverse * inverse * progress))
                            .m_82549_(control2.m_82490_(3.0D * inverse * progress * progress))
                            .m_82549_(end.m_82490_(progress * progress * progress));
                    drawTendrilTube(tubes, pose, previous, current, 0xF000F0, tendrilColor);
                    previous = current;
                }
            }
        }

        /**
         * Square tube 0.108 on each side, extended by 0.028 at each end so segments overlap;
         * near-vertical lines build their sides from x.
         */
        private void drawTendrilTube(VertexConsumer consumer, PoseStack pose, Vec3 start,
                Vec3 end, int light, int color) {
            Vec3 direction = end.m_82546_(start);
            if (direction.m_82556_() < 0.000001D) return;
            direction = direction.m_82541_();
            start = start.m_82546_(direction.m_82490_(0.028D));
            end = end.m_82549_(direction.m_82490_(0.028D));
            Vec3 side1 = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side1.m_82556_() < 0.0001D) {
                side1 = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
            side1 = side1.m_82541_().m_82490_(0.054D);
            Vec3 side2 = direction.m_82537_(side1).m_82541_().m_82490_(0.054D);
            Vec3[] head = {
                    start.m_82549_(side1).m_82549_(side2), start.m_82549_(side1).m_82546_(side2),
                    start.m_82546_(side1).m_82546_(side2), start.m_82546_(side1).m_82549_(side2)
            };
            Vec3[] tail = {
                    end.m_82549_(side1).m_82549_(side2), end.m_82549_(side1).m_82546_(side2),
                    end.m_82546_(side1).m_82546_(side2), end.m_82546_(side1).m_82549_(side2)
            };
            for (int face = 0; face < 4; face++) {
                int next = (face + 1) & 3;
                Vec3 normal = head[next].m_82546_(head[face])
                        .m_82537_(tail[face].m_82546_(head[face])).m_82541_();
                tubeVertex(consumer, pose, head[face], normal, 0.0F, 0.0F, light, color);
                tubeVertex(consumer, pose, tail[face], normal, 0.0F, 1.0F, light, color);
                tubeVertex(consumer, pose, tail[next], normal, 1.0F, 1.0F, light, color);
                tubeVertex(consumer, pose, head[next], normal, 1.0F, 0.0F, light, color);
            }
        }

        private void tubeVertex(VertexConsumer consumer, PoseStack pose, Vec3 position,
                Vec3 normal, float u, float v, int light, int color) {
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            consumer.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_,
                    (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_(red, green, blue, 255).m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_,
                            (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
        }

        /**
         * Tries the detailed slug skin, then the plain one, then VENOM_HEAD; death_angel maps to
         * deathangel.
         */
        private ResourceLocation headTexture(SymbioteHeadEntity entity) {
            String slug = entity.getSymbioteType();
            if ("death_angel".equals(slug)) slug = "deathangel";
            ResourceLocation detailed = new ResourceLocation("fsang",
                    "textures/models/skin/symbiote_" + slug + "2.png");
            if (Minecraft.m_91087_().m_91098_().m_213713_(detailed).isPresent()) return detailed;
            ResourceLocation standard = new ResourceLocation("fsang",
                    "textures/models/skin/symbiote_" + slug + ".png");
            return Minecraft.m_91087_().m_91098_().m_213713_(standard).isPresent()
                    ? standard : VENOM_HEAD;
        }

        @Override public ResourceLocation m_5478_(SymbioteHeadEntity entity) {
            return headTexture(entity);
        }
    }

    /**
     * Native bodies get the clumped tendrils drawn before the base entity render; any other
     * symbiote entity gets only the base render.
     */
    private static final class PureSymbioteRenderer extends EntityRenderer<SymbioteEntity> {
        private static final double SCALE = 1.5D;
        private static final double HALF = 0.19125D;
        private static final double HEIGHT = 0.286875D;
        private static final int TOTAL_NATIVE_TENDRILS = 15 * 4;
        private static final int ACTIVE_GROUND_GRABBERS = 10;
        private static final ResourceLocation EMPTY = new ResourceLocation("minecraft",
                "textures/misc/white.png");
        /**
         * Per-entity animation state keyed weakly, so an entry can be collected once nothing else
         * references its entity.
         */
        private static final Map<SymbioteEntity, PureTendrilState> STATES = new WeakHashMap<>();

        PureSymbioteRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.f_114477_ = 0.16F;
        }

        @Override
        public void m_7392_(SymbioteEntity entity, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            if (!entity.isNativeBody()) {
                super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
                return;
            }
            VertexConsumer plainTubes = buffers.m_6299_(RenderType.m_110458_(TENDRIL_TEXTURE));
            if (entity.isNativeBody()) {
                renderClumpedTendrils(entity, plainTubes, pose, light);
                super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
                return;
            }
            PureTendrilState state = STATES.computeIfAbsent(entity, key -> new PureTendrilState());
            long nowNanos = System.nanoTime();
            double deltaSeconds = state.lastFrame == 0L ? 1.0D / 60.0D
                    : Math.min(0.1D, (nowNanos - state.lastFrame) / 1_000_000_000.0D);
            state.lastFrame = nowNanos;
            Vec3 currentPosition = new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
            if (state.visualPosition != null && !(state.visualPosition.m_82557_(currentPosition) > 36.0D)) {
                Vec3 displacement = currentPosition.m_82546_(state.visualPosition);
                double velocitySmoothing = 1.0D - Math.exp(-deltaSeconds * 12.0D);
                state.visualMotion = state.visualMotion.m_165921_(displacement, velocitySmoothing);
                state.visualPosition = currentPosition;
            } else {
                state.visualPosition = currentPosition;
                state.visualMotion = Vec3.f_82478_;
            }
            Vec3 localMotion = new Vec3(state.visualMotion.f_82479_, 0.0D, state.visualMotion.f_82481_);
            Vec3 serverMotion = entity.getNativeMotion();
            if (serverMotion.m_82556_() > localMotion.m_82556_()) localMotion = serverMotion;
            double horizontalSpeed = localMotion.m_82553_();
            boolean detectedPureMovement = horizontalSpeed > 0.000001D;
            if (detectedPureMovement) state.lastDetectedMotionTick = entity.f_19797_;
            boolean pureMovementActive = true;
            boolean pureMovementStarted = pureMovementActive && !state.wasMoving;
            if (pureMovementStarted) {
                Arrays.fill(state.tips, null);
                Arrays.fill(state.gripDirections, null);
                Arrays.fill(state.nextStepTicks, 0);
                state.strideDistance = 0.0D;
                state.gripCursor = 0;
                state.lastMotionTick = -1;
                state.lastDetectedMotionTick = entity.f_19797_;
                assignPullerRoles(state, directionForRoles(localMotion, state));
            }
            state.wasMoving = pureMovementActive;
            if (pureMovementActive) {
                Vec3 desiredDirection = localMotion.m_82541_();
                double directionSmoothing = 1.0D - Math.exp(-deltaSeconds * 6.5D);
                state.direction = state.direction.m_82556_() < 0.001D ? desiredDirection
                        : state.direction.m_82490_(1.0D - directionSmoothing)
                        .m_82549_(desiredDirection.m_82490_(directionSmoothing)).m_82541_();
            }
            double targetBlend = 1.0D;
            double blendSmoothing = 1.0D - Math.exp(-deltaSeconds * 7.7D);
            state.movementBlend += (targetBlend - state.movementBlend) * blendSmoothing;
            Vec3 activeDirection = state.direction.m_82556_() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D)
                    : state.direction;
            Vec3 side = activeDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.m_82556_() < 0.001D) side = new Vec3(1.0D, 0.0D, 0.0D);
            side = side.m_82541_();
            int tendrilColor = entity.getNativeTint();
            double animationAge = entity.f_19797_ + partialTick;

            final int groundRoots = 15;
            for (int index = 0; index < groundRoots; index++) {
                Vec3 root = nativeRoot(index);
                boolean groundGrabber = true;
                double rootBlendTarget = groundGrabber ? 1.0D : 0.0D;
                double strandResponse = 1.0D - Math.exp(-deltaSeconds
                        * (rootBlendTarget > state.strandBlend[index] ? 8.4D : 2.7D));
                state.strandBlend[index] += (rootBlendTarget - state.strandBlend[index]) * strandResponse;
                double baseAngle = index * (Math.PI * 2.0D / groundRoots);
                double baseReach = (0.32D + (index % 3) * 0.055D) * SCALE;
                double swayPhase = animationAge * (0.095D + Math.min(0.18D, horizontalSpeed * 0.56D))
                        + index * 1.731D;
                Vec3 restTip = new Vec3(
                        Math.cos(baseAngle + Math.sin(swayPhase * 0.73D) * 0.72D) * baseReach, 0.015D,
                        Math.sin(baseAngle + Math.sin(swayPhase * 0.73D) * 0.72D) * baseReach);
                Vec3 restCurve1 = root.m_165921_(new Vec3(0.0D, HEIGHT * 0.5D, 0.0D), 0.20D)
                        .m_82520_(Math.cos(baseAngle) * baseReach * 0.34D,
                                Math.sin(swayPhase) * 0.055D * SCALE,
                                Math.sin(baseAngle) * baseReach * 0.34D);
                Vec3 restCurve2 = restTip.m_82520_(0.0D, 0.27D, 0.0D);

                Vec3 tip = restTip;
                Vec3 curve1 = restCurve1;
                Vec3 curve2 = restCurve2;
                if (state.strandBlend[index] > 0.001D) {
                    Vec3 stored = state.tips[index];
                    double rowReach = 1.05D + (index % 3) * 0.04D;
                    double lateralOffset = (index % 5 - 2) * 0.105D * SCALE;
                    Vec3 groundedDesired = activeDirection.m_82490_(rowReach)
                            .m_82549_(side.m_82490_(lateralOffset))
                            .m_82520_(0.0D, HEIGHT * 0.55D, 0.0D);
                    double stickySmoothing = 1.0D - Math.exp(-deltaSeconds * 9.0D);
                    stored = stored == null ? groundedDesired
                            : stored.m_165921_(groundedDesired, stickySmoothing);
                    state.tips[index] = stored;
                    state.gripDirections[index] = activeDirection;

                    if (stored != null) {
                        tip = stored;
                        Vec3 gripDirection = state.gripDirections[index] == null
                                ? activeDirection : state.gripDirections[index];
                        Vec3 gripSide = gripDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                        if (gripSide.m_82556_() < 0.001D) gripSide = new Vec3(1.0D, 0.0D, 0.0D);
                        gripSide = gripSide.m_82541_();
                        double armSway = Math.sin(swayPhase * 1.35D) * 0.004D * SCALE;
                        curve1 = root.m_82549_(gripDirection.m_82490_(0.24D))
                                .m_82549_(gripSide.m_82490_(armSway));
                        curve2 = tip.m_82520_(0.0D, 0.27D, 0.0D);
                    }
                }

                Vec3 blendedCurve1 = restCurve1.m_165921_(curve1, state.strandBlend[index]);
                Vec3 blendedCurve2 = restCurve2.m_165921_(curve2, state.strandBlend[index]);
                Vec3 blendedTip = restTip.m_165921_(tip, state.strandBlend[index]);
                drawCurve(plainTubes, pose, root, blendedCurve1, blendedCurve2, blendedTip,
                        0.031D * SCALE, light, tendrilColor);
            }

            final int parkedTendrils = 15;
            for (int index = 0; index < parkedTendrils; index++) {
                double parkingAngle = (index + 0.5D) * (Math.PI * 2.0D / parkedTendrils);
                Vec3 parkingRoot = nativeRoot((index * 7) % groundRoots);
                Vec3 target = new Vec3(
                        Math.cos(parkingAngle + Math.PI * 0.82D) * 0.052D,
                        Math.min(0.276875D, parkingRoot.f_82480_ + 0.025D),
                        Math.sin(parkingAngle + Math.PI * 0.82D) * 0.052D);
                Vec3 settle1 = parkingRoot.m_165921_(new Vec3(0.0D, HEIGHT * 0.5D, 0.0D), 0.56D)
                        .m_82520_(Math.cos(parkingAngle + Math.PI * 0.5D) * 0.087D,
                                (index & 1) == 0 ? 0.027D : -0.027D,
                                Math.sin(parkingAngle + Math.PI * 0.5D) * 0.087D);
                Vec3 settle2 = new Vec3(Math.cos(parkingAngle) * 0.064D,
                        (target.f_82480_ - HEIGHT * 0.5D) * 0.72D, Math.sin(parkingAngle) * 0.064D);
                drawCurve(plainTubes, pose, parkingRoot, settle1, settle2, target,
                        0.027D * SCALE, light, tendrilColor);
            }

            super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        }

        /**
         * The base render of symbiote entities uses a plain white texture.
         */
        @Override public ResourceLocation m_5478_(SymbioteEntity entity) { return EMPTY; }

        /**
         * Draws 60 tendrils around a body point at (0, 0.1377, 0). The motion sample is the
         * entity's last tick motion or its replicated native motion, whichever is larger. For the
         * local owner in native form, movement keys replace it. State advances once per entity
         * tick, while the animation clock follows real time.
         */
        private static void renderClumpedTendrils(SymbioteEntity symbiote, VertexConsumer vertices, PoseStack pose, int light) {
            int tendrilColor = symbiote.getNativeTint();
            pose.m_85836_();
            pose.m_85841_(1f, 1f, 1f);
            Vec3 body = new Vec3(0, 0.1377, 0);
            PureTendrilState state = STATES.computeIfAbsent(symbiote, ignored -> new PureTendrilState());
            Vec3 entityMotionVector = new Vec3(symbiote.m_20185_() - symbiote.f_19790_, 0, symbiote.m_20189_() - symbiote.f_19792_);
            Vec3 replicatedClientMotion = symbiote.getNativeMotion();
            if (replicatedClientMotion.m_82556_() > entityMotionVector.m_82556_()) entityMotionVector = replicatedClientMotion;
            Minecraft client = Minecraft.m_91087_();
            Entity serverOwner = symbiote.m_9236_().m_6815_(symbiote.getNativeOwnerId());
            boolean localOwnerSnapshot = serverOwner != null && serverOwner == client.f_91074_ && hasNativeSymbioteForm();
            boolean locallyPredictedSnapshotMotion = false;
            if (localOwnerSnapshot) {
                // The key axes give an instant direction from the owner's yaw. Example: forward
                // with strafe axis +1 at yaw 0 gives (0.707, 0, 0.707).
                double forwardSnapshotAxis = (client.f_91066_.f_92085_.m_90857_() ? 1.0 : 0.0) - (client.f_91066_.f_92087_.m_90857_() ? 1.0 : 0.0);
                double strafeSnapshotAxis = (client.f_91066_.f_92086_.m_90857_() ? 1.0 : 0.0) - (client.f_91066_.f_92088_.m_90857_() ? 1.0 : 0.0);
                if (forwardSnapshotAxis != 0.0 || strafeSnapshotAxis != 0.0) {
                    double snapshotYaw = Math.toRadians(serverOwner.m_146908_());
                    Vec3 forwardDirection = new Vec3(-Math.sin(snapshotYaw), 0, Math.cos(snapshotYaw));
                    Vec3 rightDirection = new Vec3(forwardDirection.f_82481_, 0, -forwardDirection.f_82479_);
                    entityMotionVector = forwardDirection.m_82490_(forwardSnapshotAxis).m_82549_(rightDirection.m_82490_(strafeSnapshotAxis)).m_82541_();
                    locallyPredictedSnapshotMotion = true;
                }
            }

            Vec3 horizontalMotion = state.clumpTravelDirection;
            boolean rawMotionSignal = locallyPredictedSnapshotMotion || symbiote.isNativeMoving();
            // Once per tick, moving resets the idle count, takes the motion direction on the first
            // moving tick, then eases 14% toward new directions. The stride grows by the tick's
            // horizontal distance, at most 0.35, or by 0.10 when keys predict motion but the
            // position has barely changed. Two idle ticks stop the movement. movementBlend rises
            // 0.42 per moving tick and falls 0.12 per idle tick, reaching 1 in 3 ticks and 0 in 9.
            if (state.lastClumpSampleTick != symbiote.f_19797_) {
                if (rawMotionSignal) {
                    state.clumpIdleTicks = 0;
                    if (!state.clumpMoving) {
                        state.clumpMoving = true;
                        state.clumpTravelDirection = entityMotionVector.m_82541_();
                    } else if (entityMotionVector.m_82556_() > 0.00001) {
                        state.clumpTravelDirection = state.clumpTravelDirection.m_165921_(entityMotionVector.m_82541_(), 0.14).m_82541_();
                    }
                    Vec3 physicalMotion = new Vec3(symbiote.m_20185_() - symbiote.f_19790_, 0, symbiote.m_20189_() - symbiote.f_19792_);
                    double strideDelta = physicalMotion.m_82553_();
                    if (locallyPredictedSnapshotMotion && strideDelta < 0.005) strideDelta = 0.10;
                    state.clumpStrideDistance += Math.min(0.35, strideDelta);
                } else if (++state.clumpIdleTicks >= 2) {
                    state.clumpMoving = false;
                }
                state.movementBlend = state.clumpMoving ? Math.min(1D, state.movementBlend + 0.42D) : Math.max(0D, state.movementBlend - 0.12D);
                state.lastClumpSampleTick = symbiote.f_19797_;
            }
            horizontalMotion = state.clumpTravelDirection;
            if (horizontalMotion.m_82556_() < 0.00001) horizontalMotion = new Vec3(0, 0, 1);
            state.direction = horizontalMotion;

            Vec3 travelDirection = horizontalMotion;
            Vec3 sideDirection = travelDirection.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            long nowNanos = System.nanoTime();
            // The animation age advances 20 units per real second, capped at 1 unit per frame so
            // long frames do not jump.
            if (state.clumpLastAnimationNanos != 0L) {
                double elapsedSeconds = Math.min(0.05, (nowNanos - state.clumpLastAnimationNanos) / 1_000_000_000D);
                state.clumpAnimationAge += elapsedSeconds * 20.0;
            }
            state.clumpLastAnimationNanos = nowNanos;
            double animationAge = state.clumpAnimationAge;

            // Tendrils 0..29 are pullers. A puller's rank counts how many of the first 30 roots
            // face the travel direction more closely, with ties broken by index, and the 10
            // best-ranked become moving pullers.
            for (int i = 0; i < 60; i++) {
                double angle = i * (Math.PI / 30.0);
                double phase = i * 1.917;
                boolean puller = i < 30;

                Vec3 end = nativeCrawlerRoot(i);
                Vec3 horizontalEnd = new Vec3(end.f_82479_, 0, end.f_82481_);
                Vec3 radial = horizontalEnd.m_82556_() < 0.00001 ? new Vec3(Math.cos(angle), 0, Math.sin(angle)) : horizontalEnd.m_82541_();
                double facing = horizontalEnd.m_82556_() < 0.00001 ? -2D : horizontalEnd.m_82541_().m_82526_(travelDirection);
                int frontRank = 0;
                for (int other = 0; other < 30; other++) {
                    Vec3 otherEnd = nativeCrawlerRoot(other);
                    Vec3 otherHorizontal = new Vec3(otherEnd.f_82479_, 0, otherEnd.f_82481_);
                    double otherFacing = otherHorizontal.m_82556_() < 0.00001 ? -2D : otherHorizontal.m_82541_().m_82526_(travelDirection);
                    if (otherFacing > facing || (otherFacing == facing && other < i)) frontRank++;
                }
                boolean movingPuller = puller && frontRank < 10;
                if (movingPuller) phase += animationAge * (0.055 + (i % 4) * 0.006);
                else phase += animationAge * (0.018 + (i % 3) * 0.002);

                // Resting tips lie around the body at a reach of 0.34 to 0.56, chosen by i % 5.
                double restingReach = 0.34 + (i % 5) * 0.055;
                Vec3 restingGoal = body.m_82549_(radial.m_82490_(restingReach)).m_82520_(
                        0, -0.060 + (movingPuller ? Math.sin(phase) * 0.025 : Math.sin(phase) * 0.020), 0);
                Vec3 movingGoal = restingGoal;
                if (movingPuller) {
                    double lateral = ((i % 5) - 2) * 0.22;
                    // Tips draw in slightly early in each block-length stride, then reach back out.
                    double stridePhase = state.clumpStrideDistance % 1D;
                    double plant;
                    // Example: stride phase 0.175 gives progress 0.5 and plant 0.94; at 0.35 the
                    // plant is 0.88, and at the stride's end it is back to 1.0.
                    if (stridePhase < 0.35) {
                        double progress = stridePhase / 0.35;
                        double eased = progress * progress * (3.0 - 2.0 * progress);
                        plant = 1.0 - 0.12 * eased;
                    } else {
                        double progress = (stridePhase - 0.35) / 0.65;
                        double eased = progress * progress * (3.0 - 2.0 * progress);
                        plant = 0.88 + 0.12 * eased;
                    }
                    // Moving pullers reach 2.25 × plant ahead and spread sideways by (i % 5 - 2) ×
                    // 0.22.
                    movingGoal = body.m_82549_(travelDirection.m_82490_(2.25 * plant)).m_82549_(sideDirection.m_82490_(lateral * plant))
                            .m_82520_(0, -0.11 + Math.sin(phase * 1.3) * 0.025, 0);
                }
                Vec3 targetEnd = restingGoal.m_165921_(movingGoal, state.movementBlend);

                // Two control points lift and sway the curve; moving pullers bend along the travel
                // side axis, the rest along their own radial side.
                Vec3 mid = end.m_165921_(targetEnd, puller ? 0.31 : 0.45)
                        .m_82520_(0, 0.090 + (movingPuller ? Math.cos(phase) * 0.045 : Math.cos(phase) * 0.030), 0);
                Vec3 far = body.m_165921_(targetEnd, puller ? 0.67 : 0.54);
                Vec3 bendAxis = radial.m_82537_(new Vec3(0, 1, 0));
                if (bendAxis.m_82556_() < 0.00001) bendAxis = new Vec3(1, 0, 0);
                bendAxis = movingPuller ? sideDirection : bendAxis.m_82541_();
                far = far.m_82549_(bendAxis.m_82490_(movingPuller ? Math.sin(phase * 1.21) * 0.085 : Math.sin(phase * 1.13) * 0.040));
                far = far.m_82520_(0, movingPuller ? 0.035 : 0.100, 0);

                // Moving pullers are thicker: 0.033 against 0.016, both multiplied by the 1.5
                // scale.
                double radius = 0.016 + (movingPuller ? 0.017 : 0.0);
                radius *= SCALE;

                drawCurve(vertices, pose, end, mid, far, targetEnd, radius, light, tendrilColor);
            }
            pose.m_85849_();
        }

        /**
         * Animation state shared by both render paths; the fields prefixed with clump are used
         * only by renderClumpedTendrils.
         */
        private static final class PureTendrilState {
            final Vec3[] tips = new Vec3[30];
            final Vec3[] gripDirections = new Vec3[30];
            final int[] gripBornTicks = new int[30];
            final int[] nextStepTicks = new int[30];
            final double[] strandBlend = new double[30];
            final double[] clumpReachBlend = new double[30];
            final int[] clumpReachTicks = new int[30];
            final boolean[] pullerRoles = new boolean[30];
            final int[] gaitOrder = new int[30];
            Vec3 direction = Vec3.f_82478_;
            Vec3 clumpTravelDirection = Vec3.f_82478_;
            Vec3 visualPosition;
            Vec3 visualMotion = Vec3.f_82478_;
            int gripCursor;
            boolean wasMoving;
            boolean clumpMoving;
            int clumpIdleTicks;
            int lastClumpSampleTick = -1;
            double movementBlend;
            long lastFrame;
            double strideDistance;
            double clumpStrideDistance;
            double clumpAnimationAge;
            long clumpLastAnimationNanos;
            int lastMotionTick = -1;
            int lastGripStepTick = -1;
            int lastDetectedMotionTick = -1;
        }

        /**
         * Prefers the motion direction, then the stored direction, then +z.
         */
        private static Vec3 directionForRoles(Vec3 entityMotionVector, PureTendrilState state) {
            if (entityMotionVector.m_82556_() > 0.0001) return entityMotionVector.m_82541_();
            if (state.direction.m_82556_() > 0.0001) return state.direction;
            return new Vec3(0, 0, 1);
        }

        /**
         * Greedily picks the 10 roots out of the first 15 whose horizontal direction best matches
         * travel. gaitOrder records the pick order, and roots with no horizontal offset are
         * skipped.
         */
        private static void assignPullerRoles(PureTendrilState state, Vec3 travelDirection) {
            Arrays.fill(state.pullerRoles, false);
            Arrays.fill(state.gaitOrder, -1);
            for (int role = 0; role < 10; role++) {
                int best = -1;
                double bestScore = -Double.MAX_VALUE;
                for (int index = 0; index < 15; index++) {
                    if (state.pullerRoles[index]) continue;
                    Vec3 root = nativeRoot(index);
                    Vec3 horizontal = new Vec3(root.f_82479_, 0, root.f_82481_);
                    if (horizontal.m_82556_() < 0.00001) continue;
                    double score = horizontal.m_82541_().m_82526_(travelDirection);
                    if (score > bestScore) {
                        bestScore = score;
                        best = index;
                    }
                }
                if (best >= 0) {
                    state.pullerRoles[best] = true;
                    state.gaitOrder[best] = role;
                }
            }
        }

        private static Vec3 findVisualGrip(Level level, Vec3 entityPosition, Vec3 horizontalDirection, double bodyY) {
            BlockPos anchor = BlockPos.m_274561_(entityPosition.f_82479_, bodyY - 0.15D, entityPosition.f_82481_);
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = anchor.m_7918_(dx, dy, dz);
                        if (!level.m_8055_(candidate).m_60804_(level, candidate)) continue;
                        double distance = candidate.m_123331_(anchor);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
            if (best == null) return new Vec3(entityPosition.f_82479_, bodyY + 0.015D, entityPosition.f_82481_);
            if (best.m_123342_() < anchor.m_123342_()) return new Vec3(entityPosition.f_82479_, best.m_123342_() + 1.015D, entityPosition.f_82481_);
            Vec3 center = Vec3.m_82512_(best);
            return center.m_82546_(horizontalDirection.m_82490_(0.51D));
        }

        // Local-space root positions of the 15 native strands.
        private static Vec3 nativeRoot(int index) {
            double s = HALF;
            double t = 0.08925000000637501;
            double low = 0.0892499999968125;
            double high = 0.21675000001275;
            // Index 14, like any index outside 0..13, uses the default root.
            return switch (index) {
                case 0 -> new Vec3(-s, low, -t);
                case 1 -> new Vec3(-s, high, t);
                case 2 -> new Vec3(s, low, t);
                case 3 -> new Vec3(s, high, -t);
                case 4 -> new Vec3(-t, low, -s);
                case 5 -> new Vec3(t, high, -s);
                case 6 -> new Vec3(t, low, s);
                case 7 -> new Vec3(-t, high, s);
                case 8 -> new Vec3(-0.101999999993625, 0, -0.06375);
                case 9 -> new Vec3(0.101999999993625, 0, 0.06375);
                case 10 -> new Vec3(-s, 0.149175, 0);
                case 11 -> new Vec3(s, 0.149175, 0);
                case 12 -> new Vec3(0, 0.149175, -s);
                case 13 -> new Vec3(0, 0.149175, s);
                default -> new Vec3(0, 0, -0.1377);
            };
        }

        // Indices from 15 on reuse the native roots, shifted along a small spiral.
        private static Vec3 nativeClumpRoot(int index) {
            // Example: index 20 reuses root 5 at 0.7 scale plus a spiral offset at angle 2π × 5 /
            // 15.
            Vec3 base = nativeRoot(index % 15).m_82490_(0.70);
            if (index < 15) return base;
            double spiral = (index - 15) * (Math.PI * 2.0 / 15.0);
            return base.m_82520_(Math.cos(spiral) * 0.018, ((index % 3) - 1) * 0.010, Math.sin(spiral) * 0.018);
        }

        /**
         * Indices below 30 are clump roots at 0.92 scale. Indices 30..59 reuse clump roots 0..29
         * shrunk to 0.31 with a wider spiral, so the second thirty sit close to the centre.
         */
        private static Vec3 nativeCrawlerRoot(int index) {
            if (index < 30) return nativeClumpRoot(index).m_82490_(0.92);
            int source = index - 30;
            Vec3 base = nativeClumpRoot(source).m_82490_(0.31);
            double spiral = source * (Math.PI * 2.0 / 30.0);
            return base.m_82520_(Math.cos(spiral) * 0.025, ((source % 3) - 1) * 0.018, Math.sin(spiral) * 0.025);
        }

        /**
         * Cubic Bézier drawn as 7 tube segments, with the radius tapering linearly so the last
         * segment uses radius × 0.28.
         */
        private static void drawCurve(VertexConsumer vertices, PoseStack pose, Vec3 start, Vec3 control0, Vec3 control1, Vec3 end,
                double radius, int light, int color) {
            Vec3 last = start;
            for (int i = 1; i <= 7; i++) {
                double t = i / 7D;
                double inverse = 1D - t;
                Vec3 next = start.m_82490_(inverse * inverse * inverse)
                        .m_82549_(control0.m_82490_(3D * inverse * inverse * t))
                        .m_82549_(control1.m_82490_(3D * inverse * t * t))
                        .m_82549_(end.m_82490_(t * t * t));
                drawNativeTube(vertices, pose, last, next, radius * (1D - t * 0.72), light, color);
                last = next;
            }
        }

        /**
         * Square tube with half-width radius. Segments shorter than about 0.0003 are skipped, and
         * near-vertical ones build their sides from x.
         */
        private static void drawNativeTube(VertexConsumer vertices, PoseStack pose, Vec3 from, Vec3 to,
                double radius, int light, int color) {
            Vec3 segment = to.m_82546_(from);
            if (segment.m_82556_() < 0.0000001) return;

            Vec3 forward = segment.m_82541_();
            Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
            if (right.m_82556_() < 0.0001) right = forward.m_82537_(new Vec3(1, 0, 0));
            right = right.m_82541_().m_82490_(radius);
            Vec3 up = forward.m_82537_(right).m_82541_().m_82490_(radius);

            Vec3[] start = new Vec3[]{
                    from.m_82549_(right).m_82549_(up),
                    from.m_82549_(right).m_82546_(up),
                    from.m_82546_(right).m_82546_(up),
                    from.m_82546_(right).m_82549_(up)
            };
            Vec3[] end = new Vec3[]{
                    to.m_82549_(right).m_82549_(up),
                    to.m_82549_(right).m_82546_(up),
                    to.m_82546_(right).m_82546_(up),
                    to.m_82546_(right).m_82549_(up)
            };
            for (int side = 0; side < 4; side++) {
                int next = (side + 1) & 3;
                Vec3 normal = start[next].m_82546_(start[side]).m_82537_(end[side].m_82546_(start[side])).m_82541_();
                nativeVertex(vertices, pose, start[side], normal, 0f, 0f, light, color);
                nativeVertex(vertices, pose, end[side], normal, 0f, 1f, light, color);
                nativeVertex(vertices, pose, end[next], normal, 1f, 1f, light, color);
                nativeVertex(vertices, pose, start[next], normal, 1f, 0f, light, color);
            }
        }

        /**
         * Vertex colour from the RGB channels with full alpha and the default overlay, transformed
         * by the current pose.
         */
        private static void nativeVertex(VertexConsumer vertices, PoseStack pose, Vec3 position, Vec3 normal,
                float u, float v, int light, int color) {
            vertices.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                    .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, 255)
                    .m_7421_(u, v)
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                    .m_5752_();
        }

    }

    private static final class SymbioteRenderer extends SilverfishRenderer {
        SymbioteRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.m_115326_(new TintLayer(this));
        }
    }

    private static final class TintLayer extends RenderLayer<Silverfish, SilverfishModel<Silverfish>> {
        TintLayer(SymbioteRenderer renderer) {
            super(renderer);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, Silverfish entity,
                float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                float netHeadYaw, float headPitch) {
            int color = entity instanceof SymbioteEntity symbiote
                    ? symbiote.getNativeTint() : Symbioses.colorOf(entity.m_6095_());
            float red = ((color >> 16) & 0xFF) / 255f;
            float green = ((color >> 8) & 0xFF) / 255f;
            float blue = (color & 0xFF) / 255f;
            this.m_117386_().m_7695_(pose, buffer.m_6299_(RenderType.m_110473_(OVERLAY)),
                    light, OverlayTexture.f_118083_, red, green, blue, 1f);
        }
    }
}
