/*
 * Stand-in for Minecraft's ModelManager: the client's baked models. The stand-in blocks are all
 * full cubes, so every block state gets one cube model (kept per state) textured from the block atlas.
 */
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    public static final Identifier BLOCK_ATLAS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private final Map<BlockState, ModelPart> blockModels = new ConcurrentHashMap<>();

    /** The block's model: nothing for air, a full cube otherwise. */
    public ModelPart getBlockModel(BlockState state) {
        return blockModels.computeIfAbsent(state, key -> new ModelPart(
                key.isAir() ? List.of() : List.of(new ModelPart.Cube(0, 0, 0, 16, 16, 16)), Map.of()));
    }
}
