package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Set<UUID> ADAPTIVE_FLIGHT_SESSIONS = new HashSet<>();
    private static final Map<UUID, Integer> ADAPTIVE_FLIGHT_STOP_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, List<ItemStack>> SHARED_INVENTORIES = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> PARTIAL_FORMS = new HashMap<>();
    private static final Set<UUID> ACTIVE_PLAYER_CONTROLS = new HashSet<>();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Set<UUID> ARACHNID_UNIQUE_CONTROLLERS = new HashSet<>();
    private static SimpleChannel channel;

    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable,
                        boolean hadNoGravity, boolean hadNoPhysics, ResourceLocation morphId,
                        ItemStack zombieMainHand, ResourceKey<Level> originalDimension,
                        Vec3 originalPosition, float originalYaw, float originalPitch) {
    }

    /**
     * lastInputTick is Long.MIN_VALUE until input is seen, so an idle check against it never
     * passes early. previousAttack and previousUse hold the prior packet's buttons, so a fresh
     * press reads true now and false before.
     */
    private record ControlState(ControlPacket packet, long lastInputTick, long lastPacketTick, boolean previousAttack, boolean previousUse) {
    }

    public record HostControlPacket(boolean active, ControlPacket controls, float yaw, float pitch) {
        /**
         * Field order here must match decode: active, controls, yaw, pitch.
         */
        static void encode(HostControlPacket p, FriendlyByteBuf b) {
            b.writeBoolean(p.active);
            ControlPacket.encode(p.controls, b);
            b.writeFloat(p.yaw);
            b.writeFloat(p.pitch);
        }

        static HostControlPacket decode(FriendlyByteBuf b) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new HostControlPacket(b.readBoolean(), ControlPacket.decode(b), b.readFloat(), b.readFloat());
        }

        static void handle(HostControlPacket p, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.updateHostControls(p.active, p.controls, p.yaw, p.pitch));
            context.setPacketHandled(true);
        }
    }

    private record InventoryBackup(List<ItemStack> items, int selected) {
    }

    public record TakeControlStatePacket(boolean active) {
        static void encode(TakeControlStatePacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.active); }
        static TakeControlStatePacket decode(FriendlyByteBuf buffer) { return new TakeControlStatePacket(buffer.readBoolean()); }
        static void handle(TakeControlStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setManualSymbioteControl(packet.active));
            context.setPacketHandled(true);
        }
    }

    public record TakeControlTogglePacket() {
        static void encode(TakeControlTogglePacket packet, FriendlyByteBuf buffer) {}
        static TakeControlTogglePacket decode(FriendlyByteBuf buffer) { return new TakeControlTogglePacket(); }
        static void handle(TakeControlTogglePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // A packet without a sender is ignored but still marked handled.
            if (sender != null) context.enqueueWork(() -> toggleManualSymbioteControl(sender));
            context.setPacketHandled(true);
        }
    }

    public record ArachnidHostSuppressionPacket(boolean active) {
        static void encode(ArachnidHostSuppressionPacket packet, FriendlyByteBuf buffer) { buffer.writeBoolean(packet.active); }
        static ArachnidHostSuppressionPacket decode(FriendlyByteBuf buffer) { return new ArachnidHostSuppressionPacket(buffer.readBoolean()); }
        static void handle(ArachnidHostSuppressionPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> SymbiosesClient.setArachnidHostSuppressed(packet.active));
            context.setPacketHandled(true);
        }
    }

    /**
     * The list always has one entry per slot of the player's current inventory, and unsaved slots
     * stay empty. Saved entries whose slot falls outside that range are dropped, and a repeated
     * slot keeps the last entry.
     */
    private static List<ItemStack> inventoryFromTag(ServerPlayer player, ListTag stored) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++)
                items.add(ItemStack.f_41583_);
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag entry = stored.m_128728_(index);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.m_41712_(entry.m_128469_("Item")));
        }
        return items;
    }

    /**
     * This is read back by restoreIntegrityDeathInventory under the same two keys.
     */
    private static void persistIntegrityDeathInventory(ServerPlayer host) {
        host.getPersistentData().m_128365_("SymbiosesIntegrityDeathInventory", inventoryToTag(copyInventory(host)));
        host.getPersistentData().m_128405_("SymbiosesIntegrityDeathSlot", host.m_150109_().f_35977_);
    }

    private static void restoreIntegrityDeathInventory(ServerPlayer host) {
        CompoundTag data = host.getPersistentData();
        // Without saved data this returns at once. The keys are removed at the end, so a second
        // call does nothing.
        if (!data.m_128425_("SymbiosesIntegrityDeathInventory", 9)) return;
        writeInventory(host, inventoryFromTag(host, data.m_128437_("SymbiosesIntegrityDeathInventory", 10)));
        // The saved slot is clamped to the hotbar range 0..8. A missing key reads as 0.
        int selected = Mth.m_14045_(data.m_128451_("SymbiosesIntegrityDeathSlot"), 0, 8);
        host.m_150109_().f_35977_ = selected;
        // The selected slot is sent to the client so its held slot matches the server.
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        host.f_36095_.m_38946_();
        data.m_128473_("SymbiosesIntegrityDeathInventory");
        data.m_128473_("SymbiosesIntegrityDeathSlot");
    }

    private static void clearInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
    }

    private static InventoryBackup readPersistentInventoryBackup(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("SymbiosesInventoryBackup", 9)) return null;
        ListTag stored = data.m_128437_("SymbiosesInventoryBackup", 10);
        List<ItemStack> items = inventoryFromTag(player, stored);
        return new InventoryBackup(items, Mth.m_14045_(data.m_128451_("SymbiosesInventoryBackupSlot"), 0, 8));
    }

    private static void showHostInventory(ServerPlayer controller, ServerPlayer host) {
        List<ItemStack> hostItems = copyInventory(host);
        // This stores the controller's shared inventory, which copyFullInventory later overwrites
        // slot by slot.
        SHARED_INVENTORIES.put(controller.m_20148_(), copyStacks(hostItems));
        writeInventory(controller, hostItems);
        // Only the first 36 slots show the host's items. Any slot from 36 upward on the controller
        // is emptied.
        for (int slot = 36; slot < controller.m_150109_().m_6643_(); slot++) controller.m_150109_().m_6836_(slot, ItemStack.f_41583_);
        int selected = host.m_150109_().f_35977_;
        controller.m_150109_().f_35977_ = selected;
        CONTROLLER_SLOTS.put(controller.m_20148_(), selected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), selected);
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        showHostAccessories(controller, host);
        controller.f_36095_.m_38946_();
    }

    private static void showFullSymbioteInventory(ServerPlayer controller) {
        showPrivateInventory(controller);
        showPrivateAccessories(controller);
        showPrivateCurios(controller);
        int selected = controller.m_150109_().f_35977_;
        CONTROLLER_SLOTS.put(controller.m_20148_(), selected);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), selected);
    }

    private static void copyFullInventory(ServerPlayer source, ServerPlayer destination) {
        // Only slots present in both inventories are copied. Extra slots on the larger side are
        // left untouched.
        int size = Math.min(source.m_150109_().m_6643_(), destination.m_150109_().m_6643_());
        for (int slot = 0; slot < size; slot++) destination.m_150109_().m_6836_(slot, source.m_150109_().m_8020_(slot).m_41777_());
        destination.m_150109_().f_35977_ = source.m_150109_().f_35977_;
        destination.f_36095_.m_38946_();
        List<ItemStack> common = SHARED_INVENTORIES.get(source.m_20148_());
        // The source's shared list is kept in step, bounded by both its own size and the copied
        // size.
        if (common != null) for (int slot = 0; slot < Math.min(common.size(), size); slot++) common.set(slot, source.m_150109_().m_8020_(slot).m_41777_());
    }

    private static void syncHeldItemAndPickups(ServerPlayer controller, Mob mob) {
        ItemStack selected = controller.m_150109_().m_36056_();
        ItemStack display = selected.m_41619_() ? ItemStack.f_41583_ : selected.m_41777_();
        // The mob's main hand is written only when it differs from the selected stack.
        if (!ItemStack.m_41728_(mob.m_21205_(), display)) {
            mob.m_8061_(EquipmentSlot.MAINHAND, display);
            mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
        for (ItemEntity item : mob.m_9236_().m_6443_(ItemEntity.class, mob.m_20191_().m_82400_(1.0), Entity::m_6084_)) {
            item.m_6123_(controller);
        }
    }

    public static void sendControls(boolean forward, boolean back, boolean left, boolean right,
                                    boolean jump, boolean sneak, boolean sprint, boolean attack,
                                    boolean use, float mouseDX, float mouseDY, float viewYaw,
                                    float viewPitch, boolean adaptiveFlying, Vec3 adaptiveMotion) {
        // Before the channel exists this is a no-op. Flight motion is narrowed from double to
        // float for the packet.
        if (channel != null) sendToServerSafely(new ControlPacket(forward, back, left, right, jump, sneak,
                sprint, attack, use, mouseDX, mouseDY, viewYaw, viewPitch, adaptiveFlying,
                (float) adaptiveMotion.f_82479_, (float) adaptiveMotion.f_82480_, (float) adaptiveMotion.f_82481_));
    }

    private static void toggleManualSymbioteControl(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        Entity host = bond == null ? null : find(controller.m_20194_(), bond.hostId());
        // Manual control only toggles when the host is found and the controller is not in head
        // mode, roaming mode or a full-symbiote bond.
        if (host == null || HEAD_MODES.containsKey(controller.m_20148_()) || ROAMING_MODES.contains(controller.m_20148_()) || FULL_SYMBIOTE_HOSTS.contains(bond.hostId())) return;
        boolean active;
        // remove() both tests and clears the flag, so a true result means manual control was on
        // and is now off.
        if (MANUAL_SYMBIOTE_CONTROLS.remove(controller.m_20148_())) {
            active = false;
            clearMining(controller);
            // An idle packet with lastInputTick at Long.MIN_VALUE makes the host stop at once and
            // read as long idle.
            CONTROLS.put(controller.m_20148_(), new ControlState(ControlPacket.IDLE, Long.MIN_VALUE, controller.m_20194_().m_129921_(), false, false));
            if (host instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_6710_(null);
            } else if (host instanceof ServerPlayer player) {
                ACTIVE_PLAYER_CONTROLS.remove(player.m_20148_());
                // Horizontal velocity is zeroed and vertical velocity kept, so the released host
                // stops drifting but still falls.
                player.m_20334_(0.0, player.m_20184_().f_82480_, 0.0);
                player.f_19864_ = true;
                // The host client is told that suppression has ended and remote control has
                // stopped, with its own current rotation.
                channel.send(PacketDistributor.PLAYER.with(() -> player), new ArachnidHostSuppressionPacket(false));
                channel.send(PacketDistributor.PLAYER.with(() -> player), new HostControlPacket(false, ControlPacket.IDLE, player.m_146908_(), player.m_146909_()));
            }
        } else {
            MANUAL_SYMBIOTE_CONTROLS.add(controller.m_20148_());
            active = true;
            // Host suppression is sent only for a player host with arachnid DNA whose controller
            // has the arachnid-unique mode on.
            if (host instanceof ServerPlayer player && hasArachnidDna(player) && ARACHNID_UNIQUE_CONTROLLERS.contains(controller.m_20148_())) {
                channel.send(PacketDistributor.PLAYER.with(() -> player), new ArachnidHostSuppressionPacket(true));
            }
        }
        // The controller is told the new state in both branches.
        channel.send(PacketDistributor.PLAYER.with(() -> controller), new TakeControlStatePacket(active));
    }

    public static void sendTakeControlToggle() { if (channel != null) sendToServerSafely(new TakeControlTogglePacket()); }
    public static void sendArachnidUniqueToggle() { if (channel != null) sendToServerSafely(new ArachnidUniqueTogglePacket()); }

    private static void toggleArachnidUnique(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        // The toggle needs a bonded player host with arachnid DNA. Otherwise nothing changes.
        if (bond == null || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host) || !hasArachnidDna(host)) return;
        boolean hostUsesSymbiotePowers;
        if (ARACHNID_UNIQUE_CONTROLLERS.remove(controller.m_20148_())) {
            hostUsesSymbiotePowers = false;
            // Manual control is released through the toggle so that the host-side suppression and
            // control packets are also sent.
            if (MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())) toggleManualSymbioteControl(controller);
            removePersistentSymbiotePower(host);
            prepareFsangFullForm(controller, bond.morphId());
        } else {
            ARACHNID_UNIQUE_CONTROLLERS.add(controller.m_20148_());
            hostUsesSymbiotePowers = true;
            grantArachnidSymbioteActions(host, bond.morphId());
            resetPreparedFsang(controller);
        }
        controller.m_213846_(Component.m_237113_(hostUsesSymbiotePowers ? "Arachnid host now has Symbiote powers." : "Symbiote powers returned to the Symbiote."));
    }

    /**
     * The slot is clamped on the client too, so only 0..8 is sent.
     */
    public static void sendSelectedSlot(int slot) { if (channel != null) sendToServerSafely(new SelectedSlotPacket(Math.max(0, Math.min(8, slot)))); }

    private static void receiveSelectedSlot(ServerPlayer controller, int slot) {
        Bond bond = BONDS.get(controller.m_20148_());
        // Partial form 2 keeps item use away from the symbiote, so hotbar changes are ignored there.
        if (bond == null || (!MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_()) && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())) || PARTIAL_FORMS.getOrDefault(controller.m_20148_(), 0) == 2 || HEAD_MODES.containsKey(controller.m_20148_())) return;
        if (!(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        // The slot is clamped again here because it arrives over the network. For example, 12
        // becomes 8 and -1 becomes 0.
        int safeSlot = Math.max(0, Math.min(8, slot));
        controller.m_150109_().f_35977_ = safeSlot;
        host.m_150109_().f_35977_ = safeSlot;
        CONTROLLER_SLOTS.put(controller.m_20148_(), safeSlot);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), safeSlot);
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(safeSlot));
        host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(safeSlot));
        ControlState old = CONTROLS.get(controller.m_20148_());
        long now = controller.m_20194_().m_129921_();
        // Controls reset to idle with both ticks set to now and no held buttons, so a held attack
        // or use does not carry into the new slot.
        CONTROLS.put(controller.m_20148_(), new ControlState(ControlPacket.IDLE, now, now, false,
                false));
        host.f_36095_.m_38946_();
        sendHostState(controller, host);
    }

    /**
     * A passive observer is bonded but has none of manual control, a full-symbiote host, roaming
     * or head mode.
     */
    private static boolean isPassiveBondObserver(ServerPlayer controller) {
        Bond bond = BONDS.get(controller.m_20148_());
        return bond != null && !MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())
                && !FULL_SYMBIOTE_HOSTS.contains(bond.hostId())
                && !ROAMING_MODES.contains(controller.m_20148_())
                && !HEAD_MODES.containsKey(controller.m_20148_());
    }

    private static void receiveControls(ServerPlayer player, ControlPacket packet) {
        // Packets from players without a bond are dropped before any state changes.
        if (!BONDS.containsKey(player.m_20148_())) return;
        // Partial form 1 zeroes movement, mouse delta and flight motion but keeps attack, use and
        // view angles. Form 2 keeps everything except attack and use.
        int partialMode = PARTIAL_FORMS.getOrDefault(player.m_20148_(), 0);
        // Mode 1 keeps only attack, use and view; mode 2 drops attack and use.
        if (partialMode == 1) {
            packet = new ControlPacket(false, false, false, false, false, false, false,
                    packet.attack, packet.use, 0.0F, 0.0F, packet.viewYaw, packet.viewPitch,
                    false, 0.0F, 0.0F, 0.0F);
        } else if (partialMode == 2) {
            packet = new ControlPacket(packet.forward, packet.back, packet.left, packet.right,
                    packet.jump, packet.sneak, packet.sprint, false, false, packet.mouseDX,
                    packet.mouseDY, packet.viewYaw, packet.viewPitch, packet.adaptiveFlying,
                    packet.flightX, packet.flightY, packet.flightZ);
        }
        // Any adaptive-flight packet opens a session and cancels a pending stop. A non-flying
        // packet ends an open session and drops its stop tick as well.
        if (packet.adaptiveFlying) {
            ADAPTIVE_FLIGHT_SESSIONS.add(player.m_20148_());
            ADAPTIVE_FLIGHT_STOP_TICKS.remove(player.m_20148_());
        } else if (ADAPTIVE_FLIGHT_SESSIONS.contains(player.m_20148_())) {
            ADAPTIVE_FLIGHT_SESSIONS.remove(player.m_20148_());
            ADAPTIVE_FLIGHT_STOP_TICKS.remove(player.m_20148_());
        }
        Bond flightBond = BONDS.get(player.m_20148_());
        if ((flightBond == null ? null : find(player.m_20194_(), flightBond.hostId())) instanceof ServerPlayer host
                && FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())
                && hasAvailableAdaptiveFlight(host)) {
            // While the host has adaptive flight, the controller's two ability flags stay on in
            // the creative case whatever the packet says.
            boolean creative = player.f_8941_.m_9290_().m_46408_();
            player.m_150110_().f_35936_ = packet.adaptiveFlying || creative;
            player.m_150110_().f_35935_ = packet.adaptiveFlying || creative;
            if (packet.adaptiveFlying) copyComputedFlightSpeed(host, player);
            else clearComputedFlightSpeed(player);
            player.m_6885_();
        }
        player.m_146922_(packet.viewYaw);
        player.m_5616_(packet.viewYaw);
        player.m_146926_(packet.viewPitch);
        player.m_6858_(packet.sprint);
        ControlState old = CONTROLS.get(player.m_20148_());
        // Mouse deltas of 0.001 or less do not count as input. For example, a drift of 0.0005
        // leaves the input tick unchanged.
        boolean input = packet.forward || packet.back || packet.left || packet.right || packet.jump
                || packet.sneak || packet.sprint || packet.attack || packet.use
                || Math.abs(packet.mouseDX) > 0.001F || Math.abs(packet.mouseDY) > 0.001F;
        // An adaptive-flight frame counts as input even when no key is held.
        input |= packet.adaptiveFlying;
        long now = player.m_20194_().m_129921_();
        // With no input the old input tick is kept, so idle time keeps growing. With no prior
        // state it starts at Long.MIN_VALUE.
        long last = input ? now : old == null ? Long.MIN_VALUE : old.lastInputTick;
        // The previous flags come from the old packet, not this one. Storing the new packet's
        // values would hide every press edge.
        CONTROLS.put(player.m_20148_(), new ControlState(packet, last, now,
                old != null && old.packet.attack, old != null && old.packet.use));
    }

    /**
     * This returns a copy with only the adaptive-flight flag replaced.
     */
    private static ControlPacket withAdaptiveFlight(ControlPacket packet, boolean flying) {
        return new ControlPacket(packet.forward, packet.back, packet.left, packet.right, packet.jump,
                packet.sneak, packet.sprint, packet.attack, packet.use, packet.mouseDX, packet.mouseDY,
                packet.viewYaw, packet.viewPitch, flying, packet.flightX, packet.flightY, packet.flightZ);
    }
}
