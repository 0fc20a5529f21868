// Stand-in for Minecraft 1.20.1 net.minecraft.client.sounds.SoundManager: keeps the sounds started on the client until they are stopped; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.sounds.SoundEvent;

public class SoundManager {
    private final List<SoundEvent> playing = new ArrayList<>();

    public void play(SoundEvent sound) { playing.add(sound); }
    public List<SoundEvent> playing() { return List.copyOf(playing); }
    public void m_120405_() { playing.clear(); }
}
