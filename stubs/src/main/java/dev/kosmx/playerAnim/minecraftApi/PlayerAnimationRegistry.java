/*
 * Stand-in for playerAnimator's PlayerAnimationRegistry: the emotes the client's resources hold
 * under assets/<namespace>/player_animation/<name>.json, by namespace:name, read on first use.
 * A file is an emote ({"emote": {beginTick, endTick, stopTick, isLoop, returnTick, degrees,
 * moves: [{tick, easing, <part>: {<channel>: value}}]}}).
 */
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class PlayerAnimationRegistry {
    private static final Set<String> ROTATIONS = Set.of("pitch", "yaw", "roll");
    private static Map<Identifier, KeyframeAnimation> animations;

    private PlayerAnimationRegistry() {
    }

    public static synchronized Map<Identifier, KeyframeAnimation> getAnimations() {
        // The map is built on the first call and then kept, so packs reloaded later are never seen
        // here, unlike playerAnimator, which rebuilds its animations on each resource reload.
        if (animations == null) animations = Collections.unmodifiableMap(load());
        return animations;
    }

    public static KeyframeAnimation getAnimation(Identifier id) {
        return getAnimations().get(id);
    }

    public static Optional<KeyframeAnimation> getAnimationOptional(Identifier id) {
        return Optional.ofNullable(getAnimation(id));
    }

    private static Map<Identifier, KeyframeAnimation> load() {
        Map<Identifier, KeyframeAnimation> loaded = new LinkedHashMap<>();
        Map<Identifier, Resource> files = Minecraft.getInstance().getResourceManager()
                .listResources("player_animation", id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            String path = file.getKey().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
            Identifier id = Identifier.tryBuild(file.getKey().getNamespace(), name);
            if (id == null) continue;
            try (Reader reader = new InputStreamReader(file.getValue().open(), StandardCharsets.UTF_8)) {
                loaded.put(id, read(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException broken) {
                // An unreadable emote is left out, as the library skips files it cannot load.
            }
        }
        return loaded;
    }

    private static KeyframeAnimation read(JsonObject file) {
        // Only the emote layout is read here: a file without an "emote" object fails and load
        // leaves it out, whereas playerAnimator also reads GeckoLib animation files.
        JsonObject emote = file.getAsJsonObject("emote");
        KeyframeAnimation.AnimationBuilder builder = new KeyframeAnimation.AnimationBuilder();
        builder.beginTick = integer(emote, "beginTick", 0);
        builder.endTick = Math.max(builder.beginTick + 1, integer(emote, "endTick", builder.beginTick + 1));
        builder.stopTick = Math.max(builder.endTick, integer(emote, "stopTick", builder.endTick));
        builder.isLooped = emote.has("isLoop") && Boolean.parseBoolean(emote.get("isLoop").getAsString());
        builder.returnTick = integer(emote, "returnTick", builder.beginTick);
        boolean degrees = emote.has("degrees") && emote.get("degrees").getAsBoolean();
        if (emote.has("moves")) {
            for (JsonElement element : emote.getAsJsonArray("moves")) {
                JsonObject move = element.getAsJsonObject();
                int tick = integer(move, "tick", 0);
                String easing = move.has("easing") ? move.get("easing").getAsString() : "linear";
                Ease ease = Ease.byName(easing.regionMatches(true, 0, "ease", 0, 4) ? easing.substring(4) : easing);
                for (Map.Entry<String, JsonElement> entry : move.entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    KeyframeAnimation.StateCollection part = builder.getOrCreatePart(entry.getKey());
                    for (Map.Entry<String, JsonElement> channel : entry.getValue().getAsJsonObject().entrySet()) {
                        KeyframeAnimation.State state = part.channel(channel.getKey());
                        if (state == null) continue;
                        float value = channel.getValue().getAsFloat();
                        if (degrees && ROTATIONS.contains(channel.getKey())) value = (float) Math.toRadians(value);
                        state.addKeyFrame(tick, value, ease);
                    }
                }
            }
        }
        return builder.build();
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }
}
