// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.PostChain: a loaded post-processing effect, known by its name.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain {
    private final ResourceLocation name;

    public PostChain(ResourceLocation name) { this.name = name; }

    public String m_110022_() { return name.toString(); }
}
