package com.elroza.symbioses;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.util.property.PalladiumProperties;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {

    private static final ResourceLocation OVERLAY =
            new ResourceLocation("fsang", "textures/models/skin/symbiote2.png");

    private static ResourceLocation pillagerArmTexture;

    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    private static boolean bonded;
    private static int bondedHostId = -1;
    private static boolean zombieHost;
    private static final ItemStack[] playerHostHotbar = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_,
            ItemStack.f_41583_};
    private static int playerHostSelected;
    private static int playerHostFood = 20;
    private static float playerHostAttackStrength = 1.0F;
    private static boolean beingPossessed;
    private static boolean hostAnchored;
    private static int possessingControllerId = -1;
    private static boolean hostControlActive;
    private static int hostResistance;
    private static boolean hostResistanceTakeover;
    private static long hostSwitchWindowUntilNanos;
    private static final Map<Integer, HostSwitchArmView> HOST_SWITCH_ARMS = new HashMap<>();
    private static BondingManager.ControlPacket hostControls = BondingManager.ControlPacket.IDLE;
    private static boolean haveMousePosition;
    private static double lastMouseX;
    private static double lastMouseY;
    private static double mouseDX;
    private static double mouseDY;
    private static boolean remoteFlightVisualActive;
    private static float remoteFlightVisualBoost;
    private static boolean remoteFlightVisualMoving;
    private static long swingStartedNanos;
    private static long lastHostControlPacketNanos;
    private static float hostControlTargetYaw;
    private static float hostControlTargetPitch;
    private static boolean hostControlLookInitialized;
    private static int lastSentPlayerHostSlot = -1;
    private static boolean fullBodyController;
    private static boolean fullBodyHostView;
    private static int fullBodyControllerId = -1;
    private static boolean headMode;
    private static boolean roamingMode;
    private static boolean fullTendrilMode;
    private static int fullTendrilLength = 20;
    private static boolean fullTendrilGrabHeld;
    private static int fullTendrilGrabTargetId = -1;
    private static int fullTendrilGrabHeartbeatTicks;
    private static long bondViewSettlingUntilNanos;

    private record PartialFormView(int mode, String slug, int color, long startedNanos) {}

    private record HostSwitchArmView(String slug, int color, long startedNanos) {}

    public static ResourceLocation fullBodyHandTexture() {
        // Either full-body role shows the overlay hand. Otherwise null means no replacement.
        return fullBodyHostView || fullBodyController ? OVERLAY : null;
    }

    public static ResourceLocation partialLocalArmTexture() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // The bonded host wins over self-possession. With neither, the lookup uses -1.
        int hostId = bonded ? bondedHostId : beingPossessed ? mc.f_91074_.m_19879_() : -1;
        PartialFormView v = PARTIAL_FORMS.get(hostId);
        // Only partial mode 1 gets an arm texture.
        if (v == null || v.mode != 1) return null;
        return partialTexture(v);
    }



    private static ResourceLocation partialTexture(PartialFormView v) {
        // The slug "death_angel" maps to the file name "deathangel". Other slugs are used as
        // given, e.g. "x" gives symbiote_x2.png.
        String slug = "death_angel".equals(v.slug) ? "deathangel" : v.slug;
        ResourceLocation detailed = new ResourceLocation("fsang", "textures/models/skin/symbiote_" + slug + "2.png");
        Minecraft mc = Minecraft.m_91087_();
        var resource = mc.m_91098_().m_213713_(detailed);
        // Falls back to the shared overlay when no detailed texture exists for the slug.
        return resource.isPresent() ? detailed : OVERLAY;
    }

    public static boolean isHiddenControllerEntity(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Three cases hide an entity: the possessing controller, the local player while bonded
        // outside full body, or the bonded host while acting as full-body controller.
        return entity != null && (isPossessingControllerEntity(entity)
                || bonded && !fullBodyController && entity == mc.f_91074_
                || fullBodyController && isBondedCameraEntity(entity));
    }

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
        // An anchored host never reports active control, even when packets mark it active.
        return beingPossessed && hostControlActive && !hostAnchored;
    }

    public static boolean allowsHostSwitchUse() {
        return System.nanoTime() < hostSwitchWindowUntilNanos;
    }

    public static boolean handleHostResistanceClick(int button, int action) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT || action != GLFW.GLFW_PRESS
                || Minecraft.m_91087_().f_91080_ != null
                || !(fullBodyHostView || beingPossessed)) {
            return false;
        }
        BondingManager.sendHostResistanceClick();
        // The counter is raised locally right away, capped at 100. setHostResistance later
        // replaces it with the sent value.
        hostResistance = Mth.m_14045_(hostResistance + 1, 0, 100);
        return true;
    }

    public static void setHostSwitchWindow(int hostEntityId, boolean active, String slug, int color) {
        // The window lasts five seconds from now (5_000_000_000 ns). Deactivating sets it to 0, so
        // allowsHostSwitchUse turns false at once.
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

    public static boolean isFsangTransformationKey(int key, int scanCode) {
        return isFsangAbilityKey(0, key, scanCode);
    }

    public static boolean isFsangAbilityKey(int slot, int key, int scanCode) {
        // Palladium's key mappings are looked up reflectively; any failure counts as no match.
        try {
            Class<?> mappings = Class.forName("net.threetag.palladium.client.PalladiumKeyMappings");
            Object[] keys = (Object[]) mappings.getField("ABILITY_KEYS").get(null);
            // The slot is bounds-checked, so an out-of-range or non-KeyMapping entry just gives no
            // match. Slot 0 serves as the transformation key.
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

    private static void setHostPalladiumFlightState(FlightHandler handler, Player player, boolean flying) {
        // This only ever switches flight on. A false flag never clears the handler's flight type.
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

    public static float remoteFlightAnimationBoost() {
        if (!remoteFlightVisualActive) return -1f;
        // The value -1 means the remote flight visual is off. While moving, the boost is at least
        // 1.01, e.g. 0.5 becomes 1.01 and 2.0 stays 2.0.
        return remoteFlightVisualMoving ? Math.max(remoteFlightVisualBoost, 1.01f) : remoteFlightVisualBoost;
    }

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
     * The packet time is recorded before any check, so even a rejected or inactive packet counts
     * as the latest one received.
     */
    public static void updateHostControls(boolean active, BondingManager.ControlPacket controls, float yaw, float pitch) {
        lastHostControlPacketNanos = System.nanoTime();
        // Control only applies while possessed and not anchored. Otherwise the stored controls
        // fall back to IDLE, and look tracking is reset for the next active packet.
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
        // Partial mode 2 leaves these three key mappings as they are. Every other mode forces them
        // released.
        if (partialMode != 2) {
            mc.f_91066_.f_92096_.m_7249_(false);
            mc.f_91066_.f_92095_.m_7249_(false);
            mc.f_91066_.f_92097_.m_7249_(false);
        }
        // In partial mode 1, only the key release above happens. Look, sprint, key flags and
        // velocity are left untouched.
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
        // With no horizontal input and no flight, horizontal motion is zeroed but vertical motion
        // is kept, so the host stops drifting and still falls.
        if (!controls.adaptiveFlying() && !controls.forward() && !controls.back() && !controls.left() && !controls.right()) {
            Vec3 velocity = mc.f_91074_.m_20184_();
            mc.f_91074_.m_20334_(0.0, velocity.f_82480_, 0.0);
        }
    }

    public static void setHostResistance(int amount, boolean takeover, boolean reset) {
        hostResistance = Mth.m_14045_(amount, 0, 100);
        hostResistanceTakeover = takeover;
        // The clamp runs first, but a reset with no takeover always ends at 0 whatever amount was
        // sent.
        if (reset && !takeover) hostResistance = 0;
    }

    public static boolean isBondedCameraEntity(Entity entity) {
        return bonded && entity != null && entity.m_19879_() == bondedHostId;
    }

    public static Entity bondedHost() {
        Minecraft mc = Minecraft.m_91087_();
        return bonded && mc.f_91073_ != null ? mc.f_91073_.m_6815_(bondedHostId) : null;
    }

    public static void applyPossessedBody(double x, double y, double z, float yaw, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (!beingPossessed || mc.f_91074_ == null) return;
        mc.f_91074_.m_6034_(x, y, z);
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.m_5616_(yaw);
        mc.f_91074_.m_146926_(pitch);
    }

    public static void serverConfirmedAttack() {
        swingStartedNanos = System.nanoTime();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    public static void updateHostState(List<ItemStack> hotbar, int selected, int food, float attackStrength) {
        // Always fills all 9 slots. Missing entries become ItemStack.f_41583_ and entries past
        // index 8 are ignored.
        for (int i = 0; i < 9; i++) {
            playerHostHotbar[i] = i < hotbar.size() ? hotbar.get(i) : ItemStack.f_41583_;
        }
        // Keeps the index in 0..8 so playerHostHotbar[playerHostSelected] stays in bounds. Food is
        // held to 0..20 the same way.
        playerHostSelected = Math.max(0, Math.min(8, selected));
        Minecraft mc = Minecraft.m_91087_();
        // The local selected slot only mirrors the host while bonded to a non-zombie host in
        // normal mode.
        if (bonded && !zombieHost && !headMode && !roamingMode && mc.f_91074_ != null) {
            mc.f_91074_.m_150109_().f_35977_ = playerHostSelected;
            lastSentPlayerHostSlot = playerHostSelected;
        }
        playerHostFood = Math.max(0, Math.min(20, food));
        playerHostAttackStrength = attackStrength;
    }

    /**
     * Order matters: full body, then head or roaming, then the settling window, then the host
     * hotbar. Each earlier case overrides the later ones.
     */
    public static ItemStack possessedHeldItem(ItemStack original) {
        if (fullBodyController) return original;
        if (headMode || roamingMode) return original;
        if (bonded && !zombieHost && System.nanoTime() < bondViewSettlingUntilNanos) {
            return ItemStack.f_41583_;
        }
        return bonded && !zombieHost ? playerHostHotbar[playerHostSelected] : original;
    }

    public static ResourceLocation possessedSkinTexture() {
        Minecraft mc = Minecraft.m_91087_();
        if (!bonded || mc.f_91073_ == null) return null;
        Entity host = mc.f_91073_.m_6815_(bondedHostId);
        // No skin swap when the host is the local player, either by reference or by a matching
        // m_20148_ value.
        if (host == null || host == mc.f_91074_ || mc.f_91074_ != null && host.m_20148_().equals(mc.f_91074_.m_20148_())) return null;
        // Player hosts are checked before the mob types and get no replacement texture.
        if (host instanceof AbstractClientPlayer) return null;
        if (host instanceof Zombie) return new ResourceLocation("minecraft", "textures/entity/zombie/zombie.png");
        if (host instanceof Pillager || host instanceof Vindicator || host instanceof Evoker) {
            return pillagerFirstPersonArmTexture();
        }
        return null;
    }

    private static ResourceLocation pillagerFirstPersonArmTexture() {
        // The texture is built and registered once, then reused from the cache.
        if (pillagerArmTexture != null) return pillagerArmTexture;
        NativeImage image = new NativeImage(64, 64, true);
        // Starts fully transparent, so only the painted rectangles show.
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
     * Right and bottom are exclusive, e.g. (44,16)-(48,20) paints a 4x4 block of 16 pixels.
     */
    private static void fill(NativeImage image, int left, int top, int right, int bottom, int color) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                image.m_84988_(x, y, color);
            }
        }
    }

    public static void mouseMoved(double x, double y) {
        // Dropping the stored position here means the first move after bonding or closing a screen
        // sets a baseline and adds no delta.
        if (!bonded || Minecraft.m_91087_().f_91080_ != null) {
            haveMousePosition = false;
            return;
        }
        if (haveMousePosition) {
            double dx = x - lastMouseX;
            double dy = y - lastMouseY;
            // A jump over 250 on either axis is not accumulated, but it still becomes the new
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
     * The checks below are independent, so a single left press can trigger several of them.
     */
    public static void mouseButton(int button, int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS
                && mc.f_91080_ == null && fullBodyHostView) {
            BondingManager.sendHostResistanceClick();
        }

        if (bonded && button == GLFW.GLFW_MOUSE_BUTTON_LEFT && action == GLFW.GLFW_PRESS
                && Minecraft.m_91087_().f_91080_ == null && zombieHost) {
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
                // An entity in reach takes priority. Only when none is hit does the click mine a
                // block within 50.
                if (target != null) BondingManager.sendFullTendrilAction(0, target.m_19879_());
                else if (mc.f_91074_ != null
                        && mc.f_91074_.m_19907_(50.0, 0.0F, false) instanceof BlockHitResult block)
                    BondingManager.sendFullTendrilMine(true, block.m_82425_());
            }
            else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                // A right press while holding a block item places a block and does not touch the
                // grab state.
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

        // The anchor release is requested only when the crosshair hits nothing.
        if (roamingMode && button == GLFW.GLFW_MOUSE_BUTTON_RIGHT && action == GLFW.GLFW_PRESS
                && mc.f_91080_ == null && mc.f_91077_ != null
                && mc.f_91077_.m_6662_() == HitResult.Type.MISS) {
            BondingManager.sendAnchorReleaseRequest();
        }
    }

    public static boolean handleTendrilBlockCarryMouseButton(int button, int action) {
        Minecraft mc = Minecraft.m_91087_();
        if (button != GLFW.GLFW_MOUSE_BUTTON_MIDDLE || action != GLFW.GLFW_PRESS
                || mc.f_91080_ != null
                || !(roamingMode || fullTendrilMode)
                || mc.f_91074_ == null) {
            return false;
        }
        // Full tendril mode reaches 50, roaming mode reaches 20.
        double reach = fullTendrilMode ? 50.0 : 20.0;
        if (mc.f_91074_.m_19907_(reach, 0.0F, false) instanceof BlockHitResult block) {
            BondingManager.sendTendrilBlockCarry(block.m_82425_(), block.m_82434_());
        }
        // The middle click is consumed even when no block is hit.
        return true;
    }

    public static boolean scrollPossessedHotbar(double amount) {
        Minecraft mc = Minecraft.m_91087_();
        // Full tendril scroll takes priority over hotbar scrolling and changes length in steps of
        // 5 within 0..100. For example, 20 reaches 0 after four scrolls down.
        if (fullTendrilMode && amount != 0 && mc.f_91074_ != null && mc.f_91080_ == null) {
            fullTendrilLength = Mth.m_14045_(fullTendrilLength + (amount > 0.0 ? 5 : -5), 0, 100);
            mc.f_91074_.m_5661_(Component.m_237113_("Tendril Length: " + fullTendrilLength + "%"), true);
            BondingManager.sendFullTendrilLength(fullTendrilLength);
            return true;
        }

        if (!bonded || headMode || roamingMode || zombieHost) return false;
        if (amount == 0.0 || mc.f_91074_ == null || mc.f_91080_ != null) return false;
        if (isAdaptiveBondedController()) return false;
        // Partial mode 2 consumes the scroll without changing the slot.
        if (bondedPartialMode() == 2) return true;
        // Scrolling up moves left. floorMod wraps it, so slot 0 goes to 8 and slot 8 goes to 0.
        int direction = amount > 0.0 ? -1 : 1;
        playerHostSelected = Math.floorMod(playerHostSelected + direction, 9);
        lastSentPlayerHostSlot = playerHostSelected;
        mc.f_91074_.m_150109_().f_35977_ = playerHostSelected;
        BondingManager.sendSelectedSlot(playerHostSelected);
        return true;
    }

    private static Entity fullTendrilTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 start = mc.f_91074_.m_146892_();
        Vec3 end = start.m_82549_(mc.f_91074_.m_20154_().m_82490_(50.0));
        // The search box is the player's box swept 50 blocks along the look vector and grown by 1,
        // matching the 50-block ray.
        AABB box = mc.f_91074_.m_20191_().m_82369_(mc.f_91074_.m_20154_().m_82490_(50.0)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(mc.f_91074_, start, end, box,
                entity -> entity.m_6087_() && entity != mc.f_91074_, 0.0);
        return hit == null ? null : hit.m_82443_();
    }

}
