/*
 * Decides whether a living entity is a silverfish marked as a symbiote, either by a marker string
 * in its saved data or by the text "Symbiote".
 */
package com.elroza.symbioses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Silverfish;

public final class SymbiosesRules {
    private SymbiosesRules() {}
    /**
     * Empty: calling it from the mod constructor only loads this class.
     */
    public static void init() {}

    public static boolean isFsangSpawnedSymbiote(LivingEntity entity) {
        if (!(entity instanceof Silverfish)) return false;
        CompoundTag data = new CompoundTag();
        entity.m_20240_(data);
        return data.toString().contains("fsang:symbiote_spawn") || entity.m_8077_() && "Symbiote".equals(entity.m_7770_().getString());
    }
}
