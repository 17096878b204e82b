/*
 * Copies the sample battle-pattern JSON documents bundled on the classpath into the editor's
 * mobs/patterns/samples folder. files() reads the index files.txt, resource() loads each named
 * entry, and install() parses and validates every entry before writing it, but only when no file
 * of that name exists yet. installServerDefaults() runs install against the editor root and clears
 * the JSON storage cache when anything new was written. It logs failures instead of throwing them.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;

/** Installs the bundled BattleWorks 26.3 sample documents. */
public final class BattleworkSampleDefaults {
    private static final String ROOT = "/defaults/lorvifen_battleworks/samples/";

    private BattleworkSampleDefaults() {
    }

    public static List<String> files() throws java.io.IOException {
        // Blank lines in the index are skipped, but other lines are not trimmed, so a trailing
        // space makes that entry fail the name check in resource().
        return resource("files.txt").lines().filter(line -> !line.isBlank()).toList();
    }

    public static String resource(String file) throws java.io.IOException {
        // The name may hold only lowercase letters, digits and underscores plus a .json or .txt
        // suffix, which keeps slashes and extra dots out of both the resource path and the target
        // path later resolved from the same name.
        if (!file.matches("[a-z0-9_]+\\.(?:json|txt)")) {
            throw new java.io.IOException("Invalid bundled sample name: " + file);
        }
        try (java.io.InputStream input = BattleworkSampleDefaults.class.getResourceAsStream(ROOT + file)) {
            if (input == null) {
                throw new java.io.IOException("Missing bundled sample: " + file);
            }
            return new String(input.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static int install(Path editorRoot) throws java.io.IOException {
        Path root = editorRoot.toAbsolutePath().normalize();
        Path folder = root.resolve("mobs/patterns").resolve("samples");
        int installed = 0;
        for (String file : files()) {
            // resource() accepts files.txt itself, but an index entry must always name a JSON
            // document.
            if (!file.endsWith(".json")) {
                throw new java.io.IOException("Invalid sample index entry: " + file);
            }
            String json = resource(file);
            BattleworkDocument document = BattleworkDocument.fromJson(json);
            // A sample with no patterns or with any validation error aborts the whole install, so
            // entries listed after it are not copied either.
            if (document.patterns.isEmpty() || document.validate().hasErrors()) {
                throw new java.io.IOException("Invalid executable sample: " + file);
            }
            Path target = folder.resolve(file);
            // Walks from the target up to the filesystem root and rejects any existing component
            // that is a symbolic link or is something other than a regular file, directory or
            // link.
            for (Path parent = target; parent != null; parent = parent.getParent()) {
                if (Files.exists(parent, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                        && (Files.isSymbolicLink(parent) || Files.readAttributes(parent,
                                java.nio.file.attribute.BasicFileAttributes.class,
                                java.nio.file.LinkOption.NOFOLLOW_LINKS).isOther())) {
                    throw new java.io.IOException("Linked sample paths are not allowed: " + parent);
                }
            }
            Files.createDirectories(folder);
            try {
                // CREATE_NEW leaves an existing file untouched, so an edited sample survives later
                // installs and only newly written files count toward the result.
                Files.writeString(target, json, java.nio.charset.StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE_NEW);
                installed++;
            } catch (java.nio.file.FileAlreadyExistsException ignored) {
            }
        }
        return installed;
    }

    public static void installServerDefaults() {
        try {
            int installed = install(LorvifenEditorPaths.editorRoot());
            if (installed > 0) {
                ServerJsonStorage.clearCache();
                LogUtils.getLogger().info("Installed {} BattleWorks 26.3 sample documents in {}/samples",
                        installed, "mobs/patterns");
            }
        } catch (java.io.IOException | RuntimeException error) {
            LogUtils.getLogger().error("Could not install BattleWorks 26.3 samples", error);
        }
    }
}
