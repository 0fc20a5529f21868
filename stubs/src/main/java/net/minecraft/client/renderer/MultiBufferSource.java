// Stand-in for Minecraft 1.20.1 net.minecraft.client.renderer.MultiBufferSource: hands out vertex consumers per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashSet;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** Remembers which render types were written to, and runs their setup and clear steps when the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Set<RenderType> pending = new LinkedHashSet<>();

        @Override public VertexConsumer m_6299_(RenderType type) { pending.add(type); return VertexConsumer.NONE; }

        public void m_109911_() {
            for (RenderType type : pending) { type.m_110185_(); type.m_110188_(); }
            pending.clear();
        }
    }
}
