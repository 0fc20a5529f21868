// Stand-in for Minecraft 1.20.1 com.mojang.blaze3d.platform.InputConstants: key codes, keys and key state for the symbioses mod.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    public static final int KEY_B = 66, KEY_G = 71, KEY_K = 75, KEY_L = 76, KEY_P = 80, KEY_R = 82, KEY_U = 85, KEY_Y = 89,
            KEY_BACKSLASH = 92, KEY_RBRACKET = 93, KEY_LALT = 342;
    /** Keys currently held, per window; filled by KeyboardHandler as GLFW events arrive. */
    private static final Map<Long, Set<Integer>> DOWN = new HashMap<>();

    /**
     * Answers from the DOWN map that Window.keyState fills, where the real method asks GLFW. So
     * here a key counts as held only after such a call.
     */
    public static boolean m_84830_(long window, int key) { Set<Integer> s = DOWN.get(window); return s != null && s.contains(key); }

    static void setDown(long window, int key, boolean down) {
        Set<Integer> s = DOWN.computeIfAbsent(window, w -> new HashSet<>());
        if (down) s.add(key); else s.remove(key);
    }

    public static Key m_84827_(int key, int scanCode) { return key == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(key); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key m_84895_(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        @Override public String toString() { return type + ":" + value; }
    }
}
