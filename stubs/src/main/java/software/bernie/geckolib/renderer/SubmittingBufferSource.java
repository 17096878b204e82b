/*
 * Part of the GeckoLib stand-in: the buffer source GeckoLib renderers draw into during a frame's
 * submit. Vertices arrive already placed by the pose, so each render type's vertices are handed to
 * the collector with an untouched pose.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

final class SubmittingBufferSource implements MultiBufferSource {
    private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return buffers.computeIfAbsent(type, ignored -> new BufferBuilder());
    }

    void submitTo(SubmitNodeCollector collector) {
        for (Map.Entry<RenderType, BufferBuilder> entry : buffers.entrySet()) {
            collector.submitCustomGeometry(new PoseStack(), entry.getKey(), (pose, out) -> {
                for (BufferBuilder.Vertex vertex : entry.getValue().vertices()) {
                    out.addVertex(vertex.x, vertex.y, vertex.z).setColor(vertex.color).setUv(vertex.u, vertex.v)
                            .setOverlay(vertex.overlay).setLight(vertex.light).setNormal(vertex.normalX, vertex.normalY, vertex.normalZ);
                }
            });
        }
    }
}
