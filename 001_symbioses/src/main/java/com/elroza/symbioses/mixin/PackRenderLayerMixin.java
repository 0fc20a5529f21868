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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Wraps one model draw inside PackRenderLayer.render. The handler receives the call's own
 * arguments, then the arguments of render itself. That is how it reaches the entity context and
 * signBufferSource.
 */
@Mixin(value = PackRenderLayer.class, remap = false)
public abstract class PackRenderLayerMixin {
    @Redirect(method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"),
            remap = false)
    private void symbioses$moveFullSuitHead(EntityModel<Entity> model, PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                                            DataContext context, PoseStack signPoseStack, MultiBufferSource signBufferSource, EntityModel<Entity> originalModel, int light,
                                            float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        SymbiosesClient.traceHalfFaceRender("palladium:pack_render", context.getEntity(), model);
        // Any entity or model this does not handle gets the unchanged draw and nothing else.
        if (!SymbiosesClient.isFullHalfFaceEntity(context.getEntity()) || !((Object) model instanceof HumanoidModel<?> humanoidModel)) {
            model.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }
        float headDepth = humanoidModel.f_102808_.f_233555_;
        float hatDepth = humanoidModel.f_102809_.f_233555_;
        float headForward = humanoidModel.f_102808_.f_104202_;
        float hatForward = humanoidModel.f_102809_.f_104202_;
        // Worked example: a depth of 1.0 and an extrusion of 1.5 draw at 1.5 for this call.
        float extrusion = SymbiosesClient.fullHalfFaceHeadDepth(context.getEntity());
        try {
            // Scale head and hat depth for this render only; the finally block restores them.
            humanoidModel.f_102808_.f_233555_ = headDepth * extrusion;
            humanoidModel.f_102809_.f_233555_ = hatDepth * extrusion;
            humanoidModel.f_102808_.f_104202_ = headForward;
            humanoidModel.f_102809_.f_104202_ = hatForward;
            model.m_7695_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            humanoidModel.f_102808_.f_233555_ = headDepth;
            humanoidModel.f_102809_.f_233555_ = hatDepth;
            humanoidModel.f_102808_.f_104202_ = headForward;
            humanoidModel.f_102809_.f_104202_ = hatForward;
        }
        // This runs only after a normal draw and after the depths are restored. It uses
        // signBufferSource, not the redirected call's vertex consumer.
        SymbiosesClient.renderFullHalfFace(context.getEntity(), humanoidModel, poseStack, signBufferSource, packedLight, packedOverlay);
    }
}
