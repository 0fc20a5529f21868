// Stand-in for Palladium net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager: the packs' render layers by id, and the layer Palladium adds to player renderers that draws those the player's powers name.
package net.threetag.palladium.client.renderer.renderlayer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.util.context.DataContext;

public class PackRenderLayerManager extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final Map<ResourceLocation, IPackRenderLayer> LAYERS = new HashMap<>();

    public PackRenderLayerManager(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    /** A render layer a pack defines (assets/<namespace>/palladium/render_layers/<path>.json). */
    public static void register(ResourceLocation id, IPackRenderLayer layer) { LAYERS.put(id, layer); }
    public static IPackRenderLayer getPackRenderLayer(ResourceLocation id) { return LAYERS.get(id); }

    /** Palladium's listener of the layer event: every player renderer gets this layer. */
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : new String[]{"default", "slim"}) if (event.getSkin(skin) instanceof PlayerRenderer renderer) renderer.m_115326_(new PackRenderLayerManager(renderer));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.m_20145_()) return;
        DataContext context = DataContext.forEntity(player);
        PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().values().forEach(holder -> holder.getPower().getRenderLayers().forEach(id -> {
            IPackRenderLayer layer = LAYERS.get(id);
            if (layer != null) layer.render(context, pose, buffers, (EntityModel<Entity>) (EntityModel) m_117386_(), light, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }));
    }
}
