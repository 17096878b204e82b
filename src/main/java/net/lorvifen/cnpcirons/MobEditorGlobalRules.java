/*
 * Keeps three process-wide editor switches (magic parry, lock-on, hitbox debug) in static volatile
 * fields, and loads them lazily from a pretty-printed JSON file under the Fabric config directory.
 * Getters call ensureLoaded, so the first query reads the file. Setters load first, change the
 * fields, and then write all three values together. Client-mirror setters overwrite the fields and
 * mark them loaded without touching disk. applyLocalRules writes first and changes memory only
 * when the write succeeds.
 */
package net.lorvifen.cnpcirons;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.fabricmc.loader.api.FabricLoader;

public final class MobEditorGlobalRules {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * False until load or a client mirror runs; ensureLoaded reads the file only while this is
     * false.
     */
    private static volatile boolean loaded;
    private static volatile boolean magicParryEnabled = true;
    private static volatile boolean lockOnEnabled = false;
    private static volatile boolean hitboxDebugEnabled = false;

    private MobEditorGlobalRules() {
    }

    public static boolean isMagicParryEnabled() {
        ensureLoaded();
        return magicParryEnabled;
    }

    public static boolean isLockOnEnabled() {
        ensureLoaded();
        return lockOnEnabled;
    }

    public static boolean isHitboxDebugEnabled() {
        ensureLoaded();
        return hitboxDebugEnabled;
    }

    public static synchronized void load() {
        Path path = path();
        RulesData data = null;
        try {
            if (Files.exists(path)) {
                // A missing file leaves data null, which picks the defaults below; Gson also
                // returns null for an empty file, with the same effect.
                data = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), RulesData.class);
            }
        } catch (RuntimeException | IOException exception) {
            CnpcIronsSpellBridgeMod.log("mob editor global rules load failed: " + exception.getClass().getSimpleName());
        }
        // Null data means parry on and the other two off. Fields absent from the JSON keep the
        // RulesData initializers, so a file holding only lockOnEnabled true gives parry on,
        // lock-on on, hitbox debug off.
        magicParryEnabled = data == null || data.magicParryEnabled;
        lockOnEnabled = data != null && data.lockOnEnabled;
        hitboxDebugEnabled = data != null && data.hitboxDebugEnabled;
        loaded = true;
    }

    /**
     * The new value stays in memory even if the write fails, because save only logs the failure
     * here.
     */
    public static synchronized void setMagicParryEnabled(boolean enabled) {
        ensureLoaded();
        magicParryEnabled = enabled;
        save();
    }

    /**
     * The two-argument form keeps hitboxDebugEnabled as it is and writes it back unchanged.
     */
    public static synchronized void setRules(boolean magicParry, boolean lockOn) {
        ensureLoaded();
        magicParryEnabled = magicParry;
        lockOnEnabled = lockOn;
        save();
    }

    public static synchronized void setRules(boolean magicParry, boolean lockOn, boolean hitboxDebug) {
        ensureLoaded();
        magicParryEnabled = magicParry;
        lockOnEnabled = lockOn;
        hitboxDebugEnabled = hitboxDebug;
        save();
    }

    /**
     * Copies state received from elsewhere; arguments left out keep the current in-memory values,
     * and nothing is written to disk.
     */
    public static synchronized void setClientMirror(boolean enabled) {
        setClientMirror(enabled, lockOnEnabled, hitboxDebugEnabled);
    }

    public static synchronized void setClientMirror(boolean magicParry, boolean lockOn) {
        setClientMirror(magicParry, lockOn, hitboxDebugEnabled);
    }

    public static synchronized void setClientMirror(boolean magicParry, boolean lockOn, boolean hitboxDebug) {
        magicParryEnabled = magicParry;
        lockOnEnabled = lockOn;
        hitboxDebugEnabled = hitboxDebug;
        // Marking loaded stops a later getter from reading the local file over the mirrored
        // values.
        loaded = true;
    }

    /**
     * Synchronized, so two first readers cannot both run load; setters may call it while already
     * holding the same class lock, since Java monitors are reentrant.
     */
    private static synchronized void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Unlike setRules, this writes before changing the fields, so a false return means memory
     * still holds the previous rules; hitbox debug is carried over unchanged.
     */
    public static synchronized boolean applyLocalRules(boolean magicParry, boolean lockOn) {
        ensureLoaded();
        if (!save(magicParry, lockOn, hitboxDebugEnabled)) {
            return false;
        }
        magicParryEnabled = magicParry;
        lockOnEnabled = lockOn;
        return true;
    }

    private static void save() {
        save(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
    }

    /**
     * Writes a temp file beside the target and moves it over the target, so the target holds
     * either the old or the complete new JSON; where an atomic move is refused, a plain replacing
     * move is used.
     */
    private static boolean save(boolean magicParry, boolean lockOn, boolean hitboxDebug) {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            RulesData data = new RulesData();
            data.magicParryEnabled = magicParry;
            data.lockOnEnabled = lockOn;
            data.hitboxDebugEnabled = hitboxDebug;
            Path temporary = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
            try {
                Files.writeString(temporary, GSON.toJson(data), StandardCharsets.UTF_8);
                try {
                    Files.move(
                        temporary,
                        path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    );
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temp path no longer exists, so this only removes
                // leftovers from a failed write or move.
                Files.deleteIfExists(temporary);
            }
            return true;
        } catch (IOException exception) {
            CnpcIronsSpellBridgeMod.log("mob editor global rules save failed: " + exception.getClass().getSimpleName());
            return false;
        }
    }

    private static Path path() {
        return BattleworkFiles.globalRules(FabricLoader.getInstance().getConfigDir());
    }

    /**
     * Gson shape of the file; the initializers supply defaults for fields the JSON leaves out.
     */
    private static final class RulesData {
        private boolean magicParryEnabled = true;
        private boolean lockOnEnabled = false;
        private boolean hitboxDebugEnabled = false;
    }
}
