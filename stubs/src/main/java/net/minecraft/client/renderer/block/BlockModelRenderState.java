/* Stand-in for Minecraft's BlockModelRenderState: a resolved block model ready to be drawn; empty until a resolver fills it. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    BlockState blockState;
    ModelPart model;

    public boolean isEmpty() {
        return model == null || blockState == null || blockState.isAir();
    }

    /** Submits the block's faces, a unit cube from the pose's origin, with the given light and overlay. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (isEmpty()) return;
        ModelPart part = model;
        collector.submitCustomGeometry(pose, RenderTypes.entitySolid(ModelManager.BLOCK_ATLAS), (last, buffer) -> {
            PoseStack local = new PoseStack();
            local.last().pose().set(last.pose());
            local.last().normal().set(last.normal());
            part.render(local, buffer, light, overlay);
        });
    }
}
