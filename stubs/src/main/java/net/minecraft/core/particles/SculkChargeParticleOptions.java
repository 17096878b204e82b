/* Stand-in for Minecraft's SculkChargeParticleOptions: a sculk charge particle turned by a roll angle. */
package net.minecraft.core.particles;

public record SculkChargeParticleOptions(float roll) implements ParticleOptions {
    @Override
    public ParticleType<SculkChargeParticleOptions> getType() { return ParticleTypes.SCULK_CHARGE; }
}
