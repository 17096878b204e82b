/*
 * Keeps client openers for editors, target editors and source-aware editors in three
 * insertion-ordered maps keyed by id. When DrmAccess is available, each registration is also
 * mirrored to the external client registry as a proxy. open and openSource run the local
 * callbacks, and openSource falls back to the plain opener when no source callback exists.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class LorvifenClientEditorRegistry {
    private static final Map<String, Open> OPEN = new LinkedHashMap<>();
    private static final Map<String, Open> TARGET = new LinkedHashMap<>();
    private static final Map<String, Source> SOURCES = new LinkedHashMap<>();

    private LorvifenClientEditorRegistry() {
    }

    public static void register(String id, Open open) {
        // Local maps are written before mirroring, so local lookups work without the external
        // side; a repeated id replaces the earlier callback.
        OPEN.put(id, open);
        mirror("register", id, open);
    }

    public static void registerTarget(String id, Open open) {
        TARGET.put(id, open);
        mirror("registerTarget", id, open);
    }

    private static void mirror(String operation, String id, Open open) {
        if (!DrmAccess.available()) {
            return;
        }
        Object proxy = DrmAccess.proxy(
                "net.lorvifen.gameeditor.api.client.EditorOpenAction",
                (method, args) -> {
                    // Only the entity id is taken from the external call, and the context is
                    // always passed as null.
                    open.open((Integer) args[0], null);
                    return null;
                });
        DrmAccess.call("net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry", operation, id, proxy);
    }

    public static void registerSource(String id, Source source) {
        SOURCES.put(id, source);
        if (!DrmAccess.available()) {
            return;
        }
        Object proxy = DrmAccess.proxy(
                "net.lorvifen.gameeditor.api.client.EditorSourceOpenAction",
                (method, args) -> {
                    // The mode comes from the third argument; the second is skipped and the
                    // context is passed as null.
                    source.open((Integer) args[0], null, (String) args[2]);
                    return null;
                });
        DrmAccess.call("net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry", "registerSource", id, proxy);
    }

    public static boolean open(String id, int entityId) {
        Open open = OPEN.get(id);
        if (open == null) {
            return false;
        }
        open.open(entityId, null);
        return true;
    }

    public static boolean openSource(String id, int entityId, String mode) {
        Source source = SOURCES.get(id);
        if (source == null) {
            // Example: openSource("x", 5, "edit") with no Source but with an Open for "x" runs
            // that Open with entity 5 and drops the mode. With neither registered, it returns
            // false.
            return open(id, entityId);
        }
        source.open(entityId, null, mode);
        return true;
    }

    @FunctionalInterface
    public interface Open {
        void open(int entityId, Object context);
    }

    @FunctionalInterface
    public interface Source {
        void open(int entityId, Object context, String mode);
    }
}
