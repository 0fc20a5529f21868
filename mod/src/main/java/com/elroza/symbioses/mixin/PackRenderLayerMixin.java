/*
 * Redirects the model draw call inside Palladium's PackRenderLayer.render. Every call is traced
 * first. For a full half-face entity with a humanoid model, the head and f_102809_ parts are drawn
 * with their f_233555_ values scaled by fullHalfFaceHeadDepth and then restored.
 * renderFullHalfFace then draws over the result. Any other entity or model draws unchanged.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayer;
import net.threetag.palladium.util.context.DataContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PackRenderLayer.class, remap = false)
@Pseudo
public abstract class PackRenderLayerMixin {
    /**
     * The parameters after alpha are render's own arguments, captured by the redirect. This gives
     * access to the entity and to em_buffer, which renderFullHalfFace receives.
     */
    @Redirect(method = "render", remap = false, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void symbioses$flattenFullSuitHead(
            EntityModel<Entity> parsedModel,
            PoseStack poseStack,
            VertexConsumer buffer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            DataContext context,
            PoseStack em_pose,
            MultiBufferSource em_buffer,
            EntityModel<Entity> em_model,
            int em_light,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        SymbiosesClient.traceHalfFaceRender("palladium:pack_render", context.getEntity(), parsedModel);
        // A model that is not a HumanoidModel, or an entity that is not full half-face, gets the
        // exact original call.
        if (!SymbiosesClient.isFullHalfFaceEntity(context.getEntity())
                || !(parsedModel instanceof HumanoidModel<?> model)) {
            parsedModel.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }

        // Both parts' f_233555_ and f_104202_ values are saved before any change so they can be
        // put back after the draw.
        float headDepth = model.f_102808_.f_233555_;
        float hatDepth = model.f_102809_.f_233555_;
        float headZ = model.f_102808_.f_104202_;
        float hatZ = model.f_102809_.f_104202_;
        // For example, a head f_233555_ of 1.0 with a scale of 0.5 draws at 0.5 and then returns
        // to 1.0.
        float scale = SymbiosesClient.fullHalfFaceHeadDepth(context.getEntity());
        try {
            model.f_102808_.f_233555_ = headDepth * scale;
            model.f_102809_.f_233555_ = hatDepth * scale;
            // The f_104202_ values are written back unchanged, so only f_233555_ differs during
            // the draw.
            model.f_102808_.f_104202_ = headZ;
            model.f_102809_.f_104202_ = hatZ;
            parsedModel.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            model.f_102808_.f_233555_ = headDepth;
            model.f_102809_.f_233555_ = hatDepth;
            model.f_102808_.f_104202_ = headZ;
            model.f_102809_.f_104202_ = hatZ;
        }
        // Runs after restoration, only on the half-face path and only if the draw did not throw.
        SymbiosesClient.renderFullHalfFace(context.getEntity(), model, poseStack, em_buffer, packedLight, packedOverlay);
    }
}
