/*
 * Makes a death handler's die method return PASS before its body runs, for entities that
 * SymbiosesRules flags as Fsang-spawned symbiotes. All other entities reach the handler unchanged.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesRules;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the target class be absent at runtime, and remap = false keeps its name exactly as
 * written.
 */
@Pseudo
@Mixin(targets = "tocraft.remorphed.handler.LivingDeathHandler", remap = false)
public abstract class RemorphedDeathMixin {
    /**
     * With require = 0, a missing die method does not stop loading; nothing is then blocked.
     */
    @Inject(method = "die", at = @At("HEAD"), cancellable = true, require = 0)
    private void symbioses$blockAbsorption(LivingEntity entity, DamageSource damageSource,
                                           CallbackInfoReturnable<InteractionResult> cir) {
        if (SymbiosesRules.isFsangSpawnedSymbiote(entity)) cir.setReturnValue(InteractionResult.PASS);
    }
}
