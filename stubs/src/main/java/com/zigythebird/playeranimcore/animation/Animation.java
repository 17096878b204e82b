/*
 * Stand-in for PlayerAnimLib's Animation: one animation of a Bedrock-format animation file: its
 * length in ticks, how it loops and, per bone, keyframes of rotation (degrees), position and
 * scale. A keyframe value is a number or an expression the playing controller evaluates; values
 * are linear between keyframes.
 */
package com.zigythebird.playeranimcore.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zigythebird.playeranimcore.molang.MolangLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.joml.Vector3f;

public record Animation(String name, float length, LoopType loopType, Map<String, BoneAnimation> boneAnimations) {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    /** One keyframe value: x, y and z, each a number or an expression. */
    public record Value(String x, String y, String z) {
        Vector3f evaluate(MolangLoader.MolangEngine engine) {
            return new Vector3f((float) engine.eval(x), (float) engine.eval(y), (float) engine.eval(z));
        }
    }

    /** Keyframes of one channel by tick. */
    public record Keyframes(TreeMap<Float, Value> frames) {
        public boolean isEmpty() { return frames.isEmpty(); }

        /** The value at the tick, linear between keyframes and held before the first and after the last. */
        public Vector3f sample(float tick, MolangLoader.MolangEngine engine) {
            Map.Entry<Float, Value> before = frames.floorEntry(tick);
            Map.Entry<Float, Value> after = frames.ceilingEntry(tick);
            if (before == null) return after.getValue().evaluate(engine);
            if (after == null || after.getKey().equals(before.getKey())) return before.getValue().evaluate(engine);
            float t = (tick - before.getKey()) / (after.getKey() - before.getKey());
            return before.getValue().evaluate(engine).lerp(after.getValue().evaluate(engine), t);
        }
    }

    public record BoneAnimation(String boneName, Keyframes rotation, Keyframes position, Keyframes scale) {
    }

    /** Every animation of the file ({"animations": {name: {...}}}), by name. */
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
        float last = 0;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                BoneAnimation animation = new BoneAnimation(entry.getKey(), channel(bone.get("rotation"), "0"),
                        channel(bone.get("position"), "0"), channel(bone.get("scale"), "1"));
                bones.put(entry.getKey(), animation);
                for (Keyframes keyframes : new Keyframes[] {animation.rotation, animation.position, animation.scale}) {
                    if (!keyframes.isEmpty()) last = Math.max(last, keyframes.frames().lastKey());
                }
            }
        }
        float length = json.has("animation_length") ? json.get("animation_length").getAsFloat() * 20.0F : last;
        LoopType loop = LoopType.PLAY_ONCE;
        JsonElement loopValue = json.get("loop");
        if (loopValue != null && loopValue.isJsonPrimitive()) {
            if (loopValue.getAsJsonPrimitive().isBoolean()) loop = loopValue.getAsBoolean() ? LoopType.LOOP : LoopType.PLAY_ONCE;
            else if ("hold_on_last_frame".equals(loopValue.getAsString())) loop = LoopType.HOLD_ON_LAST_FRAME;
        }
        return new Animation(name, length, loop, bones);
    }

    private static Keyframes channel(JsonElement json, String fallback) {
        TreeMap<Float, Value> frames = new TreeMap<>();
        if (json == null || json.isJsonNull()) return new Keyframes(frames);
        if (!json.isJsonObject() || json.getAsJsonObject().has("vector")) {
            frames.put(0.0F, value(json.isJsonObject() ? json.getAsJsonObject().get("vector") : json, fallback));
            return new Keyframes(frames);
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            float seconds;
            try {
                seconds = Float.parseFloat(entry.getKey());
            } catch (NumberFormatException notATime) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                JsonObject frame = value.getAsJsonObject();
                // Each keyframe here keeps one value, its post value or else its pre value, for
                // both sides, and is always reached linearly. A Bedrock animation instead
                // approaches a keyframe's pre value, leaves from its post value, and can ask for
                // catmull-rom smoothing through lerp_mode, which this stub ignores.
                value = frame.has("post") ? frame.get("post") : frame.get("pre");
                if (value != null && value.isJsonObject() && value.getAsJsonObject().has("vector")) value = value.getAsJsonObject().get("vector");
            }
            frames.put(seconds * 20.0F, value(value, fallback));
        }
        return new Keyframes(frames);
    }

    private static Value value(JsonElement json, String fallback) {
        if (json == null || json.isJsonNull()) return new Value(fallback, fallback, fallback);
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            return new Value(text(array, 0, fallback), text(array, 1, fallback), text(array, 2, fallback));
        }
        String single = json.getAsString();
        return new Value(single, single, single);
    }

    private static String text(JsonArray array, int index, String fallback) {
        return index < array.size() ? array.get(index).getAsString() : fallback;
    }
}
