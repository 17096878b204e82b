/* Stand-in for Minecraft's DustParticleOptions: redstone-like dust of one 0xRRGGBB colour and a scale. */
package net.minecraft.core.particles;

public record DustParticleOptions(int getColor, float getScale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
