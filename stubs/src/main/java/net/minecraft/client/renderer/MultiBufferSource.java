/* Stand-in for Minecraft's MultiBufferSource: hands out the vertex buffer for each render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Buffers kept open per render type until a batch is ended. An ended batch is "drawn": with no
     * GPU here, its vertex count is added to what this source has drawn for that type.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, ignored -> new BufferBuilder());
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder != null && builder.vertexCount() > 0) drawn.merge(type, builder.vertexCount(), Integer::sum);
        }

        public void endBatch() {
            for (RenderType type : java.util.List.copyOf(open.keySet())) endBatch(type);
        }

        /** Vertices drawn so far, by render type. */
        public Map<RenderType, Integer> drawnVertices() {
            return Map.copyOf(drawn);
        }
    }
}
