package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by controller id; each Bond stores its host id, so finding a controller from a host
     * means scanning the values.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> FULL_HALF_FACE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> PARACHUTE_CONTROLLERS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> HOST_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_STARTED = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_LAST_CLICKS = new HashMap<>();
    private static final Map<UUID, Integer> HOST_RESISTANCE_PEAKS = new HashMap<>();
    private static final Map<UUID, Long> HOST_CONTROL_TAKEOVERS = new HashMap<>();
    private static final Map<UUID, Long> HOST_RESISTANCE_HALF_ENDS = new HashMap<>();
    private static final Map<UUID, Long> HOST_SWITCH_HAND_UNTIL = new HashMap<>();
    private static final Map<String, Long> EVOKER_SPELL_COOLDOWNS = new HashMap<>();
    private static SimpleChannel channel;

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable, boolean hadNoGravity,
            boolean hadNoPhysics, ResourceLocation morphId, ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension, Vec3 originalPosition, float originalYaw, float originalPitch) {}

    public record ParachuteTogglePacket() {
        static void encode(ParachuteTogglePacket packet, FriendlyByteBuf buffer) {}

        static ParachuteTogglePacket decode(FriendlyByteBuf buffer) {
            return new ParachuteTogglePacket();
        }

        /**
         * The toggle runs through enqueueWork, so it happens on the main server thread. A packet
         * with no sender is still marked handled but does nothing.
         */
        static void handle(ParachuteTogglePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> toggleParachute(sender));
            context.setPacketHandled(true);
        }
    }

    public record ParachuteStatePacket(int hostId, boolean deploying, int color) {
        /**
         * Field order here must match decode exactly.
         */
        static void encode(ParachuteStatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.hostId);
            buffer.writeBoolean(packet.deploying);
            buffer.writeInt(packet.color);
        }

        static ParachuteStatePacket decode(FriendlyByteBuf buffer) {
            return new ParachuteStatePacket(buffer.readInt(), buffer.readBoolean(), buffer.readInt());
        }

        static void handle(ParachuteStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setParachuteState(packet.hostId, packet.deploying, packet.color));
            context.setPacketHandled(true);
        }
    }

    public record HostResistanceStatePacket(int amount, boolean takeover, boolean reset) {
        static void encode(HostResistanceStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.amount); buffer.writeBoolean(packet.takeover); buffer.writeBoolean(packet.reset);
        }

        static HostResistanceStatePacket decode(FriendlyByteBuf buffer) {
            return new HostResistanceStatePacket(buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
        }

        static void handle(HostResistanceStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setHostResistance(packet.amount, packet.takeover, packet.reset));
            context.setPacketHandled(true);
        }
    }

    public record HostSwitchWindowPacket(int hostEntityId, boolean active, String slug, int color) {
        static void encode(HostSwitchWindowPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.hostEntityId); buffer.writeBoolean(packet.active); buffer.m_130070_(packet.slug); buffer.writeInt(packet.color);
        }

        static HostSwitchWindowPacket decode(FriendlyByteBuf buffer) {
            return new HostSwitchWindowPacket(buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(64), buffer.readInt());
        }

        static void handle(HostSwitchWindowPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setHostSwitchWindow(packet.hostEntityId, packet.active, packet.slug, packet.color));
            context.setPacketHandled(true);
        }
    }

    /**
     * First checks whether the clicker is a host. Any bond whose controller is no longer found is
     * dropped, and the search goes on.
     */
    private static void receiveHostResistanceClick(ServerPlayer sender) {
        // Iterates over a copy so BONDS can change inside the loop without breaking the iteration.
        for (Map.Entry<UUID, Bond> entry : new ArrayList<>(BONDS.entrySet())) {
            if (!entry.getValue().hostId().equals(sender.m_20148_())) continue;
            ServerPlayer controller = sender.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (controller != null) {
                acceptHostResistanceClick(controller, sender);
                return;
            }
            removeBondAndState(entry.getKey());
        }
        // If the clicker is not a host, it is treated as a controller, and the click counts only
        // when its host is a player.
        Bond bond = BONDS.get(sender.m_20148_());
        Entity entity = bond == null ? null : find(sender.m_20194_(), bond.hostId());
        if (entity instanceof ServerPlayer host) acceptHostResistanceClick(sender, host);
    }

    /**
     * A click is ignored unless the host is a full symbiote host and no forced half-face, cooldown
     * or takeover window is running.
     */
    private static void acceptHostResistanceClick(ServerPlayer controller, ServerPlayer host) {
        if (!FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) return;
        long now = host.m_20194_().m_129921_();
        if (HOST_RESISTANCE_HALF_ENDS.getOrDefault(controller.m_20148_(), 0L) > now) return;
        if (HOST_RESISTANCE_COOLDOWNS.getOrDefault(controller.m_20148_(), 0L) > now
                || HOST_CONTROL_TAKEOVERS.getOrDefault(controller.m_20148_(), 0L) > now) return;
        // With no earlier click, the default makes the interval 6 ticks, so the first click gains
        // 1.
        long previousClick = HOST_RESISTANCE_LAST_CLICKS.getOrDefault(controller.m_20148_(), now - 6L);
        long interval = now - previousClick;
        // Clicks less than 2 ticks apart are dropped without updating the last-click time.
        if (interval < 2L) return;
        HOST_RESISTANCE_LAST_CLICKS.put(controller.m_20148_(), now);
        HOST_RESISTANCE_STARTED.computeIfAbsent(controller.m_20148_(), ignored -> now);

        // Faster clicking gains more; past half the gain is capped.
        int paceGain = interval <= 3L ? 3 : interval <= 5L ? 2 : 1;
        int current = HOST_RESISTANCE.getOrDefault(controller.m_20148_(), 0);
        // Example: at 48, an interval of 3 gives +3 and reaches 51. From there the same pace gives
        // +2, and 99 + 2 is clamped to 100.
        int gain = current >= 50 ? Math.min(2, paceGain) : paceGain;
        int amount = Math.min(100, current + gain);
        HOST_RESISTANCE.put(controller.m_20148_(), amount);
        // The peak only ever rises during an attempt.
        HOST_RESISTANCE_PEAKS.merge(controller.m_20148_(), amount, Math::max);
        // Only the host gets progress updates; the controller is told only on reset.
        syncResistance(host, controller, amount, false, false);
    }

    /**
     * Clears every per-attempt entry first, so the next attempt starts from zero.
     */
    private static void resolveHostResistance(ServerPlayer controller, ServerPlayer host,
                                              int amount, long now) {
        HOST_RESISTANCE.remove(controller.m_20148_());
        HOST_RESISTANCE_STARTED.remove(controller.m_20148_());
        HOST_RESISTANCE_LAST_CLICKS.remove(controller.m_20148_());
        HOST_RESISTANCE_PEAKS.remove(controller.m_20148_());
        // Reaching 100 reverts the full body and blocks new clicks for 60 ticks. Any lower amount
        // forces half-face for 60 ticks and reports 50, whatever the real amount was.
        if (amount >= 100) {
            HOST_RESISTANCE_COOLDOWNS.put(controller.m_20148_(), now + 60L);
            beginFullBodyRevert(controller, host);
            syncResistance(host, controller, 100, false, true);
            return;
        }
        forceResistanceHalfFace(controller, host, now + 60L);
        syncResistance(host, controller, 50, false, true);
    }

    private static void forceResistanceHalfFace(ServerPlayer controller, ServerPlayer host,
                                                long endsAt) {
        // Without a bond, no half-face state is recorded at all.
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null) return;
        FULL_HALF_FACE_CONTROLLERS.add(controller.m_20148_());
        HOST_RESISTANCE_HALF_ENDS.put(controller.m_20148_(), endsAt);
        // Strips only a trailing "_symbiote" from the path, e.g. "red_symbiote" becomes "red". A
        // missing morph falls back to "venom".
        String slug = bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HalfFaceStatePacket packet = new HalfFaceStatePacket(
                controller.m_19879_(), host.m_19879_(), true, slug);
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller), packet);
        channel.send(PacketDistributor.PLAYER.with(() -> host), packet);
    }

    /**
     * The host is always told; the controller is told only when reset is true.
     */
    private static void syncResistance(ServerPlayer host, ServerPlayer controller, int amount,
                                       boolean takeover, boolean reset) {
        channel.send(PacketDistributor.PLAYER.with(() -> host),
                new HostResistanceStatePacket(amount, takeover, reset));
        if (reset)
            channel.send(PacketDistributor.PLAYER.with(() -> controller),
                    new HostResistanceStatePacket(amount, takeover, reset));
    }

    private static void toggleHostSwitchHand(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        long now = controller.m_20194_().m_129921_();
        // A non-null removal means the hand was armed, so this press cancels it.
        if (HOST_SWITCH_HAND_UNTIL.remove(controller.m_20148_()) != null) {
            sendHostSwitchWindow(controller, host, false);
            controller.m_213846_(Component.m_237113_("Host Switch Hand cancelled."));
        } else {
            // 100 ticks is the 5 seconds given in the message, at 20 ticks per second.
            HOST_SWITCH_HAND_UNTIL.put(controller.m_20148_(), now + 100L);
            sendHostSwitchWindow(controller, host, true);
            controller.m_213846_(Component.m_237113_(
                    "Host Switch Hand armed for 5 seconds. Your host must right-click the new host."));
        }
    }

    private static void switchHost(ServerPlayer controller, int targetId) {
        // Removing the expiry first makes the window single-use, so even a rejected target uses it
        // up. An expiry equal to the current tick still counts.
        Long expiry = HOST_SWITCH_HAND_UNTIL.remove(controller.m_20148_());
        if (expiry == null || expiry < controller.m_20194_().m_129921_()) return;
        Entity target = controller.m_284548_().m_6815_(targetId);
        Bond oldBond = BONDS.get(controller.m_20148_());
        Entity oldHost = oldBond == null ? null : find(controller.m_20194_(), oldBond.hostId());
        // A null target fails isHostSwitchTarget, since instanceof is false for null.
        if (target == controller || oldHost == null || !isHostSwitchTarget(target)
                || oldHost.m_20280_(target) > 64.0 || isSymbioteBondParticipant(target)) {
            controller.m_213846_(Component.m_237113_("That is not a valid host.").m_130940_(ChatFormatting.RED));
            return;
        }
        // Closes the window while the bond still exists, because sendHostSwitchWindow reads the
        // bond's morph for the slug and colour.
        if (oldHost instanceof ServerPlayer playerHost) sendHostSwitchWindow(controller, playerHost, false);
        // If unbinding fails, the switch stops here with the window already closed.
        if (!unbond(controller, false)) return;
        // Re-bonds by running the normal interaction handler with a built interact event.
        interact(new PlayerInteractEvent.EntityInteract(controller, InteractionHand.MAIN_HAND, target));
    }

    private static void sendHostSwitchWindow(ServerPlayer controller, ServerPlayer host, boolean active) {
        Bond bond = BONDS.get(controller.m_20148_());
        String slug = bond == null || bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        HostSwitchWindowPacket packet = new HostSwitchWindowPacket(host.m_19879_(), active, slug, Symbioses.colorOfSlug(slug));
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), packet);
        channel.send(PacketDistributor.PLAYER.with(() -> host), packet);
    }

    private static boolean isHostSwitchTarget(Entity entity) {
        return entity instanceof ServerPlayer || entity instanceof Villager || entity instanceof Pillager
                || entity instanceof Vindicator || entity instanceof Evoker || entity instanceof Horse;
    }

    /**
     * Does nothing while the channel is unset.
     */
    public static void sendParachuteToggle() { if (channel != null) sendToServerSafely(new ParachuteTogglePacket()); }

    private static void toggleParachute(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        if (bond == null) return;
        Entity host = find(controller.m_20194_(), bond.hostId());
        if (!(host instanceof LivingEntity) || !host.m_6084_()) return;
        // A successful removal means the parachute was out, so this call retracts it.
        boolean deploying = !PARACHUTE_CONTROLLERS.remove(controller.m_20148_());
        if (deploying) PARACHUTE_CONTROLLERS.add(controller.m_20148_());
        String slug = bond.morphId() == null ? "venom" :
                bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        // Venom uses a fixed near-black colour instead of its slug colour.
        int color = "venom".equals(slug) ? 0x050505 : Symbioses.colorOfSlug(slug);
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host),
                new ParachuteStatePacket(host.m_19879_(), deploying, color));
        // A player host is also sent the state directly.
        if (host instanceof ServerPlayer serverPlayer) {
            channel.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new ParachuteStatePacket(host.m_19879_(), deploying, color));
        }
    }

    private static void toggleHalfFace(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Half-face can be toggled only for full symbiote hosts, and not while a forced half-face
        // from resistance is running.
        if (bond == null || !FULL_SYMBIOTE_HOSTS.contains(bond.hostId()) ||
                HOST_RESISTANCE_HALF_ENDS.getOrDefault(controller.m_20148_(), 0L)
                        > controller.m_20194_().m_129921_()) return;
        Entity host = find(controller.m_20194_(), bond.hostId());
        if (host == null) return;
        boolean active;
        if (FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_())) active = false;
        else { FULL_HALF_FACE_CONTROLLERS.add(controller.m_20148_()); active = true; }
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), active,
                        bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
        if (host instanceof ServerPlayer hostPlayer)
            channel.send(PacketDistributor.PLAYER.with(() -> hostPlayer),
                    new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), active,
                            bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
    }

    private static void clearHalfFace(ServerPlayer controller, Entity host) {
        // Sends nothing unless half-face was active. A missing host is sent as id -1.
        if (!FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_())) return;
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                new HalfFaceStatePacket(controller.m_19879_(), host == null ? -1 : host.m_19879_(), false, "venom"));
    }

    /**
     * Players who start tracking a controller after half-face was enabled missed the broadcast, so
     * they get the current state here.
     */
    @SubscribeEvent
    public static void syncHalfFaceTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer controller)
                || !FULL_HALF_FACE_CONTROLLERS.contains(controller.m_20148_())) return;
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        if (host == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> observer),
                new HalfFaceStatePacket(controller.m_19879_(), host.m_19879_(), true,
                        bond.morphId() == null ? "venom" : bond.morphId().m_135815_().replaceFirst("_symbiote$", "")));
    }

    public static void sendEvokerAbility(int ability) { if (channel != null) sendToServerSafely(new EvokerAbilityPacket(ability)); }

    private static void castEvokerAbility(ServerPlayer controller, int ability) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Evoker spells need a bond to a living Evoker host with no head mode and no full symbiote
        // host.
        if (bond == null || HEAD_MODES.containsKey(controller.m_20148_()) ||
                FULL_SYMBIOTE_HOSTS.contains(bond.hostId()) ||
                !(find(controller.m_20194_(), bond.hostId()) instanceof Evoker evoker) || !evoker.m_6084_()) return;
        long now = controller.m_20194_().m_129921_();
        // Each controller has a separate cooldown for each ability.
        String cooldownKey = controller.m_20148_() + ":" + ability;
        // The sentinel is negative, so the previous >= 0 check lets a first cast through at once.
        long previous = EVOKER_SPELL_COOLDOWNS.getOrDefault(cooldownKey, -4611686018427387904L);
        // Only abilities 2 and 3 exist. Ability 2 waits 200 ticks between casts and ability 3
        // waits 100.
        if (ability != 2 && ability != 3) return;
        int cooldown = ability == 2 ? 200 : 100;
        if (previous >= 0 && now - previous < cooldown) return;
        // The cooldown is stamped before spawning, so a failed spawn still uses it.
        EVOKER_SPELL_COOLDOWNS.put(cooldownKey, now);
        ServerLevel level = (ServerLevel) evoker.m_9236_();
        if (ability == 2) {
            // Three vexes sit 120 degrees apart on a 1.5-block circle one block above the evoker.
            // At yaw 0 they are at 0, 120 and 240 degrees.
            for (int index = 0; index < 3; index++) {
                Vex vex = EntityType.f_20491_.m_20615_(level);
                // A vex that fails to create is skipped without retrying.
                if (vex == null) continue;
                double angle = Math.toRadians(evoker.m_146908_() + index * 120.0F);
                vex.m_7678_(evoker.m_20185_() + Math.cos(angle) * 1.5,
                        evoker.m_20186_() + 1.0, evoker.m_20189_() + Math.sin(angle) * 1.5,
                        evoker.m_146908_(), 0.0F);
                vex.m_33994_(evoker); vex.m_34033_(evoker.m_20183_()); vex.m_33987_(600);
                level.m_7967_(vex);
            }
            level.m_5594_(null, evoker.m_20183_(), SoundEvents.f_11868_, SoundSource.HOSTILE, 1.0F, 1.0F);
        } else {
            double angle = Math.toRadians(evoker.m_146908_());
            // Eight fangs run in a line along the facing direction, 1.25 blocks apart, from 1.25
            // to 10 blocks out. Their last constructor argument runs 2, 4 … 16, so each fang
            // starts later the farther out it is.
            for (int index = 1; index <= 8; index++) {
                double x = evoker.m_20185_() - Math.sin(angle) * index * 1.25;
                double z = evoker.m_20189_() + Math.cos(angle) * index * 1.25;
                level.m_7967_(new EvokerFangs(level, x,
                        evoker.m_20186_(), z, (float) angle, index * 2, evoker));
            }
            level.m_5594_(null, evoker.m_20183_(), SoundEvents.f_11867_, SoundSource.HOSTILE, 1.0F, 1.0F);
        }
    }

    private static void restoreRoamingFlight(ServerPlayer player) {
        // The backup is removed as it is read, so flight is restored only once. Without a backup
        // nothing changes.
        FlightBackup backup = ROAMING_FLIGHT_BACKUPS.remove(player.m_20148_());
        if (backup == null) return;
        player.m_150110_().f_35936_ = backup.mayfly;
        player.m_150110_().f_35935_ = backup.flying;
        player.m_6885_();
    }

    public static VoiceRoute voiceRoute(UUID speakerId) {
        return VOICE_ROUTES.get(speakerId);
    }

    /**
     * Evolution ticks carry on only with the same saved host. A different or missing host resets
     * them to 0. The last-tick stamp is updated in every case.
     */
    private static void beginSymbioteEvolution(ServerPlayer symbiote, UUID hostId) {
        CompoundTag data = symbiote.getPersistentData();
        UUID savedHost = data.m_128403_("SymbiosesEvolutionHost")
                ? data.m_128342_("SymbiosesEvolutionHost") : null;
        if (!hostId.equals(savedHost)) {
            data.m_128362_("SymbiosesEvolutionHost", hostId);
            data.m_128356_("SymbiosesEvolutionTicks", 0L);
        }
        data.m_128356_("SymbiosesEvolutionLastTick", symbiote.m_284548_().m_46467_());
    }
}
