/*
 * Stand-in for GeckoLib's BakedGeoModel: the bone tree of a Bedrock geometry file. Baking mirrors
 * x (pivots and boxes) and turns rotations from degrees to radians with x and y mirrored, as the
 * files are written for Bedrock's axes.
 */
package software.bernie.geckolib.cache.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
    private static final float DEGREES = (float) (Math.PI / 180.0);

    /** Bakes the first geometry of the file ("minecraft:geometry" list, or a "geometry.*" entry of older files). */
    public static BakedGeoModel read(JsonObject file) {
        JsonObject geometry = null;
        if (file.has("minecraft:geometry") && file.get("minecraft:geometry").isJsonArray() && !file.getAsJsonArray("minecraft:geometry").isEmpty()) {
            geometry = file.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } else {
            for (Map.Entry<String, JsonElement> entry : file.entrySet()) {
                if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                    geometry = entry.getValue().getAsJsonObject();
                    break;
                }
            }
        }
        if (geometry == null || !geometry.has("bones")) return new BakedGeoModel(List.of());
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            byName.put(bone.get("name").getAsString(), bone);
        }
        List<GeoBone> top = new ArrayList<>();
        Map<String, GeoBone> baked = new LinkedHashMap<>();
        for (String name : byName.keySet()) bake(name, byName, baked, top);
        return new BakedGeoModel(List.copyOf(top));
    }

    private static GeoBone bake(String name, Map<String, JsonObject> byName, Map<String, GeoBone> baked, List<GeoBone> top) {
        GeoBone done = baked.get(name);
        if (done != null) return done;
        JsonObject json = byName.get(name);
        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
        GeoBone parent = parentName != null && byName.containsKey(parentName) && !parentName.equals(name)
                ? bake(parentName, byName, baked, top) : null;
        float[] pivot = triple(json.get("pivot"));
        float[] rotation = triple(json.get("rotation"));
        GeoBone bone = new GeoBone(name, -pivot[0], pivot[1], pivot[2],
                -rotation[0] * DEGREES, -rotation[1] * DEGREES, rotation[2] * DEGREES);
        if (json.has("cubes")) {
            for (JsonElement element : json.getAsJsonArray("cubes")) {
                JsonObject cube = element.getAsJsonObject();
                float[] origin = triple(cube.get("origin"));
                float[] size = triple(cube.get("size"));
                float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0;
                // Each cube is built from origin, size and inflate only, so it has no UV or face
                // mapping; GeckoLib's own baking also turns each cube's "uv" into textured quads.
                bone.getCubes().add(new ModelPart.Cube(-(origin[0] + size[0]) - inflate, origin[1] - inflate, origin[2] - inflate,
                        -origin[0] + inflate, origin[1] + size[1] + inflate, origin[2] + size[2] + inflate));
            }
        }
        baked.put(name, bone);
        if (parent != null) parent.getChildBones().add(bone);
        else top.add(bone);
        return bone;
    }

    private static float[] triple(JsonElement json) {
        float[] values = new float[3];
        if (json != null && json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < 3 && i < array.size(); i++) values[i] = array.get(i).getAsFloat();
        }
        return values;
    }
}
