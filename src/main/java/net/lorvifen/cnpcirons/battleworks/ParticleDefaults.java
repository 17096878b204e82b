/*
 * Installs the example particle document into the particle folder when the server starts, so the
 * Particle Maker and the particle commands have a file to open. An existing file of that name is
 * never overwritten, whatever its contents. Failures are logged, never thrown.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.mojang.logging.LogUtils;

import java.io.IOException;

import org.slf4j.Logger;

/** Installs the default particle JSON. */
public final class ParticleDefaults {
    public static final String SERVER_FILE = "particles_default.json";
    private static final Logger LOGGER = LogUtils.getLogger();

    private ParticleDefaults() {
    }

    public static void installServerDefault() {
        try {
            if (ParticleFiles.list().stream().anyMatch(SERVER_FILE::equalsIgnoreCase)) {
                return;
            }
            ParticleFiles.save(SERVER_FILE, ParticleDocument.example());
            LOGGER.info("Installed BattleWorks default particle JSON: {}/{}", ParticleFiles.FOLDER, SERVER_FILE);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not install the BattleWorks default particle JSON.", exception);
        }
    }
}
