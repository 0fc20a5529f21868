package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.client.renderer.renderlayer.SkinOverlayPackRenderLayer;
import net.threetag.palladium.util.context.DataContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Saves head state at HEAD of render and puts it back at RETURN. The saved state lives in fields
 * on the layer instance, so one call's values carry over to its own return only.
 */
@Mixin(value = SkinOverlayPackRenderLayer.class, remap = false)
public abstract class SkinOverlayPackRenderLayerMixin {
    @Unique
    private HumanoidModel<?> symbioses$hiddenModel;
    @Unique
    private PlayerModel<?> symbioses$playerModel;
    @Unique
    private float symbioses$originalHeadY;
    @Unique
    private boolean symbioses$originalHeadVisible;
    @Unique
    private float symbioses$originalHatY;
    @Unique
    private boolean symbioses$originalHatVisible;

    @Inject(method = "render",
            at = @At("HEAD"), remap = false)
    private void symbioses$hideSuitHead(DataContext context, PoseStack poseStack, MultiBufferSource buffer,
                                        EntityModel<Entity> model, int packedLight, float limbSwing, float limbSwingAmount,
                                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        SymbiosesClient.traceHalfFaceRender("palladium:skin_overlay", context.getEntity(), model);
        // When this returns early, the fields stay null from the last restore, and the RETURN hook
        // does nothing.
        if (!SymbiosesClient.shouldHideFullSuitOuterHead(context.getEntity()) || !((Object) model instanceof HumanoidModel<?> humanoidModel)) return;
        symbioses$hiddenModel = humanoidModel;
        // The Y value is saved and later restored even though this hook does not change it.
        symbioses$originalHeadY = humanoidModel.f_102808_.f_104201_;
        symbioses$originalHeadVisible = humanoidModel.f_102808_.f_104207_;
        humanoidModel.f_102808_.f_104207_ = false;
        // f_102809_ is hidden and recorded only for PlayerModel. Other humanoid models keep it
        // visible and leave symbioses$playerModel null.
        if ((Object) humanoidModel instanceof PlayerModel<?> playerModel) {
            symbioses$playerModel = playerModel;
            symbioses$originalHatY = playerModel.f_102809_.f_104201_;
            symbioses$originalHatVisible = playerModel.f_102809_.f_104207_;
            playerModel.f_102809_.f_104207_ = false;
        }
    }

    /**
     * Runs only on a normal return. If render throws, the parts stay hidden until a later call
     * restores them.
     */
    @Inject(method = "render",
            at = @At("RETURN"), remap = false)
    private void symbioses$restoreSuitHead(DataContext context, PoseStack poseStack, MultiBufferSource buffer,
                                           EntityModel<Entity> model, int packedLight, float limbSwing, float limbSwingAmount,
                                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (symbioses$hiddenModel != null) {
            symbioses$hiddenModel.f_102808_.f_104201_ = symbioses$originalHeadY;
            symbioses$hiddenModel.f_102808_.f_104207_ = symbioses$originalHeadVisible;
            // Clearing the field keeps a later render that skips the hide from restoring stale
            // values.
            symbioses$hiddenModel = null;
        }
        if (symbioses$playerModel != null) {
            symbioses$playerModel.f_102809_.f_104201_ = symbioses$originalHatY;
            symbioses$playerModel.f_102809_.f_104207_ = symbioses$originalHatVisible;
            symbioses$playerModel = null;
        }
    }
}
