// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.GameRenderer: picks what the player aims at and walks one frame (camera, view bobbing, chunk layers, hands) without drawing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.io.IOException;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderBuffers renderBuffers;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer f_109055_;
    private PostChain postEffect;

    public GameRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.renderBuffers = renderBuffers;
        this.f_109055_ = new ItemInHandRenderer(minecraft, dispatcher, itemRenderer);
    }

    public Camera m_109153_() { return mainCamera; }
    /** Loads a post effect; a missing or malformed file leaves none, with a warning, as the real one logs it. */
    public void m_109128_(ResourceLocation effect) {
        try { postEffect = new PostChain(minecraft.m_91098_(), effect); }
        catch (IOException | RuntimeException e) { postEffect = null; System.out.println("[client] Failed to load shader: " + effect + " (" + e + ")"); }
    }
    public void m_109086_() { postEffect = null; }
    public PostChain m_109149_() { return postEffect; }

    /** Finds the block or entity within reach of the camera entity's look and stores it as the client's hit result. */
    public void m_109087_(float partialTick) {
        Entity viewer = minecraft.m_91288_();
        if (viewer == null || minecraft.f_91073_ == null) return;
        double reach = 4.5;
        HitResult hit = viewer.m_19907_(reach, partialTick, false);
        Vec3 eye = viewer.m_146892_(), look = viewer.m_20252_(partialTick);
        double limit = hit.m_82450_().m_82557_(eye);
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        AABB box = viewer.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(viewer, eye, end, box, e -> !e.m_5833_() && e.m_6087_(), limit);
        minecraft.f_91077_ = entityHit != null && entityHit.m_82450_().m_82557_(eye) < limit ? entityHit : hit;
    }

    /** One frame of the level: set up the camera, bob the view, turn to the camera's look, draw the level, then the hands. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack pose) {
        Entity viewer = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        if (viewer == null || minecraft.f_91073_ == null) return;
        var cameraType = minecraft.f_91066_.m_92176_();
        mainCamera.m_90575_(minecraft.f_91073_, viewer, !cameraType.m_90612_(), cameraType.m_90613_(), partialTick);
        pose.m_85836_();
        if (minecraft.f_91066_.bobView) m_109138_(pose, partialTick);
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        minecraft.levelRenderer.renderLevel(pose, partialTick, mainCamera);
        pose.m_85849_();
        if (cameraType.m_90612_() && !minecraft.f_91066_.f_92062_ && minecraft.f_91074_ != null) {
            PoseStack hands = new PoseStack();
            if (minecraft.f_91066_.bobView) m_109138_(hands, partialTick);
            f_109055_.m_109314_(partialTick, hands, renderBuffers.m_110104_(), minecraft.f_91074_, 0xF000F0);
        }
    }

    /** Sways the view with the camera player's walking. */
    private void m_109138_(PoseStack pose, float partialTick) {
        if (!(minecraft.m_91288_() instanceof Player player)) return;
        Vec3 motion = player.m_20184_();
        float walk = (player.f_19797_ + partialTick) * 0.6F, bob = (float) Math.min(1.0, Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_) * 4.0);
        pose.m_252880_((float) Math.sin(walk * Math.PI) * bob * 0.5F, -Math.abs((float) Math.cos(walk * Math.PI) * bob), 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252977_((float) Math.sin(walk * Math.PI) * bob * 3.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(Math.abs((float) Math.cos(walk * Math.PI - 0.2F) * bob) * 5.0F));
    }
}
