/*
 * Points the editor root at the running server's directory and forwards log lines to the main mod
 * logger.
 */
package net.lorvifen.cnpcirons.foundation;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.server.MinecraftServer;

public final class LorvifenGameEditorMod {
    private LorvifenGameEditorMod() {
    }

    public static void configureServerRoot(MinecraftServer server) {
        // A null server leaves the previous root in place.
        if (server != null) {
            LorvifenEditorPaths.setServerGameRoot(server.getServerDirectory());
        }
    }

    public static void log(String value) {
        CnpcIronsSpellBridgeMod.log(value);
    }
}
