// Stand-in for GeckoLib 4 software.bernie.geckolib.renderer.GeoObjectRenderer: renders a non-entity animatable; animates it and writes the cubes of its model (unposed) to the buffer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    protected final GeoModel<T> model;

    public GeoObjectRenderer(GeoModel<T> model) { this.model = model; }

    public GeoModel<T> getGeoModel() { return model; }
    public Color getRenderColor(T animatable, float partialTick, int packedLight) { return Color.WHITE; }

    public void render(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType, VertexConsumer buffer, int packedLight) {
        model.handleAnimations(animatable, System.identityHashCode(animatable), new AnimationState<>(animatable, 0, 0, 0, false));
        Color color = getRenderColor(animatable, 0, packedLight);
        // Each vertex gets only position, colour and light, with bone rotation ignored; GeckoLib's
        // renderer also writes UV, overlay and normal and applies each bone's pose.
        for (GeoBone bone : model.getBones()) for (float[] box : bone.cubes) for (int[] face : FACES) for (int corner : face)
            buffer.m_252986_(poseStack.m_85850_().m_252922_(), (box[0] + ((corner & 1) == 0 ? 0 : box[3])) / 16.0F, (box[1] + ((corner & 2) == 0 ? 0 : box[4])) / 16.0F,
                    (box[2] + ((corner & 4) == 0 ? 0 : box[5])) / 16.0F).m_6122_(color.argbInt() >> 16 & 255, color.argbInt() >> 8 & 255, color.argbInt() & 255, color.argbInt() >>> 24).m_85969_(packedLight).m_5752_();
    }

    /** The six faces of a box, as corners (bit 0: +x, bit 1: +y, bit 2: +z). */
    private static final int[][] FACES = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
}
