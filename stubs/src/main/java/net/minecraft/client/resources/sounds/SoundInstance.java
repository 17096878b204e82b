/* Stand-in for Minecraft's SoundInstance: one playing of a sound, with its source, volume, pitch and placement. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundSource getSource();
    boolean isLooping();

    enum Attenuation { NONE, LINEAR }
}
