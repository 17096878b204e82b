/* Stand-in for Minecraft's BlockDisplayContext: what a block model is resolved for; a fresh one carries no extra data. */
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
