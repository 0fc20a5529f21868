// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.monster.Monster: only what the symbioses mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder m_33035_() { return Mob.m_21552_().m_22266_(Attributes.f_22281_); }
    /** Its AI (the hurt-by target goal, the only AI here) turns on whoever hurt it; without AI it does not. */
    @Override public void m_6703_(net.minecraft.world.entity.LivingEntity attacker) { super.m_6703_(attacker); if (attacker != null && !m_21525_()) m_6710_(attacker); }
}
