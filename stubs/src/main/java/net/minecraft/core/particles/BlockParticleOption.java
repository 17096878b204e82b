/* Stand-in for Minecraft's BlockParticleOption: a block-textured particle (block, falling dust, marker...). */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> getType, BlockState getState) implements ParticleOptions {
}
