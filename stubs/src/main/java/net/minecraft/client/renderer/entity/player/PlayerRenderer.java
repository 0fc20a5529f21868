// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.entity.player.PlayerRenderer: renders client players (between Forge's RenderPlayerEvent.Pre and Post) and their first-person hands.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * No layers such as armour, held items or cape are added, and skin part visibility is not set,
 * unlike Minecraft. The first-person arm draws with the cutout no-cull type, where Minecraft uses
 * the solid one.
 */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.f_171162_), slim), 0.5F);
    }

    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) return;
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }

    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, f_115290_.f_102811_, f_115290_.f_103375_);
    }

    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, f_115290_.f_102812_, f_115290_.f_103374_);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        f_115290_.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.f_104203_ = 0.0F;
        sleeve.f_104203_ = 0.0F;
        ResourceLocation skin = player.m_108560_();
        arm.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(skin)), light, OverlayTexture.f_118083_);
        sleeve.m_104301_(pose, buffers.m_6299_(RenderType.m_110473_(skin)), light, OverlayTexture.f_118083_);
    }
}
