// Stand-in for Palladium net.threetag.palladium.client.renderer.renderlayer.PackRenderLayer: draws its own model (posed as the entity's) with its texture over the entity.
package net.threetag.palladium.client.renderer.renderlayer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.util.context.DataContext;

public class PackRenderLayer implements IPackRenderLayer {
    private final EntityModel<Entity> model;
    private final ResourceLocation texture;

    public PackRenderLayer(EntityModel<Entity> model, ResourceLocation texture) { this.model = model; this.texture = texture; }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(DataContext context, PoseStack poseStack, MultiBufferSource bufferSource, EntityModel<Entity> parentModel, int packedLight,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        EntityModel<Entity> parsedModel = model;
        if (parentModel instanceof HumanoidModel parent && parsedModel instanceof HumanoidModel humanoid) parent.m_102872_(humanoid);
        parsedModel.m_7695_(poseStack, bufferSource.m_6299_(RenderType.m_110458_(texture)), packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
