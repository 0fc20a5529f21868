// Stand-in for GeckoLib 4 software.bernie.geckolib.renderer.GeoObjectRenderer: renders a non-entity animatable; animates it, draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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
        getRenderColor(animatable, 0, packedLight); // the colour the model would be drawn with
    }
}
