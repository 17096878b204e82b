/*
 * Stand-in for GeckoLib's Animation: one baked animation of an animation file: its length in
 * ticks, how it loops and, per bone, keyframes of rotation (degrees), position and scale.
 * Keyframes are sampled linearly; a value written as an expression reads as 0.
 */
package software.bernie.geckolib.core.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.joml.Vector3d;

public record Animation(String name, double length, LoopType loopType, Map<String, BoneAnimation> boneAnimations) {
    /** How an animation ends: DEFAULT takes what the animation file says. */
    public enum LoopType { DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    /** The keyframes of one channel: times in ticks, each with an x, y and z. */
    public record Keyframes(double[] times, Vector3d[] values) {
        static final Keyframes NONE = new Keyframes(new double[0], new Vector3d[0]);

        public boolean isEmpty() { return times.length == 0; }

        /** The value at the tick, linear between keyframes and held before the first and after the last. */
        public Vector3d sample(double tick) {
            if (tick <= times[0]) return new Vector3d(values[0]);
            for (int i = 1; i < times.length; i++) {
                if (tick <= times[i]) {
                    double span = times[i] - times[i - 1];
                    double t = span <= 0 ? 1 : (tick - times[i - 1]) / span;
                    return new Vector3d(values[i - 1]).lerp(values[i], t);
                }
            }
            return new Vector3d(values[values.length - 1]);
        }

        double lastTime() { return times.length == 0 ? 0 : times[times.length - 1]; }
    }

    public record BoneAnimation(String boneName, Keyframes rotation, Keyframes position, Keyframes scale) {
    }

    /** Every animation of a Bedrock-format animation file ({"animations": {name: {...}}}), by name. */
    public static Map<String, Animation> readAll(JsonObject file) {
        Map<String, Animation> animations = new LinkedHashMap<>();
        JsonObject all = file.has("animations") ? file.getAsJsonObject("animations") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
            if (entry.getValue().isJsonObject()) animations.put(entry.getKey(), read(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        return animations;
    }

    private static Animation read(String name, JsonObject json) {
        Map<String, BoneAnimation> bones = new LinkedHashMap<>();
        double last = 0;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                BoneAnimation animation = new BoneAnimation(entry.getKey(), channel(bone.get("rotation"), 0),
                        channel(bone.get("position"), 0), channel(bone.get("scale"), 1));
                bones.put(entry.getKey(), animation);
                last = Math.max(last, Math.max(animation.rotation.lastTime(), Math.max(animation.position.lastTime(), animation.scale.lastTime())));
            }
        }
        double length = json.has("animation_length") ? json.get("animation_length").getAsDouble() * 20.0 : last;
        LoopType loop = LoopType.PLAY_ONCE;
        JsonElement loopValue = json.get("loop");
        if (loopValue != null && loopValue.isJsonPrimitive()) {
            if (loopValue.getAsJsonPrimitive().isBoolean()) loop = loopValue.getAsBoolean() ? LoopType.LOOP : LoopType.PLAY_ONCE;
            else if ("hold_on_last_frame".equals(loopValue.getAsString())) loop = LoopType.HOLD_ON_LAST_FRAME;
        }
        return new Animation(name, length, loop, bones);
    }

    /** A channel written as one value, one vector, or keyframes by time in seconds (each a vector or {"post": vector}). */
    private static Keyframes channel(JsonElement json, double fallback) {
        if (json == null || json.isJsonNull()) return Keyframes.NONE;
        if (!json.isJsonObject() || json.getAsJsonObject().has("vector")) {
            JsonElement value = json.isJsonObject() ? json.getAsJsonObject().get("vector") : json;
            return new Keyframes(new double[] {0}, new Vector3d[] {vector(value, fallback)});
        }
        TreeMap<Double, Vector3d> frames = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            double seconds;
            try {
                seconds = Double.parseDouble(entry.getKey());
            } catch (NumberFormatException notATime) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                JsonObject frame = value.getAsJsonObject();
                value = frame.has("post") ? frame.get("post") : frame.get("pre");
                if (value != null && value.isJsonObject() && value.getAsJsonObject().has("vector")) value = value.getAsJsonObject().get("vector");
            }
            frames.put(seconds * 20.0, vector(value, fallback));
        }
        if (frames.isEmpty()) return Keyframes.NONE;
        List<Double> times = new ArrayList<>(frames.keySet());
        double[] at = new double[times.size()];
        for (int i = 0; i < at.length; i++) at[i] = times.get(i);
        return new Keyframes(at, frames.values().toArray(new Vector3d[0]));
    }

    private static Vector3d vector(JsonElement value, double fallback) {
        if (value == null || value.isJsonNull()) return new Vector3d(fallback);
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            return new Vector3d(number(array, 0, fallback), number(array, 1, fallback), number(array, 2, fallback));
        }
        double single = number(value, fallback);
        return new Vector3d(single);
    }

    private static double number(JsonArray array, int index, double fallback) {
        return index < array.size() ? number(array.get(index), fallback) : fallback;
    }

    private static double number(JsonElement value, double fallback) {
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            return value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() : Double.parseDouble(value.getAsString().trim());
        } catch (NumberFormatException expression) {
            return 0;
        }
    }
}
