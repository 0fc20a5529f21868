// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.entity.EntityRenderDispatcher: finds the renderer of an entity (a plain one for vanilla types) and runs it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Vanilla types with no registered renderer get a generic one on first lookup here: living ones a
 * humanoid model, others nothing. Minecraft builds a specific renderer for each type on resource
 * reload. Drawing an entity only moves the pose and runs its renderer, without the shadow, flames
 * and hitbox Minecraft's dispatcher can also draw.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(EntityModelSet models) {
        context = new EntityRendererProvider.Context(this, models);
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    /** Builds and keeps the renderer of an entity type, from what the renderer registration event collected. */
    public void register(EntityType<?> type, EntityRendererProvider<?> provider) { renderers.put(type, provider.m_174009_(context)); }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        if (renderer == null && entity.m_6095_().toString().startsWith("minecraft:")) renderers.put(entity.m_6095_(), renderer = vanilla(entity));
        return (EntityRenderer<? super T>) renderer;
    }

    /** Vanilla has a renderer for each of its entity types; a plain one stands in for those: living ones as a humanoid model (with layers and Forge's events), others drawing nothing. */
    private EntityRenderer<?> vanilla(Entity entity) {
        ResourceLocation texture = new ResourceLocation("minecraft", "textures/entity/" + entity.m_6095_().toString().substring(10) + ".png");
        return entity instanceof LivingEntity ? new VanillaMobRenderer(context, texture) : new VanillaEntityRenderer(context, texture);
    }

    static final class VanillaMobRenderer extends LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> {
        private final ResourceLocation texture;
        VanillaMobRenderer(EntityRendererProvider.Context context, ResourceLocation texture) { super(context, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171162_)), 0.5F); this.texture = texture; }
        @Override public ResourceLocation m_5478_(LivingEntity entity) { return texture; }
    }

    static final class VanillaEntityRenderer extends EntityRenderer<Entity> {
        private final ResourceLocation texture;
        VanillaEntityRenderer(EntityRendererProvider.Context context, ResourceLocation texture) { super(context); this.texture = texture; }
        @Override public ResourceLocation m_5478_(Entity entity) { return texture; }
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
