/*
 * Reads and writes the cast animation kept under an action's "castAnimation" parameter, using Gson
 * both to decode and to store it as a plain map. On a successful cast, onCast passes a configured
 * animation and a bounded tick count to a caller-supplied player.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.function.BiConsumer;

public final class BattleworkCastAnimation {
    private static final Gson GSON = new Gson();

    private BattleworkCastAnimation() {
    }

    public static BattleworkDocument.Animation read(BattleworkDocument.Action action) {
        Object value = action.params.get("castAnimation");
        if (value == null) return new BattleworkDocument.Animation();
        try {
            // The parameter may hold either a JSON string or an already-parsed value such as a
            // map. A parsed value is re-serialized so that both shapes decode the same way.
            // Malformed input lands in the catch and yields a default Animation.
            String raw = value instanceof String text ? text : GSON.toJson(value);
            BattleworkDocument.Animation animation = GSON.fromJson(raw, BattleworkDocument.Animation.class);
            if (animation == null) return new BattleworkDocument.Animation();
            animation.clamp();
            return animation;
        } catch (RuntimeException ignored) {
            return new BattleworkDocument.Animation();
        }
    }

    public static void write(BattleworkDocument.Action action,
                             BattleworkDocument.Animation animation) {
        animation.clamp();
        // Round-tripping through JSON stores a plain map instead of the Animation object, which is
        // the shape read() turns back into JSON.
        action.params.put("castAnimation",
                GSON.fromJson(GSON.toJson(animation), LinkedHashMap.class));
    }

    public static int duration(BattleworkDocument.Action action) {
        // Ticks default to 12 and are clamped to 1..1200, so 0 becomes 1 and 5000 becomes 1200.
        return Math.max(1, Math.min(1200, action.integer(
                "castAnimationTicks", 12)));
    }

    public static void onCast(BattleworkDocument.Action action,
                              boolean success,
                              BiConsumer<BattleworkDocument.Animation,Integer> play) {
        if (!success) return;
        BattleworkDocument.Animation animation = read(action);
        if (BattleworkAnimationPolicy.isConfigured(animation)) {
            play.accept(animation, duration(action));
        }
    }
}
