// Stand-in for Minecraft 1.20.1 net.minecraft.sounds.SoundEvents: the vanilla sounds the symbioses mod plays, registered under their ids.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class SoundEvents {
    /**
     * Eight vanilla sounds only; the game's class declares every vanilla sound.
     */
    public static final SoundEvent f_11867_ = register("entity.evoker.prepare_attack"), f_11868_ = register("entity.evoker.prepare_summon"),
        f_11912_ = register("entity.generic.eat"), f_11983_ = register("item.armor.equip_generic"), f_12275_ = register("entity.player.levelup"),
        f_12323_ = register("entity.silverfish.hurt"), f_12384_ = register("entity.slime.squish_small"), f_12608_ = register("entity.zombie.hurt");
    public static SoundEvent register(String id) { ResourceLocation l = new ResourceLocation(id); SoundEvent s = SoundEvent.m_262824_(l); ForgeRegistries.SOUND_EVENTS.register(l, s); return s; }
}
