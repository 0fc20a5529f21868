// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageSource: only what the symbioses mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** What hurt an entity: the damage type, the entity responsible and the entity that hit. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity, directEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) { this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; }

    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.equals(key); }
    public boolean m_269533_(TagKey<DamageType> tag) { return DamageTypes.TAGS.getOrDefault(tag.location(), Set.of()).contains(type); }
    public String m_19385_() { return type.m_135782_().m_135815_(); }
    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
