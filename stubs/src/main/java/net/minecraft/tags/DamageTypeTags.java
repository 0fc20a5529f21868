// Stand-in for Minecraft 1.20.1 net.minecraft.tags.DamageTypeTags: only what the symbioses mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.m_135788_(new ResourceLocation("damage_type"));
    /**
     * Members are fixed in DamageTypes; the game reads them from data packs.
     */
    public static final TagKey<DamageType> f_268415_ = create("bypasses_invulnerability"), f_268549_ = create("is_fall");
    private static TagKey<DamageType> create(String id) { return TagKey.m_203882_(DAMAGE_TYPE, new ResourceLocation(id)); }
}
