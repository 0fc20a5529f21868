// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.Component: only what the symbioses mod calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
    Style m_7383_();
    List<Component> m_7360_();
    String contents();
    default String getString() { StringBuilder b = new StringBuilder(contents()); for (Component c : m_7360_()) b.append(c.getString()); return b.toString(); }
}
