package com.elroza.symbioses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioEquipEvent;

@Mod.EventBusSubscriber(modid = "symbioses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BondingManager {
    /**
     * Keyed by the controller's UUID; the host is in Bond.hostId.
     */
    private static final Map<UUID, Bond> BONDS = new HashMap<>();
    private static final Map<UUID, ControlState> CONTROLS = new HashMap<>();
    private static final Map<UUID, Integer> CONTROLLER_SLOTS = new HashMap<>();
    private static final Map<UUID, InventoryBackup> INVENTORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, List<ItemStack>> SHARED_INVENTORIES = new HashMap<>();
    private static final Map<UUID, Integer> SHARED_SELECTED_SLOTS = new HashMap<>();
    /**
     * Keyed by the host's UUID, unlike the maps keyed by the controller.
     */
    private static final Set<UUID> FULL_SYMBIOTE_HOSTS = ConcurrentHashMap.newKeySet();
    /** Keyed by controller UUID while head mode is active. */
    private static final Map<UUID, UUID> HEAD_MODES = new ConcurrentHashMap<>();
    private static final Set<UUID> ROAMING_MODES = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> MANUAL_SYMBIOTE_CONTROLS = new HashSet<>();
    private static final Map<UUID, CompoundTag> ADAPTIVE_ACCESSORY_BACKUPS = new HashMap<>();
    private static final Map<UUID, ListTag> PRIVATE_CURIOS_BACKUPS = new HashMap<>();

    /**
     * Holds the state to put back when the bond ends.
     */
    private record Bond(UUID hostId, boolean wasInvisible, boolean wasInvulnerable,
                        boolean hadNoGravity, boolean hadNoPhysics,
                        ResourceLocation morphId, ItemStack zombieMainHand,
                        ResourceKey<Level> originalDimension, Vec3 originalPosition,
                        float originalYaw, float originalPitch) {
    }

    private record ControlState(ControlPacket packet, long lastInputTick,
                                long lastPacketTick, boolean previousAttack, boolean previousUse) {
    }

    private record InventoryBackup(List<ItemStack> items, int selected) {
    }

    private static void startIllagerInventory(
            ServerPlayer controller,
            Mob illager,
            boolean includeArrows) {
        // The private backup is taken only once, so re-entering an illager never overwrites the
        // player's own items with a body inventory.
        InventoryBackup existing = privateBackup(controller);
        if (existing == null) {
            List<ItemStack> backup = copyInventory(controller);
            INVENTORY_BACKUPS.put(
                    controller.m_20148_(),
                    new InventoryBackup(backup, controller.m_150109_().f_35977_));
            persistInventoryBackup(controller, backup, controller.m_150109_().f_35977_);
        }

        List<ItemStack> bodyInventory = new ArrayList<>();
        for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
            bodyInventory.add(ItemStack.f_41583_);
        }
        CompoundTag data = illager.getPersistentData();
        // The stored selection is clamped to 0..8 before use.
        int selected = Mth.m_14045_(
                data.m_128451_("SymbiosesIllagerSelected"), 0, 8);

        // 9 = list tag, 10 = compound tag
        if (data.m_128425_("SymbiosesIllagerInventory", 9)) {
            ListTag stored = data.m_128437_(
                    "SymbiosesIllagerInventory", 10);
            for (int index = 0; index < stored.size(); ++index) {
                CompoundTag entry = stored.m_128728_(index);
                int slot = entry.m_128451_("Slot");
                // Entries whose slot falls outside the controller's inventory are dropped.
                if (slot >= 0 && slot < bodyInventory.size()) {
                    bodyInventory.set(
                            slot, ItemStack.m_41712_(entry.m_128469_("Item")));
                }
            }
        } else {
            // Without a stored inventory, the illager's held item is seeded as a single item into
            // the controller's current slot.
            selected = controller.m_150109_().f_35977_;
            ItemStack weapon = illager.m_21205_().m_41777_();
            if (!weapon.m_41619_()) {
                weapon.m_41764_(1);
                bodyInventory.set(selected, weapon);
            }
            if (includeArrows) {
                // Arrows go in the next slot, wrapping within 9, so a selection of 8 puts them in
                // slot 0.
                bodyInventory.set((selected + 1) % 9, new ItemStack(Items.f_42412_, 64));
            }
        }

        // The shared copy is kept separate from the stacks written to the player, so later edits
        // to either do not alias.
        SHARED_INVENTORIES.put(controller.m_20148_(),
                copyStacks(bodyInventory));
        writeInventory(controller, bodyInventory);
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(selected));
        controller.f_36095_.m_38946_();
    }

    private static void persistIllagerInventory(ServerPlayer controller, Mob illager) {
        // Empty slots are skipped, but each entry keeps its slot index so gaps survive a reload.
        // This list replaces any earlier one.
        ListTag stored = new ListTag();
        for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
            ItemStack stack = controller.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("Slot", slot);
                entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
                stored.add(entry);
            }
        }
        CompoundTag data = illager.getPersistentData();
        data.m_128365_("SymbiosesIllagerInventory", stored);
        data.m_128405_("SymbiosesIllagerSelected",
                controller.m_150109_().f_35977_);
    }

    private static void saveMobHostInventory(ServerPlayer controller) {
        // This only refreshes an existing shared inventory and never starts one.
        if (SHARED_INVENTORIES.containsKey(controller.m_20148_())) {
            SHARED_INVENTORIES.put(controller.m_20148_(),
                    copyInventory(controller));
        }
    }

    private static void showMobHostInventory(ServerPlayer controller) {
        List<ItemStack> inventory = SHARED_INVENTORIES.get(controller.m_20148_());
        if (inventory != null) {
            writeInventory(controller, inventory);
            controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(
                    controller.m_150109_().f_35977_));
            controller.f_36095_.m_38946_();
        }
    }

    private static boolean hasTemporaryIllagerInventory(Entity host) {
        return host instanceof Pillager
                || host instanceof Vindicator
                || host instanceof Evoker;
    }

    private static ItemStack persistentMobHandOnRestore(ServerPlayer controller, Mob mob, Bond bond) {
        ItemStack original = bond.zombieMainHand();
        // For illagers the item is returned only if a matching stack is still in the controller's
        // inventory, and then as a single item. If it is gone, the hand comes back empty.
        if (hasTemporaryIllagerInventory(mob) && !original.m_41619_()) {
            for (int slot = 0; slot < controller.m_150109_().m_6643_(); ++slot) {
                ItemStack stack = controller.m_150109_().m_8020_(slot);
                if (ItemStack.m_150942_(stack, original)) {
                    ItemStack retained = stack.m_41777_();
                    retained.m_41764_(1);
                    return retained;
                }
            }
            return ItemStack.f_41583_;
        }
        return original.m_41777_();
    }

    private static void syncSharedInventory(ServerPlayer controller, ServerPlayer host) {
        List<ItemStack> common = SHARED_INVENTORIES.get(controller.m_20148_());
        // The first call only sets up sharing and returns, so slots start syncing on the next
        // call.
        if (common == null) {
            startSharedInventory(controller, host);
            return;
        }
        boolean fullTransformation = FULL_SYMBIOTE_HOSTS.contains(host.m_20148_());
        // Without full transformation only the first 36 slots are mirrored. The count is then
        // capped by the shared list and both inventories, so for example 36, 41 and 41 give 36.
        int sharedSlots = fullTransformation
                ? controller.m_150109_().m_6643_() : 36;
        int size = Math.min(sharedSlots, Math.min(common.size(), Math.min(
                controller.m_150109_().m_6643_(),
                host.m_150109_().m_6643_())));
        boolean controllerChanged = false;
        boolean hostChanged = false;
        // Full transformation makes the controller's stacks the source of truth; otherwise the
        // host's stacks win and are copied onto the controller.
        ServerPlayer authoritative = fullTransformation ? controller : host;
        // The non-short-circuit | is deliberate, so both inventories are always consolidated even
        // when the controller's already changed.
        boolean consolidated = consolidateInventory(controller, size)
                | consolidateInventory(host, size);
        if (consolidated) {
            authoritative.f_36095_.m_38946_();
        }
        for (int slot = 0; slot < size; ++slot) {
            ItemStack controllerStack = controller.m_150109_().m_8020_(slot);
            ItemStack hostStack = host.m_150109_().m_8020_(slot);
            ItemStack chosen = fullTransformation ? controllerStack : hostStack;
            if (!ItemStack.m_41728_(controllerStack, chosen)) {
                controller.m_150109_().m_6836_(slot, chosen.m_41777_());
                controllerChanged = true;
            }
            if (!ItemStack.m_41728_(hostStack, chosen)) {
                host.m_150109_().m_6836_(slot, chosen.m_41777_());
                hostChanged = true;
            }
            common.set(slot, chosen.m_41777_());
        }
        if (controllerChanged) {
            controller.f_36095_.m_38946_();
        }
        if (hostChanged) {
            host.f_36095_.m_38946_();
        }
        // A full-transformation pair is fully resynced only when consolidation moved items or
        // m_129921_ is a multiple of 10, not on every call.
        if (fullTransformation
                && (consolidated
                || controller.m_20194_().m_129921_() % 10 == 0)) {
            controller.f_36095_.m_182423_();
            host.f_36095_.m_182423_();
        }
        // With no stored shared slot, the host's slot counts as the previous one, so on the first
        // pass the host's selection wins.
        int previousSlot = SHARED_SELECTED_SLOTS.getOrDefault(
                controller.m_20148_(), host.m_150109_().f_35977_);
        int controllerSlot = controller.m_150109_().f_35977_;
        int hostSlot = host.m_150109_().f_35977_;
        ControlState controls = CONTROLS.get(controller.m_20148_());
        boolean headMode = HEAD_MODES.containsKey(controller.m_20148_());
        boolean controllerActive = !headMode
                && (FULL_SYMBIOTE_HOSTS.contains(host.m_20148_())
                || MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_()));
        int chosenSlot;
        // Head mode always follows the host. Otherwise an active controller keeps its remembered
        // slot, and after that the host wins whenever it moved.
        if (headMode) {
            chosenSlot = hostSlot;
        } else if (controllerActive) {
            chosenSlot = CONTROLLER_SLOTS.getOrDefault(
                    controller.m_20148_(), controllerSlot);
        } else {
            // Otherwise whichever side moved away from the last shared slot wins, the host first.
            boolean slotChangedByController = controllerSlot != previousSlot;
            boolean slotChangedByHost = hostSlot != previousSlot;
            chosenSlot = slotChangedByHost ? hostSlot
                    : slotChangedByController ? controllerSlot : hostSlot;
        }
        controller.m_150109_().f_35977_ = chosenSlot;
        host.m_150109_().f_35977_ = chosenSlot;
        // A carried-item packet goes only to the side whose slot actually changed.
        if (controllerSlot != chosenSlot) {
            controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(chosenSlot));
        }
        if (hostSlot != chosenSlot) {
            host.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(chosenSlot));
        }
        CONTROLLER_SLOTS.put(controller.m_20148_(), chosenSlot);
        SHARED_SELECTED_SLOTS.put(controller.m_20148_(), chosenSlot);
    }

    /**
     * When a manually controlling player equips a curio from the mirrored inventory, removes the
     * same items from the host's inventory and from the shared copy.
    */
    @SubscribeEvent
    public static void transferMirroredInventoryCurioEquip(CurioEquipEvent event) {
        // This returns unless f_46443_ is false and the entity is a ServerPlayer.
        if (event.getEntity().m_9236_().f_46443_
                || !(event.getEntity() instanceof ServerPlayer controller)) return;
        Bond bond = BONDS.get(controller.m_20148_());
        // This applies only to a bonded, manually controlling player outside roaming and head mode
        // whose host is a ServerPlayer.
        if (bond == null
                || !MANUAL_SYMBIOTE_CONTROLS.contains(controller.m_20148_())
                || ROAMING_MODES.contains(controller.m_20148_())
                || HEAD_MODES.containsKey(controller.m_20148_())
                || !(find(controller.m_20194_(), bond.hostId()) instanceof ServerPlayer host)) return;
        ItemStack equipped = event.getStack();
        if (equipped.m_41619_() || !removeMirroredHostStack(host, equipped)) return;
        List<ItemStack> shared = SHARED_INVENTORIES.get(controller.m_20148_());
        // The shared copy is decremented only after the host removal succeeded, with the same
        // 36-slot limit, so it stays in step with the host.
        if (shared != null) {
            int remaining = equipped.m_41613_();
            for (int slot = 0; slot < Math.min(36, shared.size()) && remaining > 0; ++slot) {
                ItemStack mirrored = shared.get(slot);
                if (ItemStack.m_150942_(mirrored, equipped)) {
                    int moved = Math.min(remaining, mirrored.m_41613_());
                    ItemStack updated = mirrored.m_41777_();
                    updated.m_41774_(moved);
                    shared.set(slot, updated.m_41619_() ? ItemStack.f_41583_ : updated);
                    remaining -= moved;
                }
            }
        }
        host.f_36095_.m_38946_();
    }

    private static boolean removeMirroredHostStack(ServerPlayer host, ItemStack equipped) {
        int needed = equipped.m_41613_();
        int available = 0;
        int slots = Math.min(36, host.m_150109_().m_6643_());
        for (int slot = 0; slot < slots; ++slot) {
            ItemStack mirrored = host.m_150109_().m_8020_(slot);
            if (ItemStack.m_150942_(mirrored, equipped)) {
                available += mirrored.m_41613_();
            }
        }
        // This is all or nothing: if the first 36 host slots hold fewer matching items than were
        // equipped, nothing is removed and the caller skips the shared copy.
        if (available < needed) return false;
        int remaining = needed;
        // Matching slots are drained in slot order. For example, equipping 3 with 2 in slot 4 and
        // 5 in slot 9 empties slot 4 and leaves 4 in slot 9.
        for (int slot = 0; slot < slots && remaining > 0; ++slot) {
            ItemStack mirrored = host.m_150109_().m_8020_(slot);
            if (ItemStack.m_150942_(mirrored, equipped)) {
                int moved = Math.min(remaining, mirrored.m_41613_());
                mirrored.m_41774_(moved);
                if (mirrored.m_41619_()) {
                    host.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                }
                remaining -= moved;
            }
        }
        return true;
    }

    private static boolean consolidateInventory(ServerPlayer player, int size) {
        boolean changed = false;
        for (int source = 0; source < size; ++source) {
            ItemStack sourceStack = player.m_150109_().m_8020_(source);
            if (sourceStack.m_41619_()) continue;
            // Items only merge into earlier slots, so partial stacks drift toward slot 0. The room
            // is capped by the smaller of m_41741_ and m_6893_: 60 of 64 in the destination and 10
            // in the source moves 4 and leaves 6.
            for (int destination = 0;
                 destination < source && !sourceStack.m_41619_();
                 ++destination) {
                ItemStack destinationStack = player.m_150109_().m_8020_(destination);
                if (!ItemStack.m_150942_(destinationStack, sourceStack)) continue;
                int space = Math.min(destinationStack.m_41741_(),
                        player.m_150109_().m_6893_()) - destinationStack.m_41613_();
                if (space <= 0) continue;
                int moved = Math.min(space, sourceStack.m_41613_());
                destinationStack.m_41769_(moved);
                sourceStack.m_41774_(moved);
                changed = true;
            }
            // A fully drained source slot is reset to the empty constant rather than left holding
            // a zero-count stack.
            if (sourceStack.m_41619_()) {
                player.m_150109_().m_6836_(source, ItemStack.f_41583_);
            }
        }
        return changed;
    }

    private static List<ItemStack> copyInventory(ServerPlayer player) {
        List<ItemStack> items = new ArrayList<>(player.m_150109_().m_6643_());
        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
            items.add(player.m_150109_().m_8020_(slot).m_41777_());
        }
        return items;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> result = new ArrayList<>(source.size());
        source.forEach(stack -> result.add(stack.m_41777_()));
        return result;
    }

    private static void writeInventory(ServerPlayer player, List<ItemStack> items) {
        int size = Math.min(items.size(), player.m_150109_().m_6643_());
        for (int slot = 0; slot < size; ++slot) {
            player.m_150109_().m_6836_(slot, items.get(slot).m_41777_());
        }
    }

    private static void restoreControllerInventory(ServerPlayer controller) {
        // The in-memory entries are cleared first. With no backup in memory the persisted one is
        // used, and with neither the inventory is left as it is.
        InventoryBackup backup = INVENTORY_BACKUPS.remove(controller.m_20148_());
        SHARED_INVENTORIES.remove(controller.m_20148_());
        SHARED_SELECTED_SLOTS.remove(controller.m_20148_());
        if (backup == null)
            backup = readPersistentInventoryBackup(controller);
        if (backup == null) return;
        // Only the first min(backup, inventory) slots are overwritten. The persisted tags are
        // removed only after a successful restore.
        writeInventory(controller, backup.items());
        controller.m_150109_().f_35977_ = backup.selected();
        controller.getPersistentData().m_128473_("SymbiosesInventoryBackup");
        controller.getPersistentData().m_128473_("SymbiosesInventoryBackupSlot");
        controller.f_36095_.m_38946_();
    }

    private static void showPrivateInventory(ServerPlayer controller) {
        InventoryBackup backup = privateBackup(controller);
        if (backup == null) return;
        writeInventory(controller, backup.items());
        controller.m_150109_().f_35977_ = backup.selected();
        controller.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(backup.selected()));
        controller.f_36095_.m_38946_();
    }

    private static void savePrivateInventory(ServerPlayer controller) {
        // This refreshes an existing backup but never creates one.
        if (privateBackup(controller) == null) return;
        List<ItemStack> items = copyInventory(controller);
        int selected = controller.m_150109_().f_35977_;
        INVENTORY_BACKUPS.put(controller.m_20148_(), new InventoryBackup(items, selected));
        persistInventoryBackup(controller, items, selected);
    }

    /**
     * Unlike the illager path, this always overwrites any existing backup.
     */
    public static void beginShapeInventoryProtection(ServerPlayer player) {
        List<ItemStack> items = copyInventory(player);
        int selected = player.m_150109_().f_35977_;
        INVENTORY_BACKUPS.put(player.m_20148_(), new InventoryBackup(items, selected));
        persistInventoryBackup(player, items, selected);
        CuriosApi.getCuriosInventory(player)
                .ifPresent(inventory -> _lambda$beginShapeInventoryProtection$103(player, inventory));
    }

    public static void finishShapeInventoryProtection(ServerPlayer player) {
        // The private inventory and curios are shown before the in-memory and persisted backups
        // are dropped.
        showPrivateInventory(player);
        showPrivateCurios(player);
        INVENTORY_BACKUPS.remove(player.m_20148_());
        PRIVATE_CURIOS_BACKUPS.remove(player.m_20148_());
        player.getPersistentData().m_128473_("SymbiosesInventoryBackup");
        player.getPersistentData().m_128473_("SymbiosesInventoryBackupSlot");
        player.getPersistentData().m_128473_("SymbiosesCuriosBackup");
    }

    private static void savePrivateAccessories(ServerPlayer controller) {
        // The accessories are refreshed only when a backup already exists.
        if (!ADAPTIVE_ACCESSORY_BACKUPS.containsKey(controller.m_20148_())
                || !(controller instanceof PalladiumPlayerExtension extension)) return;
        ADAPTIVE_ACCESSORY_BACKUPS.put(controller.m_20148_(),
                extension.palladium$getAccessories().toNBT().m_6426_());
    }

    private static void backupPrivateCurios(ServerPlayer controller) {
        // An existing curios backup is kept, so repeated calls do not replace the private curios.
        if (PRIVATE_CURIOS_BACKUPS.containsKey(controller.m_20148_())) return;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> _lambda$backupPrivateCurios$104(controller, inventory));
    }

    private static void savePrivateCurios(ServerPlayer controller) {
        if (!PRIVATE_CURIOS_BACKUPS.containsKey(controller.m_20148_())) return;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> _lambda$savePrivateCurios$105(controller, inventory));
    }

    private static void showPrivateCurios(ServerPlayer controller) {
        ListTag saved = PRIVATE_CURIOS_BACKUPS.get(controller.m_20148_());
        // This falls back to the persisted curios backup when none is in memory.
        if (saved == null && controller.getPersistentData().m_128425_("SymbiosesCuriosBackup",
                9))
            saved = controller.getPersistentData().m_128437_("SymbiosesCuriosBackup",
                    10).m_6426_();
        if (saved == null) return;
        // This is a separate final local so the lambda can capture it.
        ListTag snapshot = saved;
        CuriosApi.getCuriosInventory(controller)
                .ifPresent(inventory -> _lambda$showPrivateCurios$106(snapshot, inventory));
    }

    private static void restorePrivateCurios(ServerPlayer controller) {
        // The curios are shown before both the in-memory and the persisted backup are cleared.
        showPrivateCurios(controller);
        PRIVATE_CURIOS_BACKUPS.remove(controller.m_20148_());
        controller.getPersistentData().m_128473_("SymbiosesCuriosBackup");
    }

    private static void showPrivateAccessories(ServerPlayer controller) {
        CompoundTag accessories = ADAPTIVE_ACCESSORY_BACKUPS.get(controller.m_20148_());
        if (accessories != null && controller instanceof PalladiumPlayerExtension extension) {
            extension.palladium$getAccessories().fromNBT(accessories.m_6426_());
        }
    }

    private static void showHostAccessories(ServerPlayer controller, ServerPlayer host) {
        if (controller instanceof PalladiumPlayerExtension controllerExtension
                && host instanceof PalladiumPlayerExtension hostExtension) {
            controllerExtension.palladium$getAccessories().fromNBT(
                    hostExtension.palladium$getAccessories().toNBT().m_6426_());
        }
    }

    private static InventoryBackup privateBackup(ServerPlayer controller) {
        InventoryBackup backup = INVENTORY_BACKUPS.get(controller.m_20148_());
        if (backup != null) return backup;
        // A persisted backup is loaded into the in-memory map on first access, so it survives a
        // player reload.
        backup = readPersistentInventoryBackup(controller);
        if (backup != null) INVENTORY_BACKUPS.put(controller.m_20148_(), backup);
        return backup;
    }

    private static void persistInventoryBackup(ServerPlayer player, List<ItemStack> items, int selected) {
        player.getPersistentData().m_128365_("SymbiosesInventoryBackup", inventoryToTag(items));
        player.getPersistentData().m_128405_("SymbiosesInventoryBackupSlot", selected);
    }

    private static ListTag inventoryToTag(List<ItemStack> items) {
        ListTag stored = new ListTag();
        for (int slot = 0; slot < items.size(); ++slot) {
            ItemStack stack = items.get(slot);
            // Empty stacks are skipped, and each entry keeps its slot index so positions are
            // preserved.
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Slot", slot);
            entry.m_128365_("Item", stack.m_41739_(new CompoundTag()));
            stored.add(entry);
        }
        return stored;
    }
}
