/*
 * Installs a bundled pack of Battleworks presentation JSON files from the classpath into the
 * editor root, driven by an index resource that lists one relative path per line. Every entry must
 * be a .json path under the root with one of two default_battle_ prefixes, otherwise the whole
 * install stops. A file already on disk is replaced only when its SHA-256 digest matches a known
 * shipped presentation, and that copy is backed up once first, so user-edited files are left
 * alone. After a full run the server JSON cache is cleared, and any I/O or runtime failure is
 * logged instead of thrown.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;

final class BattleworkTrainingDefaults {
    /**
     * The trailing slash is needed because the index name and each entry are appended to this
     * prefix directly.
     */
    private static final String ROOT = "/defaults/lorvifen_battleworks/training/";
    private BattleworkTrainingDefaults() {}

    static void install() {
        // The root is made absolute and normalized so the containment test below compares paths in
        // the same form.
        Path root = LorvifenEditorPaths.editorRoot().toAbsolutePath().normalize();
        try (InputStream index = BattleworkTrainingDefaults.class.getResourceAsStream(ROOT + "files.txt")) {
            if (index == null) throw new IOException("Missing training pack index");
            // \\R matches any line break sequence, so index files with CRLF or LF endings both
            // split correctly.
            for (String entry : new String(index.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (entry.isBlank()) continue;
                // Normalizing collapses ".." segments, so an entry such as "../x.json" resolves
                // outside the root and fails the startsWith check; that throws and stops the run,
                // but files copied earlier stay in place.
                Path target = root.resolve(entry).normalize();
                if (!target.startsWith(root) || !entry.endsWith(".json")
                        || (!entry.startsWith("gui/default_battle_")
                        && !entry.startsWith("popups/definitions/default_battle_")))
                    throw new IOException("Invalid training pack path: " + entry);
                // Existing files that don't match a shipped digest are skipped. Matching files are
                // backed up before being overwritten, and the backup is written only if absent, so
                // later installs never replace the first backup.
                if (Files.exists(target)) {
                    if (!isOriginalPresentation(target)) continue;
                    Path backup = root.resolve("backups/battleworks-presentation-v1").resolve(entry);
                    Files.createDirectories(backup.getParent());
                    if (!Files.exists(backup)) Files.copy(target, backup);
                }
                try (InputStream resource = BattleworkTrainingDefaults.class.getResourceAsStream(ROOT + entry)) {
                    if (resource == null) throw new IOException("Missing training resource: " + entry);
                    Files.createDirectories(target.getParent());
                    Files.copy(resource, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Reached only when every entry succeeded, because any throw jumps to the catch and
            // skips this clear.
            ServerJsonStorage.clearCache();
        } catch (IOException | RuntimeException error) {
            LogUtils.getLogger().error("Could not install Battleworks training pack", error);
        }
    }

    /**
     * The expected digest is chosen by file name alone, so the same name under either directory
     * matches the same constant; unlisted names fall to the default, which no digest equals.
     */
    private static boolean isOriginalPresentation(Path target) throws IOException {
        String expected = switch (target.getFileName().toString()) {
            case "default_battle_combat_gui.json" ->
                    "2f6d2ae1c6676d2553645c41586ff72a9deb9db592bb3406411155c0486cc34f";
            case "default_battle_tutorial_gui.json" ->
                    "14fbe3fb02d159ccd2c75a854eedf02c49f4fe005d5cb95c982f144bb6e6ce31";
            case "default_battle_combat_popup.json" ->
                    "09d1ad8e8a28520ed4a564eeeffd331ca18fa0d3da6da9a05c7a2daefbc56fcb";
            case "default_battle_tutorial_popup.json" ->
                    "ba4a041db92eb8fc7b0b5cf0d11dd97f993b33354a49cecae7a72de0f491a9d0";
            default -> "";
        };
        // Anything over 512 KiB (524288 bytes) is treated as edited without being read, which
        // bounds the memory used by readAllBytes.
        if (Files.size(target) > 524_288L) return false;
        try {
            // HexFormat.of() writes lowercase hex, matching the lowercase constants above.
            return expected.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(target))));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
