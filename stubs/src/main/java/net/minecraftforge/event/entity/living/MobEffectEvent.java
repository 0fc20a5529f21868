// Stand-in for Forge 47 net.minecraftforge.event.entity.living.MobEffectEvent: effect events; Applicable's DENY result refuses the effect.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;
    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) { super(entity); this.effectInstance = effectInstance; }
    public MobEffectInstance getEffectInstance() { return effectInstance; }

    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity entity, MobEffectInstance effectInstance) { super(entity, effectInstance); }
    }
}
