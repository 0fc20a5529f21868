// Stand-in for Palladium net.threetag.palladium.power.ability.AbilityInstance: the live state of one ability on one entity.
package net.threetag.palladium.power.ability;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;

public class AbilityInstance {
    public final String id;
    public int maxCooldown, cooldown, maxActivationTimer, activationTimer;
    private final AbilityConfiguration configuration;
    private IPowerHolder holder;
    private boolean unlocked, enabled;

    public AbilityInstance(AbilityConfiguration configuration, IPowerHolder holder) {
        this.configuration = configuration;
        this.holder = holder;
        this.id = configuration.getId();
        this.unlocked = !configuration.needsUnlocking();
    }

    public AbilityConfiguration getConfiguration() { return configuration; }
    public IPowerHolder getHolder() { return holder; }
    public boolean isUnlocked() { return unlocked; }
    public boolean isEnabled() { return unlocked && enabled; }
    public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setClientState(LivingEntity entity, IPowerHolder holder, boolean unlocked, boolean enabled, int maxCooldown, int cooldown, int maxActivationTimer, int activationTimer) {
        this.holder = holder;
        this.unlocked = unlocked;
        this.enabled = enabled;
        this.maxCooldown = maxCooldown;
        this.cooldown = cooldown;
        this.maxActivationTimer = maxActivationTimer;
        this.activationTimer = activationTimer;
    }
}
