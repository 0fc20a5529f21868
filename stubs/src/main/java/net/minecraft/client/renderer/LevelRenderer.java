// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.LevelRenderer: one frame of the level (chunk layers, each entity through its renderer, Forge's render stages); prints what it drew as "[frame] ...".
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

public class LevelRenderer {
    private static final int FULL_BRIGHT = 0xF000F0; // no lighting here
    private final Minecraft minecraft;
    private final EntityRenderDispatcher dispatcher;
    private final RenderBuffers renderBuffers;
    private final Map<Entity, String> canceled = new IdentityHashMap<>();

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.dispatcher = dispatcher;
        this.renderBuffers = renderBuffers;
        // After every other listener: notes the entities whose render event ended canceled, to say so in the frame's lines.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderLivingEvent.Pre.class, e -> { if (e.isCanceled()) canceled.putIfAbsent(e.getEntity(), "RenderLivingEvent.Pre"); });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderPlayerEvent.Pre.class, e -> { if (e.isCanceled()) canceled.putIfAbsent(e.getEntity(), "RenderPlayerEvent.Pre"); });
    }

    /** pose holds the camera's rotation; entities are drawn at their place relative to the camera. */
    public void renderLevel(PoseStack pose, float partialTick, Camera camera) {
        if (minecraft.f_91073_ == null) return;
        Vec3 cam = camera.m_90583_();
        System.out.printf("[frame] camera at %.2f %.2f %.2f, yaw %.1f pitch %.1f, %s, on %d%n", cam.f_82479_, cam.f_82480_, cam.f_82481_,
                camera.m_90590_(), camera.m_90589_(), camera.m_90594_() ? "third person" : "first person", camera.m_90592_().m_19879_());
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, partialTick, camera);
        List<String> seeThrough = new ArrayList<>();
        // Each chunk layer only runs its setup and clear steps, so only the shader colour it sets
        // can be seen; no chunks are drawn.
        for (RenderType layer : RenderType.m_110506_()) {
            layer.m_110185_();
            float alpha = RenderSystem.getShaderColor()[3];
            if (alpha < 1.0F) seeThrough.add(layer + " at alpha " + String.format(java.util.Locale.ROOT, "%.2f", alpha));
            layer.m_110188_();
        }
        if (!seeThrough.isEmpty()) System.out.println("[frame] see-through terrain: " + String.join(", ", seeThrough));
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        List<Entity> entities = new ArrayList<>();
        minecraft.f_91073_.m_104735_().forEach(entities::add);
        // Every entity in the level goes through its renderer, with none of vanilla's frustum or
        // distance culling.
        for (Entity entity : entities) renderEntity(entity, cam, partialTick, pose, buffers, camera);
        buffers.m_109911_();
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, partialTick, camera);
        buffers.m_109911_();
        // Only four stages are posted here; the real renderer also posts stages such as the block
        // layers, block entities and weather.
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, partialTick, camera);
    }

    /** Draws one entity, unless it is the one the first-person camera sits in (or the local player while the camera is on another entity). */
    private void renderEntity(Entity entity, Vec3 cam, float partialTick, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        String line = "[frame] " + entity.m_19879_() + " " + entity.m_6095_() + " ";
        // Vanilla also draws a sleeping camera entity in first person.
        if (entity == camera.m_90592_() && !camera.m_90594_()) { System.out.println(line + "hidden: camera entity in first person"); return; }
        if (entity instanceof LocalPlayer && entity != camera.m_90592_()) { System.out.println(line + "hidden: local player, the camera is on another entity"); return; }
        EntityRenderer<?> renderer = dispatcher.m_114382_(entity);
        if (renderer == null) { System.out.println(line + "has no renderer"); return; }
        String by = renderer.getClass().getSimpleName();
        canceled.clear();
        renderBuffers.m_110104_().takeDrawn();
        // Vanilla turns a renderer's or listener's exception into a crash report; here it is
        // printed and the frame goes on.
        try {
            dispatcher.m_114384_(entity, Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - cam.f_82479_,
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - cam.f_82480_, Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - cam.f_82481_,
                    Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()), partialTick, pose, buffers, FULL_BRIGHT);
            String event = canceled.get(entity);
            System.out.println(line + (event != null ? "canceled by " + event + " (" + by + ")" : "drawn by " + by + (entity.m_20145_() ? " (invisible)" : "") + (entity.m_142038_() ? " (glowing)" : ""))
                    + renderBuffers.m_110104_().takeDrawn());
        } catch (RuntimeException | Error e) {
            System.out.println(line + by + " threw " + describe(e));
        }
    }

    /** Posts a render stage; what the listeners drew in it is said as "[frame] <stage> drew with <textures>". */
    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, float partialTick, Camera camera) {
        renderBuffers.m_110104_().takeDrawn();
        try { MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, partialTick, camera)); }
        catch (RuntimeException | Error e) { System.out.println("[frame] RenderLevelStageEvent " + stage + " threw " + describe(e)); }
        String with = renderBuffers.m_110104_().takeDrawn();
        if (!with.isEmpty()) System.out.println("[frame] " + stage + " drew" + with);
    }

    /** An exception and the first place outside the JDK where it was thrown. */
    public static String describe(Throwable e) {
        for (StackTraceElement at : e.getStackTrace())
            if (!at.getClassName().startsWith("java.") && !at.getClassName().startsWith("jdk."))
                return e + " at " + at.getClassName() + "." + at.getMethodName() + "(" + at.getFileName() + ":" + at.getLineNumber() + ")";
        return e.toString();
    }
}
