/*
 * Starts the client with a global rules file that turns lock-on on, then checks the screens, HUD,
 * key binding and a rendered frame. The script opens and closes Mod Menu's config screen, summons
 * a pig at z 4, presses R and saves a screenshot.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client starts with the game: its entrypoint registers the key, HUD and screens, and player input reaches them. */
class ClientStartTest {
    @Test
    void clientEntrypointRunsAndTakesInput(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("game/config/lorvifen_rpg_maker/settings/battleworks_global_rules.json");
        Files.createDirectories(rules.getParent());
        Files.writeString(rules, "{\"lockOnEnabled\": true}");
        GameRun.Result run = GameRun.play(dir, "screen", "modmenu", "dump", "key ESCAPE", "screen",
                "/summon minecraft:pig 0 0 4", "key R", "tick 2", "screenshot lock.png");
        // No input line may print an error.
        assertEquals(List.of(), run.lines("[error]"), run.output());
        String config = "[screen] net.lorvifen.cnpcirons.foundation.client.StandaloneConfigScreen 'BattleWorks'";
        // The screen prints none before Mod Menu opens the config screen and none again after
        // ESCAPE closes it.
        assertEquals(List.of("[screen] none", config, "[screen] none"), run.lines("[screen] "), run.output());
        assertTrue(run.lines("[widget] ").size() > 5 && run.lines("[text] ").size() > 5, run.output());
        assertTrue(run.has("[hud] lorvifen_battleworks:overlay"), run.output());
        assertTrue(run.has("[key] R -> key.lorvifen_battleworks.lock_on"), run.output());
        // Locked onto the pig, the HUD draws the lock marker over the plain backdrop's centre.
        BufferedImage frame = ImageIO.read(run.gameDir().resolve("lock.png").toFile());
        assertEquals(854, frame.getWidth());
        int marked = 0;
        // Scans a 100 by 100 square centred at (427, 240) of the 854-wide frame and counts pixels
        // matching neither backdrop colour; more than 50 means the marker was drawn.
        for (int x = 377; x < 477; x++) {
            for (int y = 190; y < 290; y++) {
                int rgb = frame.getRGB(x, y) & 0xFFFFFF;
                if (rgb != 0x7BA4DA && rgb != 0x5B7F3A) marked++;
            }
        }
        assertTrue(marked > 50, "marker pixels: " + marked);
    }
}
