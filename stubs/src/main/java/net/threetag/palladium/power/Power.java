// Stand-in for Palladium net.threetag.palladium.power.Power: a superpower with its abilities and the render layers it draws on its holder (by id, as its JSON names them).
package net.threetag.palladium.power;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityConfiguration;

public class Power {
    private final ResourceLocation id;
    private final List<AbilityConfiguration> abilities;
    private final List<ResourceLocation> renderLayers;

    public Power(ResourceLocation id, List<AbilityConfiguration> abilities) { this(id, abilities, List.of()); }
    public Power(ResourceLocation id, List<AbilityConfiguration> abilities, List<ResourceLocation> renderLayers) { this.id = id; this.abilities = List.copyOf(abilities); this.renderLayers = List.copyOf(renderLayers); }

    public ResourceLocation getId() { return id; }
    public List<AbilityConfiguration> getAbilities() { return abilities; }
    public List<ResourceLocation> getRenderLayers() { return renderLayers; }
    @Override public String toString() { return "Power[" + id + "]"; }
}
