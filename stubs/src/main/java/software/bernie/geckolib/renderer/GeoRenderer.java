/*
 * Stand-in for GeckoLib's GeoRenderer: how a GeckoLib renderer draws. defaultRender bakes or
 * takes the model, runs the layers' preRender, poses and draws the model (actuallyRender, bone by
 * bone through renderRecursively with the layers' renderForBone), then runs the layers' render.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    List<GeoRenderLayer<T>> getRenderLayers();

    /** Where GeckoLib lets mods add layers to this renderer once it is made. */
    void fireCompileRenderLayersEvent();

    default Identifier getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    default RenderType getRenderType(T animatable, Identifier texture, MultiBufferSource bufferSource, float partialTick) {
        return getGeoModel().getRenderType(animatable, texture);
    }

    default void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, float yaw,
            float partialTick, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        try {
            BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
            RenderType renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
            VertexConsumer buffer = bufferSource.getBuffer(renderType);
            preRender(poseStack, animatable, model, bufferSource, buffer, partialTick, packedLight);
            for (GeoRenderLayer<T> layer : List.copyOf(getRenderLayers())) {
                layer.preRender(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            }
            actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay, -1);
            for (GeoRenderLayer<T> layer : List.copyOf(getRenderLayers())) {
                layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /** Before anything is drawn; here the renderer's scale is applied. */
    default void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, float partialTick, int packedLight) {
    }

    default void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int color) {
        for (GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, false, partialTick, packedLight, packedOverlay, color);
        }
    }

    /** Draws the bone in its posed space, lets the layers draw at it, then its children. */
    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        try {
            prepMatrixForBone(poseStack, bone);
            if (!bone.isHidden()) {
                for (GeoBone.Cube cube : bone.getCubes()) renderCube(poseStack, cube, buffer, packedLight, packedOverlay, color);
            }
            if (!isReRender) {
                for (GeoRenderLayer<T> layer : List.copyOf(getRenderLayers())) {
                    layer.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
                }
            }
            for (GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /** Moves by the bone's offset, then turns and scales it about its pivot. */
    static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        if (bone.getRotX() != 0 || bone.getRotY() != 0 || bone.getRotZ() != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
        if (bone.getScaleX() != 1 || bone.getScaleY() != 1 || bone.getScaleZ() != 1) {
            poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }
        poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }

    private static void renderCube(PoseStack poseStack, GeoBone.Cube cube, VertexConsumer buffer, int light, int overlay, int color) {
        float[][] corners = {
                {cube.minX(), cube.minY(), cube.minZ()}, {cube.maxX(), cube.minY(), cube.minZ()},
                {cube.maxX(), cube.maxY(), cube.minZ()}, {cube.minX(), cube.maxY(), cube.minZ()},
                {cube.minX(), cube.minY(), cube.maxZ()}, {cube.maxX(), cube.minY(), cube.maxZ()},
                {cube.maxX(), cube.maxY(), cube.maxZ()}, {cube.minX(), cube.maxY(), cube.maxZ()}};
        int[][] faces = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 4, 7, 3}, {1, 2, 6, 5}, {0, 1, 5, 4}, {3, 7, 6, 2}};
        float[][] normals = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};
        float[][] uv = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        PoseStack.Pose pose = poseStack.last();
        for (int face = 0; face < faces.length; face++) {
            for (int corner = 0; corner < 4; corner++) {
                float[] at = corners[faces[face][corner]];
                buffer.addVertex(pose, at[0] / 16.0F, at[1] / 16.0F, at[2] / 16.0F).setColor(color)
                        .setUv(uv[corner][0], uv[corner][1]).setOverlay(overlay).setLight(light)
                        .setNormal(pose, normals[face][0], normals[face][1], normals[face][2]);
            }
        }
    }
}
