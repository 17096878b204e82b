/*
 * Runs the external bootstrap method through DrmAccess, and does nothing when DrmAccess reports it
 * unavailable.
 */
package net.lorvifen.cnpcirons.foundation.api;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class LorvifenRpgMakerApi {
    private LorvifenRpgMakerApi() {
    }

    public static void bootstrap() {
        if (DrmAccess.available()) {
            DrmAccess.call("net.lorvifen.gameeditor.api.LorvifenRpgMakerApi", "bootstrap");
        }
    }
}
