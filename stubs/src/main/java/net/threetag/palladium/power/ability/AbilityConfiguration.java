// Stand-in for Palladium net.threetag.palladium.power.ability.AbilityConfiguration: one ability of a power, by id.
package net.threetag.palladium.power.ability;

public class AbilityConfiguration {
    private final String id;
    private final boolean needsUnlocking;

    /** needsUnlocking: the ability starts locked until unlocked (e.g. by "ability unlock"). */
    public AbilityConfiguration(String id, boolean needsUnlocking) { this.id = id; this.needsUnlocking = needsUnlocking; }

    public String getId() { return id; }
    public boolean needsUnlocking() { return needsUnlocking; }
}
