/*
 * Stand-in for PlayerAnimLib's PlayerAnimResources: the player animations the client's resources
 * hold under assets/<namespace>/player_animations/*.json (Bedrock animation files), by
 * namespace:animation name, read on first use.
 */
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class PlayerAnimResources {
    private static Map<Identifier, Animation> animations;

    private PlayerAnimResources() {
    }

    public static synchronized Map<Identifier, Animation> getAnimations() {
        if (animations == null) animations = Collections.unmodifiableMap(load());
        return animations;
    }

    private static Map<Identifier, Animation> load() {
        Map<Identifier, Animation> loaded = new LinkedHashMap<>();
        Map<Identifier, Resource> files = Minecraft.getInstance().getResourceManager()
                .listResources("player_animations", id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            try (Reader reader = new InputStreamReader(file.getValue().open(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, Animation> animation : Animation.readAll(JsonParser.parseReader(reader).getAsJsonObject()).entrySet()) {
                    Identifier id = Identifier.tryBuild(file.getKey().getNamespace(), animation.getKey());
                    if (id != null) loaded.put(id, animation.getValue());
                }
            } catch (IOException | RuntimeException broken) {
                // A file that cannot be read adds no animations.
            }
        }
        return loaded;
    }
}
