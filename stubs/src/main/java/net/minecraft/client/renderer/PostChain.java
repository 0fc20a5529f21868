// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.PostChain: a post-processing effect read from its JSON through the resource manager; processing draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain {
    private final ResourceLocation name;
    private final List<String> passes = new ArrayList<>();

    /** A missing file throws IOException, a malformed one a RuntimeException. */
    public PostChain(ResourceManager resources, ResourceLocation name) throws IOException {
        this.name = name;
        var resource = resources.m_213713_(name).orElseThrow(() -> new FileNotFoundException(name.toString()));
        try (Reader in = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonElement pass : json.getAsJsonArray("passes")) passes.add(pass.getAsJsonObject().get("name").getAsString());
        }
    }

    public String m_110022_() { return name.toString(); }
    /** Runs the passes over the frame: here it only says which. */
    public void m_110023_(float partialTick) { System.out.println("[frame] post effect " + name + ": " + String.join(", ", passes)); }
}
