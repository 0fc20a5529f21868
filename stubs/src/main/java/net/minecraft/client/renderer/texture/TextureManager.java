// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.texture.TextureManager: registers and releases dynamic textures by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Looking up an unregistered location gives null here, where Minecraft loads it from resources.
 */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        byPath.put(location, texture);
        return location;
    }

    public DynamicTexture m_118506_(ResourceLocation location) { return byPath.get(location); }

    public void m_118513_(ResourceLocation location) { DynamicTexture texture = byPath.remove(location); if (texture != null) texture.close(); }
}
