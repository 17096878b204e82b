/*
 * Supplies the bundled default Battlework document and copies bundled data into server storage.
 * document() reads the JSON resource from the classpath. If the resource cannot be read or parsed,
 * has no patterns or hitboxes, or fails validation, it logs the error and returns
 * programmaticDefaults instead. installServerDefault installs training defaults, model patterns
 * and sample defaults first. Only then does it write the default document, and only when
 * battlework storage has no file of that name in any letter case. Model patterns are stored under
 * builtin/ references when missing, or replaced when the stored copy matches the listed SHA-256
 * for that model.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lorvifen.cnpcirons.NpcCombatData;
import net.lorvifen.cnpcirons.NpcCombatDocuments;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;

import org.slf4j.Logger;

/** Installs and loads the bundled default Battlework data. */
public final class BattleworkDefaults {
    /**
     * Used both as the storage file name and as the last segment of the classpath resource path.
     */
    public static final String SERVER_FILE = "battleworks_default.json";
    public static final String RESOURCE =
            "/defaults/lorvifen_battleworks/" + SERVER_FILE;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Digests of earlier bundled copies of specific model patterns, compared only through
     * upgradeBundled in installModelPatterns.
     */
    private static final String EXECUTIONER_PRE_BLADE_ALIGNMENT_SHA256 =
            "c550d13a50462ec6225964a3a57459f69e4691fd354936a1aa8c8ba11ca1e167";
    private static final String CHAIN_PRE_SINGLE_RECOVERY_SHA256 =
            "f23923e3ea2c4c24cc7e72d7da572b74093fccb4dd5f0ce98bbd4ad34d7b6e06";
    private static final String MODEL_PATTERN_ROOT =
            "/defaults/lorvifen_battleworks/model-patterns/";
    /**
     * Paths relative to MODEL_PATTERN_ROOT without the .json suffix. Example: legacy/skeleton is
     * read from MODEL_PATTERN_ROOT + legacy/skeleton.json and stored as
     * builtin/legacy/skeleton.json.
     */
    private static final List<String> MODEL_PATTERNS = List.of(
            "legacy/default_zombie",
            "legacy/skeleton",
            "legacy/jar_fist",
            "legacy/mushroom",
            "legacy/crow_king",
            "stone_gate_sentinel",
            "spineback_beast",
            "floating_rune_core",
            "veiled_pilgrim",
            "chain_penitent",
            "funeral_executioner",
            "ossuary_choir",
            "cinder_jack",
            "tendril_host",
            "lernaean_hydra",
            "crook_runner",
            "rib_bloater",
            "carapace_host",
            "twin_sac_colossus",
            "rupture_wolf",
            "rupture_fox",
            "rupture_bear",
            "rupture_crow",
            "zombie_boar",
            "zombie_deer",
            "zombie_miner",
            "zombie_orderly",
            "zombie_cook");

    private static final String CINDER_PRE_SFX_SHA256 =
            "9dd64b8461a7a4043eeb06d571cae28e34d41784384f0981df2ce8bcdfe01f2f";
    private static final String HYDRA_PRE_IMPACT_SHA256 =
            "a0049dacbfb5c6e87c015e6ea32932e858cde2b60d7bf23df562a40fbde40538";
    private static final String RUNE_CORE_PRE_IMPACT_SHA256 =
            "6525db70656b46119bb81612caa701950daaa67e5740211a6df9d7b1133d42d1";
    private static final String ZOMBIE_MINER_PRE_IMPACT_SHA256 =
            "9ca89a466ea58b85e1151982a02d8aa952d50313f323a235f4c1ed463c8a7b25";
    private static final String RIB_BLOATER_PRE_IMPACT_SHA256 =
            "72472fae7342902b900ace24fb97fe8d5d11bbb42968dbeb48a1e28ff00c0f55";

    private BattleworkDefaults() {
    }

