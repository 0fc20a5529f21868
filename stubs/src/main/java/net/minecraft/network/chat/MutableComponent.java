// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.MutableComponent: only what the symbioses mod calls (literal text, style, siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text; private final List<Component> siblings = new ArrayList<>(); private Style style = Style.f_131099_;
    MutableComponent(String text) { this.text = text; }
    @Override public String contents() { return text; }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }
    public MutableComponent m_6270_(Style s) { style = s; return this; }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131157_(f)); }
    /**
     * Gives only the plain text; Minecraft's toString lists contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
