// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Inventory: only what the symbioses mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: 0-35 main (0-8 hotbar), 36-39 armor (feet to head), 40 offhand; f_35977_ is the selected hotbar slot. */
public class Inventory implements Container {
    public static final int ARMOR_START = 36, OFFHAND = 40;
    private final ItemStack[] slots = new ItemStack[41];
    public int f_35977_;

    public Inventory(Player player) { Arrays.fill(slots, ItemStack.f_41583_); }

    @Override public int m_6643_() { return slots.length; }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < slots.length) slots[slot] = stack; }
    /**
     * Does nothing here; the game's inventory counts the change.
     */
    @Override public void m_6596_() {}
    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? slots[f_35977_] : ItemStack.f_41583_; }

    /** Puts the stack into matching stacks, then empty main slots; what fits is taken from it. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        // Merges in plain slot order; the game's inventory first tries the selected hotbar slot,
        // then the offhand.
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++)
            for (int i = 0; i < ARMOR_START && !stack.m_41619_(); i++) {
                ItemStack s = slots[i];
                if (pass == 0 && !s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                    int move = Math.min(stack.m_41613_(), Math.min(s.m_41741_(), m_6893_()) - s.m_41613_());
                    if (move > 0) { s.m_41769_(move); stack.m_41774_(move); }
                } else if (pass == 1 && s.m_41619_()) {
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(Math.min(stack.m_41613_(), stack.m_41741_()));
                    slots[i] = put;
                    stack.m_41774_(put.m_41613_());
                }
            }
        return stack.m_41613_() < before;
    }

    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < slots.length; i++) if (!slots[i].m_41619_()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", i < ARMOR_START ? i : i < OFFHAND ? 100 + i - ARMOR_START : 150);
            list.add(slots[i].m_41739_(tag));
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        Arrays.fill(slots, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128451_("Slot");
            int index = slot < ARMOR_START ? slot : slot >= 100 && slot < 104 ? ARMOR_START + slot - 100 : slot == 150 ? OFFHAND : -1;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (index >= 0 && !stack.m_41619_()) slots[index] = stack;
        }
    }
}
