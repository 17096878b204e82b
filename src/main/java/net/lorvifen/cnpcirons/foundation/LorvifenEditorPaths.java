/*
 * Holds the config/lorvifen_rpg_maker directory used by the editor, resolved against the working
 * directory until a server root is set.
 */
package net.lorvifen.cnpcirons.foundation;

import java.nio.file.Path;

public final class LorvifenEditorPaths {
    private static volatile Path currentEditorRoot = editorRoot(null);

    private LorvifenEditorPaths() {}

    public static Path editorRoot(Path gameRoot) {
        // A null root means the working directory. For example, /srv/mc gives
        // /srv/mc/config/lorvifen_rpg_maker.
        Path root = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        return root.resolve("config/lorvifen_rpg_maker");
    }

    public static Path editorRoot() {
        return currentEditorRoot;
    }

    public static void setServerGameRoot(Path root) {
        currentEditorRoot = editorRoot(root);
    }
}
