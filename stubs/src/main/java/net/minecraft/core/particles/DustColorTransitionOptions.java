/* Stand-in for Minecraft's DustColorTransitionOptions: dust fading from one 0xRRGGBB colour to another. */
package net.minecraft.core.particles;

public record DustColorTransitionOptions(int getFromColor, int getToColor, float getScale) implements ParticleOptions {
    @Override
    public ParticleType<DustColorTransitionOptions> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
