// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.screens.Screen: an open menu that takes the input the game would otherwise get.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;

    protected Screen(Component title) { this.f_96539_ = title; }

    public boolean m_7933_(int key, int scanCode, int modifiers) { return false; }
    public boolean m_5534_(char codePoint, int modifiers) { return false; }
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }
}
