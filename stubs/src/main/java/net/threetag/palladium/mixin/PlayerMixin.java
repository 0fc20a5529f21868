// Stand-in for Palladium's player mixin: makes every Player a PalladiumPlayerExtension at load time, as Palladium does (config palladium.mixins.json).
package net.threetag.palladium.mixin;

import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Player.class, remap = false)
public abstract class PlayerMixin implements PalladiumPlayerExtension {
}
