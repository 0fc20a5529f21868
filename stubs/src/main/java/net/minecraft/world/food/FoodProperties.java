// Stand-in for Minecraft 1.20.1 net.minecraft.world.food.FoodProperties: only what the symbioses mod calls.
package net.minecraft.world.food;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** What eating an item gives: nutrition, saturation modifier, flags and effects (each with a chance). */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean canAlwaysEat;
    private final List<Pair<MobEffectInstance, Float>> effects;

    FoodProperties(int nutrition, float saturationModifier, boolean canAlwaysEat, List<Pair<MobEffectInstance, Float>> effects) {
        this.nutrition = nutrition; this.saturationModifier = saturationModifier; this.canAlwaysEat = canAlwaysEat; this.effects = List.copyOf(effects);
    }
    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
    public boolean m_38747_() { return canAlwaysEat; }
    public List<Pair<MobEffectInstance, Float>> m_38749_() { return effects; }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private final List<Pair<MobEffectInstance, Float>> effects = new ArrayList<>();
        public Builder m_38760_(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder m_38758_(float modifier) { saturationModifier = modifier; return this; }
        public Builder m_38765_() { canAlwaysEat = true; return this; }
        /**
         * Nothing fills the effects list, so every built food has none; the game's builder adds
         * them through its effect method.
         */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, canAlwaysEat, effects); }
    }
}
