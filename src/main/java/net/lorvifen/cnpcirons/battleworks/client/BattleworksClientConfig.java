/*
 * Holds the client-side Battleworks settings (lock-on range and cone, lock marker look, trail
 * look, editor panel layout and a vanilla music switch) in one static Data instance, saved as
 * pretty-printed JSON under the game's config folder. load replaces that instance from disk when
 * the file parses, and clamp then forces its fields into range. Each setter and cycle method
 * changes the live data and calls save, which clamps and writes through a temporary file. An
 * editor can take a Draft copy and commit it with apply, which swaps the live data only after the
 * write succeeds. All access goes through the class monitor.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.lorvifen.cnpcirons.battleworks.LockMarkerStyle;
import net.minecraft.client.Minecraft;

public final class BattleworksClientConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by load and apply. Readers must go through the synchronized accessors.
     */
    private static Data data = new Data();

    private BattleworksClientConfig() {}

    public static synchronized void load() {
        Path file = file();
        try {
            if (Files.isRegularFile(file)) {
                Data loaded = GSON.fromJson(
                        Files.readString(file, StandardCharsets.UTF_8), Data.class);
                // Gson returns null for an empty file, so the defaults stay. Keys missing from the
                // JSON keep Data's field defaults.
                if (loaded != null) data = loaded;
            }
        } catch (IOException | RuntimeException e) {
            CnpcIronsSpellBridgeMod.log("Battleworks client settings load failed: "
                    + e.getClass().getSimpleName());
        }
        // Runs even after a failed read, so hand-edited out-of-range values are corrected in
        // memory. The corrected values reach disk only on the next save.
        clamp();
    }

    public static synchronized void save() {
        clamp();
        try {
            write(data, file());
        } catch (IOException e) {
            CnpcIronsSpellBridgeMod.log("Battleworks client settings save failed: "
                    + e.getClass().getSimpleName());
        }
    }

    private static void write(Data value, Path file) throws IOException {
        // The temporary file sits beside the target so that the move stays on the same file
        // system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.createDirectories(file.getParent());
        Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
        try {
            // An atomic replace avoids leaving half-written JSON. A file system that rejects
            // ATOMIC_MOVE throws an IOException, which falls back to a plain replace. If that
            // fallback also fails, the exception propagates to the caller.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static synchronized Draft draft() {
        // A JSON round trip gives a deep copy, so editing the Draft never touches live data. Draft
        // has no editorPanels field, so that key is dropped.
        return GSON.fromJson(GSON.toJson(data), Draft.class);
    }

    static synchronized boolean apply(Draft draft) {
        return apply(draft, file());
    }

    static synchronized boolean apply(Draft draft, Path target) {
        if (draft == null || !draft.valid()) return false;
        // The candidate starts as a deep copy, so editorPanels and any fields not copied below
        // carry over unchanged. A failed write leaves data untouched.
        Data candidate = GSON.fromJson(GSON.toJson(data), Data.class);
        candidate.lockRange = draft.lockRange;
        candidate.lockConeDegrees = draft.lockConeDegrees;
        candidate.lockMarkerStyle = draft.lockMarkerStyle;
        // Forces the alpha channel to opaque, e.g. 0x72C8FF becomes 0xFF72C8FF. Trail colors are
        // copied as they are, since the secondary colors use zero alpha.
        candidate.lockMarkerColor = draft.lockMarkerColor | 0xFF000000;
        candidate.lockMarkerScale = draft.lockMarkerScale;
        candidate.lockMarkerAnimated = draft.lockMarkerAnimated;
        candidate.trailEnabled = draft.trailEnabled;
        candidate.trailPrimaryColor = draft.trailPrimaryColor;
        candidate.trailSecondaryColor = draft.trailSecondaryColor;
        candidate.trailDurationMs = draft.trailDurationMs;
        candidate.trailWidth = draft.trailWidth;
        candidate.disableVanillaMusic = draft.disableVanillaMusic;
        try {
            write(candidate, target);
            // The swap happens only after the write, so memory and disk agree.
            data = candidate;
            return true;
        } catch (IOException | RuntimeException e) {
            CnpcIronsSpellBridgeMod.log("Battleworks client settings apply failed: "
                    + e.getClass().getSimpleName());
            return false;
        }
    }

    static final class Draft {
        double lockRange;
        double lockConeDegrees;
        double lockMarkerScale;
        String lockMarkerStyle;
        int lockMarkerColor;
        int trailPrimaryColor;
        int trailSecondaryColor;
        int trailDurationMs;
        int trailWidth;
        boolean lockMarkerAnimated;
        boolean trailEnabled;
        boolean disableVanillaMusic;

        /**
         * The range, cone, duration and width bounds match clamp's. Any NaN fails isFinite. The
         * style must be listed in LockMarkerStyle.IDS, and colors are not checked.
         */
        boolean valid() {
            return Double.isFinite(lockRange) && lockRange >= 8 && lockRange <= 64
                    && Double.isFinite(lockConeDegrees) && lockConeDegrees >= 10 && lockConeDegrees <= 90
                    && Double.isFinite(lockMarkerScale) && lockMarkerScale >= 0.5 && lockMarkerScale <= 2
                    && lockMarkerStyle != null && LockMarkerStyle.IDS.contains(lockMarkerStyle)
                    && trailDurationMs >= 60 && trailDurationMs <= 1000
                    && trailWidth >= 1 && trailWidth <= 12;
        }
    }

    static synchronized BattleworkPanelState editorPanels() {
        // Recreates the panel state when the JSON held null. The returned object is live, so
        // changes made to it persist only when a later save runs.
        if (data.editorPanels == null) data.editorPanels = new BattleworkPanelState();
        return data.editorPanels;
    }

    public static synchronized double lockRange() { return data.lockRange; }
    public static synchronized double lockConeDegrees() { return data.lockConeDegrees; }
    public static synchronized int lockMarkerColor() { return data.lockMarkerColor; }
    public static synchronized String lockMarkerStyle() { return data.lockMarkerStyle; }
    public static synchronized double lockMarkerScale() { return data.lockMarkerScale; }
    public static synchronized boolean lockMarkerAnimated() { return data.lockMarkerAnimated; }

    static synchronized void selectMarkerStyle(String id) {
        data.lockMarkerStyle = LockMarkerStyle.normalize(id);
        save();
    }

    static synchronized void selectMarkerColor(int color) {
        data.lockMarkerColor = color | 0xFF000000;
        save();
    }

    static synchronized void changeMarkerScale(double delta) {
        data.lockMarkerScale = LockMarkerStyle.scale(data.lockMarkerScale + delta);
        save();
    }

    static synchronized void toggleMarkerAnimation() {
        data.lockMarkerAnimated = !data.lockMarkerAnimated;
        save();
    }

    static synchronized void resetMarker() {
        data.lockMarkerStyle = "brackets";
        data.lockMarkerScale = 1;
        data.lockMarkerAnimated = false;
        data.lockMarkerColor = 0xFFE4D25F;
        save();
    }

    public static synchronized int lockMarkerSoftColor() {
        // Keeps the RGB and replaces the alpha with 0x88, e.g. 0xFFE4D25F gives 0x88E4D25F.
        return (data.lockMarkerColor & 0x00FFFFFF) | 0x88000000;
    }

    public static synchronized boolean trailEnabled() { return data.trailEnabled; }
    public static synchronized int trailPrimaryColor() { return data.trailPrimaryColor; }
    public static synchronized int trailSecondaryColor() { return data.trailSecondaryColor; }
    public static synchronized int trailDurationMs() { return data.trailDurationMs; }
    public static synchronized int trailWidth() { return data.trailWidth; }

    public static synchronized boolean disableVanillaMusic() {
        return data.disableVanillaMusic;
    }

    static synchronized void cycleLockRange() {
        // Steps by 8 and wraps at 48 or more, e.g. 32 → 40 → 48 → 16 → 24. Any value of 48 or
        // above, including 64, goes to 16.
        data.lockRange = data.lockRange >= 48 ? 16 : data.lockRange + 8;
        save();
    }

    static synchronized void cycleLockCone() {
        // From the default, 38 → 53 → 68 → 83 → 25 → 40 → 55 → 70 → 25.
        data.lockConeDegrees = data.lockConeDegrees >= 70 ? 25 : data.lockConeDegrees + 15;
        save();
    }

    static synchronized void cycleMarkerColor() {
        int[] palette = {0xFFE4D25F, 0xFF72C8FF, 0xFFA7FF70, 0xFFFF7AAE, 0xFFFFFFFF};
        // A color not in the palette moves to the first entry.
        data.lockMarkerColor = next(palette, data.lockMarkerColor);
        save();
    }

    static synchronized void toggleTrail() {
        data.trailEnabled = !data.trailEnabled;
        save();
    }

    static synchronized void cycleTrailPalette() {
        // Each row pairs an opaque primary color with a zero-alpha secondary. A primary that
        // matches no row leaves index at 0, so the second row is picked.
        int[][] palettes = {
                {0xFFFFD36A, 0x00FF7048},
                {0xFF72C8FF, 0x003D63FF},
                {0xFFA7FF70, 0x002EAA62},
                {0xFFFF75B8, 0x007A4DFF},
                {0xFFFFFFFF, 0x0055CCFF}
        };
        int index = 0;
        for (int i = 0; i < palettes.length; i++) if (palettes[i][0] == data.trailPrimaryColor) index = i;
        int[] selected = palettes[(index + 1) % palettes.length];
        data.trailPrimaryColor = selected[0];
        data.trailSecondaryColor = selected[1];
        save();
    }

    static synchronized void cycleTrailDuration() {
        // 240 → 300 → 360 → 120 → 180 → 240.
        data.trailDurationMs = data.trailDurationMs >= 360 ? 120 : data.trailDurationMs + 60;
        save();
    }

    static synchronized void cycleTrailWidth() {
        // 4 → 6 → 8 → 2 → 4.
        data.trailWidth = data.trailWidth >= 8 ? 2 : data.trailWidth + 2;
        save();
    }

    private static int next(int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            // The first match wins, and the index wraps so that the last entry leads back to the
            // first.
            if (values[i] == current) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    private static void clamp() {
        if (data.editorPanels == null) data.editorPanels = new BattleworkPanelState();
        BattleworkPanelState panels = data.editorPanels;
        panels.listWidth = Math.max(184, Math.min(1600, panels.listWidth));
        panels.inspectorWidth = Math.max(224, Math.min(1600, panels.inspectorWidth));
        panels.clipWidth = Math.max(136, Math.min(1600, panels.clipWidth));
        // Non-finite fractions become -1 before the range clamp to [-1, 1].
        if (!Double.isFinite(panels.sceneFraction)) panels.sceneFraction = -1;
        panels.sceneFraction = Math.max(-1, Math.min(1, panels.sceneFraction));
        // The scene and timeline panels are never both collapsed. When both are set, the timeline
        // is expanded.
        if (panels.sceneCollapsed) panels.timelineCollapsed = false;
        // Math.max and Math.min pass NaN through, while infinities clamp to 64 or 8. So the
        // isFinite checks below only catch NaN, resetting it to 32 and 38.
        data.lockRange = Math.max(8, Math.min(64, data.lockRange));
        data.lockConeDegrees = Math.max(10, Math.min(90, data.lockConeDegrees));
        if (!Double.isFinite(data.lockRange)) data.lockRange = 32;
        if (!Double.isFinite(data.lockConeDegrees)) data.lockConeDegrees = 38;
        data.lockMarkerStyle = LockMarkerStyle.normalize(data.lockMarkerStyle);
        data.lockMarkerScale = LockMarkerStyle.scale(data.lockMarkerScale);
        data.trailDurationMs = Math.max(60, Math.min(1000, data.trailDurationMs));
        data.trailWidth = Math.max(1, Math.min(12, data.trailWidth));
    }

    private static Path file() {
        Minecraft minecraft = Minecraft.getInstance();
        // When no client instance exists, the path resolves against the working directory.
        Path root = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
        return BattleworkFiles.clientSettings(root.resolve("config"));
    }

    private static final class Data {
        /**
         * These initial values are the defaults for a missing file and for keys absent from the
         * JSON.
         */
        BattleworkPanelState editorPanels = new BattleworkPanelState();
        double lockRange = 32;
        double lockConeDegrees = 38;
        int lockMarkerColor = 0xFFE4D25F;
        String lockMarkerStyle = "brackets";
        double lockMarkerScale = 1;
        boolean lockMarkerAnimated;
        boolean trailEnabled = true;
        int trailPrimaryColor = 0xFFFFD36A;
        int trailSecondaryColor = 0x00FF7048;
        int trailDurationMs = 240;
        int trailWidth = 4;
        boolean disableVanillaMusic;
    }
}
