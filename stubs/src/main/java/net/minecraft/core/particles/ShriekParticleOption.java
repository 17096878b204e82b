/* Stand-in for Minecraft's ShriekParticleOption: a shriek ring that appears after a delay in ticks. */
package net.minecraft.core.particles;

public record ShriekParticleOption(int getDelay) implements ParticleOptions {
    @Override
    public ParticleType<ShriekParticleOption> getType() { return ParticleTypes.SHRIEK; }
}
