/*
 * Halves a float argument of a Player method for players that BondingManager marks as draining
 * host hunger slowly.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.BondingManager;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
public abstract class PlayerHungerMixin {
    @ModifyVariable(method = "m_36399_", at = @At("HEAD"), argsOnly = true, remap = false)
    private float symbioses$reduceBondedHostHunger(float amount) {
        // This runs at method entry, so the whole body sees the scaled value. For example, 2.0
        // becomes 1.0.
        return BondingManager.drainsHostHungerSlowly((Player)(Object)this) ? amount * 0.5F : amount;
    }
}
