/*
 * Saves and restores each editor panel's position, dock, collapsed flag and initialized and
 * customized flags as pretty-printed JSON under the game's config directory. load builds a fresh
 * state and copies saved values into it through restorePanel, while save reads every panel back
 * through snapshot. Both log an Exception by its class name instead of throwing it.
 */
package net.lorvifen.cnpcirons.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.minecraft.client.Minecraft;

/** Persists editor-only panel placement. */
final class MobCombatSimulatorLayoutStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int VERSION = 2;
    private static final int LEGACY_VERSION = 1;

    private MobCombatSimulatorLayoutStore() {}

    static MobCombatSimulatorState load() {
        MobCombatSimulatorState state = new MobCombatSimulatorState();
        Path path = file();
        if (!Files.isRegularFile(path)) return state;
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            LayoutFile data = GSON.fromJson(json, LayoutFile.class);
            // Unknown versions or a missing panels map fall back to the default state.
            if (data == null || (data.version != VERSION && data.version != LEGACY_VERSION)
                    || data.panels == null) return state;
            boolean legacy = data.version == LEGACY_VERSION;
            for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
                // Panels are keyed by their lowercase enum name; a panel with no entry keeps its
                // defaults.
                PanelData saved = data.panels.get(panel.name().toLowerCase(Locale.ROOT));
                // Only an explicit initialized=false skips a panel; a null value counts as
                // initialized.
                if (saved == null || saved.initialized != null && !saved.initialized) continue;
                state.restorePanel(panel, saved.x, saved.y, saved.collapsed, saved.dock,
                        !legacy && (saved.customized == null || saved.customized));
            }
            // The rewrite runs after every panel is restored, so the file receives snapshots of
            // the restored state.
            if (legacy) save(state); // rewrite legacy files in the current format
        } catch (Exception error) {
            CnpcIronsSpellBridgeMod.log("mob editor panel layout load failed: "
                    + error.getClass().getSimpleName());
        }
        return state;
    }

    static void save(MobCombatSimulatorState state) {
        if (state == null) return;
        try {
            LayoutFile data = new LayoutFile();
            data.version = VERSION;
            // Every Panel constant gets an entry, so a saved file covers the whole current enum.
            for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
                MobCombatSimulatorState.PanelSnapshot snapshot = state.snapshot(panel);
                PanelData saved = new PanelData();
                saved.x = snapshot.x();
                saved.y = snapshot.y();
                saved.collapsed = snapshot.collapsed();
                saved.dock = snapshot.dock();
                saved.initialized = snapshot.initialized();
                saved.customized = snapshot.customized();
                data.panels.put(panel.name().toLowerCase(Locale.ROOT), saved);
            }
            Path path = file();
            // Creates any missing parent directories before writing.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (Exception error) {
            CnpcIronsSpellBridgeMod.log("mob editor panel layout save failed: "
                    + error.getClass().getSimpleName());
        }
    }

    private static Path file() {
        Minecraft client = Minecraft.getInstance();
        // Without a client instance the path resolves from the working directory.
        Path game = client == null ? Path.of(".") : client.gameDirectory.toPath();
        return BattleworkFiles.legacyLayout(game.resolve("config"))
                .toAbsolutePath().normalize();
    }

    private static final class LayoutFile {
        int version = VERSION;
        Map<String, PanelData> panels = new LinkedHashMap<>();
    }

    private static final class PanelData {
        int x;
        int y;
        boolean collapsed;
        String dock = "none";
        Boolean initialized; // missing means initialized
        Boolean customized;  // missing means customized (except in legacy files)
    }
}
