// Stand-in for Palladium net.threetag.palladium.power.PowerHandler: the powers one entity holds, keyed by power id.
package net.threetag.palladium.power;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;

public class PowerHandler {
    private final LivingEntity entity;
    private final Map<ResourceLocation, IPowerHolder> holders = new LinkedHashMap<>();
    final Set<ResourceLocation> superpowers = new LinkedHashSet<>(); // ids given through SuperpowerUtil

    public PowerHandler(LivingEntity entity) { this.entity = entity; }

    public Map<ResourceLocation, IPowerHolder> getPowerHolders() { return holders; }

    public void removeAndAddPowers(List<Power> toRemove, List<Power> toAdd) {
        for (Power power : toRemove) holders.remove(power.getId());
        for (Power power : toAdd) holders.computeIfAbsent(power.getId(), id -> new Holder(entity, power));
    }

    static final class Holder implements IPowerHolder {
        private final LivingEntity entity;
        private final Power power;
        private final Map<String, AbilityInstance> abilities = new LinkedHashMap<>();

        Holder(LivingEntity entity, Power power) {
            this.entity = entity;
            this.power = power;
            for (AbilityConfiguration config : power.getAbilities()) abilities.put(config.getId(), new AbilityInstance(config, this));
        }

        public Power getPower() { return power; }
        public LivingEntity getEntity() { return entity; }
        public Map<String, AbilityInstance> getAbilities() { return abilities; }

        public CompoundTag toNBT(boolean toDisk) {
            CompoundTag tag = new CompoundTag(), list = new CompoundTag();
            abilities.forEach((id, a) -> {
                CompoundTag t = new CompoundTag();
                t.m_128379_("Unlocked", a.isUnlocked());
                t.m_128379_("Enabled", a.isEnabled());
                t.m_128405_("MaxCooldown", a.maxCooldown);
                t.m_128405_("Cooldown", a.cooldown);
                t.m_128405_("MaxActivationTimer", a.maxActivationTimer);
                t.m_128405_("ActivationTimer", a.activationTimer);
                list.m_128365_(id, t);
            });
            tag.m_128359_("Power", power.getId().toString());
            tag.m_128365_("Abilities", list);
            return tag;
        }

        public void fromNBT(CompoundTag tag) {
            CompoundTag list = tag.m_128469_("Abilities");
            abilities.forEach((id, a) -> {
                if (!list.m_128441_(id)) return;
                CompoundTag t = list.m_128469_(id);
                a.setClientState(entity, this, t.m_128471_("Unlocked"), t.m_128471_("Enabled"), t.m_128451_("MaxCooldown"),
                        t.m_128451_("Cooldown"), t.m_128451_("MaxActivationTimer"), t.m_128451_("ActivationTimer"));
            });
        }
    }
}
