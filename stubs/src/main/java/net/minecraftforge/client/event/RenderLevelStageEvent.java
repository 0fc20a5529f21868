// Stand-in for Forge 47 net.minecraftforge.client.event.RenderLevelStageEvent: a stage of drawing the world.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    /**
     * This stub has only four stages; Forge's Stage is a class with many more.
     */
    public enum Stage { AFTER_SKY, AFTER_ENTITIES, AFTER_PARTICLES, AFTER_LEVEL }
    private final Stage stage;
    private final PoseStack poseStack;
    private final float partialTick;
    private final Camera camera;
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick, Camera camera) { this.stage = stage; this.poseStack = poseStack; this.partialTick = partialTick; this.camera = camera; }
    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
}
