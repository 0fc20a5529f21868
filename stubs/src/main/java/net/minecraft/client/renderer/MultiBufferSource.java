// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.MultiBufferSource: hands out vertex consumers per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Remembers which render types were written to, and runs their setup and clear steps when the batch ends; also, for the frame's lines, the textures drawn with since the last takeDrawn. */
    class BufferSource implements MultiBufferSource {
        private final Set<RenderType> pending = new LinkedHashSet<>();
        private final Map<String, Integer> drawn = new LinkedHashMap<>(); // texture -> vertices written
        private final Map<RenderType, VertexConsumer> consumers = new HashMap<>();
        private final Set<String> layers = new LinkedHashSet<>();
        private int asked;

        @Override public VertexConsumer m_6299_(RenderType type) {
            pending.add(type);
            String texture = String.valueOf(type.texture() != null ? type.texture() : type);
            drawn.putIfAbsent(texture, 0);
            asked++;
            return consumers.computeIfAbsent(type, t -> new VertexConsumer() { @Override public void m_5752_() { drawn.merge(texture, 1, Integer::sum); } });
        }

        /** How many buffers were asked for so far: a renderer compares it around a layer to tell whether the layer drew. */
        public int asked() { return asked; }
        public void drewLayer(String name) { layers.add(name); }

        /** " with <texture> [(N vertices)], ...[; layers <name>, ...]" drawn since the last call (models write no vertices here), "" when nothing was drawn. */
        public String takeDrawn() {
            StringJoiner with = new StringJoiner(", ", " with ", "").setEmptyValue("");
            drawn.forEach((texture, vertices) -> with.add(texture + (vertices > 0 ? " (" + vertices + " vertices)" : "")));
            String line = with + (layers.isEmpty() ? "" : "; layers " + String.join(", ", layers));
            drawn.clear();
            layers.clear();
            return line;
        }

        public void m_109911_() {
            for (RenderType type : pending) { type.m_110185_(); type.m_110188_(); }
            pending.clear();
        }
    }
}
