// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.ModelLayers: the layers the stand-in renderers bake.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation f_171162_ = main("player"), PLAYER_SLIM = main("player_slim"), SILVERFISH = main("silverfish");

    private ModelLayers() {}

    private static ModelLayerLocation main(String name) { return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main"); }
}
