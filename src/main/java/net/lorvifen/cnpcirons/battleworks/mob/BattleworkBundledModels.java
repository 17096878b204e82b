/*
 * Builds a fixed, in-memory catalog of bundled mob models when the class loads, and serves it
 * through reference strings of the form "builtin:<id>", where a bare "builtin" means the default
 * zombie. Hard-coded legacy entries, generated entries and zombie entries read from a bundled JSON
 * catalog are merged into one list. append lists every entry for a picker, and read turns one
 * entry into a JSON payload of geometry, animation, texture and animation names loaded from
 * classpath resources.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class BattleworkBundledModels {
    private static final String ROOT = "/assets/lorvifen_battleworks/mob/";
    /**
     * One catalog entry: file is the path stem shared by the geometry and animation resources,
     * texture is the stem of the texture path, idle, walk and attack are animation names, and
     * lifecycle decides whether read adds hurt and death (and usually spawn) animations; the
     * shorter constructor sets lifecycle to false.
     */
    private record Model(String id, String name, String file, String texture, String idle, String walk, String attack, boolean lifecycle) {
        private Model(String id, String name, String file, String texture, String idle, String walk, String attack) {
            this(id, name, file, texture, idle, walk, attack, false);
        }
    }
    private static final List<Model> LEGACY_MODELS = legacyModels();
    /**
     * Must stay after LEGACY_MODELS because static fields initialize in order; holds the prefixed
     * form, e.g. "builtin:jar_fist", which is what isLegacy compares against.
     */
    private static final Set<String> LEGACY_REFERENCES = LEGACY_MODELS.stream().map(model -> "builtin:" + model.id()).collect(Collectors.toUnmodifiableSet());
    /**
     * Per-model size and death duration taken from the zombie catalog and handed out through
     * zombie().
     */
    record Zombie(float width, float height, int deathTicks) {}
    private record ZombieModel(Model model, Zombie settings) {}
    /**
     * Must be initialized before MODELS because models() reads it; if the catalog fails to load,
     * the thrown exception aborts class initialization and the whole class becomes unusable. Keys
     * carry the "builtin:" prefix.
     */
    private static final Map<String, ZombieModel> ZOMBIE_MODELS = zombieModels();

    private static final List<Model> MODELS = models();

    private BattleworkBundledModels() {
    }

    private static List<Model> legacyModels() {
        List<Model> models = new ArrayList<>();
        models.add(new Model("default_zombie", "Default Zombie", "default_zombie", "default_zombie", "idle", "walk", "attack1"));
        for (String skin : List.of("skeleton1", "skeleton2", "skeleton3", "skeleton4", "skeleton_fire", "skeleton_snow")) {
            // The label is the text after "skeleton" except for the two named variants, so
            // "skeleton3" gives "Skeleton / Skeleton 3" and "skeleton_fire" gives "Skeleton /
            // Skeleton Fire".
            String label = switch (skin) {
                case "skeleton_fire" -> "Fire";
                case "skeleton_snow" -> "Snow";
                default -> skin.substring("skeleton".length());
            };
            // All six skins share one geometry and animation file and differ only in texture.
            models.add(new Model(skin, "Skeleton / Skeleton " + label, "builtin/gecko_skeleton", "builtin/gecko_skeleton/" + skin, "idle", "walking", "attack1"));
        }
        models.add(new Model("jar_fist", "Jar Fist", "builtin/jar_fist", "builtin/jar_fist/jar_fist", "idle", "walking", "sword_attack"));
        models.add(new Model("mushroom", "Mushroom", "builtin/mushroom", "builtin/mushroom/mushroom_parent", "idle", "walk", "attack1"));
        models.add(new Model("mushroom_red", "Mushroom / Red Mushroom", "builtin/mushroom", "builtin/mushroom/mushroom_parent_red", "idle", "walk", "attack1"));
        models.add(new Model("crow_king", "Crow King", "builtin/crow_king", "builtin/crow_king/crow_king", "idle", "walk", "attack"));
        return List.copyOf(models);
    }

    private static List<Model> models() {
        // Legacy entries come first, so read's findFirst picks them over any later entry with the
        // same id; zombie entries follow in catalog file order because that map is a
        // LinkedHashMap.
        List<Model> models = new ArrayList<>(LEGACY_MODELS);
        models.add(bundledMob("stone_gate_sentinel", "Stone Gate Sentinel"));
        models.add(bundledMob("spineback_beast", "Spineback Beast"));
        models.add(bundledMob("floating_rune_core", "Floating Rune Core"));
        models.add(bundledMob("veiled_pilgrim", "Veiled Pilgrim"));
        models.add(bundledMob("chain_penitent", "Chain Penitent"));
        models.add(bundledMob("funeral_executioner", "Funeral Executioner"));
        models.add(bundledMob("ossuary_choir", "Ossuary Choir"));
        models.add(tendrilHost("tendril_host", "Tendril Host"));
        models.add(tendrilHost("tendril_host_arm_ruptured", "Tendril Host / Arm Ruptured"));
        models.add(tendrilHost("tendril_host_head_ruptured", "Tendril Host / Head Ruptured"));
        models.add(tendrilHost("tendril_host_fully_ruptured", "Tendril Host / Fully Ruptured"));
        models.add(new Model("cinder_jack", "Cinder Jack", "builtin/cinder_jack", "builtin/cinder_jack/cinder_jack", "idle", "walk", "shove", true));
        ZOMBIE_MODELS.values().forEach(zombie -> models.add(zombie.model()));
        // Generates eight hydra variants: heads = 3 gives id "lernaean_hydra_03", label "Lernaean
        // Hydra / 3 Heads" and its own geometry file, while all of them share one texture.
        for (int heads = 1; heads <= 8; heads++) {
            String id = "lernaean_hydra_0" + heads;
            models.add(new Model(id, heads == 1 ? "Lernaean Hydra" : "Lernaean Hydra / " + heads + " Heads", "builtin/lernaean_hydra/" + id, "builtin/lernaean_hydra/lernaean_hydra", "idle", "walk", "bite"));
        }
        return List.copyOf(models);
    }

    private static Map<String, ZombieModel> zombieModels() {
        try {
            Map<String, ZombieModel> models = new LinkedHashMap<>();
            JsonObject catalog = json("zombie-models.json");
            for (JsonElement element : catalog.getAsJsonArray("models")) {
                JsonObject entry = element.getAsJsonObject();
                String id = entry.get("id").getAsString();
                // Geometry, animation and texture all use the same stem,
                // "builtin/zombie_series/<id>".
                String file = "builtin/zombie_series/" + id;
                Model model = new Model(id, entry.get("name").getAsString(), file, file, "idle", "walk", "attack", true);
                Zombie settings = new Zombie(entry.get("width").getAsFloat(), entry.get("height").getAsFloat(), entry.get("deathTicks").getAsInt());
                models.put("builtin:" + id, new ZombieModel(model, settings));
            }
            return Collections.unmodifiableMap(models);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Could not load the bundled zombie model catalog.", error);
        }
    }

    /**
     * Returns null for any reference not in the zombie catalog, including bare "builtin".
     */
    static Zombie zombie(String ref) {
        ZombieModel entry = ZOMBIE_MODELS.get(ref);
        return entry == null ? null : entry.settings();
    }

    public static boolean isZombieSeries(String ref) {
        return ZOMBIE_MODELS.containsKey(ref);
    }

    private static Model bundledMob(String id, String name) {
        String file = "builtin/" + id;
        // For "spineback_beast" the file is "builtin/spineback_beast" and the texture is
        // "builtin/spineback_beast/spineback_beast", with lifecycle animations enabled.
        return new Model(id, name, file, file + "/" + id, "idle", "walk", "attack", true);
    }

    private static Model tendrilHost(String id, String name) {
        // The four variants have separate geometry and animation files but share the tendril_host
        // texture, and they get no lifecycle animations.
        return new Model(id, name, "builtin/" + id, "builtin/tendril_host/tendril_host", "idle", "walk", "hook_sweep");
    }

    /**
     * A prefix match, so it covers all eight generated hydra ids.
     */
    static boolean isLernaeanHydra(String reference) { return reference.startsWith("builtin:lernaean_hydra_0"); }
    static boolean isTendrilHost(String reference) {
        return switch (reference) {
            case "builtin:tendril_host",
                 "builtin:tendril_host_arm_ruptured",
                 "builtin:tendril_host_head_ruptured",
                 "builtin:tendril_host_fully_ruptured" -> true;
            default -> false;
        };
    }

    /**
     * Accepts the bare "builtin" reference and any "builtin:" prefix without checking that the id
     * exists; read does that check. The reference must not be null.
     */
    public static boolean owns(String reference) {
        return "builtin".equals(reference) || reference.startsWith("builtin:");
    }

    public static boolean isLegacy(String reference) {
        return LEGACY_REFERENCES.contains(reference);
    }

    /**
     * Appends one row per model in MODELS order, legacy entries included, so each row id is a
     * reference that read accepts.
     */
    static void append(JsonArray list) {
        for (Model model : MODELS) {
            JsonObject row = new JsonObject();
            row.addProperty("id", "builtin:" + model.id());
            row.addProperty("label", model.name());
            row.addProperty("source", "builtin");
            list.add(row);
        }
    }

    public static JsonObject read(String reference) throws IOException {
        // Bare "builtin" maps to default_zombie; otherwise the eight-character "builtin:" prefix
        // is stripped, so the reference is expected to be one that owns accepts.
        String id = "builtin".equals(reference) ? "default_zombie" : reference.substring("builtin:".length());
        Model model = MODELS.stream().filter(entry -> entry.id().equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Unknown bundled model: " + reference));
        JsonObject result = new JsonObject();
        result.addProperty("ref", reference);
        // For file "builtin/jar_fist" this loads
        // "/assets/lorvifen_battleworks/mob/geo/builtin/jar_fist.geo.json"; a missing resource raises
        // IOException from json().
        result.add("geometry", json("geo/" + model.file() + ".geo.json"));
        result.add("animation", json("animations/" + model.file() + ".animation.json"));
        result.addProperty("texture", "lorvifen_battleworks:textures/mob/entity/" + model.texture() + ".png");
        result.addProperty("idle", model.idle());
        result.addProperty("walk", model.walk());
        result.addProperty("attack", model.attack());
        // Lifecycle models get hurt and death animations, and spawn is added only for those
        // outside the zombie series.
        if (model.lifecycle()) {
            if (!isZombieSeries(reference)) {
                result.addProperty("spawn", "spawn");
            }
            result.addProperty("hurt", "hurt");
            result.addProperty("death", "death");
        }
        return result;
    }

    private static JsonObject json(String relative) throws IOException {
        // The stream is closed by try-with-resources even when parsing fails; a document whose top
        // level is not an object fails in getAsJsonObject with an unchecked exception.
        try (InputStream input = BattleworkBundledModels.class.getResourceAsStream(ROOT + relative)) {
            if (input == null) {
                throw new IOException("Bundled model file is missing: " + relative);
            }
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
