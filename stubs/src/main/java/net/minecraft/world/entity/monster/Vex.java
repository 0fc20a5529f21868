// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.monster.Vex: only what the symbioses mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A summoned vex: its owner, the spot it stays around, and a life that runs out (then it starves to death). */
public class Vex extends Monster {
    private Mob owner;
    private BlockPos boundOrigin;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); f_19794_ = true; m_20242_(true); }

    public Mob m_19749_() { return owner; }
    public void m_33994_(Mob owner) { this.owner = owner; }
    public BlockPos m_34027_() { return boundOrigin; }
    public void m_34033_(BlockPos pos) { boundOrigin = pos; }
    public void m_33987_(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0) { limitedLifeTicks = 20; m_6469_(m_269291_().m_269264_(), 1.0F); }
    }
}
