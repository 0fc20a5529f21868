// Stand-in for Palladium net.threetag.palladium.client.screen.AbilityBarRenderer: the local player's ability lists (one per power) and the selected one; the mod reads it by reflection.
package net.threetag.palladium.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityBarRenderer {
    public static int SELECTED = 0;
    private static final List<AbilityList> LISTS = new ArrayList<>();

    public static void updateCurrentLists() {
        LISTS.clear();
        PowerManager.getPowerHandler(Minecraft.m_91087_().f_91074_).ifPresent(handler -> handler.getPowerHolders().values().forEach(holder ->
                LISTS.add(new AbilityList(holder.getPower(), holder.getAbilities().values().stream().filter(AbilityInstance::isUnlocked).toArray(AbilityInstance[]::new)))));
        if (SELECTED >= LISTS.size()) SELECTED = 0;
    }

    public static List<AbilityList> getAbilityLists() { return LISTS; }
    public static AbilityList getSelectedList() { return SELECTED >= 0 && SELECTED < LISTS.size() ? LISTS.get(SELECTED) : null; }

    public static class AbilityList {
        private final Power power;
        private final AbilityInstance[] abilities;

        public AbilityList(Power power, AbilityInstance[] abilities) { this.power = power; this.abilities = abilities; }

        public Power getPower() { return power; }
        public AbilityInstance[] getDisplayedAbilities() { return abilities; }
    }
}
