/*
 * Stand-in for Minecraft's ModelPart: one posable piece of a model with its boxes and child
 * parts. The pose (offset in 1/16 blocks, rotation in radians about Z, Y, X, scale) is read and
 * written by animation code; rendering writes each visible box's faces through the pose stack.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose getInitialPose() { return initialPose; }

    public void setInitialPose(PartPose pose) { initialPose = pose; }

    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and every part below it, parents first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (ModelPart child : children.values()) parts.addAll(child.getAllParts());
        return parts;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Moves the pose stack into this part's space: offset (in blocks), rotation Z then Y then X, scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    /** Writes the faces of this part and its visible children; a hidden part hides its children too. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        try {
            translateAndRotate(pose);
            if (!skipDraw) for (Cube cube : cubes) cube.render(pose.last(), buffer, light, overlay, color);
            for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        } finally {
            pose.popPose();
        }
    }

    /** An axis-aligned box in the part's space, in 1/16 blocks. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        private static final float[][] FACES = {
                {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
                {1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0},
                {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0},
                {0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0},
                {1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, -1},
                {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1}};
        private static final float[][] UV = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

        /** Writes the six faces; GeckoLib's stand-in bones draw their boxes with this too. */
        public void render(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            for (float[] face : FACES) {
                for (int corner = 0; corner < 4; corner++) {
                    float px = (face[corner * 3] == 0 ? minX : maxX) / 16.0F;
                    float py = (face[corner * 3 + 1] == 0 ? minY : maxY) / 16.0F;
                    float pz = (face[corner * 3 + 2] == 0 ? minZ : maxZ) / 16.0F;
                    buffer.addVertex(pose, px, py, pz).setColor(color).setUv(UV[corner][0], UV[corner][1])
                            .setOverlay(overlay).setLight(light).setNormal(pose, face[12], face[13], face[14]);
                }
            }
        }
    }
}
