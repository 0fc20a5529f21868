// Stand-in for Minecraft 1.20.1 net.minecraft.world.effect.MobEffects: only what the symbioses mod calls.
package net.minecraft.world.effect;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19596_ = make("speed", MobEffectCategory.BENEFICIAL, Attributes.f_22279_, 0.2D, Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19597_ = make("slowness", MobEffectCategory.HARMFUL, Attributes.f_22279_, -0.15D, Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19600_ = make("strength", MobEffectCategory.BENEFICIAL, Attributes.f_22281_, 3.0D, Operation.ADDITION);
    public static final MobEffect f_19603_ = make("jump_boost", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19604_ = make("nausea", MobEffectCategory.HARMFUL, null, 0, null);
    public static final MobEffect f_19605_ = make("regeneration", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19606_ = make("resistance", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19607_ = make("fire_resistance", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19608_ = make("water_breathing", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19611_ = make("night_vision", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19613_ = make("weakness", MobEffectCategory.HARMFUL, Attributes.f_22281_, -4.0D, Operation.ADDITION);
    public static final MobEffect f_19616_ = make("health_boost", MobEffectCategory.BENEFICIAL, Attributes.f_22276_, 4.0D, Operation.ADDITION);
    public static final MobEffect f_19617_ = make("absorption", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19618_ = make("saturation", MobEffectCategory.BENEFICIAL, null, 0, null);
    public static final MobEffect f_19591_ = make("slow_falling", MobEffectCategory.BENEFICIAL, null, 0, null);

    private static MobEffect make(String name, MobEffectCategory category, Attribute attribute, double amount, Operation operation) {
        // Colour is the name's hash; the game gives each effect a fixed colour.
        MobEffect effect = new MobEffect(category, name.hashCode() & 0xFFFFFF) { @Override public String toString() { return "effect.minecraft." + name; } };
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation(name), effect);
        // The modifier UUID is derived from the name; the game's are fixed constants, so the two
        // never match.
        return attribute == null ? effect : effect.m_19472_(attribute, UUID.nameUUIDFromBytes(("effect." + name).getBytes()).toString(), amount, operation);
    }
}
