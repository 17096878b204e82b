/* Stand-in for Minecraft's SoundInstance: one playing of a sound, with its source, volume, pitch and placement. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();
    SoundSource getSource();
    float getVolume();
    float getPitch();
    boolean isLooping();

    enum Attenuation { NONE, LINEAR }
}
