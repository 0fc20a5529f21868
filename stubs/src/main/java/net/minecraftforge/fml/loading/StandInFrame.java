// Part of the stand-in game: one rendered frame, as Minecraft and Forge draw it: the level (camera, entities, render stages, hands), then the HUD between Forge's GUI events. Nothing is drawn; what render code throws is printed and the frame goes on.
package net.minecraftforge.fml.loading;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.StringJoiner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class StandInFrame {
    /** Frames are drawn right after a tick here, so entities stand where that tick left them. */
    private static final float PARTIAL_TICK = 1.0F;

    private StandInFrame() {}

    public static void render(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) { System.out.println("[frame] no level"); return; }
        try { mc.f_91063_.m_109089_(PARTIAL_TICK, System.nanoTime(), new PoseStack()); }
        catch (RuntimeException | Error e) { System.out.println("[frame] level threw " + LevelRenderer.describe(e)); }
        if (mc.f_91063_.m_109149_() != null) mc.f_91063_.m_109149_().m_110023_(PARTIAL_TICK);
        if (mc.f_91066_.f_92062_ && mc.f_91080_ == null) { System.out.println("[frame] gui hidden"); return; }
        gui(mc.m_91268_(), new GuiGraphics(mc));
    }

    /** Forge's GUI: RenderGuiEvent.Pre, each vanilla overlay between its Pre and Post events (skipped when Pre ends canceled), RenderGuiEvent.Post. */
    private static void gui(Window window, GuiGraphics graphics) {
        if (post(new RenderGuiEvent.Pre(window, graphics, PARTIAL_TICK), "")) { System.out.println("[frame] gui canceled by RenderGuiEvent.Pre"); return; }
        StringJoiner overlays = new StringJoiner(", ", "[frame] overlays: ", "");
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            String id = overlay.type().id().m_135815_();
            if (post(new RenderGuiOverlayEvent.Pre(window, graphics, PARTIAL_TICK, overlay.type()), " " + id)) { overlays.add(id + " canceled"); continue; }
            post(new RenderGuiOverlayEvent.Post(window, graphics, PARTIAL_TICK, overlay.type()), " " + id);
            overlays.add(id);
        }
        graphics.flush();
        System.out.println(overlays);
        post(new RenderGuiEvent.Post(window, graphics, PARTIAL_TICK), "");
        graphics.flush();
    }

    /** Posts on the Forge bus; returns whether the event ended canceled. */
    private static boolean post(Event event, String what) {
        try { return MinecraftForge.EVENT_BUS.post(event); }
        catch (RuntimeException | Error e) {
            System.out.println("[frame] " + event.getClass().getName().substring(event.getClass().getName().lastIndexOf('.') + 1).replace('$', '.') + what + " threw " + LevelRenderer.describe(e));
            return event.isCanceled();
        }
    }
}
