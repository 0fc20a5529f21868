// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics: HUD drawing; text is printed as "[hud] text", filled rectangles as "[hud] fill WxH #aarrggbb" (a run of the same one as "[hud] N fills ..."), images and items as "[hud] [N x ]blit <texture> u,v WxH" and "[hud] [N x ]item <stack>".
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public PoseStack m_280168_() { return pose; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }

    private String fill;
    private int fills;

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        String f = Math.abs(x2 - x1) + "x" + Math.abs(y2 - y1) + String.format(" #%08x", color);
        if (!f.equals(fill)) { flush(); fill = f; }
        fills++;
    }
    /** Prints the run of fills not yet printed (as Minecraft flushes its buffered drawing). */
    public void flush() {
        if (fills > 0) System.out.println("[hud] " + (fills == 1 ? "fill " : fills + " fills ") + fill); fills = 0; fill = null;
        images.forEach((image, n) -> System.out.println("[hud] " + (n == 1 ? "" : n + " x ") + image));
        images.clear();
    }

    /** Images and items drawn since the last flush, each with how often (a run of hearts is one line), printed by flush. */
    private final java.util.Map<String, Integer> images = new java.util.LinkedHashMap<>();
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { images.merge("blit " + texture + " " + u + "," + v + " " + width + "x" + height, 1, Integer::sum); }
    public void m_280638_(LivingEntity entity, ItemStack stack, int x, int y, int seed) { if (!stack.m_41619_()) images.merge("item " + stack, 1, Integer::sum); }
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280137_(Font font, String text, int centerX, int y, int color) { m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        flush();
        System.out.println("[hud] " + text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }
}
