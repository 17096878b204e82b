/* Stand-in for Blaze3D's VertexConsumer: where geometry is written one vertex at a time, each with its colour, texture position and normal. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** The overlay coordinates (hurt tint and white flash), each 0..15. */
    VertexConsumer setUv1(int u, int v);

    /** The light coordinates (block and sky light), each 0..240. */
    VertexConsumer setUv2(int u, int v);

    /** A packed overlay: u in the low 16 bits, v in the high. */
    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >>> 16 & 0xFFFF);
    }

    /** A packed light: block light in the low 16 bits, sky light in the high. */
    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >>> 16 & 0xFFFF);
    }

    /** A vertex moved by the matrix. */
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    /** A normal turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(normal.x, normal.y, normal.z);
    }

    /** A GUI vertex: the point is moved by the 2D pose and lies at depth 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f position = pose.transformPosition(x, y, new Vector2f());
        return addVertex(position.x, position.y, 0.0F);
    }
}
