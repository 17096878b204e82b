/*
 * Loads the bundled mob presets once, when the class initializes, from a classpath JSON array and
 * serves them by id. Each row is parsed by BattleworkMobPreset.read and kept in file order. Any
 * failure is logged and leaves the catalog empty rather than aborting class loading.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class BattleworkBundledPresets {
    private static final String RESOURCE = "/defaults/lorvifen_battleworks/mob-presets.json";
    private static final Map<String, BattleworkMobPreset> PRESETS = load();

    private BattleworkBundledPresets() { }

    /**
     * Unmodifiable and in file order; empty if loading failed.
     */
    static Set<String> ids() { return PRESETS.keySet(); }

    /**
     * Returns null for an unknown id.
     */
    static BattleworkMobPreset get(String id) { return PRESETS.get(id); }

    private static Map<String, BattleworkMobPreset> load() {
        try (InputStream input = BattleworkBundledPresets.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IOException("Missing bundled resource: " + RESOURCE);
            var rows = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray();
            Map<String, BattleworkMobPreset> presets = new LinkedHashMap<>();
            for (var row : rows) {
                BattleworkMobPreset preset = BattleworkMobPreset.read(row.getAsJsonObject());
                // putIfAbsent keeps the first row and signals a duplicate. The resulting exception
                // is caught below, so the whole catalog is discarded, not only the repeated entry.
                if (presets.putIfAbsent(preset.id(), preset) != null) {
                    throw new IOException("Duplicate bundled mob preset: " + preset.id());
                }
            }
            return Collections.unmodifiableMap(presets);
        } catch (IOException | RuntimeException error) {
            LogUtils.getLogger().error("Could not load bundled BattleWorks mob presets.", error);
            // Returning an empty map lets callers keep working with no bundled presets.
            return Map.of();
        }
    }
}
