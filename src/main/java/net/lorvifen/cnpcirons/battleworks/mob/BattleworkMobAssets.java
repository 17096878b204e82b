/*
 * Lists and loads the models that BattleWorks mobs can use. list merges rows from
 * BattleworkBundledModels, geometry files under the local battleworks_models folder, and paths
 * reported through DrmAccess by the DRM_STORE and DRM_BUILTINS classes. read takes a row's id back
 * and dispatches on its prefix to the bundled, local or provider loader. Local files pass through
 * safeRelative and checked, and every read is size-capped. A loaded model holds geometry JSON, an
 * optional animation, and either a texture id or Base64 PNG bytes.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.DrmAccess;

final class BattleworkMobAssets {
    private static final String DRM_STORE = "net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore";
    private static final String DRM_BUILTINS = "net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog";
    private static final String GEO = ".geo.json";
    private static final String ANIMATION = ".animation.json";
    /**
     * The caps are 512 KiB for geometry and 384 KiB for animations and textures. The readers take
     * one byte past the cap, so an oversized file is detected without reading it whole.
     */
    private static final int MAX_GEO_BYTES = 512 * 1024;
    private static final int MAX_ANIMATION_BYTES = 384 * 1024;
    private static final int MAX_TEXTURE_BYTES = 384 * 1024;
    /**
     * Local files stop at 512 rows. Provider paths are added only while the map holds fewer than
     * 1024 entries, and DRM_BUILTINS rows are never counted against either cap.
     */
    private static final int MAX_ENTRIES = 512;

    private BattleworkMobAssets() {
    }

    static Path root() {
        return LorvifenEditorPaths.editorRoot(Path.of(".")).resolve("mobs/battleworks_models");
    }

    /**
     * Output order is bundled models, then local files, then provider entries. Keys are "dbw:" or
     * "drm:" plus the path, so a DRM_BUILTINS entry for a path the store already listed replaces
     * that row's label but keeps its position, as LinkedHashMap does on replacement.
     */
    static JsonArray list() throws IOException {
        // Creating the folder first keeps Files.walk from failing when it does not exist yet.
        Files.createDirectories(root());
        Map<String, JsonObject> entries = new LinkedHashMap<>();
        try (var paths = Files.walk(root(), 6)) {
            // Links are neither followed nor listed. Backslashes become slashes so the path passes
            // safeRelative. Sorting before limit keeps the alphabetically first 512, e.g.
            // "a/x.geo.json" before "b/y.geo.json".
            paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .map(path -> root().relativize(path).toString().replace('\\', '/'))
                    .filter(BattleworkMobAssets::geometryPath)
                    .sorted(Comparator.naturalOrder())
                    .limit(MAX_ENTRIES)
                    .forEach(path -> entries.put("dbw:" + path, row("dbw:" + path, path, "dbw")));
        }
        // A result that is not an Iterable, including null, skips this source; only String items
        // passing geometryPath are kept.
        Object models = DrmAccess.call(DRM_STORE, "list");
        if (models instanceof Iterable<?> paths) {
            for (Object value : paths) {
                if (value instanceof String path && geometryPath(path)
                        && entries.size() < MAX_ENTRIES * 2) {
                    entries.put("drm:" + path, row("drm:" + path, path, "drm"));
                }
            }
        }
        Object presets = DrmAccess.call(DRM_BUILTINS, "all");
        if (presets instanceof Iterable<?> rows) {
            for (Object model : rows) {
                String path = string(DrmAccess.on(model, "modelPath"));
                if (!geometryPath(path)) {
                    continue;
                }
                String label = string(DrmAccess.on(model, "fallbackName"));
                entries.put("drm:" + path, row("drm:" + path, label.isBlank() ? path : label, "drm"));
            }
        }
        var result = new JsonArray();
        BattleworkBundledModels.append(result);
        entries.values().forEach(result::add);
        return result;
    }

    private static JsonObject row(String ref, String label, String source) {
        var result = new JsonObject();
        result.addProperty("id", ref);
        result.addProperty("label", label);
        result.addProperty("source", source);
        return result;
    }

    /**
     * Refs take the form "source:path", e.g. "dbw:geometry/wolf.geo.json". safeRelative forbids
     * colons in the path, so the first colon is the only one. Bundled refs return early and are
     * not stamped with "ref" below.
     */
    static JsonObject read(String ref) throws IOException {
        if (BattleworkBundledModels.owns(ref)) {
            return BattleworkBundledModels.read(ref);
        }
        int colon = ref.indexOf(':');
        if (colon < 0 || !geometryPath(ref.substring(colon + 1))) {
            throw new IOException("Invalid model reference: " + ref);
        }
        String path = ref.substring(colon + 1);
        JsonObject result = switch (ref.substring(0, colon)) {
            case "dbw" -> readLocal(path);
            case "drm" -> readDrm(path);
            default -> throw new IOException("Unknown model source: " + ref);
        };
        result.addProperty("ref", ref);
        return result;
    }

    /**
     * With "geometry/wolf.geo.json" the stem is "geometry/wolf" and the relative stem is "wolf".
     * The animation is sought at "geometry/wolf.animation.json", then
     * "animations/wolf.animation.json". The texture is sought at "geometry/wolf.png", then
     * "textures/wolf.png". Geometry and texture are required; the animation is optional.
     */
    private static JsonObject readLocal(String geometry) throws IOException {
        Path root = root();
        String stem = geometry.substring(0, geometry.length() - GEO.length());
        String relativeStem = stem.startsWith("geometry/")
                ? stem.substring("geometry/".length()) : stem;
        var result = new JsonObject();
        result.add("geometry", json(checked(root, geometry), MAX_GEO_BYTES));
        Path animation = firstFile(root, stem + ANIMATION,
                "animations/" + relativeStem + ANIMATION);
        if (animation != null) {
            result.add("animation", json(animation, MAX_ANIMATION_BYTES));
        }
        Path texture = firstFile(root, stem + ".png",
                "textures/" + relativeStem + ".png");
        if (texture == null) {
            throw new IOException("Model texture is missing: " + stem + ".png");
        }
        byte[] png = bytes(texture, MAX_TEXTURE_BYTES);
        if (!validPng(png)) {
            throw new IOException("Invalid PNG or dimensions: " + texture.getFileName());
        }
        result.addProperty("png", Base64.getEncoder().encodeToString(png));
        return result;
    }

    /**
     * find may return null; in that case only store files are used and the companion animation
     * path is asked of DRM_STORE. Geometry falls back to the preset's bundled geometryResource,
     * and the read fails only when both are blank.
     */
    private static JsonObject readDrm(String path) throws IOException {
        if (!DrmAccess.available()) {
            throw new IOException("The DRM model provider is unavailable: " + path);
        }
        Object preset = DrmAccess.call(DRM_BUILTINS, "find", path);
        String geometry = providerFile(path);
        if (geometry.isBlank() && preset != null) {
            geometry = bundledText(
                    string(DrmAccess.on(preset, "geometryResource")), MAX_GEO_BYTES);
        }
        if (geometry.isBlank()) {
            throw new IOException("The DRM model is unavailable: " + path);
        }
        JsonObject result = new JsonObject();
        result.add("geometry", parse(geometry, MAX_GEO_BYTES));
        String companion = preset != null
                ? string(DrmAccess.on(preset, "animationPath"))
                : string(DrmAccess.call(
                DRM_STORE, "companionAnimationPath", path));
        String animation = companion.isBlank() ? "" : providerFile(companion);
        if (animation.isBlank() && preset != null) {
            animation = bundledText(
                    string(DrmAccess.on(preset, "animationResource")), MAX_ANIMATION_BYTES);
        }
        if (!animation.isBlank()) {
            result.add("animation", parse(animation, MAX_ANIMATION_BYTES));
        }
        String texture = string(DrmAccess.call(
                DRM_BUILTINS, "textureId", path));
        if (!texture.isBlank()) {
            result.addProperty("texture", texture);
        } else if (DrmAccess.call(DRM_STORE, "root") instanceof Path providerRoot) {
            String stem = path.substring(0, path.length() - GEO.length());
            String relativeStem = stem.startsWith("geometry/")
                    ? stem.substring("geometry/".length()) : stem;
            Path pngFile = firstFile(providerRoot, stem + ".png",
                    "textures/" + relativeStem + ".png");
            if (pngFile != null) {
                byte[] png = bytes(pngFile, MAX_TEXTURE_BYTES);
                if (!validPng(png)) {
                    throw new IOException("Invalid PNG or dimensions: "
                            + pngFile.getFileName());
                }
                result.addProperty("png", Base64.getEncoder().encodeToString(png));
            }
        }
        // Clip names that do not come back as Strings become "". providerPath keeps the path
        // without its "drm:" prefix.
        Object clips = DrmAccess.on(preset, "clips");
        result.addProperty("idle", string(DrmAccess.on(clips, "idle")));
        result.addProperty("walk", string(DrmAccess.on(clips, "walk")));
        result.addProperty("attack", string(DrmAccess.on(clips, "attack")));
        result.addProperty("providerPath", path);
        return result;
    }

    private static String providerFile(String path) {
        try {
            return string(DrmAccess.call(DRM_STORE, "load", path));
        } catch (IllegalStateException failed) {
            // An IOException wrapped in IllegalStateException counts as a missing file and yields
            // "", so readDrm can try its bundled fallback; other failures are rethrown.
            if (failed.getCause() instanceof IOException) {
                return "";
            }
            throw failed;
        }
    }

    /**
     * Returns "" when the path is blank, DRM_BUILTINS cannot be found, or the resource is absent.
     * It throws only when the content exceeds limit bytes.
     */
    private static String bundledText(String path, int limit) throws IOException {
        if (path.isBlank()) {
            return "";
        }
        Class<?> catalog = DrmAccess.type(DRM_BUILTINS);
        if (catalog == null) {
            return "";
        }
        // Without the leading slash, Class.getResourceAsStream would resolve the name relative to
        // the catalogue class's package.
        String resource = path.startsWith("/") ? path : "/" + path;
        try (var input = catalog.getResourceAsStream(resource)) {
            if (input == null) {
                return "";
            }
            byte[] contents = input.readNBytes(limit + 1);
            if (contents.length > limit) {
                throw new IOException("Model file is too large: " + path);
            }
            return new String(contents, StandardCharsets.UTF_8);
        }
    }

    private static Path firstFile(Path root, String first, String second) throws IOException {
        for (String candidate : new String[]{first, second}) {
            Path path = checked(root, candidate);
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return path;
            }
        }
        return null;
    }

    // Rejects any symbolic link on the way from the root to the resolved file.
    static Path checked(Path root, String relative) throws IOException {
        // Validating first means normalize cannot lift the path above root. For
        // "geometry/wolf.geo.json" the loop checks root/geometry, then
        // root/geometry/wolf.geo.json. A part that does not exist is not a link, so a missing file
        // passes here and is refused later by the regular-file checks.
        if (!safeRelative(relative)) {
            throw new IOException("Invalid file path: " + relative);
        }
        Path path = root.resolve(relative).normalize();
        Path current = root;
        if (Files.isSymbolicLink(current)) {
            throw new IOException("Linked asset folder: " + root);
        }
        for (Path part : root.relativize(path)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Linked asset path: " + relative);
            }
        }
        return path;
    }

    private static byte[] bytes(Path source, int limit) throws IOException {
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("File not found: " + source.getFileName());
        }
        try (var input = Files.newInputStream(source)) {
            byte[] result = input.readNBytes(limit + 1);
            // Empty files are refused as well as oversized ones.
            if (result.length == 0 || result.length > limit) {
                throw new IOException("Invalid file size: " + source.getFileName());
            }
            return result;
        }
    }

    private static JsonObject json(Path source, int limit) throws IOException {
        return parse(new String(bytes(source, limit), StandardCharsets.UTF_8), limit);
    }

    private static JsonObject parse(String json, int limit) throws IOException {
        // The check counts UTF-16 chars, not bytes, and it is the only size cap on text loaded
        // through providerFile.
        if (json.length() > limit) {
            throw new IOException("Model JSON is too large.");
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    // PNG signature, then an IHDR chunk holding width and height.
    private static boolean validPng(byte[] png) {
        // 33 bytes cover the 8-byte signature, the IHDR length and type, its 13 data bytes and a
        // 4-byte CRC. Width and height sit at offsets 16 and 20 as big-endian ints, which is
        // ByteBuffer's default order.
        if (png.length < 33) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(png);
        if (header.getLong() != 0x89504e470d0a1a0aL
                || header.getInt() != 13 || header.getInt() != 0x49484452) {
            return false;
        }
        int width = header.getInt();
        int height = header.getInt();
        return width >= 1 && width <= 2048 && height >= 1 && height <= 2048;
    }

    private static boolean geometryPath(String path) {
        return safeRelative(path) && path.toLowerCase(Locale.ROOT).endsWith(GEO);
    }

    private static boolean safeRelative(String path) {
        if (path.isBlank() || path.length() > 248 || path.startsWith("/")
                || path.endsWith("/") || path.indexOf(':') >= 0
                || path.indexOf('\\') >= 0
                || path.codePoints().anyMatch(Character::isISOControl)) {
            return false;
        }
        // Splitting with limit -1 keeps empty parts, so "a//b" yields a blank part and is refused
        // along with "." and "..".
        for (String part : path.split("/", -1)) {
            if (part.isBlank() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or any non-String provider value becomes "", which every caller treats as absent.
     */
    private static String string(Object value) {
        return value instanceof String text ? text : "";
    }
}
