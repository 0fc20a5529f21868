package com.elroza.symbioses;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand, ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    /**
     * All five INVENTORY_SWITCH maps are keyed by the controller's id and are filled and cleared
     * together; resetInventorySuitUpSwitch treats an entry in this one as the sign that a switch
     * is active.
     */
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_BACKUPS = new HashMap<>();
    private static final Map<UUID, UUID> INVENTORY_SWITCH_HOSTS = new HashMap<>();
    private static final Map<UUID, ListTag> INVENTORY_SWITCH_HOST_BACKUPS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_SYMBIOTE_SLOTS = new HashMap<>();
    private static final Map<UUID, Integer> INVENTORY_SWITCH_HOST_SLOTS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> FULL_TENDRIL_LENGTHS = new HashMap<>();
    private static final Map<UUID, UUID> FULL_TENDRIL_GRABS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_TRANSFORMS = new HashMap<>();
    private static final Map<UUID, Long> PENDING_FULL_REVERTS = new HashMap<>();
    private static final Map<UUID, Set<ResourceLocation>> ADAPTIVE_BOND_POWERS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Set<UUID> FSANG_READY_CONTROLLERS = new HashSet<>();
    private static final Set<UUID> FORCED_HEALTH_REVERTS = new HashSet<>();
    private static final Map<UUID, Long> HEALING_SYMBIOTES = new HashMap<>();

    private static final ResourceLocation EMPTY_CONTAINER = new ResourceLocation("fsang", "symbiote_empty_dna");
    /**
     * These fixed ids tie each added modifier to the calls that clear it, so the add and remove
     * sites must keep using the same constant.
     */
    private static final UUID FULL_FORM_ARMOR_BONUS = UUID.fromString("6b199b42-bafe-4e1e-a536-e355196982f1");
    private static final UUID FULL_FORM_HEALTH_BONUS = UUID.fromString("7d745b58-b326-48f5-a9d4-174c124160a2");
    private static final UUID HORSE_SUIT_HEALTH_BONUS = UUID.fromString("4d06aa69-a7f2-44aa-84ef-15e869d5832e");

    private static SimpleChannel channel;

    public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModeStatePacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.symbioteMode); }
        static AdaptivePowerModeStatePacket decode(FriendlyByteBuf buffer) { return new AdaptivePowerModeStatePacket(buffer.readBoolean()); }
        static void handle(AdaptivePowerModeStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The client-side mode change is handed to enqueueWork rather than run directly in the
            // network handler.
            context.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(packet.symbioteMode));
            context.setPacketHandled(true);
        }
    }

    private static void resetInventorySuitUpSwitch(ServerPlayer controller) {
        // With no backup recorded there is no switch to undo, and the other switch maps are left
        // as they are.
        if (!INVENTORY_SWITCH_BACKUPS.containsKey(controller.m_20148_())) return;
        UUID hostId = INVENTORY_SWITCH_HOSTS.get(controller.m_20148_());
        Entity host = hostId == null ? null : find(controller.m_20194_(), hostId);
        if (host instanceof ServerPlayer hostPlayer) {
            finishInventorySuitUpSwitch(controller, hostPlayer);
            return;
        }
        // Host is gone: restore the controller's own inventory from the backup.
        ListTag backup = INVENTORY_SWITCH_BACKUPS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOSTS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOST_BACKUPS.remove(controller.m_20148_());
        // The hotbar slot is restored only when one was recorded; the inventory is still restored
        // without it.
        Integer slot = INVENTORY_SWITCH_SYMBIOTE_SLOTS.remove(controller.m_20148_());
        INVENTORY_SWITCH_HOST_SLOTS.remove(controller.m_20148_());
        if (backup != null) {
            controller.m_150109_().m_36035_(backup);
            if (slot != null) controller.m_150109_().f_35977_ = slot;
            controller.f_36095_.m_38946_();
        }
    }

    private static void deactivateFullBodySwap(ServerPlayer controller, ServerPlayer host, boolean unbonding) {
        // This runs before savePrivateInventory, so the inventory saved below is the controller's
        // own and not the host's.
        resetInventorySuitUpSwitch(controller);
        clearHalfFace(controller, host);
        FULL_TENDRIL_MODES.remove(controller.m_20148_());
        FULL_TENDRIL_LENGTHS.remove(controller.m_20148_());
        FULL_TENDRIL_GRABS.remove(controller.m_20148_());
        PENDING_FULL_TRANSFORMS.remove(controller.m_20148_());
        PENDING_FULL_REVERTS.remove(controller.m_20148_());
        FULL_SYMBIOTE_HOSTS.remove(host.m_20148_());
        setControllerRenderHiddenFromObservers(host, false);
        // Health is read before removeFullTransformationBuffs caps it to the lowered maximum, and
        // the floor of 1 keeps a forced revert from setting zero.
        float symbioteHealth = Math.max(1F, controller.m_21223_());
        removeFullTransformationBuffs(controller);
        boolean forcedHealthRevert = FORCED_HEALTH_REVERTS.remove(controller.m_20148_());
        if (forcedHealthRevert) {
            controller.m_21153_(symbioteHealth);
            // The first heal from tickHealingSymbiotes is due 10 counts after now.
            HEALING_SYMBIOTES.put(controller.m_20148_(), controller.m_20194_().m_129921_() + 10L);
        }
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        savePrivateInventory(controller);
        savePrivateAccessories(controller);
        savePrivateCurios(controller);
        if (!unbonding) showHostInventory(controller, host);
        host.m_8999_(controller.m_284548_(), controller.m_20185_(), controller.m_20186_(), controller.m_20189_(), controller.m_146908_(), controller.m_146909_());
        host.m_6842_(false);
        host.m_20331_(false);
        host.m_20242_(false);
        host.f_19794_ = false;
        host.m_6210_();
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new FullBodyStatePacket(false, true, -1, false));
        channel.send(PacketDistributor.PLAYER.with(() -> host), new FullBodyStatePacket(false, false, -1, false));
        // When unbonding, the controller is neither parked nor shown the host inventory, and the
        // adaptive powers are left alone.
        if (!unbonding) {
            controller.m_20331_(true);
            controller.m_6842_(true);
            controller.m_20242_(true);
            controller.f_19794_ = true;
            parkController(controller, host);
            if (ADAPTIVE_BOND_POWERS.containsKey(controller.m_20148_())) {
                Bond adaptiveBond = BONDS.get(controller.m_20148_());
                // A missing bond ends the method here, so neither prepareFsangFullForm nor the
                // mode packet runs.
                if (adaptiveBond == null) return;
                boolean symbioteMode = ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true);
                if (symbioteMode) suspendAdaptiveHostPowers(controller); else resumeAdaptiveHostPowers(controller, host);
                // FULL_SYMBIOTE_HOSTS no longer holds the host at this point, so
                // prepareFsangFullForm also resets the transform score to 0.
                prepareFsangFullForm(controller, adaptiveBond.morphId());
                channel.send(PacketDistributor.PLAYER.with(() -> controller), new AdaptivePowerModeStatePacket(symbioteMode));
            }
        }
    }

    private static void tickHealingSymbiotes(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Long>> iterator = HEALING_SYMBIOTES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            ServerPlayer symbiote = server.m_6846_().m_11259_(entry.getKey());
            // An entry is dropped when its player is not found, fails the m_6084_ check or is back
            // at full health, so no entry outlives its need.
            if (symbiote == null || !symbiote.m_6084_() || symbiote.m_21223_() >= symbiote.m_21233_()) { iterator.remove(); continue; }
            // Heals 2 per pass, at most once every 10 counts.
            if (server.m_129921_() < entry.getValue()) continue;
            symbiote.m_5634_(2F);
            entry.setValue(server.m_129921_() + 10L);
        }
    }

    private static void applyFullTransformationBuffs(ServerPlayer controller) {
        AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (armor != null) {
            armor.m_22120_(FULL_FORM_ARMOR_BONUS);
            armor.m_22118_(new AttributeModifier(FULL_FORM_ARMOR_BONUS, "Symbioses full transformation armor", 6D, AttributeModifier.Operation.ADDITION));
        }
        if (health != null) {
            float oldMaximum = controller.m_21233_();
            // The health share is kept across the new maximum. For example, 10 of 20 gives 0.5,
            // and after +20 the maximum of 40 gives 20. The guard avoids dividing by a zero
            // maximum.
            float healthFraction = oldMaximum <= 0F ? 1F : controller.m_21223_() / oldMaximum;
            health.m_22120_(FULL_FORM_HEALTH_BONUS);
            health.m_22118_(new AttributeModifier(FULL_FORM_HEALTH_BONUS, "Symbioses full transformation health", 20D, AttributeModifier.Operation.ADDITION));
            controller.m_21153_(Math.max(1F, controller.m_21233_() * healthFraction));
        }
    }

    private static void removeFullTransformationBuffs(ServerPlayer controller) {
        AttributeInstance armor = controller.m_21051_(Attributes.f_22284_);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (armor != null) armor.m_22120_(FULL_FORM_ARMOR_BONUS);
        if (health != null) health.m_22120_(FULL_FORM_HEALTH_BONUS);
        controller.m_21153_(Math.min(controller.m_21223_(), controller.m_21233_()));
    }

    private static void applyHorseSuitMovement(ServerPlayer controller) {
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        // The id lookup makes this run once, so the +40 bonus and the rescale are not repeated on
        // later calls.
        if (health != null && health.m_22111_(HORSE_SUIT_HEALTH_BONUS) == null) {
            float oldMaximum = controller.m_21233_();
            float healthFraction = oldMaximum <= 0F ? 1F : controller.m_21223_() / oldMaximum;
            health.m_22118_(new AttributeModifier(HORSE_SUIT_HEALTH_BONUS, "Symbioses horse suit health", 40D, AttributeModifier.Operation.ADDITION));
            controller.m_21153_(Math.max(1F, controller.m_21233_() * healthFraction));
        }
        // The effects last only 4 counts, so they lapse soon after this stops being called.
        controller.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 4, 2, true, false, true));
        controller.m_274367_(3F);
        if (controller.m_20142_()) {
            controller.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 4, 43, true, false, true));
        } else {
            MobEffectInstance speed = controller.m_21124_(MobEffects.f_19596_);
            // Only the amplifiers this class applies (43 for speed, 2 for jump) are removed, so
            // effects at other levels from other sources stay.
            if (speed != null && speed.m_19564_() == 43) controller.m_21195_(MobEffects.f_19596_);
        }
    }

    private static void clearHorseSuitMovement(ServerPlayer controller) {
        controller.m_274367_(0.6F);
        AttributeInstance health = controller.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(HORSE_SUIT_HEALTH_BONUS);
        MobEffectInstance speed = controller.m_21124_(MobEffects.f_19596_);
        if (speed != null && speed.m_19564_() == 43) controller.m_21195_(MobEffects.f_19596_);
        MobEffectInstance jump = controller.m_21124_(MobEffects.f_19603_);
        if (jump != null && jump.m_19564_() == 2) controller.m_21195_(MobEffects.f_19603_);
    }

    private static void stepHorseSuitOverObstacle(ServerPlayer controller) {
        AABB current = controller.m_20191_();
        Vec3 movement = controller.m_20184_();
        Vec3 horizontal = new Vec3(movement.f_82479_, 0D, movement.f_82481_);
        // When nearly still (squared length below 0.0025), the facing direction with its vertical
        // part dropped is used instead of the motion.
        if (horizontal.m_82556_() < 0.0025D) horizontal = controller.m_20154_().m_82542_(1D, 0D, 1D);
        if (horizontal.m_82556_() < 0.000001D) return;
        // The step length is three times the horizontal speed, clamped to 0.5–1.2. For example,
        // 0.3 gives 0.9 and 0.1 gives 0.5.
        horizontal = horizontal.m_82541_().m_82490_(Math.max(0.5D, Math.min(1.2D, movement.m_165924_() * 3D)));
        // If the box fits one step ahead without lifting, there is nothing to climb.
        if (controller.m_9236_().m_45756_(controller, current.m_82383_(horizontal))) return;
        // Try the straight route and sideways offsets, lifting up to three blocks.
        Vec3 side = new Vec3(-horizontal.f_82481_, 0D, horizontal.f_82479_).m_82541_();
        // Offsets are tried straight first, then alternately left and right, widening; the first
        // route and lowest lift that fits wins.
        double[] sideOffsets = {0D, 0.42D, -0.42D, 0.84D, -0.84D};
        for (double offset : sideOffsets) {
            Vec3 route = horizontal.m_82549_(side.m_82490_(offset));
            for (int step = 1; step <= 3; step++) {
                AABB candidate = current.m_82383_(route).m_82386_(0D, step, 0D);
                if (controller.m_9236_().m_45756_(controller, candidate)) {
                    controller.m_6034_(controller.m_20185_() + route.f_82479_, controller.m_20186_() + step, controller.m_20189_() + route.f_82481_);
                    controller.m_20334_(route.f_82479_, Math.max(0D, controller.m_20184_().f_82480_), route.f_82481_);
                    controller.f_19789_ = 0F;
                    return;
                }
            }
        }
    }

    private static int symbioteTypeNumber(ResourceLocation morphId) {
        if (morphId == null) return -1;
        // For example, a path "red_eye_symbiote" becomes "red_eye" and matches a definition named
        // "Red Eye".
        String slug = morphId.m_135815_().replaceFirst("_symbiote$", "");
        int index = 1;
        // Numbers are 1-based in the iteration order of Symbioses.DEFINITIONS, so reordering it
        // changes the values written to Symbiote_Assigner. Null or no match gives -1, which
        // callers reject with type < 1.
        for (Symbioses.SymbioteDefinition definition : Symbioses.DEFINITIONS.values()) {
            String candidate = definition.name().toLowerCase(Locale.ROOT).replace(' ', '_');
            if (candidate.equals(slug)) return index;
            index++;
        }
        return -1;
    }

    private static boolean isFsangSymbioteSuitActive(ServerPlayer player) {
        Objective objective = player.m_36329_().m_83477_("FSang.Symbiote.Transform");
        return objective != null && player.m_36329_().m_83471_(player.m_6302_(), objective).m_83400_() > 0;
    }

    public static void grantPersistentSymbiotePower(ServerPlayer controller, ResourceLocation morphId) {
        prepareFsangFullForm(controller, morphId);
    }

    private static void prepareFsangFullForm(ServerPlayer controller, ResourceLocation morphId) {
        int type = symbioteTypeNumber(morphId);
        if (type < 1) return;
        runAsHost(controller, "superpower add fsang_secondary:symbiote_natural");
        runAsHost(controller, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_purchase");
        runAsHost(controller, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_switch_base");
        runAsHost(controller, "scoreboard objectives add Symbiote_Assigner dummy");
        runAsHost(controller, "scoreboard objectives add FSang.Symbiote.Transform dummy");
        runAsHost(controller, "scoreboard players set @s Symbiote_Assigner " + type);
        Bond bond = BONDS.get(controller.m_20148_());
        // While the bonded host is in full symbiote form, the transform score is left as it is, so
        // preparing again does not revert an active transformation.
        boolean keepFullTransform = bond != null && FULL_SYMBIOTE_HOSTS.contains(bond.hostId());
        if (!keepFullTransform) runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        FSANG_READY_CONTROLLERS.add(controller.m_20148_());
    }

    private static void grantArachnidSymbioteActions(ServerPlayer host, ResourceLocation morphId) {
        int type = symbioteTypeNumber(morphId);
        if (type < 1) return;
        runAsHost(host, "superpower add fsang_secondary:symbiote_natural");
        runAsHost(host, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_purchase");
        runAsHost(host, "ability unlock @s fsang_secondary:symbiote_natural symbiote_suit_up_switch_base");
        runAsHost(host, "scoreboard objectives add Symbiote_Assigner dummy");
        runAsHost(host, "scoreboard objectives add FSang.Symbiote.Transform dummy");
        runAsHost(host, "scoreboard players set @s Symbiote_Assigner " + type);
        runAsHost(host, "scoreboard players set @s FSang.Symbiote.Transform 0");
    }

    private static void resetPreparedFsang(ServerPlayer controller) {
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
    }

    private static void removePersistentSymbiotePower(ServerPlayer controller) {
        FSANG_READY_CONTROLLERS.remove(controller.m_20148_());
        runAsHost(controller, "scoreboard players set @s FSang.Symbiote.Transform 0");
        runAsHost(controller, "superpower remove fsang_secondary:symbiote_natural");
    }

    public static void removeFreeSymbiotePowers(ServerPlayer player) {
        // Bonded players keep their power; only a player with no bond loses it here.
        if (!BONDS.containsKey(player.m_20148_())) removePersistentSymbiotePower(player);
    }

    private static void removeFullSymbioteForm(ServerPlayer host) {
        if (!FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) return;
        // Only the first bond found for this host is handled. With that controller offline, only
        // the host's full-form flag is cleared.
        for (Map.Entry<UUID, Bond> entry : BONDS.entrySet()) {
            if (!entry.getValue().hostId().equals(host.m_20148_())) continue;
            ServerPlayer controller = host.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (controller != null) deactivateFullBodySwap(controller, host, true);
            else FULL_SYMBIOTE_HOSTS.remove(host.m_20148_());
            return;
        }
    }

    private static void runAsHost(ServerPlayer host, String command) {
        // Callers pass controllers as well as hosts; the command runs for whichever player is
        // given.
        host.m_20194_().m_129892_().m_230957_(host.m_20203_().m_81325_(4).m_81324_(), command);
    }

    private static boolean isEmptyContainer(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A container with the "SymbiosesCaptured" tag counts as filled even though its item id is
        // the empty one.
        return EMPTY_CONTAINER.equals(id) && !stack.m_41784_().m_128403_("SymbiosesCaptured");
    }
}
