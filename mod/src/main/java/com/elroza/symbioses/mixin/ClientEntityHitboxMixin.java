/*
 * Makes living entities that SymbiosesClient reports as hidden controllers or horse-suit visual
 * controllers return false from both m_6087_ and m_6094_. Both hooks cancel at HEAD, so vanilla
 * logic never runs for such entities, while every other entity keeps the vanilla result.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class ClientEntityHitboxMixin {
    /**
     * Both hooks use the same two checks; changing one and not the other would treat such entities
     * differently in the two methods.
     */
    @Inject(method = "m_6087_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$hiddenControllerNotPickable(CallbackInfoReturnable<Boolean> cir) {
        if (SymbiosesClient.isHiddenControllerEntity((Entity) (Object) this)
            || SymbiosesClient.isHorseSuitVisualController((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "m_6094_", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbioses$hiddenControllerNotPushable(CallbackInfoReturnable<Boolean> cir) {
        if (SymbiosesClient.isHiddenControllerEntity((Entity) (Object) this)
            || SymbiosesClient.isHorseSuitVisualController((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
