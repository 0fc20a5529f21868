// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.Font: a fixed-width font, enough to measure text.
package net.minecraft.client.gui;

public class Font {
    /** Every glyph is 5 pixels wide plus 1 pixel of spacing. */
    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }
}
