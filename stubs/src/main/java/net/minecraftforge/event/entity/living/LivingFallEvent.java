// Stand-in for Forge 47 net.minecraftforge.event.entity.living.LivingFallEvent: an entity lands; canceling skips fall damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingFallEvent extends LivingEvent {
    private final float distance, damageMultiplier;
    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) { super(entity); this.distance = distance; this.damageMultiplier = damageMultiplier; }
    public float getDistance() { return distance; }
    public float getDamageMultiplier() { return damageMultiplier; }
}
