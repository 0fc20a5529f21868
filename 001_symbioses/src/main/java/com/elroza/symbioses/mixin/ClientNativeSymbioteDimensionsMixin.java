package com.elroza.symbioses.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty client mixin on {@link Player}; it currently adds no behaviour.
 */
@Mixin(Player.class)
public abstract class ClientNativeSymbioteDimensionsMixin {
}
