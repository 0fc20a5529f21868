// Stand-in for Curios API top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: the stacks of one curios slot type.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;

    public ICurioStacksHandler(int size) { this.stacks = new IDynamicStackHandler(size); }

    public IDynamicStackHandler getStacks() { return stacks; }
    public void update() {} // Curios resyncs the slot type to the client here; client sync is the game's job
    public void clear() { for (int i = 0; i < stacks.getSlots(); i++) stacks.setStackInSlot(i, ItemStack.f_41583_); }

    /**
     * Only the main stacks are written here, not the cosmetic stacks or render toggles that Curios
     * also saves.
     */
    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (stack.m_41619_()) continue;
            CompoundTag item = stack.m_41739_(new CompoundTag());
            item.m_128405_("Slot", i);
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Stacks", items);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        clear();
        ListTag items = tag.m_128437_("Stacks", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.getSlots()) stacks.setStackInSlot(slot, ItemStack.m_41712_(item));
        }
    }
}
