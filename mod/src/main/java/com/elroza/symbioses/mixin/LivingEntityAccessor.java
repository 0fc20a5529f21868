/*
 * Exposes LivingEntity's m_7975_ as an interface method, so other code can cast a LivingEntity to
 * this type and call symbioses$getHurtSound(source).
 */
package com.elroza.symbioses.mixin;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Invoker(value = "m_7975_", remap = false)
    SoundEvent symbioses$getHurtSound(DamageSource source);
}
