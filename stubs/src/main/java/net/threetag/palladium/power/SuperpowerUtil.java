// Stand-in for Palladium net.threetag.palladium.power.SuperpowerUtil: superpower ids given to an entity, kept in its power handler.
package net.threetag.palladium.power;

import java.util.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SuperpowerUtil {
    private static PowerHandler handler(LivingEntity entity) { return PowerManager.getPowerHandler(entity).orElseThrow(); }

    public static List<ResourceLocation> getSuperpowerIds(LivingEntity entity) { return new ArrayList<>(handler(entity).superpowers); }

    public static List<Power> getSuperpowers(LivingEntity entity) {
        PowerManager manager = PowerManager.getInstance(entity.m_9236_());
        return handler(entity).superpowers.stream().map(manager::getPower).filter(Objects::nonNull).toList();
    }

    /** False when the power is unknown on this side or the entity already has it. */
    public static boolean addSuperpower(LivingEntity entity, ResourceLocation id) {
        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(id);
        PowerHandler handler = handler(entity);
        if (power == null || !handler.superpowers.add(id)) return false;
        handler.removeAndAddPowers(List.of(), List.of(power));
        return true;
    }

    public static boolean removeSuperpower(LivingEntity entity, ResourceLocation id) {
        PowerHandler handler = handler(entity);
        if (!handler.superpowers.remove(id)) return false;
        handler.getPowerHolders().remove(id);
        return true;
    }
}
