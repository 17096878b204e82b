/* Stand-in for Minecraft's Blocks: the blocks of the flat stand-in world and of the preview floors, registered under their ids. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false));
    public static final Block STONE = register("stone", new Block(true));
    public static final Block FIRE = register("fire", new BaseFireBlock());
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(true));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(true));

    private Blocks() {
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
