// Stand-in for Minecraft 1.20.1 net.minecraft.client.KeyMapping: a named binding to a key that tracks whether it is held and how often it was clicked.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.key = type.m_84895_(code);
        ALL.add(this);
    }

    /** A key press: every mapping bound to the key counts one click. */
    public static void m_90835_(InputConstants.Key key) { for (KeyMapping m : ALL) if (m.key == key) m.clickCount++; }

    /** A key goes down or up: every mapping bound to it follows. */
    public static void m_90837_(InputConstants.Key key, boolean down) { for (KeyMapping m : ALL) if (m.key == key) m.m_7249_(down); }

    public static void m_90847_() { for (KeyMapping m : ALL) { m.isDown = false; m.clickCount = 0; } }

    public boolean m_90857_() { return isDown; }
    public void m_7249_(boolean down) { isDown = down; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode == -1 ? key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode
                : key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public InputConstants.Key getKey() { return key; }
    public String m_90860_() { return name; }

    public Component m_90863_() {
        int v = key.m_84873_();
        String text = switch (key.m_84868_()) {
            case MOUSE -> "Button " + (v + 1);
            case SCANCODE -> "Scancode " + v;
            case KEYSYM -> v > 32 && v < 127 ? String.valueOf((char) v) : v == 32 ? "Space" : "Key " + v;
        };
        return Component.m_237113_(text);
    }
}
