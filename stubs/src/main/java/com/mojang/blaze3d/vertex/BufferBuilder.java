/*
 * Stand-in for Blaze3D's BufferBuilder: collects the vertices of one batch (position, colour,
 * texture position, overlay, light, normal). With no GPU here, a finished batch is what was drawn.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Blaze3D's BufferBuilder, which writes only the elements of its vertex format into native
 * memory, this stub keeps every vertex as an object holding all attributes, so they can be read
 * back afterwards.
 */
public class BufferBuilder implements VertexConsumer {
    /** One written vertex. */
    public static final class Vertex {
        public float x, y, z, u, v, normalX, normalY = 1.0F, normalZ, lineWidth = 1.0F;
        public int color = -1, overlay, light;
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new Vertex();
        current.x = x;
        current.y = y;
        current.z = z;
        vertices.add(current);
        return this;
    }

    private Vertex current() {
        if (current == null) throw new IllegalStateException("Not building a vertex");
        return current;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public VertexConsumer setColor(int argb) {
        current().color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current().normalX = x;
        current().normalY = y;
        current().normalZ = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        current().lineWidth = width;
        return this;
    }

    public List<Vertex> vertices() {
        return List.copyOf(vertices);
    }

    public int vertexCount() {
        return vertices.size();
    }
}
