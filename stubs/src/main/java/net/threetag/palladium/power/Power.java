// Stand-in for Palladium net.threetag.palladium.power.Power: a superpower with its abilities, only what the mod calls.
package net.threetag.palladium.power;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityConfiguration;

public class Power {
    private final ResourceLocation id;
    private final List<AbilityConfiguration> abilities;

    public Power(ResourceLocation id, List<AbilityConfiguration> abilities) { this.id = id; this.abilities = List.copyOf(abilities); }

    public ResourceLocation getId() { return id; }
    public List<AbilityConfiguration> getAbilities() { return abilities; }
    @Override public String toString() { return "Power[" + id + "]"; }
}
