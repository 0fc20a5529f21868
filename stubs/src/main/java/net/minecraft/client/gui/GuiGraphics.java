// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics: HUD drawing; text is printed as "[hud] text", shapes and images draw nothing.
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

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}
    public void m_280638_(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280137_(Font font, String text, int centerX, int y, int color) { m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true); }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        System.out.println("[hud] " + text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }
}
