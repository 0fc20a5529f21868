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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.power.SuperpowerUtil;

/**
 * Client-only state for the single local player, all held in static fields. Integrity, bond
 * strength and the death bar start at -1, which marks that no value has been received yet.
 */
@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbiosesClient {
    /**
     * Keyed by host entity id. An entry exists only while that host's partial form mode is
     * non-zero.
     */
    private static final Map<Integer, PartialFormView> PARTIAL_FORMS = new HashMap<>();
    private static final Set<Integer> HIDDEN_CONTROLLER_RENDER_IDS = new HashSet<>();
    private static boolean bonded;
    private static boolean zombieHost;
    private static boolean adaptiveFlightToggled;
    private static boolean adaptiveSymbiotePowerMode = true;
    private static boolean adaptivePlayerBond;
    private static ResourceLocation adaptiveHostPowerSet;
    private static boolean previousAdaptiveJumpDown;
    private static long lastAdaptiveJumpPressNanos;
    private static boolean fullBodyController;
    private static boolean headMode;
    private static boolean roamingMode;
    private static boolean fullTendrilMode;
    /**
     * Every binding shares the true_symbioses category. The numbers are default key codes, and the
     * player can rebind them.
     */
    private static final KeyMapping FLOATING_HEAD_KEY = new KeyMapping("key.symbioses.floating_head",
            InputConstants.Type.KEYSYM, 342, "key.categories.true_symbioses");
    private static final KeyMapping TENDRIL_MODE_KEY = new KeyMapping("key.symbioses.tendril_mode",
            InputConstants.Type.KEYSYM, 82, "key.categories.true_symbioses");
    private static final KeyMapping PARTIAL_FORM_KEY = new KeyMapping("key.symbioses.partial_form",
            InputConstants.Type.KEYSYM, 71, "key.categories.true_symbioses");
    private static final KeyMapping TAKE_CONTROL_KEY = new KeyMapping("key.symbioses.take_give_control",
            InputConstants.Type.KEYSYM, 76, "key.categories.true_symbioses");
    private static boolean manualSymbioteControl;
    private static int hostIntegrity = -1;
    private static int bondStrength = -1;
    private static int deathBar = -1;
    private static boolean deathBarVisible;
    private static final KeyMapping EAT_HOST_KEY = new KeyMapping("key.symbioses.eat_host", InputConstants.Type.KEYSYM,
            75, "key.categories.true_symbioses");
    private static final KeyMapping HOST_HEAL_KEY = new KeyMapping("key.symbioses.host_heal",
            InputConstants.Type.KEYSYM, 89, "key.categories.true_symbioses");
    private static final KeyMapping HEAD_CHOMP_KEY = new KeyMapping("key.symbioses.head_chomp",
            InputConstants.Type.KEYSYM, 66, "key.categories.true_symbioses");
    private static final KeyMapping UNBOND_KEY = new KeyMapping("key.symbioses.unbond", InputConstants.Type.KEYSYM, 332,
            "key.categories.true_symbioses");
    private static final KeyMapping SYMBIOTE_POWER_SET_SWITCH_KEY = new KeyMapping("key.symbioses.power_set_switch",
            InputConstants.Type.KEYSYM, 74, "key.categories.true_symbioses");

    /**
     * startedNanos is taken from System.nanoTime when the form first appears or changes mode or
     * slug. A colour-only update keeps the old start time.
     */
    private record PartialFormView(int mode, String slug, int color, long startedNanos) {}

    public static boolean shouldKeepManualControlFeedback() {
        return usesPossessionInteractionRelay() && manualSymbioteControl;
    }

    /**
     * The host counts as adaptive once it holds any power other than
     * fsang_secondary:symbiote_natural, or while flight is toggled. adaptivePlayerBond
     * short-circuits that scan once it is set.
     */
    public static boolean isAdaptiveBondedController() {
        Minecraft mc = Minecraft.m_91087_();
        if (!bonded || zombieHost || mc.f_91074_ == null) {
            return false;
        }
        if (adaptivePlayerBond) {
            return true;
        }
        return adaptiveFlightToggled || SuperpowerUtil.getSuperpowerIds(mc.f_91074_).stream()
                .anyMatch(id -> !"fsang_secondary".equals(id.m_135827_()) || !"symbiote_natural".equals(id.m_135815_()));
    }

    public static boolean isSymbiotePowerMode() {
        // Controllers that aren't adaptive are always treated as being in symbiote mode.
        return !isAdaptiveBondedController() || adaptiveSymbiotePowerMode;
    }

    public static void setAdaptiveSymbiotePowerMode(boolean symbioteMode) {
        // Any explicit mode push marks this as an adaptive bond, even before a host power is
        // detected.
        adaptivePlayerBond = true;
        adaptiveSymbiotePowerMode = symbioteMode;
        refreshAdaptiveAbilityTabs();
    }

    public static boolean adaptiveFlightActive() {
        return !roamingMode && isAdaptiveBondedController() && adaptiveFlightToggled;
    }

    /**
     * Double-tapping jump toggles flight. Every early return clears the tap state, so a tap made
     * before a gate closes can't pair with one made after it.
     */
    private static void updateAdaptiveFlightToggle(Minecraft mc) {
        if (roamingMode) {
            adaptiveFlightToggled = false;
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        if (!bonded || zombieHost || mc.f_91074_ == null) {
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
        // Once flight is on, these gates are skipped. A double tap can then still turn flight off
        // after the host's powers disappear.
        if (!detectedAdaptiveHost && !adaptiveFlightToggled) {
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        // Outside full-body control, turning flight on needs a flight-capable owner. Turning it
        // off does not.
        if (!fullBodyController && !hasAdaptiveFlightCapability(adaptiveFlightOwner(mc)) && !adaptiveFlightToggled) {
            previousAdaptiveJumpDown = false;
            lastAdaptiveJumpPressNanos = 0L;
            return;
        }
        boolean jump = mc.f_91066_.f_92089_.m_90857_();
        // Only the press edge counts, so holding jump registers as a single tap.
        if (jump && !previousAdaptiveJumpDown) {
            long now = System.nanoTime();
            // A second press within 400 ms toggles flight. Zeroing the timestamp then makes a
            // third press start a new pair instead of toggling back.
            if (lastAdaptiveJumpPressNanos != 0L && now - lastAdaptiveJumpPressNanos <= 400_000_000L) {
                adaptiveFlightToggled = !adaptiveFlightToggled;
                lastAdaptiveJumpPressNanos = 0L;
            } else {
                lastAdaptiveJumpPressNanos = now;
            }
        }
        previousAdaptiveJumpDown = jump;
    }

    private static boolean hasAdaptiveFlightCapability(Player player) {
        if (player.m_150110_().f_35936_ || FlightHandler.getAvailableFlightType(player).isNotNull()) return true;
        Attribute speed = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
        // The small threshold keeps a zero or near-zero flight_speed attribute from counting. A
        // missing registry entry counts as no capability.
        return speed != null && player.m_21133_(speed) > 0.001D;
    }

    private static Player adaptiveFlightOwner(Minecraft mc) {
        if (fullBodyController) {
            return mc.f_91074_;
        }
        // Without full-body control the bonded host's abilities decide flight, if it is a player.
        // Otherwise the local player's abilities do.
        return bondedHost() instanceof Player player ? player : mc.f_91074_;
    }

    public static boolean isSymbioteAbilityTabSelected() {
        return isSymbiotePowerMode();
    }

    /**
     * Palladium is reached by reflection. Any linkage or reflection failure returns false, so the
     * key falls through to other handlers.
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
            // In full-body control the key is consumed without changing anything.
            if (fullBodyController) {
                return true;
            }
            // In host mode the key first steps through host ability lists. It switches to symbiote
            // mode only when there is no host list to step to.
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
     * Picks the ability list that matches the current mode. In symbiote mode it is the first
     * symbiote_natural list. In host mode it is the remembered host set, then the current
     * selection if that is a host list, then the first host list. When nothing matches, SELECTED
     * is left unchanged.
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
                    if (adaptiveSymbiotePowerMode && desiredIndex < 0 && isSymbiote) {
                        desiredIndex = index;
                    }
                    if (!isSymbiote) {
                        if (firstHostIndex < 0) firstHostIndex = index;
                        // If the remembered id appears more than once, the last match wins.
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
     * Steps to the next host list, wrapping around. With host indices [1, 3, 4] and SELECTED 3,
     * position is 1 and the next index is 4. From 4 it wraps to 1.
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
            // If the current selection isn't a host list, the step starts from the remembered host
            // set instead.
            if (position < 0 && adaptiveHostPowerSet != null) {
                for (int index = 0; index < hostIndices.size(); index++) {
                    if (adaptiveHostPowerSet.equals(abilityListId(abilityLists.get(hostIndices.get(index))))) {
                        position = index;
                        break;
                    }
                }
            }
            // An unknown position (-1) becomes 0, so the step lands on the first host list.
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
     * Only the exact fsang_secondary:symbiote_natural id counts. A list with no power or id is
     * treated as a host list.
     */
    private static boolean isSymbioteAbilityList(Object list) throws ReflectiveOperationException {
        Object id = abilityListId(list);
        return id instanceof ResourceLocation location
                && ("fsang_secondary".equals(location.m_135827_()) && "symbiote_natural".equals(location.m_135815_()));
    }

    private static Object abilityListId(Object list) throws ReflectiveOperationException {
        Object power = list == null ? null : list.getClass().getMethod("getPower").invoke(list);
        return power == null ? null : power.getClass().getMethod("getId").invoke(power);
    }

    /**
     * Returns zero motion whenever adaptive flight is inactive.
     */
    public static Vec3 adaptiveFlightMotion() {
        Minecraft mc = Minecraft.m_91087_();
        if (!adaptiveFlightActive() || mc.f_91074_ == null) {
            return Vec3.f_82478_;
        }
        Vec3 motion = mc.f_91074_.m_20184_();
        Player flightOwner = adaptiveFlightOwner(mc);
        Attribute flightSpeedAttribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_("palladium:flight_speed"));
        // The speed is the owner's flight_speed, with a floor of 0.20. It is 0.35 when the
        // attribute is unregistered or absent. At 0.35, holding jump raises vertical motion to at
        // least 0.2275.
        double speed = flightSpeedAttribute != null && flightOwner.m_21051_(flightSpeedAttribute) != null ? Math.max(0.20D, flightOwner.m_21133_(flightSpeedAttribute)) : 0.35D;
        if (mc.f_91066_.f_92089_.m_90857_()) {
            motion = new Vec3(motion.f_82479_, Math.max(motion.f_82480_, speed * 0.65D), motion.f_82481_);
        } else if (mc.f_91066_.f_92090_.m_90857_()) {
            motion = new Vec3(motion.f_82479_, Math.min(motion.f_82480_, -speed * 0.65D), motion.f_82481_);
        }
        // Sprinting forward replaces the current motion with the look direction, scaled to at
        // least 0.60. At speed 0.35 it also adds ±0.1225 vertically.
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
     * Two raw key codes are polled from the window in addition to the sprint binding.
     */
    private static boolean adaptiveSprintDown(Minecraft mc) {
        return mc.f_91066_.f_92091_.m_90857_()
                || InputConstants.m_84830_(mc.m_91268_().m_85439_(), 341)
                || InputConstants.m_84830_(mc.m_91268_().m_85439_(), 345);
    }

    public static boolean isHeadMode() {
        return headMode;
    }

    public static boolean isRoamingMode() {
        return roamingMode;
    }

    /**
     * Hidden ids are kept by entity id, so the isControllerRenderHidden check still holds for
     * entities that load later. The flag is also applied directly when the entity is present now.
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

    public static void setManualSymbioteControl(boolean active) {
        manualSymbioteControl = active;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_6210_();
    }

    public static boolean isPassiveBondedObserver() {
        // True only when bonded with none of the control modes active.
        return bonded && !manualSymbioteControl && !fullBodyController && !headMode && !roamingMode;
    }

    public static boolean allowsFullTendrilLengthScroll() {
        Minecraft mc = Minecraft.m_91087_();
        return fullTendrilMode && mc.f_91074_ != null && mc.f_91080_ == null;
    }

    public static void setHostIntegrity(int integrity) {
        // A negative value resets to -1 ("unknown"), and larger values cap at 100. For example, -5
        // becomes -1, 40 stays 40, and 150 becomes 100.
        hostIntegrity = integrity < 0 ? -1 : Math.min(100, integrity);
    }

    public static void setBondStrength(int percent) {
        // Clamped to 0..100. Unlike integrity, bond strength has no "unknown" value once it has
        // been set.
        bondStrength = Math.max(0, Math.min(100, percent));
    }

    public static void setDeathBar(int amount, boolean visible) {
        deathBar = Math.max(0, Math.min(100, amount));
        deathBarVisible = visible;
    }

    /**
     * Mode 0 removes the entry. Any other mode replaces it and pops only when the mode or slug
     * changes. Slugs must be non-null, because the stored slug is dereferenced on the next update.
     */
    public static void setPartialForm(int hostId, int mode, String slug, int color) {
        PartialFormView old = PARTIAL_FORMS.get(hostId);
        if (mode == 0) {
            PARTIAL_FORMS.remove(hostId);
        } else if (old == null || old.mode != mode || !old.slug.equals(slug)) {
            PARTIAL_FORMS.put(hostId, new PartialFormView(mode, slug, color, System.nanoTime()));
            playPartialPop(hostId, color);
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
                // Fourteen particles spread ±0.4 blocks horizontally, from 0.15 to 1.65 blocks
                // above the host's y, with a slight upward drift.
                for (int index = 0; index < 14; index++) {
                    double x = host.m_20185_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
                    double y = host.m_20186_() + 0.15D + mc.f_91073_.f_46441_.m_188500_() * 1.5D;
                    double z = host.m_20189_() + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.8D;
                    mc.f_91073_.m_7106_(ParticleTypes.f_123765_, x, y, z, 0.0D, 0.02D, 0.0D);
                }
            }
        }
    }

    public static void setRoamingMode(boolean active) {
        // The flight toggle is cleared on the next updateAdaptiveFlightToggle call while roaming,
        // and adaptiveFlightActive already reports false.
        roamingMode = active;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.m_91118_(mc.f_91074_);
            mc.f_91074_.m_6210_();
        }
    }

}
