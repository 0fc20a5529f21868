/*
 * Overwrites parts of the player model's pose after the injected model method finishes, but only
 * when SymbiosesClient.isHorseSuitRiderMotion accepts the value returned by player.m_20202_(). The
 * injection sits at the TAIL, so the values written here replace whatever the method set on the
 * same fields. Most fields get fixed values, and a few also get an offset scaled by trot, which is
 * computed from ageInTicks and gives a repeating sway.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class HorseSuitRiderAnimationMixin {
    @Inject(method = "m_6973_", at = @At("TAIL"), remap = false)
    private void symbioses$animateHorseSuitRider(LivingEntity player, float limbSwing,
            float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!SymbiosesClient.isHorseSuitRiderMotion(player.m_20202_())) return;
        // The cast goes through Object because the mixin class is not declared as a model
        // subclass; at runtime this is the PlayerModel instance.
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        float trot = Mth.m_14031_(ageInTicks * 0.3278178F);
        model.f_102810_.f_104203_ = 1.61F;
        model.f_102810_.f_104204_ = trot * 0.08F;
        model.f_102810_.f_104205_ = -0.14F;
        model.f_102808_.f_104203_ = 0.72F + trot * 0.06F;
        model.f_102808_.f_104204_ = 0.0F;
        // This pair gets trot with opposite signs, so the two fields move against each other: with
        // trot at 1, f_102811_ gets -1.60 and f_102812_ gets -1.12; with trot at -1 they get -1.24
        // and -1.48.
        model.f_102811_.f_104203_ = -1.42F - trot * 0.18F;
        model.f_102811_.f_104204_ = -0.42F;
        model.f_102811_.f_104205_ = 0.28F;
        model.f_102812_.f_104203_ = -1.3F + trot * 0.18F;
        model.f_102812_.f_104204_ = 0.42F;
        model.f_102812_.f_104205_ = -0.28F;
        model.f_102813_.f_104203_ = 1.47F + trot * 0.14F;
        model.f_102813_.f_104204_ = 0.10F;
        model.f_102814_.f_104203_ = 1.47F - trot * 0.14F;
        model.f_102814_.f_104204_ = -0.10F;
    }
}