    public static BattleworkDocument document() {
        try {
            BattleworkDocument document =
                    BattleworkDocument.fromJson(bundledJson());
            if (document.patterns.isEmpty() || document.hitboxes.isEmpty()
                    || document.validate().hasErrors()) {
                throw new IOException("bundled Battlework has an invalid"
                        + " executable contract");
            }
            return document;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load bundled Battleworks default;"
                    + " using the programmatic safety fallback.", exception);
            return BattleworkDocument.programmaticDefaults();
        }
    }

    public static String bundledJson() throws IOException {
        return readBundled(RESOURCE);
    }

    private static String readBundled(String path) throws IOException {
        try (InputStream stream =
                     BattleworkDefaults.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource. Turning that into an
            // IOException routes it into the callers' existing catch blocks.
            if (stream == null) {
                throw new IOException("Missing bundled resource: " + path);
            }
            return new String(stream.readAllBytes(),
                    StandardCharsets.UTF_8);
        }
    }

    private static void installModelPatterns() {
        int installed = 0;
        for (String model : MODEL_PATTERNS) {
            String file = model + ".json";
            try {
                String json = readBundled(MODEL_PATTERN_ROOT + file);
                String reference = "builtin/" + file;
                NpcCombatDocuments documents = NpcCombatData.files();
                // Installing is tried first. An upgrade is attempted only when installation
                // reports false, and only for the one model named next to its digest. installed
                // grows when either step reports true.
                if (documents.installIfMissing(reference, json)
                        // Otherwise upgrade copies that match a known earlier
                        // bundled version by its SHA-256.
                        || ("zombie_miner".equals(model)
                        && documents.upgradeBundled(reference,
                        ZOMBIE_MINER_PRE_IMPACT_SHA256, json))
                        || ("rib_bloater".equals(model)
                        && documents.upgradeBundled(reference,
                        RIB_BLOATER_PRE_IMPACT_SHA256, json))
                        || ("lernaean_hydra".equals(model)
                        && documents.upgradeBundled(reference,
                        HYDRA_PRE_IMPACT_SHA256, json))
                        || ("floating_rune_core".equals(model)
                        && documents.upgradeBundled(reference,
                        RUNE_CORE_PRE_IMPACT_SHA256, json))
                        || ("funeral_executioner".equals(model)
                        && documents.upgradeBundled(reference,
                        EXECUTIONER_PRE_BLADE_ALIGNMENT_SHA256, json))
                        || ("chain_penitent".equals(model)
                        && documents.upgradeBundled(reference,
                        CHAIN_PRE_SINGLE_RECOVERY_SHA256, json))
                        || ("cinder_jack".equals(model)
                        && documents.upgradeBundled(reference,
                        CINDER_PRE_SFX_SHA256, json))) {
                    installed++;
                }
            } catch (IOException | RuntimeException exception) {
                // A failure on one model is logged, and the loop carries on with the rest.
                LOGGER.error("Could not install the bundled BattleWorks"
                        + " model pattern: {}", file, exception);
            }
        }
        // The storage cache is cleared only when at least one pattern was actually written.
        if (installed > 0) {
            ServerJsonStorage.clearCache();
            LOGGER.info("Installed or upgraded {} BattleWorks model patterns"
                            + " in {}/builtin", installed,
                    "mobs/patterns");
        }
    }

    public static void installServerDefault() {
        BattleworkTrainingDefaults.install();
        installModelPatterns();
        BattleworkSampleDefaults.installServerDefaults();
        try {
            // An existing default file is never overwritten, whatever its contents. The three
            // install steps above still run on every call.
            if (ServerJsonStorage.list("battlework").stream().anyMatch(
                    name -> SERVER_FILE.equalsIgnoreCase(name))) {
                return;
            }
            BattleworkDocument document = document();
            // Validate the in-memory bundle before writing it.
            if (document.patterns.isEmpty() || document.hitboxes.isEmpty()
                    || document.validate().hasErrors()) {
                throw new IOException("refusing to install an invalid"
                        + " Battleworks default");
            }
            ServerJsonStorage.save("battlework", SERVER_FILE,
                    document.toJson());
            LOGGER.info("Installed Battleworks default JSON: {}/{}",
                    "mobs/patterns", SERVER_FILE);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not install Battleworks default JSON.",
                    exception);
        }
    }
}
