/* Stand-in for Minecraft's MultiBufferSource: hands out the vertex buffer for each render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Buffers kept open per render type until a batch is ended. An ended batch is "drawn": with no
     * GPU here, it is kept with its render type until the level frame takes what was drawn.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final List<SubmitNodeStorage.Submission> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, ignored -> new BufferBuilder());
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder != null && builder.vertexCount() > 0) drawn.add(new SubmitNodeStorage.Submission(type, builder));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(open.keySet())) endBatch(type);
        }

        /** The batches drawn since the last call, in the order they were ended. */
        public List<SubmitNodeStorage.Submission> takeDrawn() {
            List<SubmitNodeStorage.Submission> taken = List.copyOf(drawn);
            drawn.clear();
            return taken;
        }
    }
}
