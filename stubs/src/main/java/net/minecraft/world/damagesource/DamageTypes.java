// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageTypes: only what the symbioses mod calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall"), f_268433_ = key("generic"), f_268464_ = key("player_attack"),
            f_268566_ = key("mob_attack"), f_268530_ = key("indirect_magic"), f_286979_ = key("generic_kill"), f_268671_ = key("fall");
    /** Damage type tags (by tag id) and the types in them. */
    static final Map<ResourceLocation, Set<ResourceKey<DamageType>>> TAGS = Map.of(new ResourceLocation("bypasses_invulnerability"), Set.of(f_286979_),
            new ResourceLocation("is_fall"), Set.of(f_268671_));

    private static ResourceKey<DamageType> key(String id) {
        return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation(id));
    }
}
