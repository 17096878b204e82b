/* Stand-in for Minecraft's Music: a background music track, named by its sound event. */
package net.minecraft.sounds;

public record Music(SoundEvent event) {
}
