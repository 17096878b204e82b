/*
 * Stand-in for Minecraft's QuadParticleRenderState: the camera-facing squares of one frame's quad
 * particles, kept per layer, and written out as four vertices each.
 */
package net.minecraft.client.renderer.state.level;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.particle.SingleQuadParticle;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class QuadParticleRenderState {
    private record Quad(float x, float y, float z, Quaternionf rotation, float size,
            float u0, float u1, float v0, float v1, int color, int light) {
    }

    private final Map<SingleQuadParticle.Layer, List<Quad>> quads = new LinkedHashMap<>();

    /** A square of half-width size, centred on (x, y, z) relative to the camera and turned by the rotation. */
    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size,
            float u0, float u1, float v0, float v1, int color, int light) {
        quads.computeIfAbsent(layer, ignored -> new ArrayList<>())
                .add(new Quad(x, y, z, new Quaternionf(rotation), size, u0, u1, v0, v1, color, light));
    }

    public Set<SingleQuadParticle.Layer> layers() {
        return java.util.Collections.unmodifiableSet(quads.keySet());
    }

    public void buildLayer(SingleQuadParticle.Layer layer, VertexConsumer consumer) {
        for (Quad quad : quads.getOrDefault(layer, List.of())) {
            corner(consumer, quad, 1.0F, -1.0F, quad.u1, quad.v1);
            corner(consumer, quad, 1.0F, 1.0F, quad.u1, quad.v0);
            corner(consumer, quad, -1.0F, 1.0F, quad.u0, quad.v0);
            corner(consumer, quad, -1.0F, -1.0F, quad.u0, quad.v1);
        }
    }

    private static void corner(VertexConsumer consumer, Quad quad, float dx, float dy, float u, float v) {
        Vector3f at = quad.rotation.transform(new Vector3f(dx, dy, 0.0F)).mul(quad.size).add(quad.x, quad.y, quad.z);
        consumer.addVertex(at.x, at.y, at.z).setUv(u, v).setColor(quad.color).setLight(quad.light);
    }
}
