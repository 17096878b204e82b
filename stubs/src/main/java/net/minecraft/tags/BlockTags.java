/* Stand-in for Minecraft's BlockTags: the block tags the mod names, with their vanilla members. */
package net.minecraft.tags;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> DANGEROUS_FOR_TELEPORTATION = create("dangerous_for_teleportation", "fire", "soul_fire", "lava");

    private BlockTags() {
    }

    /**
     * Members are fixed in code here; Minecraft loads tag members from data packs.
     */
    private static TagKey<Block> create(String name, String... members) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name),
                Arrays.stream(members).map(Identifier::withDefaultNamespace).collect(Collectors.toSet()));
    }
}
