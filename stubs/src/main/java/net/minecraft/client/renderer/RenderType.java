// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.RenderType: the render layers the symbioses mod asks for, one instance per layer and texture.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Setup and clear do nothing in this stub, and a layer holds only a name and a texture, unlike
 * Minecraft, whose render types set GL state and carry a vertex format.
 */
public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new RenderType("solid", null), CUTOUT_MIPPED = new RenderType("cutout_mipped", null),
            CUTOUT = new RenderType("cutout", null), TRANSLUCENT = new RenderType("translucent", null);
    private static final Map<String, RenderType> TEXTURED = new HashMap<>();
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        super(name, () -> {}, () -> {});
        this.texture = texture;
    }

    public static RenderType m_110451_() { return SOLID; }
    public static RenderType m_110457_() { return CUTOUT_MIPPED; }
    public static RenderType m_110463_() { return CUTOUT; }
    /** The chunk layers, in the order the level draws them. */
    public static List<RenderType> m_110506_() { return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT); }

    public static RenderType m_110446_(ResourceLocation texture) { return textured("entity_solid", texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return textured("entity_cutout_no_cull", texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return textured("entity_translucent", texture); }

    private static RenderType textured(String name, ResourceLocation texture) {
        return TEXTURED.computeIfAbsent(name + "[" + texture + "]", key -> new RenderType(name, texture));
    }

    public ResourceLocation texture() { return texture; }
}
