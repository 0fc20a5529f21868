// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.EntityModelSet: the layer definitions the renderers bake.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SilverfishModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Holds only the player, slim player and silverfish layers and never reloads, where Minecraft's
 * holds every vanilla layer and refills them on resource reload.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.f_171162_, LayerDefinition.m_171565_(PlayerModel.createMesh(new CubeDeformation(0), false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.m_171565_(PlayerModel.createMesh(new CubeDeformation(0), true), 64, 64));
        roots.put(ModelLayers.SILVERFISH, SilverfishModel.createBodyLayer());
    }

    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.m_171564_();
    }
}
