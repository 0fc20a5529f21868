// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.enchantment.EnchantmentHelper: only what the symbioses mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** Extra melee damage from the stack's stored enchantments; only sharpness is known here. */
    public static float m_44833_(ItemStack stack, MobType type) {
        float bonus = 0;
        if (stack.m_41782_()) for (var t : stack.m_41783_().m_128437_("Enchantments", 10))
            if (t instanceof CompoundTag e && "minecraft:sharpness".equals(e.m_128461_("id")) && e.m_128451_("lvl") > 0) bonus += 0.5F * e.m_128451_("lvl") + 0.5F;
        return bonus;
    }
}
