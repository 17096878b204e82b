/*
 * Stand-in for GeckoLib's GeoRenderer: how a GeckoLib renderer draws. defaultRender bakes or
 * takes the model, runs the layers' preRender, draws the model in its baked pose (actuallyRender,
 * bone by bone through renderRecursively with the layers' renderForBone), then runs the layers' render.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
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
            // Every cube of every bone is drawn in this stub; GeckoLib skips the cubes of a bone
            // that is marked hidden.
            for (ModelPart.Cube cube : bone.getCubes()) cube.render(poseStack.last(), buffer, packedLight, packedOverlay, color);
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

    /** Turns the bone about its pivot. */
    static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        // Only the bone's rotation about its pivot is applied in this stub, with no position
        // offset and no scale; GeckoLib's prepMatrixForBone also moves the pose by the bone's
        // animated position and scales it by the bone's scale before it translates back from the
        // pivot.
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        if (bone.getRotX() != 0 || bone.getRotY() != 0 || bone.getRotZ() != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
        poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }
}
