/*
 * Holds a fixed catalog of bundled NPC model presets and answers lookups keyed by model path. Each
 * preset bundles geometry, animation, textures and six behavior clips. Older asset paths are kept
 * as aliases that resolve to a preset. At class load the preset and alias lists are folded into
 * immutable lookup tables. Every public query first normalizes its path, so case, surrounding
 * spaces and backslashes don't affect a match.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NpcBundledModelCatalog {
    private static final String LABEL_PREFIX = "screen.lorvifen_rpg_maker.npc_basic.model.builtin.";
    public static final String SKELETON_MODEL_PATH = "geometry/gecko_skeleton/gecko_skeleton.geo.json";
    public static final String SKELETON_ANIMATION_PATH = "animations/gecko_skeleton/gecko_skeleton.animation.json";
    public static final String JAR_FIST_MODEL_PATH = "geometry/jar_fist/jar_fist.geo.json";
    public static final String JAR_FIST_ANIMATION_PATH = "animations/jar_fist/jar_fist.animation.json";
    public static final String MUSHROOM_MODEL_PATH = "geometry/mushroom/mushroom.geo.json";
    public static final String MUSHROOM_ANIMATION_PATH = "animations/mushroom/mushroom.animation.json";
    public static final String CROW_KING_MODEL_PATH = "geometry/crow_king/crow_king.geo.json";
    public static final String CROW_KING_ANIMATION_PATH = "animations/crow_king/crow_king.animation.json";

    /**
     * Must stay declared above BY_MODEL and the other indexes, because static fields initialize in
     * textual order and those builders read this list. Each preset's default texture is the first
     * entry in its texture list.
     */
    private static final List<Preset> PRESETS = List.of(
            preset("default_zombie", "Default Zombie", "geometry/default_zombie.geo.json", "animations/default_zombie.animation.json", "/assets/lorvifen_rpg_maker/geo/default_zombie.geo.json", "/assets/lorvifen_rpg_maker/animations/default_zombie.animation.json", List.of("lorvifen_rpg_maker:textures/entity/default_zombie.png"), clips("idle", "walk", "walk", "attack1", "death", "death")),
            preset("skeleton", "Skeleton", SKELETON_MODEL_PATH, SKELETON_ANIMATION_PATH, "/assets/lorvifen_rpg_maker/geo/builtin/gecko_skeleton.geo.json", "/assets/lorvifen_rpg_maker/animations/builtin/gecko_skeleton.animation.json", List.of(skeletonTexture("skeleton1"), skeletonTexture("skeleton2"), skeletonTexture("skeleton3"), skeletonTexture("skeleton4"), skeletonTexture("skeleton_fire"), skeletonTexture("skeleton_snow")), clips("idle", "walking", "walking", "attack1", "dead", "dead")),
            preset("jar_fist", "Jar Fist", JAR_FIST_MODEL_PATH, JAR_FIST_ANIMATION_PATH, "/assets/lorvifen_rpg_maker/geo/builtin/jar_fist.geo.json", "/assets/lorvifen_rpg_maker/animations/builtin/jar_fist.animation.json", List.of("lorvifen_rpg_maker:textures/entity/builtin/jar_fist/jar_fist.png"), clips("idle", "walking", "running", "sword_attack", "", "")),
            preset("mushroom", "Mushroom", MUSHROOM_MODEL_PATH, MUSHROOM_ANIMATION_PATH, "/assets/lorvifen_rpg_maker/geo/builtin/mushroom.geo.json", "/assets/lorvifen_rpg_maker/animations/builtin/mushroom.animation.json", List.of(mushroomTexture("mushroom_parent"), mushroomTexture("mushroom_parent_red")), clips("idle", "walk", "walk", "attack1", "hurt", "dead")),
            preset("crow_king", "Crow King", CROW_KING_MODEL_PATH, CROW_KING_ANIMATION_PATH, "/assets/lorvifen_rpg_maker/geo/builtin/crow_king.geo.json", "/assets/lorvifen_rpg_maker/animations/builtin/crow_king.animation.json", List.of("lorvifen_rpg_maker:textures/entity/builtin/crow_king/crow_king.png"), clips("idle", "walk", "walk", "attack", "", ""))
    );

    // Older asset paths that still resolve to a bundled preset.
    private static final List<ModelAlias> LEGACY_ALIASES = List.of(
            alias("default_zombie", "geometry/default_humanoid.geo.json", "animations/default_humanoid.animation.json", "lorvifen_rpg_maker:textures/entity/default_zombie.png"),
            alias("jar_fist", "geometry/real_jar_fist.geo.json", "animations/real_jar_fist.animation.json", "lorvifen_rpg_maker:textures/entity/builtin/jar_fist/jar_fist.png"),
            skeletonAlias("skeleton1"), skeletonAlias("skeleton2"), skeletonAlias("skeleton3"), skeletonAlias("skeleton4"), skeletonAlias("skeleton_fire"), skeletonAlias("skeleton_snow"),
            mushroomAlias("mushroom_parent"), mushroomAlias("mushroom_parent_red")
    );

    /**
     * All three tables are built from the lists above and are unmodifiable. Their keys are
     * normalized paths, and their iteration order is unspecified.
     */
    private static final Map<String, Preset> BY_MODEL = indexByModel();
    private static final Map<String, String> TEXTURE_BY_MODEL = indexTextures();
    private static final Set<String> LEGACY_ASSET_PATHS = legacyAssetPaths();

    private NpcBundledModelCatalog() {
    }

    public static List<Preset> all() {
        return PRESETS;
    }

    /**
     * A null or blank path normalizes to "", which is never a key here, so the result is null. A
     * legacy alias path returns the preset it points to.
     */
    public static Preset find(String modelPath) {
        return BY_MODEL.get(normalize(modelPath));
    }

    /**
     * Unlike textureIds, this honours alias-specific textures. The canonical skeleton model path
     * gives the first skeleton texture, while the skeleton_snow alias path gives the skeleton_snow
     * texture. Unknown paths give "".
     */
    public static String textureId(String modelPath) {
        return TEXTURE_BY_MODEL.getOrDefault(normalize(modelPath), "");
    }

    /**
     * Returns the full texture list of the resolved preset, so every skeleton alias yields all six
     * skeleton textures. Unknown paths give an empty list.
     */
    public static List<String> textureIds(String modelPath) {
        Preset preset = find(modelPath);
        return preset == null ? List.of() : preset.textureIds();
    }

    public static Map<String, String> textureMappings() {
        return TEXTURE_BY_MODEL;
    }

    /**
     * True for both the model path and the animation path of every legacy alias. Canonical preset
     * paths are never included.
     */
    public static boolean isHiddenLegacyAssetPath(String path) {
        return LEGACY_ASSET_PATHS.contains(normalize(path));
    }

    private static String skeletonTexture(String fileStem) {
        return "lorvifen_rpg_maker:textures/entity/builtin/gecko_skeleton/" + fileStem + ".png";
    }

    private static String mushroomTexture(String fileStem) {
        return "lorvifen_rpg_maker:textures/entity/builtin/mushroom/" + fileStem + ".png";
    }

    /**
     * A null texture list becomes empty, and then the default texture is "". The label key is
     * LABEL_PREFIX plus the id. Every preset gets an asset scale of 1.0.
     */
    private static Preset preset(String id, String fallbackName, String modelPath, String animationPath, String geometryResource, String animationResource, List<String> textureIds, Clips clips) {
        List<String> safeTextures = textureIds == null ? List.of() : List.copyOf(textureIds);
        String defaultTexture = safeTextures.isEmpty() ? "" : safeTextures.get(0);
        return new Preset(id, LABEL_PREFIX + id, fallbackName, modelPath, animationPath, geometryResource, animationResource, defaultTexture, safeTextures, 1.0D, clips);
    }

    private static Clips clips(String idle, String walk, String sprint, String attack, String hurt, String death) {
        return new Clips(idle, walk, sprint, attack, hurt, death);
    }

    /**
     * Canonical preset paths go in first, then alias paths, so an alias path equal to a preset
     * path would replace that entry. An alias whose preset id matches no preset is skipped.
     */
    private static Map<String, Preset> indexByModel() {
        Map<String, Preset> index = new LinkedHashMap<>();
        for (Preset preset : PRESETS) {
            index.put(normalize(preset.modelPath()), preset);
        }
        for (ModelAlias alias : LEGACY_ALIASES) {
            Preset preset = findById(alias.presetId());
            if (preset != null) {
                index.put(normalize(alias.modelPath()), preset);
            }
        }
        return Map.copyOf(index);
    }

    /**
     * Unlike indexByModel, aliases are stored without checking their preset id, because only the
     * alias's own texture is recorded.
     */
    private static Map<String, String> indexTextures() {
        Map<String, String> index = new LinkedHashMap<>();
        for (Preset preset : PRESETS) {
            index.put(normalize(preset.modelPath()), preset.textureId());
        }
        for (ModelAlias alias : LEGACY_ALIASES) {
            index.put(normalize(alias.modelPath()), alias.textureId());
        }
        return Map.copyOf(index);
    }

    /**
     * Feeds isHiddenLegacyAssetPath. Duplicate paths collapse in the set.
     */
    private static Set<String> legacyAssetPaths() {
        Set<String> paths = new LinkedHashSet<>();
        for (ModelAlias alias : LEGACY_ALIASES) {
            paths.add(normalize(alias.modelPath()));
            paths.add(normalize(alias.animationPath()));
        }
        return Set.copyOf(paths);
    }

    private static Preset findById(String id) {
        for (Preset preset : PRESETS) {
            if (preset.id().equals(id)) {
                return preset;
            }
        }
        return null;
    }

    private static ModelAlias skeletonAlias(String fileStem) {
        return alias("skeleton", "geometry/gecko_skeleton/" + fileStem + ".geo.json", "animations/gecko_skeleton/" + fileStem + ".animation.json", skeletonTexture(fileStem));
    }

    private static ModelAlias mushroomAlias(String fileStem) {
        return alias("mushroom", "geometry/mushroom/" + fileStem + ".geo.json", "animations/mushroom/" + fileStem + ".animation.json", mushroomTexture(fileStem));
    }

    private static ModelAlias alias(String presetId, String modelPath, String animationPath, String textureId) {
        return new ModelAlias(presetId, modelPath, animationPath, textureId);
    }

    /**
     * Example: " Geometry\Mushroom\Mushroom.geo.json " becomes
     * "geometry/mushroom/mushroom.geo.json". Null becomes "".
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    public record Preset(String id, String labelKey, String fallbackName, String modelPath, String animationPath, String geometryResource, String animationResource, String textureId, List<String> textureIds, double assetScale, Clips clips) {
        /**
         * Replaces all behavior bindings rather than merging, so any custom behavior keys in the
         * settings are dropped. Sprint reuses the walk-style movement policy at a 1.3 speed
         * multiplier. Death uses hold_last so it stays on its final frame. Null settings are
         * ignored.
         */
        public void applyTo(NpcModelSettings settings) {
            if (settings == null) {
                return;
            }
            settings.behaviors.clear();
            settings.behaviors.put("idle", binding(clips.idle(), "loop", "fixed", 1.0D));
            settings.behaviors.put("walk", binding(clips.walk(), "loop", "customnpcs_movement", 1.0D));
            settings.behaviors.put("sprint", binding(clips.sprint(), "loop", "customnpcs_movement", 1.3D));
            settings.behaviors.put("attack", binding(clips.attack(), "once", "fixed", 1.0D));
            settings.behaviors.put("hurt", binding(clips.hurt(), "once", "fixed", 1.0D));
            settings.behaviors.put("death", binding(clips.death(), "hold_last", "fixed", 1.0D));
            settings.assetScale = this.assetScale;
            settings.clamp();
        }

        /**
         * The multiplier is set after NpcAnimationBinding.of, and clamp then runs on the finished
         * binding, so out-of-range values are limited by the binding's own rules.
         */
        private static NpcAnimationBinding binding(String clip, String playback, String speedPolicy, double speedMultiplier) {
            NpcAnimationBinding binding = NpcAnimationBinding.of(clip, playback, speedPolicy);
            binding.speedMultiplier = speedMultiplier;
            binding.clamp();
            return binding;
        }
    }

    /**
     * Clip names are passed through unchanged as the animation names for the six fixed behaviors
     * applied in applyTo.
     */
    public record Clips(String idle, String walk, String sprint, String attack, String hurt, String death) {
    }

    /**
     * Private because it is consumed only while the index tables are built.
     */
    private record ModelAlias(String presetId, String modelPath, String animationPath, String textureId) {
    }
}
