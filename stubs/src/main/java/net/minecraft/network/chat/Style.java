// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.Style: only what the symbioses mod calls (colour and the format flags).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final TextColor color; private final Set<ChatFormatting> flags;
    private Style(TextColor color, Set<ChatFormatting> flags) { this.color = color; this.flags = flags; }
    public TextColor m_131135_() { return color; }
    public Style m_131148_(TextColor c) { return new Style(c, flags); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        // Keeps only the RGB value; Minecraft's colour from a format code also keeps its name.
        if (f.m_126661_()) return m_178520_(f.m_126665_());
        Set<ChatFormatting> s = EnumSet.noneOf(ChatFormatting.class); s.addAll(flags); s.add(f); return new Style(color, s);
    }
    @Override public boolean equals(Object o) { return o instanceof Style s && java.util.Objects.equals(s.color, color) && s.flags.equals(flags); }
    @Override public int hashCode() { return java.util.Objects.hash(color, flags); }
}
