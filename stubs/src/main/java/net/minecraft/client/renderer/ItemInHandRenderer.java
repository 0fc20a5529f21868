// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.ItemInHandRenderer: renders the first-person hands and the items they hold, each after Forge's RenderHandEvent; prints what each hand shows as "[frame] hand ...".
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
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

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
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_();
            buffers.takeDrawn();
            // Both hands are drawn with no swing or equip animation here; vanilla computes both
            // per hand each frame.
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, light, partialTick, stack)))
                System.out.println("[frame] hand " + hand.name().toLowerCase() + " canceled by RenderHandEvent" + buffers.takeDrawn());
            else m_109371_(player, partialTick, pitch, hand, 0.0F, stack, 0.0F, pose, buffers, light);
        }
        buffers.m_109911_();
    }

    private void m_109371_(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equippedProgress, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // The main hand is always on the right here, and it picks the right-hand display context;
        // vanilla places hands and picks contexts by the player's main arm setting.
        float side = hand == InteractionHand.MAIN_HAND ? 1.0F : -1.0F;
        pose.m_252880_(side * 0.56F, -0.52F + equippedProgress * -0.6F, -0.72F);
        String drawn = "nothing";
        if (stack.m_41619_()) {
            if (hand == InteractionHand.MAIN_HAND && !player.m_20145_() && dispatcher.m_114382_(player) instanceof PlayerRenderer renderer) {
                renderer.m_117770_(pose, buffers, light, player);
                drawn = "arm";
            }
        } else {
            itemRenderer.m_269128_(stack, hand == InteractionHand.MAIN_HAND ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    light, OverlayTexture.f_118083_, pose, buffers, minecraft.f_91073_, player.m_19879_());
            drawn = stack.toString();
        }
        System.out.println("[frame] hand " + hand.name().toLowerCase() + ": " + drawn + (buffers instanceof MultiBufferSource.BufferSource b ? b.takeDrawn() : ""));
        pose.m_85849_();
    }
}
