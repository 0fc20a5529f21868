// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.EvokerFangs: only what the symbioses mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Fangs that wait warmupDelay ticks, bite living entities standing in them (6 magic damage, not the owner), then vanish. */
public class EvokerFangs extends Entity {
    private int warmupDelay, lifeTicks = 22;
    private boolean bitten;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.f_20453_, level);
        this.warmupDelay = warmupDelay;
        this.owner = owner;
        m_146922_(yRot * (180F / (float) Math.PI));
        m_6034_(x, y, z);
    }

    @Override protected void m_8097_() {}
    public LivingEntity m_19749_() { return owner; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || --warmupDelay >= 0) return;
        // Bites right after the warmup and hits the owner's allies too; the game's fangs bite 8
        // ticks later and spare the owner's allies.
        if (!bitten) {
            bitten = true;
            for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(0.2D, 0.0D, 0.2D), e -> e.m_6084_() && e != owner))
                target.m_6469_(m_269291_().m_269104_(this, owner), 6.0F);
        }
        if (--lifeTicks < 0) m_146870_();
    }
}
