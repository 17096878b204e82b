/*
 * Stand-in for Minecraft's MusicManager: picks the background music as the client ticks. Here the
 * situation's music is the game's menu or creative track; starting one plays it through the
 * sound manager.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Called once a client tick: after a pause with no music, the situation's music starts. */
    public void tick() {
        if (currentMusic != null && !minecraft.getSoundManager().isActive(currentMusic)) {
            currentMusic = null;
            nextSongDelay = 100;
        }
        if (currentMusic == null && --nextSongDelay <= 0) {
            startPlaying(new Music(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(
                    minecraft.level == null ? "music.menu" : "music.creative"))));
        }
    }

    public void startPlaying(Music music) {
        currentMusic = new SimpleSoundInstance(music.event().location(), SoundSource.MUSIC, 1.0F, 1.0F,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        minecraft.getSoundManager().play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
        nextSongDelay = 100;
    }
}
