/*
 * Keeps editor descriptors in a local map keyed by id and mirrors each registration to an external
 * registry when DrmAccess is available. A later descriptor with the same id replaces the earlier
 * one in its original slot, and all returns them sorted by sortOrder.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class LorvifenEditorRegistry {
    private static final String MOD_ID = "lorvifen_battleworks";
    private static final String DRM_REGISTRY = "net.lorvifen.gameeditor.api.LorvifenEditorRegistry";
    private static final Map<String, EditorDescriptor> EDITORS = new LinkedHashMap<>();

    private LorvifenEditorRegistry() {
    }

    public static synchronized void register(EditorDescriptor descriptor) {
        // The local copy is stored first, so all still lists the editor when DrmAccess or the
        // external registry type is absent.
        EDITORS.put(descriptor.id(), descriptor);
        if (!DrmAccess.available()) {
            return;
        }
        Object entry = DrmAccess.record(descriptor);
        Class<?> registry = DrmAccess.type(DRM_REGISTRY);
        if (registry == null || entry == null) {
            return;
        }
        // Use the mod-scoped overload when the registry offers it, else the entry-only form.
        try {
            registry.getMethod("register", String.class, entry.getClass());
        } catch (NoSuchMethodException ignored) {
            DrmAccess.call(DRM_REGISTRY, "register", entry);
            return;
        }
        DrmAccess.call(DRM_REGISTRY, "register", MOD_ID, entry);
    }

    /**
     * Stream sorting is stable here, so two editors both at sortOrder 10 stay in registration
     * order.
     */
    public static synchronized List<EditorDescriptor> all() {
        return EDITORS.values().stream()
                .sorted(Comparator.comparingInt(EditorDescriptor::sortOrder))
                .toList();
    }
}
