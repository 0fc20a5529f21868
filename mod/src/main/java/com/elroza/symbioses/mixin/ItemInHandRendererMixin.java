/*
 * Replaces the main-hand item stack passed to ItemInHandRenderer's m_109371_ with
 * SymbiosesClient.possessedHeldItem(itemStack), and leaves the off-hand stack as it is. The
 * @ModifyVariable at HEAD with argsOnly rewrites the parameter before the method body reads it.
 * Everything later in that call therefore uses the returned stack.
 */
package com.elroza.symbioses.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.elroza.symbioses.SymbiosesClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * There is one ItemStack argument, which ordinal 0 selects. The originalStack parameter holds
     * that same original value.
     */
    @ModifyVariable(
            method = "m_109371_",
            at = @At("HEAD"),
            ordinal = 0,
            remap = false,
            argsOnly = true
    )
    private ItemStack symbioses$hostHeldItem(ItemStack itemStack, AbstractClientPlayer player,
                                              float partialTicks, float pitch,
                                              InteractionHand hand, float swingProgress,
                                              ItemStack originalStack, float equippedProgress,
                                              PoseStack poseStack, MultiBufferSource bufferSource,
                                              int combinedLight) {
        // The parameters after the stack only mirror the target method's signature, and only hand
        // is read here.
        return hand == InteractionHand.MAIN_HAND
                ? SymbiosesClient.possessedHeldItem(itemStack)
                : itemStack;
    }
}
