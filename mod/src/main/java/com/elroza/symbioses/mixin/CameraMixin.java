/*
 * Rewrites the camera's position and rotation after vanilla's setup call finishes, picking one
 * viewpoint from an ordered chain of SymbiosesClient states. A captured camera position takes
 * priority over everything and keeps vanilla rotation. Otherwise, when the view is not detached,
 * the camera moves to the horse-suit rider, a native symbiote form, a full-body view entity, a
 * head view entity or the bonded host, in that order. Three static fields carry a grounded height
 * between frames, so an illager host's camera stays level while it is on the ground.
 */
package com.elroza.symbioses.mixin;

import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * Entity id of the host that the grounded height belongs to; it starts at Integer.MIN_VALUE
     * before any host has been recorded.
     */
    private static int symbioses$groundedHostId = Integer.MIN_VALUE;
    /**
     * Y value held while the illager host is on the ground; it is static, so every Camera instance
     * shares it.
     */
    private static double symbioses$groundedEyeY;
    /**
     * True when the previous frame took the grounded branch; while false, the next grounded frame
     * always re-anchors.
     */
    private static boolean symbioses$wasGrounded;

    /**
     * These invokers call Camera's own m_90584_ and m_90572_, so the TAIL injection can overwrite
     * what vanilla has just set.
     */
    @Invoker(value = "m_90584_", remap = false)
    protected abstract void symbioses$setPosition(double x, double y, double z);

    @Invoker(value = "m_90572_", remap = false)
    protected abstract void symbioses$setRotation(float yaw, float pitch);

    /**
     * Runs at TAIL, so vanilla has already placed the camera; branches that set only a position
     * keep vanilla's rotation.
     */
    @Inject(method = "m_90575_", at = @At("TAIL"), remap = false)
    private void symbioses$hostView(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick, CallbackInfo ci) {
        Vec3 captured = SymbiosesClient.capturedCameraPosition(partialTick);
        if (captured != null) {
            symbioses$setPosition(captured.f_82479_, captured.f_82480_, captured.f_82481_);
        } else if (!detached && SymbiosesClient.isRidingHorseSuit(entity)) {
            symbioses$setPosition(
                    Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + entity.m_20192_() + 0.5,
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
            );
        } else if (!detached && SymbiosesClient.hasNativeSymbioteForm()) {
            symbioses$setPosition(
                    Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) + 0.28,
                    Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
            );
        } else {
            // The position comes from fullBody, while the rotation comes from the camera entity in
            // host-camera half-face mode and from fullBody otherwise.
            Entity fullBody = SymbiosesClient.fullBodyViewEntity();
            if (!detached && fullBody != null) {
                symbioses$setPosition(
                        Mth.m_14139_(partialTick, fullBody.f_19790_, fullBody.m_20185_()),
                        Mth.m_14139_(partialTick, fullBody.f_19791_, fullBody.m_20186_()) + fullBody.m_20192_(),
                        Mth.m_14139_(partialTick, fullBody.f_19792_, fullBody.m_20189_())
                );
                if (SymbiosesClient.isFullHalfFaceHostCamera()) {
                    symbioses$setRotation(
                            Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                            Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())
                    );
                } else {
                    symbioses$setRotation(
                            Mth.m_14189_(partialTick, fullBody.f_19859_, fullBody.m_146908_()),
                            Mth.m_14179_(partialTick, fullBody.f_19860_, fullBody.m_146909_())
                    );
                }
            } else {
                // The head view entity supplies the position with no vertical offset, while the
                // rotation still follows the camera entity.
                Entity head = SymbiosesClient.headViewEntity();
                if (head != null && !detached) {
                    symbioses$setPosition(
                            Mth.m_14139_(partialTick, head.f_19790_, head.m_20185_()),
                            Mth.m_14139_(partialTick, head.f_19791_, head.m_20186_()),
                            Mth.m_14139_(partialTick, head.f_19792_, head.m_20189_())
                    );
                    symbioses$setRotation(
                            Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                            Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())
                    );
                } else if (!SymbiosesClient.isFullBodyController() && !SymbiosesClient.isRoamingMode() && !detached && SymbiosesClient.isBonded()) {
                    Entity host = SymbiosesClient.bondedHost();
                    if (host == null) {
                        return;
                    }
                    double hostY = Mth.m_14139_(partialTick, host.f_19791_, host.m_20186_()) + host.m_20192_();
                    // While an illager host stays on the ground, hold the camera at the stored eye height;
                    // re-anchor it only when the host changes or its eye height moves by 0.24 or more.
                    if (SymbiosesClient.isIllagerHost() && host.m_20096_()) {
                        // Example: stored 64.62 and a new hostY of 64.80 differ by 0.18, which is
                        // below 0.24, so the camera stays at 64.62. A value of 64.90 (a difference
                        // of 0.28) or a different host id re-anchors it.
                        if (!symbioses$wasGrounded || symbioses$groundedHostId != host.m_19879_() || Math.abs(hostY - symbioses$groundedEyeY) >= 0.24D) {
                            symbioses$groundedEyeY = hostY;
                        }
                        hostY = symbioses$groundedEyeY;
                        symbioses$groundedHostId = host.m_19879_();
                        symbioses$wasGrounded = true;
                    } else {
                        // Off the ground, or for a non-illager host, the camera follows hostY
                        // directly. Clearing wasGrounded forces a fresh anchor on the next
                        // grounded frame.
                        symbioses$wasGrounded = false;
                        symbioses$groundedHostId = host.m_19879_();
                        symbioses$groundedEyeY = hostY;
                    }
                    symbioses$setPosition(
                            Mth.m_14139_(partialTick, host.f_19790_, host.m_20185_()),
                            hostY,
                            Mth.m_14139_(partialTick, host.f_19792_, host.m_20189_())
                    );
                    // shouldFollowHostLook decides whether the view turns with the host or with
                    // the local camera entity.
                    if (SymbiosesClient.shouldFollowHostLook()) {
                        symbioses$setRotation(
                                Mth.m_14189_(partialTick, host.f_19859_, host.m_146908_()),
                                Mth.m_14179_(partialTick, host.f_19860_, host.m_146909_())
                        );
                    } else {
                        symbioses$setRotation(
                                Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())
                        );
                    }
                }
            }
        }
    }
}
