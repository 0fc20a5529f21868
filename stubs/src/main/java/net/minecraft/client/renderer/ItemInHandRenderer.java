// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.ItemInHandRenderer: renders the first-person hands and the items they hold (draws nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher dispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.dispatcher = dispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void m_109314_(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers, LocalPlayer player, int light) {
        float pitch = player.f_19860_ + (player.m_146909_() - player.f_19860_) * partialTick;
        for (InteractionHand hand : InteractionHand.values())
            m_109371_(player, partialTick, pitch, hand, 0.0F, hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_(), 0.0F, pose, buffers, light);
        buffers.m_109911_();
    }

    private void m_109371_(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equippedProgress, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        float side = hand == InteractionHand.MAIN_HAND ? 1.0F : -1.0F;
        pose.m_252880_(side * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
        if (stack.m_41619_()) {
            if (hand == InteractionHand.MAIN_HAND && !player.m_20145_() && dispatcher.m_114382_(player) instanceof PlayerRenderer renderer)
                renderer.m_117770_(pose, buffers, light, player);
        } else {
            itemRenderer.m_269128_(stack, hand == InteractionHand.MAIN_HAND ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    light, OverlayTexture.f_118083_, pose, buffers, minecraft.f_91073_, player.m_19879_());
        }
        pose.m_85849_();
    }
}
