// Stand-in for Palladium net.threetag.palladium.power.ability.AbilityUtil: ability lookups on an entity's power handler.
package net.threetag.palladium.power.ability;

import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

public class AbilityUtil {
    public static Collection<AbilityInstance> getInstances(LivingEntity entity, ResourceLocation powerId) {
        return PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(powerId))
                .map(holder -> (Collection<AbilityInstance>) new ArrayList<>(holder.getAbilities().values())).orElse(List.of());
    }

    public static Collection<AbilityInstance> getEnabledInstances(LivingEntity entity, ResourceLocation powerId) {
        return getInstances(entity, powerId).stream().filter(AbilityInstance::isEnabled).toList();
    }

    public static AbilityInstance getInstance(LivingEntity entity, ResourceLocation powerId, String abilityId) {
        IPowerHolder holder = PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(powerId)).orElse(null);
        return holder == null ? null : holder.getAbilities().get(abilityId);
    }

    public static boolean isUnlocked(LivingEntity entity, ResourceLocation powerId, String abilityId) {
        AbilityInstance instance = getInstance(entity, powerId, abilityId);
        return instance != null && instance.isUnlocked();
    }
}
