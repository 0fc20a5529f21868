/*
 * Redirects the model draw inside Palladium's SkinOverlayPackRenderLayer.render, and every call is
 * traced. If shouldHideFullSuitOuterHead is false or the model is not humanoid, the draw runs as
 * usual. Otherwise the f_104207_ flag of the f_102808_ part, and on a PlayerModel also of
 * f_102809_, is forced false for one draw and then restored.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.client.renderer.renderlayer.SkinOverlayPackRenderLayer;
import net.threetag.palladium.util.context.DataContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Renders Palladium's skin overlay with its head (and hat, for player models)
 * hidden while the full suit's outer head should not be shown.
 */
@Mixin(value = SkinOverlayPackRenderLayer.class, remap = false)
@Pseudo
public abstract class SkinOverlayPackRenderLayerMixin {
    /**
     * require = 0 lets loading continue even if this redirect matches no call in render. The
     * overlay then draws without this hook.
     */
    @Redirect(method = "render", remap = false, require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private void symbioses$renderWithoutOuterHead(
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
        SymbiosesClient.traceHalfFaceRender("palladium:skin_overlay", context.getEntity(), parsedModel);
        if (!SymbiosesClient.shouldHideFullSuitOuterHead(context.getEntity())
                || !(parsedModel instanceof HumanoidModel<?> model)) {
            parsedModel.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }

        // The original flag is saved so a head that was already hidden stays hidden after the
        // draw.
        boolean visibility = model.f_102808_.f_104207_;
        model.f_102808_.f_104207_ = false;
        // player stays null for plain humanoid models. This tells the finally block whether there
        // is a second flag to restore.
        PlayerModel<?> player = null;
        // The false default is never written back unless player is set.
        boolean hatVisibility = false;
        if (model instanceof PlayerModel<?> playerModel) {
            player = playerModel;
            hatVisibility = player.f_102809_.f_104207_;
            player.f_102809_.f_104207_ = false;
        }
        try {
            parsedModel.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            model.f_102808_.f_104207_ = visibility;
            if (player != null) {
                player.f_102809_.f_104207_ = hatVisibility;
            }
        }
    }
}
