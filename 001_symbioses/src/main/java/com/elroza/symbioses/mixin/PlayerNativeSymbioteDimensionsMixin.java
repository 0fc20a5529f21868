package com.elroza.symbioses.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Holds no fields or injections, so it leaves Player's behaviour as it is.
 */
@Mixin(Player.class)
public abstract class PlayerNativeSymbioteDimensionsMixin {

}
