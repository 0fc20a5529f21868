// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Mob: only what the symbioses mod calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/** A living entity with an AI switch, a target, navigation and drop chances (no AI runs in the stand-in). */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private final float[] dropChances = new float[EquipmentSlot.values().length];
    private LivingEntity target;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); Arrays.fill(dropChances, 0.085F); }

    public static AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_(); }

    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }
    public PathNavigation m_21573_() { return navigation; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }
}
