/* Stand-in for Minecraft's BlockModelResolver: fills a block render state with the model of a block state. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager modelManager;

    public BlockModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void update(BlockModelRenderState renderState, BlockState blockState, BlockDisplayContext context) {
        renderState.blockState = blockState;
        renderState.model = modelManager.getBlockModel(blockState);
    }
}
