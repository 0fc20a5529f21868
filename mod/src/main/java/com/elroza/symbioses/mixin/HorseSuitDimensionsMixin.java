/*
 * Replaces Player's m_6972_ result with a fixed 3.00 by 1.70 EntityDimensions, for any pose, when
 * BondingManager reports the player as a horse-suit controller.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class HorseSuitDimensionsMixin {
    @Inject(method = "m_6972_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$horseSuitDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Entity self = (Entity) (Object) this;
        // The f_46443_ test limits this hook to levels where that flag is false;
        // ClientHorseSuitDimensionsMixin sets the same box from SymbiosesClient state.
        if (self instanceof Player player && !player.m_9236_().f_46443_ && BondingManager.isHorseSuitController(player)) {
            cir.setReturnValue(EntityDimensions.m_20398_(3.00F, 1.70F));
        }
    }
}
