package com.elroza.symbioses;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityUtil;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, CapturedState> CAPTURED = new HashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, BlockPos> ROAMING_INTERACTION_TARGETS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_INTERACTION_DEADLINES = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Set<UUID> ROAMING_LATCHED_TENDRILS = new HashSet<>();
    private static final Map<UUID, RejoinMorphRecovery> PENDING_REJOIN_MORPHS = new HashMap<>();
    private static final Map<UUID, Boolean> ADAPTIVE_SYMBIOTE_POWER_MODES = new HashMap<>();
    private static final Map<UUID, AdaptiveUnlock> PENDING_ADAPTIVE_UNLOCKS = new HashMap<>();
    private static final Map<UUID, BellWeaknessState> BELL_WEAKNESSES = new HashMap<>();
    private static final ResourceLocation EMPTY_CONTAINER = new ResourceLocation("fsang", "symbiote_empty_dna");
    private static SimpleChannel channel;

    public record BellExposurePacket(boolean active, int color) {
        static void encode(BellExposurePacket packet, FriendlyByteBuf buffer) {
            // The write order, boolean then int, must match the read order in decode.
            buffer.writeBoolean(packet.active);
            buffer.writeInt(packet.color);
        }

        static BellExposurePacket decode(FriendlyByteBuf buffer) {
            return new BellExposurePacket(buffer.readBoolean(), buffer.readInt());
        }

        static void handle(BellExposurePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setSonicExposure(packet.active, packet.color));
            context.setPacketHandled(true);
        }
    }

    // Once a pending unlock is due, mirrors the host's unlocked abilities of the listed powers onto the controller.
    private static void tickAdaptiveUnlocks(MinecraftServer server) {
        Iterator<Map.Entry<UUID, AdaptiveUnlock>> iterator = PENDING_ADAPTIVE_UNLOCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AdaptiveUnlock> entry = iterator.next();
            AdaptiveUnlock pending = entry.getValue();
            // Entries that are not yet due stay queued. A due entry is removed after this pass
            // even if the controller or host is offline, so the unlock is dropped rather than
            // retried.
            if (server.m_129921_() < pending.readyTick()) continue;
            ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
            if (controller != null && find(server, pending.hostId()) instanceof ServerPlayer host) {
                // A controller with no stored mode counts as true, so holder syncing and item
                // powers run only when the mode is stored as false.
                if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    syncAdaptivePowerHolders(controller, host);
                }
                if (!ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    activateAdaptiveItemPowers(controller, host);
                }
                // Only abilities the host has already unlocked, in the powers listed on the
                // pending entry, are replayed as "ability unlock" commands through runAsHost.
                for (Power power : SuperpowerUtil.getSuperpowers(host)) {
                    if (!pending.powerIds().contains(power.getId())) continue;
                    for (AbilityConfiguration ability : power.getAbilities()) {
                        if (AbilityUtil.isUnlocked(host, power.getId(), ability.getId())) {
                            runAsHost(controller, "ability unlock @s " + power.getId() + " " + ability.getId());
                        }
                    }
                }
                // Host powers are suspended only after the unlocks are replayed, and only when the
                // mode is true or unset.
                if (ADAPTIVE_SYMBIOTE_POWER_MODES.getOrDefault(controller.m_20148_(), true)) {
                    suspendAdaptiveHostPowers(controller);
                }
            }
            // Removal goes through the iterator so the map can shrink while it is being walked.
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void adaptiveBondLoginCleanup(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in without a bond gets leftover adaptive state, controller inventory
        // and private curios restored.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!BONDS.containsKey(player.m_20148_())) {
                stopAdaptiveBond(player);
                restoreControllerInventory(player);
                restorePrivateCurios(player);
            }
            CompoundTag persistent = player.getPersistentData();
            String morphText = persistent.m_128461_("SymbiosesRejoinMorph");
            ResourceLocation morphId = ResourceLocation.m_135820_(morphText);
            // A stored rejoin morph takes priority. If it is registered, recovery is scheduled 40
            // ticks after login with 3 repairs; otherwise the key is cleared and the morph
            // removed.
            if (!morphText.isBlank()) {
                if (isRegisteredSymbioteMorph(morphId)) {
                    PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(morphId, player.m_20194_().m_129921_() + 40L, 3));
                } else {
                    persistent.m_128473_("SymbiosesRejoinMorph");
                    removeMorph(player);
                }
            } else {
                // Without a stored rejoin morph, the current symbiote form is tried first, then
                // the bond recovery morph. Each is used only if it is registered.
                ResourceLocation currentMorph = currentSymbioteForm(player);
                if (isRegisteredSymbioteMorph(currentMorph)) {
                    PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(currentMorph, player.m_20194_().m_129921_() + 40L, 3));
                } else {
                    ResourceLocation recoveryMorph = ResourceLocation.m_135820_(persistent.m_128461_("SymbiosesBondRecoveryMorph"));
                    if (isRegisteredSymbioteMorph(recoveryMorph)) PENDING_REJOIN_MORPHS.put(player.m_20148_(), new RejoinMorphRecovery(recoveryMorph, player.m_20194_().m_129921_() + 40L, 3));
                }
            }
            restoreCapturedSession(player);
        }
    }

    private static boolean hasPrimaryDna(ServerPlayer player) {
        try {
            // The lookup is reflective so that a missing or incompatible Palladium makes this
            // return false instead of throwing.
            Class<?> util = Class.forName("net.threetag.palladium.power.SuperpowerUtil");
            Object value = util.getMethod("getSuperpowerIds", LivingEntity.class).invoke(null, player);
            if (!(value instanceof Collection<?> ids)) return false;
            for (Object object : ids) {
                if (object instanceof ResourceLocation id && "fsang".equals(id.m_135827_())) {
                    String power = id.m_135815_().toLowerCase(Locale.ROOT);
                    // Spider and arachnid powers never count as primary here; hasArachnidDna
                    // checks for them separately.
                    if (power.contains("spiderman") || power.contains("arachnid")) continue;
                    // A power is primary when some fsang item path ending in "_dna" names it. For
                    // example, "venom_dna" gives "venom", which matches "venom" and "venom_blue"
                    // but not "venomous".
                    boolean primary = ForgeRegistries.ITEMS.getKeys().stream()
                            .filter(key -> "fsang".equals(key.m_135827_()))
                            .map(ResourceLocation::m_135815_)
                            .filter(path -> path.endsWith("_dna"))
                            .map(path -> path.substring(0, path.length() - 4))
                            .anyMatch(dna -> power.equals(dna) || power.startsWith(dna + "_"));
                    if (primary) return true;
                }
            }
        } catch (LinkageError | ReflectiveOperationException ignored) {
        }
        return false;
    }

    private static boolean hasArachnidDna(ServerPlayer player) {
        try {
            for (ResourceLocation id : SuperpowerUtil.getSuperpowerIds(player)) {
                if (!"fsang".equals(id.m_135827_())) continue;
                String power = id.m_135815_().toLowerCase(Locale.ROOT);
                if (power.contains("arachnid") || power.contains("spider")) return true;
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        return false;
    }

    @SubscribeEvent
    public static void useCapturedContainer(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer user)) return;
        ItemStack item = event.getItemStack();
        if (!item.m_41782_() || !item.m_41783_().m_128403_("SymbiosesCaptured")) return;
        UUID trapped = item.m_41783_().m_128342_("SymbiosesCaptured");
        // Stale containers whose UUID is no longer captured fall through to normal item use.
        if (!CAPTURED.containsKey(trapped)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The click is already cancelled, so inside 40 ticks of the "SymbiosesCapturedAt" stamp it
        // does nothing at all. For example, a container stamped at 1000 first releases at tick
        // 1040.
        if (user.m_20194_().m_129921_() - item.m_41783_().m_128454_("SymbiosesCapturedAt") < 40L) return;
        releaseCaptured(user, trapped);
        Item empty = ForgeRegistries.ITEMS.getValue(EMPTY_CONTAINER);
        // If the empty container item is not registered, the hand is cleared instead.
        user.m_21008_(event.getHand(), empty == null ? ItemStack.f_41583_ : new ItemStack(empty));
        user.f_36095_.m_38946_();
    }

    @SubscribeEvent
    public static void roamingLeftClick(PlayerInteractEvent.LeftClickBlock event) {
    }

    @SubscribeEvent
    public static void bellWeakness(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer ringer)) return;
        if (!(event.getLevel().m_8055_(event.getPos()).m_60734_() instanceof BellBlock)) return;
        MinecraftServer server = ringer.m_20194_();
        if (server == null) return;
        // Every online player is checked, not only those near the ringer.
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            if (!isBellSensitiveSymbiote(other) || !isBellNearSymbiote(other, event.getPos())) continue;
            applyBellRing(other, event.getPos());
        }
    }

    private static boolean isBellSensitiveSymbiote(ServerPlayer player) {
        return BONDS.containsKey(player.m_20148_()) || isNativeSymbiotePlayer(player) || isSymbioteForm(player);
    }

    private static boolean isBellNearSymbiote(ServerPlayer controller, BlockPos bell) {
        Entity body = controller;
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond != null) {
            Entity embodied = find(controller.m_20194_(), bond.hostId());
            if (embodied != null) body = embodied;
        }
        // The distance is measured from the bonded host's body when it can be found. It is
        // compared as a squared distance, so 256 means 16 blocks from the bell's centre.
        return body.m_20238_(Vec3.m_82512_(bell)) <= 256.0;
    }

    private static void applyBellRing(ServerPlayer controller, BlockPos bell) {
        BellWeaknessState previous = BELL_WEAKNESSES.get(controller.m_20148_());
        long now = controller.m_20194_().m_129921_();
        // The streak grows only while the previous entry has not expired, and each ring pushes
        // expiry 100 ticks out. For example, rings at ticks 0, 50 and 120 count 1, 2, 3, since 150
        // >= 120.
        int rings = previous != null && previous.expiresAtTick() >= now ? previous.rings() + 1 : 1;
        BELL_WEAKNESSES.put(controller.m_20148_(), new BellWeaknessState(rings, bell.m_7949_(), now + 100L));

        Bond bond = BONDS.get(controller.m_20148_());
        LivingEntity affected = controller;
        if (bond != null) {
            Entity embodied = find(controller.m_20194_(), bond.hostId());
            if (embodied instanceof LivingEntity living) affected = living;
        }
        // When bonded, the tint follows the bond's morph; otherwise it follows the current form.
        int color = bond == null
                ? fsangTweaksSymbioteTint(controller, currentSymbioteForm(controller))
                : fsangTweaksSymbioteTint(controller, bond.morphId());
        // These effects last 100 ticks, the same as the ring window. The third one is applied at
        // amplifier 2.
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false, true));
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, false, true));
        affected.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2, false, false, true));
        // From the fifth ring in a streak, the unstable effect runs 110 ticks, 10 longer than the
        // others, and the clients are told to show exposure.
        if (rings >= 5) {
            affected.m_7292_(new MobEffectInstance(Symbioses.SYMBIOTE_UNSTABLE.get(), 110, 0, false, false, true));
            sendBellExposure(controller, affected, true, color);
        }
        if (rings >= 10) {
            // Throw the controller out of the struck body along its look direction.
            Vec3 bellLocation = affected.m_20191_().m_82399_();
            float affectedYaw = affected.m_146908_();
            float affectedPitch = affected.m_146909_();
            ServerLevel affectedLevel = (ServerLevel) affected.m_9236_();
            Vec3 bellLook = affected.m_20154_().m_82541_();
            Vec3 bellVelocity = bellLook.m_82490_(2.45).m_82520_(0.0, 0.7, 0.0);
            if (bond != null) {
                unbond(controller, false);
                controller.m_8999_(affectedLevel, bellLocation.f_82479_, bellLocation.f_82480_, bellLocation.f_82481_, affectedYaw, affectedPitch);
                controller.m_20256_(bellVelocity);
                // The flag is set so the new velocity is sent to the client.
                controller.f_19864_ = true;
            } else {
                controller.m_8999_(affectedLevel, bellLocation.f_82479_, bellLocation.f_82480_, bellLocation.f_82481_, affectedYaw, affectedPitch);
                controller.m_20256_(bellVelocity);
                controller.f_19864_ = true;
                // An unbonded symbiote is cleared at once, including its streak and client
                // exposure. The bonded path instead leaves its entry to expire in
                // tickBellWeaknesses.
                controller.m_21195_(MobEffects.f_19604_);
                controller.m_21195_(MobEffects.f_19613_);
                controller.m_21195_(MobEffects.f_19597_);
                BELL_WEAKNESSES.remove(controller.m_20148_());
                sendBellExposure(controller, controller, false, color);
            }
        }
    }

    private static void sendBellExposure(ServerPlayer controller, LivingEntity affected, boolean active, int color) {
        BellExposurePacket packet = new BellExposurePacket(active, color);
        // The controller always gets the packet. A player host gets a copy only when it is not the
        // controller itself.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), packet);
        if (affected instanceof ServerPlayer player && player != controller) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    private static void tickBellWeaknesses(MinecraftServer server) {
        long now = server.m_129921_();
        // The loop walks a copy so entries can be removed from the live map inside it.
        for (Map.Entry<UUID, BellWeaknessState> entry : new HashMap<>(BELL_WEAKNESSES).entrySet()) {
            // An entry expiring exactly at the current tick survives one more tick.
            if (entry.getValue().expiresAtTick() >= now) continue;
            BELL_WEAKNESSES.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_().m_11259_(entry.getKey());
            if (controller == null) continue;
            Bond bond = BONDS.get(controller.m_20148_());
            LivingEntity affected = controller;
            if (bond != null && find(server, bond.hostId()) instanceof LivingEntity living) affected = living;
            affected.m_21195_(Symbioses.SYMBIOTE_UNSTABLE.get());
            sendBellExposure(controller, affected, false, 0);
        }
    }

    @SubscribeEvent
    public static void roamingRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ROAMING_MODES.contains(player.m_20148_())) return;
        // When a block item is in hand, only a tendril is sent, and the event stays uncancelled so
        // placement goes ahead.
        if (player.m_21120_(event.getHand()).m_41720_() instanceof BlockItem) {
            sendRoamingTendril(player, event.getHitVec().m_82450_(), 90, 300);
            return;
        }
        RoamingAnchor existing = ROAMING_ANCHORS.get(player.m_20148_());
        if (existing != null) {
            // Clicking the block already anchored to just consumes the click. Another valid
            // surface moves the anchor. Any other block is ignored without a tendril while
            // anchored.
            if (existing.block().equals(event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            } else {
                BlockState state = event.getLevel().m_8055_(event.getPos());
                if (isRoamingAnchorSurface(state, event.getLevel(), event.getPos())) {
                    attachRoamingAnchor(player, event);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                }
            }
            return;
        }
        BlockState state = event.getLevel().m_8055_(event.getPos());
        if (isRoamingAnchorSurface(state, event.getLevel(), event.getPos())) {
            attachRoamingAnchor(player, event);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // A non-anchor click records its target with a 5-tick deadline before the tendril is sent.
        if (ROAMING_MODES.contains(player.m_20148_())) {
            ROAMING_INTERACTION_TARGETS.put(player.m_20148_(), event.getPos().m_7949_());
        }
        if (ROAMING_MODES.contains(player.m_20148_())) {
            ROAMING_INTERACTION_DEADLINES.put(player.m_20148_(), player.m_20194_().m_129921_() + 5L);
        }
        sendRoamingTendril(player, event.getPos(), 180, 350);
    }

    private static void attachRoamingAnchor(ServerPlayer player, PlayerInteractEvent.RightClickBlock event) {
        // No anchor is created while a grab is held, even though the caller still cancels the
        // click.
        if (ROAMING_GRABS.containsKey(player.m_20148_())) return;
        Vec3 point = event.getHitVec().m_82450_();
        Vec3 normal = Vec3.m_82528_(event.getFace().m_122436_());
        // The anchor starts with length 2.0 and the current tick. Any pending interaction target
        // and deadline are dropped because the anchor replaces them.
        ROAMING_ANCHORS.put(player.m_20148_(), new RoamingAnchor(event.getLevel().m_46472_(), event.getPos().m_7949_(), point, normal, 2.0, player.m_20194_().m_129921_()));
        ROAMING_INTERACTION_TARGETS.remove(player.m_20148_());
        ROAMING_INTERACTION_DEADLINES.remove(player.m_20148_());
        ROAMING_LATCHED_TENDRILS.add(player.m_20148_());
        sendRoamingTendril(player, point, 180, -1);
        sendAnchorHostState(player, true);
    }

    private static void releaseRoamingAnchor(ServerPlayer controller) {
        // The removal also acts as the guard: nothing else happens unless an anchor existed.
        if (ROAMING_ANCHORS.remove(controller.m_20148_()) == null) return;
        ROAMING_LATCHED_TENDRILS.remove(controller.m_20148_());
        ROAMING_INTERACTION_TARGETS.remove(controller.m_20148_());
        ROAMING_INTERACTION_DEADLINES.remove(controller.m_20148_());
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        clearRoamingTendril(controller, host);
        sendAnchorHostState(controller, false);
        // The host player's fall distance is reset so that dropping from the anchor does not build
        // on the distance fallen while hanging.
        if (host instanceof ServerPlayer hostPlayer) hostPlayer.f_19789_ = 0.0F;
    }

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {
    }

    private record BellWeaknessState(int rings, BlockPos bell, long expiresAtTick) {
    }

    private record RejoinMorphRecovery(ResourceLocation morphId, long readyTick, int repairsRemaining) {
    }

    private record AdaptiveUnlock(UUID hostId, Set<ResourceLocation> powerIds, long readyTick) {
    }

    private record RoamingAnchor(ResourceKey<Level> dimension, BlockPos block, Vec3 point, Vec3 normal, double length, long createdTick) {
    }
}
