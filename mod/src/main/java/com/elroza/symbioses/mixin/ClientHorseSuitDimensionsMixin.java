/*
 * Overrides the EntityDimensions that Player's m_6972_ returns when SymbiosesClient marks the
 * player as a horse-suit visual controller, for any pose.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class ClientHorseSuitDimensionsMixin {
    @Inject(method = "m_6972_", at = @At("RETURN"), cancellable = true, remap = false)
    private void symbioses$horseSuitClientDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Entity self = (Entity) (Object) this;
        // The hook runs at RETURN, so vanilla's value is computed first and then replaced by a
        // fixed 3.00 by 1.70 size, the same size HorseSuitDimensionsMixin sets through
        // BondingManager.
        if (SymbiosesClient.isHorseSuitVisualController(self)) {
            cir.setReturnValue(EntityDimensions.m_20398_(3.00F, 1.70F));
        }
    }
}
