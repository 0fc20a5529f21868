// Stand-in for Minecraft 1.20.1 net.minecraft.world.effect.MobEffect: only what the symbioses mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A kind of status effect; it may carry attribute modifiers that scale with the amplifier. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), toString(), amount, operation));
        return this;
    }
    /**
     * Takes no AttributeMap, unlike the game's method: each attribute is looked up on the entity,
     * and one it lacks is skipped.
     */
    public void m_6385_(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance == null) return;
            instance.m_22120_(m.m_22209_());
            instance.m_22118_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
        });
    }
    public void m_6386_(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> { AttributeInstance instance = entity.m_21051_(attribute); if (instance != null) instance.m_22120_(m.m_22209_()); });
    }
}
