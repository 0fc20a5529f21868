// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.decoration.ItemFrame: only what the symbioses mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    @Override protected void m_8097_() {}
    public ItemStack m_31822_() { return item; }
    /**
     * The updateNeighbours flag is ignored here, while vanilla then updates the comparator signal.
     */
    public void m_31789_(ItemStack stack, boolean updateNeighbours) { item = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_(); if (!item.m_41619_()) item.m_41764_(1); }
}
