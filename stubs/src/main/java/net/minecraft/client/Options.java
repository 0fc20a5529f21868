// Stand-in for Minecraft 1.20.1 net.minecraft.client.Options: the vanilla key bindings, camera type and HUD flags the game reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Bindings are fixed codes never loaded from or saved to options.txt, sensitivity and bobView are
 * plain fields rather than OptionInstance values, and many vanilla mappings such as inventory and
 * screenshot are absent.
 */
public class Options {
    public final KeyMapping f_92085_ = key("key.forward", 87, "movement"), f_92086_ = key("key.left", 65, "movement"),
            f_92087_ = key("key.back", 83, "movement"), f_92088_ = key("key.right", 68, "movement"),
            f_92089_ = key("key.jump", 32, "movement"), f_92090_ = key("key.sneak", 340, "movement"),
            f_92091_ = key("key.sprint", 341, "movement"), f_92093_ = key("key.swapOffhand", 70, "inventory"), f_92094_ = key("key.drop", 81, "inventory"),
            f_92098_ = key("key.chat", 84, "multiplayer");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay"),
            f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay"),
            f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /** Every key mapping of the game; mods' mappings are appended when they are registered. */
    public KeyMapping[] f_92059_;
    public boolean f_92062_;
    public boolean bobView = true;
    public double sensitivity = 0.5;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) f_92056_[i] = key("key.hotbar." + (i + 1), 49 + i, "inventory");
        f_92059_ = java.util.stream.Stream.concat(java.util.stream.Stream.of(f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92094_, f_92098_, f_92097_, f_92093_), java.util.stream.Stream.of(f_92056_)).toArray(KeyMapping[]::new);
    }

    private static KeyMapping key(String name, int code, String category) { return new KeyMapping(name, InputConstants.Type.KEYSYM, code, "key.categories." + category); }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }
}
