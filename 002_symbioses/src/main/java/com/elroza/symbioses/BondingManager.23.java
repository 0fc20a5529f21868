package com.elroza.symbioses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    // Partial-form mode per controller (1 or 2); controllers without an entry are untransformed.
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    // Host speed/jump effects saved when a partial form starts, restored when it ends.
    private static final Map<UUID, PartialEffectBackup> PARTIAL_EFFECT_BACKUPS = new HashMap<>();
    private static final Map<UUID, RoamingAnchor> ROAMING_ANCHORS = new HashMap<>();
    private static final Map<UUID, UUID> ROAMING_GRABS = new HashMap<>();
    private static final Map<UUID, Long> ROAMING_GRAB_HEARTBEATS = new HashMap<>();
    private static final UUID PARTIAL_FORM_ARMOR_BONUS = UUID.fromString("bba5f681-6785-43fd-91e7-ea15dc74c2cc");
    private static final UUID PARTIAL_FORM_JUMP_BONUS = UUID.fromString("f35838bf-810e-475d-8ee0-f7b6c431957c");

    private static SimpleChannel channel;

    private record Bond(
            UUID hostId,
            boolean wasInvisible,
            boolean wasInvulnerable,
            boolean hadNoGravity,
            boolean hadNoPhysics,
            ResourceLocation morphId,
            ItemStack zombieMainHand,
            ResourceKey<Level> originalDimension,
            Vec3 originalPosition,
            float originalYaw,
            float originalPitch) {}

    public record AnchorReleasePacket() {
        static void encode(AnchorReleasePacket packet, FriendlyByteBuf buffer) {}
        static AnchorReleasePacket decode(FriendlyByteBuf buffer) { return new AnchorReleasePacket(); }
        static void handle(AnchorReleasePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // Queued work runs on the server thread. The plain HashMaps in this class are only
            // touched from there.
            if (sender != null) context.enqueueWork(() -> {
                // A release is ignored unless the sender is still roaming and still anchored, so
                // stale or repeated requests do nothing.
                if (ROAMING_MODES.contains(sender.m_20148_()) && ROAMING_ANCHORS.containsKey(sender.m_20148_()))
                    releaseRoamingAnchor(sender);
            });
            context.setPacketHandled(true);
        }
    }

    private record PartialEffectBackup(MobEffectInstance speed, MobEffectInstance jump) {}

    public record PartialFormStatePacket(int hostEntityId, int mode, String slug, int color) {
        static void encode(PartialFormStatePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.hostEntityId);
            // The mode goes out as one byte and is read back unsigned, so only 0 to 255
            // round-trip. Encode and decode must keep the same field order and the same 64 limit
            // on the slug.
            buffer.writeByte(packet.mode);
            buffer.m_130072_(packet.slug, 64);
            buffer.writeInt(packet.color);
        }
        static PartialFormStatePacket decode(FriendlyByteBuf buffer) {
            return new PartialFormStatePacket(
                    buffer.m_130242_(), buffer.readUnsignedByte(), buffer.m_130136_(64), buffer.readInt());
        }
        static void handle(PartialFormStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // This packet travels from server to client and carries no sender, so it is applied
            // without checks.
            context.enqueueWork(() -> SymbiosesClient.setPartialForm(packet.hostEntityId, packet.mode, packet.slug, packet.color));
            context.setPacketHandled(true);
        }
    }

    public record PartialFormTogglePacket() {
        static void encode(PartialFormTogglePacket packet, FriendlyByteBuf buffer) {}
        static PartialFormTogglePacket decode(FriendlyByteBuf buffer) { return new PartialFormTogglePacket(); }
        static void handle(PartialFormTogglePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> togglePartialForm(sender));
            context.setPacketHandled(true);
        }
    }

    public record RoamingGrabPacket(int entityId, boolean active) {
        static void encode(RoamingGrabPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            buffer.writeBoolean(packet.active);
        }

        static RoamingGrabPacket decode(FriendlyByteBuf buffer) {
            return new RoamingGrabPacket(buffer.m_130242_(), buffer.readBoolean());
        }

        static void handle(RoamingGrabPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> receiveRoamingGrab(sender, packet));
            context.setPacketHandled(true);
        }
    }

    private static void receiveRoamingGrab(ServerPlayer controller, RoamingGrabPacket packet) {
        // On release the held target is thrown and the tendril cleared. If nothing was held, the
        // release does nothing.
        if (!packet.active) {
            UUID held = ROAMING_GRABS.remove(controller.m_20148_());
            if (held != null) {
                Entity previousHeld = find(controller.m_20194_(), held);
                throwTendrilTarget(controller, previousHeld);
                ROAMING_GRAB_HEARTBEATS.remove(controller.m_20148_());
                Bond bond = BONDS.get(controller.m_20148_());
                clearRoamingTendril(controller, bond == null ? null : find(controller.m_20194_(), bond.hostId()));
            }
            return;
        }
        // Grabs are accepted only in roaming mode, and never while anchored.
        if (!ROAMING_MODES.contains(controller.m_20148_()) || ROAMING_ANCHORS.containsKey(controller.m_20148_())) return;
        Entity target = controller.m_9236_().m_6815_(packet.entityId);
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null
                ? null
                : find(controller.m_20194_(), bond.hostId());
        // Only living entities other than the host, the controller and dropped items,
        // within eight blocks, can be grabbed.
        if (target == null || !target.m_6084_() || target == host || target == controller
                || target instanceof ItemEntity || controller.m_20280_(target) > 64.0D) return;
        // Each controller holds at most one target. A new grab replaces the stored id without
        // throwing the previous one.
        ROAMING_GRABS.put(controller.m_20148_(), target.m_20148_());
        // The stored value is the server tick at which the grab started.
        ROAMING_GRAB_HEARTBEATS.put(
                controller.m_20148_(),
                (long) controller.m_20194_().m_129921_());
    }

    public static void sendRoamingGrab(int entityId, boolean active) {
        // These senders do nothing until the channel is set.
        if (channel != null) sendToServerSafely(new RoamingGrabPacket(entityId, active));
    }

    public static void sendRoamingHeldItem(boolean showing) {
        if (channel != null) sendToServerSafely(new RoamingHeldItemPacket(showing));
    }

    public static void sendAnchorReleaseRequest() {
        if (channel != null) sendToServerSafely(new AnchorReleasePacket());
    }

    public static void sendPartialFormToggle() {
        if (channel != null) sendToServerSafely(new PartialFormTogglePacket());
    }

    private static void togglePartialForm(ServerPlayer controller) {
        Bond localBond = BONDS.get(controller.m_20148_());
        // A partial form is refused in head mode, in roaming mode and while the host is a full
        // symbiote.
        if (localBond == null || HEAD_MODES.containsKey(controller.m_20148_()) || ROAMING_MODES.contains(controller.m_20148_()) || FULL_SYMBIOTE_HOSTS.contains(localBond.hostId())) return;
        Entity possessedHost = find(controller.m_20194_(), localBond.hostId());
        if (!(possessedHost instanceof LivingEntity host) || !host.m_6084_()) return;
        // A missing entry counts as mode 0.
        int oldMode = PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0);
        // Modes cycle 0 -> 1 -> 2 -> 0.
        int newMode = (oldMode + 1) % 3;
        // Both effects are read before removePartialBonuses runs below, because that call removes
        // the form's own speed effect.
        var speedBackup = host.m_21124_(MobEffects.f_19596_);
        var jumpBackup = host.m_21124_(MobEffects.f_19603_);
        // The backup is taken only when leaving mode 0, so going from 1 to 2 keeps the host's own
        // effects and does not overwrite them with the partial form's speed. Copies are stored so
        // later changes to the host's live instances do not alter the backup.
        if (oldMode == 0) PARTIAL_EFFECT_BACKUPS.put(controller.m_20148_(), new PartialEffectBackup(
                speedBackup == null ? null : new MobEffectInstance(speedBackup),
                jumpBackup == null ? null : new MobEffectInstance(jumpBackup)));
        // Bonuses are always cleared before the new mode is applied. This keeps a 1 -> 2 switch
        // from stacking, and it drops mode 2's jump and speed when the next mode has none.
        removePartialBonuses(host);
        if (newMode == 0) {
            PARTIAL_FORMS.remove(controller.m_20148_());
            restorePartialEffects(controller.m_20148_(), host);
        } else {
            PARTIAL_FORMS.put(controller.m_20148_(), newMode);
            applyPartialBonuses(host, newMode);
        }
        sendPartialFormState(controller, host, localBond, newMode);
    }

    private static void applyPartialBonuses(LivingEntity host, int mode) {
        AttributeInstance armor = host.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            // Any earlier modifier under the same fixed UUID is removed first, so repeated toggles
            // leave exactly one +3 armor modifier.
            armor.m_22120_(PARTIAL_FORM_ARMOR_BONUS);
            armor.m_22118_(new AttributeModifier(
                    PARTIAL_FORM_ARMOR_BONUS,
                    "Symbioses partial transformation armor",
                    3,
                    AttributeModifier.Operation.ADDITION));
        }
        if (mode == 2) {
            Attribute jumpPower = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "jump_power"));
            AttributeInstance jump = jumpPower == null ? null : host.m_21051_(jumpPower);
            if (jump != null) {
                jump.m_22120_(PARTIAL_FORM_JUMP_BONUS);
                jump.m_22118_(new AttributeModifier(
                        PARTIAL_FORM_JUMP_BONUS,
                        "Symbioses partial transformation jump",
                        2,
                        AttributeModifier.Operation.ADDITION));
            }
            // The existing speed effect is replaced by the form's marker instance: amplifier 3,
            // ambient, no particles, icon shown, lasting 1,000,000 ticks. removePartialBonuses
            // recognises it by amplifier 3 plus the ambient flag, so these values must stay in
            // step with that check.
            host.m_21195_(MobEffects.f_19596_);
            host.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 1_000_000, 3, true, false, true));
        }
    }

    private static void removePartialBonuses(LivingEntity host) {
        AttributeInstance armor = host.m_21051_(Attributes.f_22284_);
        if (armor != null) armor.m_22120_(PARTIAL_FORM_ARMOR_BONUS);
        Attribute jumpPower = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", "jump_power"));
        AttributeInstance jump = jumpPower == null ? null : host.m_21051_(jumpPower);
        if (jump != null) jump.m_22120_(PARTIAL_FORM_JUMP_BONUS);
        // Only the ambient amplifier-3 speed effect added by the partial form is removed.
        MobEffectInstance speed = host.m_21124_(MobEffects.f_19596_);
        // A speed effect with any other amplifier, or one that is not ambient, is left on the
        // host.
        if (speed != null && speed.m_19564_() == 3 && speed.m_19571_()) {
            host.m_21195_(MobEffects.f_19596_);
        }
    }

    private static void restorePartialEffects(UUID controllerId, LivingEntity host) {
        PartialEffectBackup backup = PARTIAL_EFFECT_BACKUPS.remove(controllerId);
        // There is no backup if the controller never left mode 0, and then nothing is restored.
        if (backup == null) return;
        // Both effects are cleared before the backed-up ones go back on. A backup holding null for
        // an effect leaves the host without that effect.
        host.m_21195_(MobEffects.f_19596_);
        host.m_21195_(MobEffects.f_19603_);
        if (backup.speed != null) host.m_7292_(new MobEffectInstance(backup.speed));
        if (backup.jump != null) host.m_7292_(new MobEffectInstance(backup.jump));
    }

    private static void clearPartialForm(UUID controllerId, LivingEntity host) {
        Integer old = PARTIAL_FORMS.remove(controllerId);
        // Only player hosts get bonuses removed and effects restored. For any other host the saved
        // backup is simply discarded.
        if (host instanceof ServerPlayer playerHost) {
            if (old != null) removePartialBonuses(playerHost);
            restorePartialEffects(controllerId, playerHost);
            Bond bond = BONDS.get(controllerId);
            ServerPlayer controller = playerHost.m_20194_().m_6846_()
                    .m_11259_(controllerId);
            if (bond != null && controller != null)
                sendPartialFormState(controller, playerHost, bond, 0);
        } else PARTIAL_EFFECT_BACKUPS.remove(controllerId);
    }

    /**
     * This returns the mode of the first controller found whose bond names this host, in the map's
     * iteration order. It returns 0 when no controller has a partial form on it.
     */
    private static int partialModeForHost(UUID hostId) {
        for (var entry : PARTIAL_FORMS.entrySet()) {
            Bond bond = BONDS.get(entry.getKey());
            if (bond != null && bond.hostId().equals(hostId)) return entry.getValue();
        }
        return 0;
    }

    private static void sendPartialFormState(
            ServerPlayer controller, Entity host, Bond bond, int mode
    ) {
        // The slug is the morph id text with one trailing "_symbiote" removed, so "red_symbiote"
        // becomes "red" and "red_symbiote_x" stays unchanged. With no morph id the slug is
        // "venom".
        String slug = bond.morphId() == null
                ? "venom"
                : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
        PartialFormStatePacket packet = new PartialFormStatePacket(
                host.m_19879_(), mode, slug, Symbioses.colorOfSlug(slug));
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), packet);
        // The controller gets its own copy. If it also tracks the host it receives the same
        // absolute state twice, which only repeats it.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), packet);
    }

    @SubscribeEvent
    public static void partialFormStartTracking(PlayerEvent.StartTracking event) {
        // Only player hosts are replayed here. A viewer that starts tracking one gets one packet
        // per controller bonded to it that has a partial form.
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer trackedHost)) return;
        for (var entry : PARTIAL_FORMS.entrySet()) {
            Bond bond = BONDS.get(entry.getKey());
            if (bond == null || !bond.hostId().equals(trackedHost.m_20148_())) continue;
            String slug = bond.morphId() == null
                    ? "venom"
                    : bond.morphId().m_135815_().replaceFirst("_symbiote$", "");
            channel.send(PacketDistributor.PLAYER.with(() -> viewer), new PartialFormStatePacket(
                    trackedHost.m_19879_(), entry.getValue(), slug, Symbioses.colorOfSlug(slug)));
        }
    }

    public static void sendHalfFaceToggle() {
        if (channel != null) sendToServerSafely(new HalfFaceTogglePacket());
    }

    public static void sendHostResistanceClick() {
        sendToServerSafely(new HostResistanceClickPacket());
    }

    public static void sendHostSwitchHandToggle() {
        sendToServerSafely(new HostSwitchHandPacket());
    }

    public static void sendHostSwitchTarget(int entityId) {
        sendToServerSafely(new HostSwitchTargetPacket(entityId));
    }

    private static void tickHostResistance(MinecraftServer server) {
        long now = server.m_129921_();
        // Close expired host-switch windows.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_SWITCH_HAND_UNTIL).entrySet()) {
            // Here ">=" keeps a window open through its final tick. The loops below use ">", so an
            // end of 100 closes this window at tick 101 but ends the half-face form and the
            // takeover at tick 100.
            if (entry.getValue() >= now) continue;
            HOST_SWITCH_HAND_UNTIL.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity host = controller == null || bond == null
                    ? null
                    : find(server, bond.hostId());
            if (host instanceof ServerPlayer playerHost) sendHostSwitchWindow(controller, playerHost, false);
        }
        // End expired half-face forms.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_RESISTANCE_HALF_ENDS).entrySet()) {
            if (entry.getValue() > now) continue;
            HOST_RESISTANCE_HALF_ENDS.remove(entry.getKey());
            FULL_HALF_FACE_CONTROLLERS.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity host = controller == null || bond == null
                    ? null
                    : find(server, bond.hostId());
            // Without an online controller the entry is dropped and no packet is sent.
            if (controller != null) {
                var packet = new HalfFaceStatePacket(
                        controller.m_19879_(),
                        host == null ? -1 : host.m_19879_(),
                        false,
                        "venom");
                channel.send(
                        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> controller),
                        packet);
                if (host instanceof ServerPlayer playerHost) channel.send(
                        PacketDistributor.PLAYER.with(() -> playerHost),
                        packet);
            }
        }
        // Expired takeovers hand full-body control back to the controller.
        for (Map.Entry<UUID, Long> entry : new HashMap<>(HOST_CONTROL_TAKEOVERS).entrySet()) {
            if (entry.getValue() > now) continue;
            HOST_CONTROL_TAKEOVERS.remove(entry.getKey());
            ServerPlayer controller = server.m_6846_()
                    .m_11259_(entry.getKey());
            Bond bond = BONDS.get(entry.getKey());
            Entity target = bond == null ? null : find(server, bond.hostId());
            // If the host is no longer a full symbiote, the expired takeover is removed without
            // resetting anything.
            if (controller != null && target instanceof ServerPlayer host && FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                FULL_HALF_FACE_CONTROLLERS.remove(controller.m_20148_());
                HOST_RESISTANCE_HALF_ENDS.remove(controller.m_20148_());
                HOST_RESISTANCE.put(controller.m_20148_(), 0);
                HOST_RESISTANCE_PEAKS.remove(controller.m_20148_());
                HOST_RESISTANCE_LAST_CLICKS.put(controller.m_20148_(), now);
                HOST_RESISTANCE_LAST_DECAYS.put(controller.m_20148_(), now);
                controller.m_6842_(false);
                controller.m_20331_(false);
                controller.m_20242_(false);
                controller.f_19794_ = false;
                controller.m_6210_();
                channel.send(PacketDistributor.PLAYER.with(() -> host), new TakeControlStatePacket(false));
                syncResistance(host, controller, 0, false, true);
                channel.send(PacketDistributor.PLAYER.with(() -> controller),
                        new FullBodyStatePacket(true, true, controller.m_19879_(), false));
                channel.send(PacketDistributor.PLAYER.with(() -> host),
                        new FullBodyStatePacket(true, false, controller.m_19879_(), false));
                channel.send(PacketDistributor.PLAYER.with(() -> host),
                        new HostControlPacket(true, ControlPacket.IDLE, controller.m_146908_(), controller.m_146909_()));
            }
        }
        for (UUID controllerId : new HashSet<>(HOST_RESISTANCE.keySet())) {
            ServerPlayer controller = server.m_6846_().m_11259_(controllerId);
            Bond bond = BONDS.get(controllerId);
            Entity target = bond == null ? null : find(server, bond.hostId());
            // Resistance state is dropped once the controller is offline or the host is missing or
            // no longer a full symbiote.
            if (controller == null || !(target instanceof ServerPlayer host)
                    || !FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())) {
                HOST_RESISTANCE.remove(controllerId);
                HOST_RESISTANCE_STARTED.remove(controllerId);
                HOST_CONTROL_TAKEOVERS.remove(controllerId);
                continue;
            }
            long lastClick = HOST_RESISTANCE_LAST_CLICKS.getOrDefault(controllerId, now);
            int amount = HOST_RESISTANCE.getOrDefault(controllerId, 0);
            syncResistance(host, controller, amount, false, false);
            // After twenty idle ticks, a peak of fifty or more resolves the resistance.
            if (now - lastClick >= 20 && HOST_RESISTANCE_PEAKS.getOrDefault(controllerId, 0) >= 50) {
                resolveHostResistance(controller, host, HOST_RESISTANCE_PEAKS.get(controllerId), now);
                continue;
            }
            int currentAmount = HOST_RESISTANCE.getOrDefault(controllerId, 0);
            // The meter drains one point every 4 ticks at fifty or more, otherwise every 8.
            long decayPeriod = currentAmount >= 50 ? 4 : 8;
            if (now - HOST_RESISTANCE_LAST_DECAYS.getOrDefault(controllerId, 0L) >= decayPeriod) {
                // The meter never goes below zero.
                int reduced = Math.max(0, currentAmount - 1);
                HOST_RESISTANCE.put(controllerId, reduced);
                HOST_RESISTANCE_LAST_DECAYS.put(controllerId, now);
                // Falling below 40 caps the stage at 1, and below 20 it resets to 0. Stages are
                // only lowered here, never raised.
                if (reduced < 40) HOST_RESISTANCE_STAGES.put(
                        controllerId,
                        Math.min(HOST_RESISTANCE_STAGES.getOrDefault(controllerId, 0), 1));
                if (reduced < 20) HOST_RESISTANCE_STAGES.put(controllerId, 0);
                syncResistance(host, controller, reduced, false, false);
            }
            Long takeoverEnd = HOST_CONTROL_TAKEOVERS.get(controllerId);
            if (takeoverEnd != null && takeoverEnd <= now) {
                HOST_CONTROL_TAKEOVERS.remove(controllerId);
                syncResistance(host, controller, 0, false, false);
            }
            // Long.MAX_VALUE stands for "no half-face end", so controllers without an entry never
            // match.
            Long halfFaceEnd = HOST_RESISTANCE_HALF_ENDS.getOrDefault(controllerId, Long.MAX_VALUE);
            if (halfFaceEnd <= now) {
                HOST_RESISTANCE_HALF_ENDS.remove(controllerId);
                FULL_HALF_FACE_CONTROLLERS.remove(controllerId);
                HOST_RESISTANCE.remove(controllerId);
                HOST_RESISTANCE_STARTED.remove(controllerId);
                syncResistance(host, controller, 0, false, true);
            }
        }
    }
}
