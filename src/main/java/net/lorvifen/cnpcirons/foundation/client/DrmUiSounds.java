/*
 * Plays the UI button click. It prefers a playButtonClick(SoundManager) method found reflectively
 * on a class looked up by name through DrmAccess, and otherwise plays the vanilla click sound. The
 * lookup runs once at class initialization, and its possibly null result is cached in CORE.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class DrmUiSounds {
    private static final Method CORE = core();
    private DrmUiSounds() {}

    private static Method core() {
        Class<?> type = DrmAccess.type("net.lorvifen.gameeditor.client.DrmUiSounds");
        if (type == null) return null;
        try {
            Method method = type.getDeclaredMethod("playButtonClick", SoundManager.class);
            method.trySetAccessible();
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Uses the sound manager of the running Minecraft client.
     */
    public static void playButtonClick() {
        playButtonClick(Minecraft.getInstance().getSoundManager());
    }

    /**
     * A null manager makes this a silent no-op. With CORE present, the sound setting is not
     * consulted here, and any reflective failure, including an exception thrown inside the target,
     * becomes an IllegalStateException.
     */
    public static void playButtonClick(SoundManager sounds) {
        if (sounds == null) return;
        if (CORE != null) {
            try {
                CORE.invoke(null, sounds);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("DRM interface sound failed", e);
            }
            return;
        }
        // The fallback click plays only while the client style setting enables sounds.
        if (ClientUiStyleSettings.soundsEnabled()) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(
                    Identifier.parse("minecraft:ui.button.click")), 1.0F));
        }
    }
}
