// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.builders.LayerDefinition: a mesh plus its texture size, baked into ModelParts.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) { this.mesh = mesh; }

    /** The texture size only matters for drawing, which the stand-in does not do. */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) { return new LayerDefinition(mesh); }

    public ModelPart m_171564_() { return mesh.m_171576_().bake(); }
}
