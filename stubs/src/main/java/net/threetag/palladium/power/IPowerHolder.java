// Stand-in for Palladium net.threetag.palladium.power.IPowerHolder: one power held by an entity, with its ability states.
package net.threetag.palladium.power;

import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;

public interface IPowerHolder {
    Power getPower();
    LivingEntity getEntity();
    Map<String, AbilityInstance> getAbilities();
    CompoundTag toNBT(boolean toDisk);
    void fromNBT(CompoundTag tag);
}
