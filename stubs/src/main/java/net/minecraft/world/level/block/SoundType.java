// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.SoundType: only what the symbioses mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Only break, place and hit sounds exist here; the game's type also carries step and fall sounds.
 */
public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, SoundEvents.register("block.stone.break"), SoundEvents.register("block.stone.place"), SoundEvents.register("block.stone.hit"));
    private final float volume, pitch; private final SoundEvent breakSound, placeSound, hitSound;
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.placeSound = placeSound; this.hitSound = hitSound;
    }
    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public SoundEvent m_56775_() { return breakSound; }
    public SoundEvent m_56777_() { return placeSound; }
    public SoundEvent m_56778_() { return hitSound; }
}
