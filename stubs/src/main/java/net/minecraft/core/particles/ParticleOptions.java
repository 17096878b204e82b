/* Stand-in for Minecraft's ParticleOptions: a particle type with the options one emission uses. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
