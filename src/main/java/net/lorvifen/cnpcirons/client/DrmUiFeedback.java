/*
 * Plays the UI button-click sound by calling the static playButtonClick method on DrmUiSounds
 * through reflection; if the class or method is missing, or the call fails, the click does
 * nothing.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;

public final class DrmUiFeedback {
    private DrmUiFeedback(){}
    public static void click(){
        try{
            Method method=ReflectionAccess.getDeclaredMethod(
                ReflectionAccess.forName("net.lorvifen.cnpcirons.foundation.client.DrmUiSounds"),
                "playButtonClick");
            // Required because a declared method found this way may not be public.
            method.setAccessible(true);
            method.invoke(null);
        }catch(ReflectiveOperationException|LinkageError ignored){}
    }
}
