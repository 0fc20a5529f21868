package com.elroza.symbioses;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Active bonds keyed by the bonded player's UUID. It is a plain HashMap, so it is only touched
     * from work queued onto the server thread.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_TENDRIL_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, ListTag> PRIVATE_CURIOS_BACKUPS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_LANTERN_RING_BACKUPS = new HashMap<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_HOST_LANTERN_RING_BACKUPS = new HashMap<>();
    private static final Map<UUID, Long> HEAD_CHOMP_WINDOWS = new HashMap<>();
    private static final Map<UUID, Long> HEAD_CHOMP_COOLDOWNS = new HashMap<>();
    /**
     * Players who currently have head coverage turned on for their host. Membership is the only
     * state. Entries are looked up through BONDS to find the covered host.
     */
    private static final Set<UUID> HEAD_COVERAGE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static SimpleChannel channel;

    public record AttackAnimationPacket() {
        static void encode(AttackAnimationPacket message, FriendlyByteBuf buffer) { }
        static AttackAnimationPacket decode(FriendlyByteBuf buffer) { return new AttackAnimationPacket(); }
        /**
         * Server-to-client packet with no payload. It only signals the client, and the handler
         * never reads a sender.
         */
        static void handle(AttackAnimationPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.serverConfirmedAttack());
            ctx.setPacketHandled(true);
        }
    }

    public record BodyStatePacket(double x, double y, double z, float yaw, float pitch) {
        static void encode(BodyStatePacket message, FriendlyByteBuf buffer) {
            // Write order must match the read order in decode: three doubles, then yaw, then
            // pitch.
            buffer.writeDouble(message.x);
            buffer.writeDouble(message.y);
            buffer.writeDouble(message.z);
            buffer.writeFloat(message.yaw);
            buffer.writeFloat(message.pitch);
        }
        static BodyStatePacket decode(FriendlyByteBuf buffer) {
            return new BodyStatePacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readFloat());
        }
        static void handle(BodyStatePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.applyPossessedBody(message.x, message.y, message.z, message.yaw, message.pitch));
            ctx.setPacketHandled(true);
        }
    }

    public record AnchorReleasePacket() {
        static void encode(AnchorReleasePacket message, FriendlyByteBuf buffer) { }
        static AnchorReleasePacket decode(FriendlyByteBuf buffer) { return new AnchorReleasePacket(); }
        /**
         * Client-to-server packet. Hand the work to the server thread, because the roaming maps
         * are not thread-safe.
         */
        static void handle(AnchorReleasePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) ctx.enqueueWork(() -> {
                // The client can send this at any time, so check again that the player is still
                // roaming and still has an anchor. A stale or repeated packet then does nothing.
                if (ROAMING_MODES.contains(player.m_20148_()) && ROAMING_ANCHORS.containsKey(player.m_20148_())) {
                    releaseRoamingAnchor(player);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record AnchorHostStatePacket(boolean anchored) {
        static void encode(AnchorHostStatePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.anchored);
        }
        static AnchorHostStatePacket decode(FriendlyByteBuf buffer) {
            return new AnchorHostStatePacket(buffer.readBoolean());
        }
        static void handle(AnchorHostStatePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHostAnchored(message.anchored));
            ctx.setPacketHandled(true);
        }
    }

    public record AdaptivePowerModePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.symbioteMode);
        }
        static AdaptivePowerModePacket decode(FriendlyByteBuf buffer) {
            return new AdaptivePowerModePacket(buffer.readBoolean());
        }
        static void handle(AdaptivePowerModePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) ctx.enqueueWork(() -> receiveAdaptivePowerMode(player, message.symbioteMode));
            ctx.setPacketHandled(true);
        }
    }

    public record AdaptivePowerModeStatePacket(boolean symbioteMode) {
        static void encode(AdaptivePowerModeStatePacket message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.symbioteMode);
        }
        static AdaptivePowerModeStatePacket decode(FriendlyByteBuf buffer) {
            return new AdaptivePowerModeStatePacket(buffer.readBoolean());
        }
        static void handle(AdaptivePowerModeStatePacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setAdaptiveSymbiotePowerMode(message.symbioteMode));
            ctx.setPacketHandled(true);
        }
    }

    public record AbilityVisualPacket(int entityId, ResourceLocation powerId, String abilityId, boolean unlocked,
            boolean enabled, int maxCooldown, int cooldown, int maxActivationTimer, int activationTimer) {
        static void encode(AbilityVisualPacket message, FriendlyByteBuf buffer) {
            // Field order here must match decode exactly, or every later field is read out of
            // alignment.
            buffer.m_130130_(message.entityId);
            buffer.m_130085_(message.powerId);
            buffer.m_130070_(message.abilityId);
            buffer.writeBoolean(message.unlocked);
            buffer.writeBoolean(message.enabled);
            buffer.m_130130_(message.maxCooldown);
            buffer.m_130130_(message.cooldown);
            buffer.m_130130_(message.maxActivationTimer);
            buffer.m_130130_(message.activationTimer);
        }
        static AbilityVisualPacket decode(FriendlyByteBuf buffer) {
            return new AbilityVisualPacket(buffer.m_130242_(), buffer.m_130281_(), buffer.m_130277_(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }
        static void handle(AbilityVisualPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The packet can arrive while no client level is loaded. Drop it instead of
                // failing.
                if (minecraft.f_91073_ == null) return;
                Entity entity = minecraft.f_91073_.m_6815_(message.entityId);
                // The id may point at an entity that has unloaded or is not living. Ignore the
                // update in that case.
                if (!(entity instanceof LivingEntity living)) return;
                AbilityInstance instance = AbilityUtil.getInstance(living, message.powerId, message.abilityId);
                // The lookup gives null when this entity does not have that power or ability, so
                // the state is simply not applied.
                if (instance != null) instance.setClientState(living, instance.getHolder(), message.unlocked, message.enabled, message.maxCooldown, message.cooldown, message.maxActivationTimer, message.activationTimer);
            });
            ctx.setPacketHandled(true);
        }
    }

    public record HeadChompPacket() {
        static void encode(HeadChompPacket message, FriendlyByteBuf buffer) {
        }
        static HeadChompPacket decode(FriendlyByteBuf buffer) {
            return new HeadChompPacket();
        }
        static void handle(HeadChompPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> armHeadChomp(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    private static void armHeadChomp(ServerPlayer player) {
        if (!canUseHeadChomp(player)) {
            // Only bonded players are told why the chomp failed. Unbonded senders are ignored
            // without a message.
            if (BONDS.containsKey(player.m_20148_())) {
                player.m_5661_(Component.m_237113_("Head Chomp requires Suit Up.").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        long now = player.m_20194_().m_129921_();
        // A player who has never armed gets Long.MIN_VALUE, so the first use is always ready.
        long readyAt = HEAD_CHOMP_COOLDOWNS.getOrDefault(player.m_20148_(), Long.MIN_VALUE);
        // Example: 21 ticks left gives (21 + 19) / 20 = 2s, and 1 tick left gives 1s.
        if (now < readyAt) {
            // Remaining ticks rounded up to whole seconds
            long seconds = Math.max(1L, (readyAt - now + 19L) / 20L);
            player.m_5661_(Component.m_237113_("Head Chomp recharging: " + seconds + "s").m_130940_(ChatFormatting.RED), true);
            return;
        }

        // The bite window and the cooldown both end 100 ticks from now. The chomp can be re-armed
        // on the same tick the window closes.
        HEAD_CHOMP_WINDOWS.put(player.m_20148_(), now + 100L);
        HEAD_CHOMP_COOLDOWNS.put(player.m_20148_(), now + 100L);
        player.m_5661_(Component.m_237113_("Head Chomp Armed").m_130940_(ChatFormatting.DARK_RED), true);
    }

    private static boolean canUseHeadChomp(ServerPlayer player) {
        return BONDS.containsKey(player.m_20148_()) && isFsangSymbioteSuitActive(player);
    }

    /**
     * Adds 5 to the stored value, clamped to the range 0..10. For example, 7 becomes 10 and -3
     * becomes 5.
     */
    private static void rewardHeadChomp(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int phenethylamine = Math.min(10, Math.max(0, data.m_128451_("SymbiosesPhenethylamine")) + 5);
        data.m_128405_("SymbiosesPhenethylamine", phenethylamine);
        sendPhenethylamine(player, phenethylamine, true);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 1.0F, 0.8F);

        Bond bond = BONDS.get(player.m_20148_());
        // The counter and the sound are always applied. The timed effects need a bond whose host
        // resolves to a living entity.
        if (bond == null || !(find(player.m_20194_(), bond.hostId()) instanceof LivingEntity host)) return;
        // 20 * 180 = 3600 ticks, which is 180 seconds at 20 ticks per second. Player and host get
        // the same pair of effects.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 20 * 180, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 20 * 180, 0, false, true, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 20 * 180, 0, false, true, true));
        host.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 20 * 180, 0, false, true, true));
    }

    public record HeadCoverageTogglePacket() {
        static void encode(HeadCoverageTogglePacket packet, FriendlyByteBuf buffer) { }
        static HeadCoverageTogglePacket decode(FriendlyByteBuf buffer) { return new HeadCoverageTogglePacket(); }
        static void handle(HeadCoverageTogglePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) ctx.enqueueWork(() -> toggleHeadCoverage(player));
            ctx.setPacketHandled(true);
        }
    }

    public record HeadCoverageStatePacket(int hostEntityId, boolean active, String slug, int color) {
        static void encode(HeadCoverageStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.hostEntityId);
            buffer.writeBoolean(packet.active);
            buffer.m_130070_(packet.slug);
            buffer.writeInt(packet.color);
        }
        static HeadCoverageStatePacket decode(FriendlyByteBuf buffer) {
            return new HeadCoverageStatePacket(buffer.readInt(), buffer.readBoolean(), buffer.m_130277_(), buffer.readInt());
        }
        static void handle(HeadCoverageStatePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> SymbiosesClient.setHeadCoverage(packet.hostEntityId, packet.active, packet.slug, packet.color));
            ctx.setPacketHandled(true);
        }
    }

    public static void sendHeadCoverageToggle() {
        sendToServerSafely(new HeadCoverageTogglePacket());
    }

    // Head coverage is only available while bonded, not suited up and not in another control mode
    private static void toggleHeadCoverage(ServerPlayer player) {
        Bond bond = BONDS.get(player.m_20148_());
        if (bond == null || isFsangSymbioteSuitActive(player)
                || HEAD_MODES.containsKey(player.m_20148_())
                || ROAMING_MODES.contains(player.m_20148_())
                || FULL_TENDRIL_MODES.contains(player.m_20148_())) return;
        Entity rawHost = find(player.m_20194_(), bond.hostId());
        if (!(rawHost instanceof LivingEntity host) || !host.m_6084_()) return;
        // remove() returns true when coverage was on. This flips the state, and the UUID is
        // re-added only when turning it on.
        boolean active = !HEAD_COVERAGE_CONTROLLERS.remove(player.m_20148_());
        if (active) HEAD_COVERAGE_CONTROLLERS.add(player.m_20148_());
        // A null morph falls back to "venom". Otherwise one trailing "_symbiote" is stripped, for
        // example "foo_symbiote" becomes "foo".
        String slug = bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HeadCoverageStatePacket state = new HeadCoverageStatePacket(host.m_19879_(), active, slug, Symbioses.colorOfSlug(slug));
        // Send to everyone tracking the host, then to the controlling player separately. That
        // player may not be among the host's trackers.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), state);
        channel.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    /**
     * This scans every bond on each call. It runs for every effect application and every player
     * tick, so cost grows with the number of bonds.
     */
    private static boolean hostHasHeadCoverage(UUID hostId) {
        return BONDS.entrySet().stream().anyMatch(entry -> entry.getValue().hostId().equals(hostId)
                && HEAD_COVERAGE_CONTROLLERS.contains(entry.getKey()));
    }

    @SubscribeEvent
    public static void protectCoveredHostHead(MobEffectEvent.Applicable event) {
        // The host UUID is compared against bond hosts, not against the controlling players.
        if (event.getEntity().m_9236_().f_46443_ || !hostHasHeadCoverage(event.getEntity().m_20148_())) return;
        // Only HARMFUL effects are refused. Beneficial and neutral effects still apply to a
        // covered host.
        if (event.getEffectInstance().m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void protectCoveredHostAir(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, so the value set below is what stands after this player's
        // tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_ || !hostHasHeadCoverage(event.player.m_20148_())) return;
        event.player.m_20301_(event.player.m_6062_());
    }

    public record HostHealPacket() {
        static void encode(HostHealPacket packet, FriendlyByteBuf buffer) {
        }
        static HostHealPacket decode(FriendlyByteBuf buffer) {
            return new HostHealPacket();
        }
        static void handle(HostHealPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ctx.enqueueWork(() -> healHost(player));
            }
            ctx.setPacketHandled(true);
        }
    }

    public static void sendHostHeal() {
        // Before the channel is set up, the request is dropped rather than sent.
        if (channel != null) sendToServerSafely(new HostHealPacket());
    }

    public static void sendNativeClimbInput(boolean up, boolean down, boolean forward, boolean back, boolean left, boolean right) {
        if (channel != null) {
            sendToServerSafely(new NativeClimbInputPacket(up, down, forward, back, left, right));
        }
    }

    public static void sendHeadChomp() {
        if (channel != null) sendToServerSafely(new HeadChompPacket());
    }

    private static void loadPrivateCuriosSnapshot(ListTag snapshot, ICuriosItemHandler target) {
        target.loadInventory(snapshot.m_6426_());
    }

    private static void savePrivateCuriosSnapshot(ServerPlayer player, ICuriosItemHandler target) {
        ListTag snapshot = target.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        // The map copy is in memory only. The copy in persistent data is stored with the player,
        // so the backup is still there after a reload.
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void backupPrivateCuriosSnapshot(ServerPlayer player, ICuriosItemHandler source) {
        ListTag snapshot = source.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void saveShapeCuriosSnapshot(ServerPlayer player, ICuriosItemHandler source) {
        ListTag snapshot = source.saveInventory(true).m_6426_();
        PRIVATE_CURIOS_BACKUPS.put(player.m_20148_(), snapshot);
        player.getPersistentData().m_128365_("SymbiosesCuriosBackup", snapshot.m_6426_());
    }

    private static void restoreHostLanternRingSlots(CompoundTag snapshot, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> {
            // Deserialize and update only when the stored slots differ from the current ones. This
            // avoids a needless update call every time it runs.
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    private static void backupHostLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> ADAPTIVE_HOST_LANTERN_RING_BACKUPS.put(
                player.m_20148_(), handler.serializeNBT().m_6426_()));
    }

    private static void restoreLanternRingSlots(CompoundTag snapshot, ICuriosItemHandler target) {
        target.getStacksHandler("lantern_rings").ifPresent(handler -> {
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    /**
     * Copies the lantern ring slots from another Curios inventory onto this player's own. Nothing
     * happens unless both sides have that slot type.
     */
    private static void mirrorLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> CuriosApi.getCuriosInventory(player)
                .ifPresent(target -> copyLanternRingSlots(handler, target)));
    }

    private static void copyLanternRingSlots(ICurioStacksHandler source, ICuriosItemHandler target) {
        target.getStacksHandler("lantern_rings").ifPresent(handler -> {
            CompoundTag snapshot = source.serializeNBT();
            // Same check as the restores: the target is rewritten and updated only when its
            // contents differ from the source.
            if (!snapshot.equals(handler.serializeNBT())) {
                handler.deserializeNBT(snapshot.m_6426_());
                handler.update();
            }
        });
    }

    private static void backupLanternRingSlots(ServerPlayer player, ICuriosItemHandler source) {
        source.getStacksHandler("lantern_rings").ifPresent(handler -> ADAPTIVE_LANTERN_RING_BACKUPS.put(
                player.m_20148_(), handler.serializeNBT().m_6426_()));
    }

    /**
     * Returns false when the handler has no "lantern_rings" slot type.
     */
    private static Boolean containsLanternRing(ICuriosItemHandler source) {
        return source.getStacksHandler("lantern_rings").map(handler -> {
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                ItemStack stack = handler.getStacks().getStackInSlot(slot);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                // Matches any item in that namespace whose path contains the text, not only one
                // exact id.
                if (id != null && id.m_135827_().equals("a_new_corps") && id.m_135815_().contains("greenlanternring")) return true;
            }
            return false;
        }).orElse(false);
    }

    /**
     * Per-bond record. It holds the host's id together with the flags, morph, held item,
     * dimension, position and rotation stored when the bond was made.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity, boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand, ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) { }
    private record AdaptiveUnlock(UUID hostId, Set<ResourceLocation> powerIds, long readyTick) { }

}
