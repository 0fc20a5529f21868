// Stand-in for Curios API top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler: a fixed row of item slots.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class IDynamicStackHandler {
    /**
     * Size is fixed here; Curios' handler can grow and shrink.
     */
    private final ItemStack[] stacks;

    public IDynamicStackHandler(int size) { stacks = new ItemStack[size]; Arrays.fill(stacks, ItemStack.f_41583_); }

    public int getSlots() { return stacks.length; }
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }
}
