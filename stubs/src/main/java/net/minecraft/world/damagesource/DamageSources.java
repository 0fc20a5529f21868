// Stand-in for Minecraft 1.20.1 net.minecraft.world.damagesource.DamageSources: only what the symbioses mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * New source per call; the game caches one for each entity-free kind.
     */
    public DamageSource m_269264_() { return new DamageSource(DamageTypes.f_268433_, null, null); }
    public DamageSource m_268989_() { return new DamageSource(DamageTypes.f_268671_, null, null); }
    public DamageSource m_287172_() { return new DamageSource(DamageTypes.f_286979_, null, null); }
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.f_268464_, player, player); }
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.f_268566_, mob, mob); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return new DamageSource(DamageTypes.f_268530_, direct, causing); }
}
