/*
 * Stops a Horse from being made invisible while BondingManager.mustKeepHorseSuitHostVisible says
 * it must stay visible.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class HorseSuitVisibilityGuardMixin {
    @Inject(method = "m_6842_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$keepHorseVisible(boolean invisible, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Only calls with invisible true are checked, so a call that makes the horse visible
        // always runs; a cancelled call returns before the method body.
        if (invisible && self instanceof Horse horse
                && BondingManager.mustKeepHorseSuitHostVisible(horse)) {
            ci.cancel();
        }
    }
}
