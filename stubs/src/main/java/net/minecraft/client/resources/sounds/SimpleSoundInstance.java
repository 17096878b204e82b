/* Stand-in for Minecraft's SimpleSoundInstance: a sound played once or looped, at a place or relative to the listener. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Keeps the sound's settings only so that toString can log them. The RandomSource given to the
 * constructor is dropped here, while Minecraft's sound instance keeps it to pick one of the
 * event's sound files.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final int delay;
    private final Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A menu sound: master source, heard the same everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.location(), SoundSource.MASTER, volume, pitch, RandomSource.create(),
                false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }

    @Override
    public String toString() {
        return location + " (" + source + ", volume " + volume + ", pitch " + pitch + (looping ? ", looping" : "")
                + (relative ? "" : " at " + x + " " + y + " " + z) + (attenuation == Attenuation.NONE ? "" : ", " + attenuation)
                + (delay > 0 ? ", delay " + delay : "") + ")";
    }
}
