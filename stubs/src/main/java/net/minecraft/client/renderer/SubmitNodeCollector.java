/* Stand-in for Minecraft's SubmitNodeCollector: where a frame's geometry is handed in to be drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    /** Geometry the caller writes itself, placed by the pose as it is now. */
    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    /** A model posed from the render state, placed by the pose as it is now. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outlineColor);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
