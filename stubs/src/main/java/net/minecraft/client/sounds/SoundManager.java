/*
 * Stand-in for Minecraft's SoundManager: plays sounds by recording them. A sound stays active
 * until stopped, or, when it does not loop, for its length: a second (20 client ticks), three
 * minutes for music. Sound events are known from assets/<namespace>/sounds.json on the class
 * path. Every play and stop is logged.
 */
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
    private final Map<SoundInstance, Integer> active = new LinkedHashMap<>();
    private final Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public synchronized void play(SoundInstance sound) {
        LOGGER.info("Sound played: {}", sound);
        active.put(sound, sound.getSource() == SoundSource.MUSIC ? 3600 : 20);
    }

    public synchronized void stop(SoundInstance sound) {
        if (active.remove(sound) != null) LOGGER.info("Sound stopped: {}", sound);
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return active.containsKey(sound);
    }

    /** Ends the sounds that do not loop once their length has passed; the client calls this once a tick. */
    public synchronized void tick() {
        active.replaceAll((sound, left) -> sound.isLooping() ? left : left - 1);
        active.values().removeIf(left -> left <= 0);
    }

    /** The menu click a widget makes when pressed. */
    public void playUiClick() {
        play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("ui.button.click")), 1.0F));
    }

    /** The sound event of that name from the namespace's sounds.json, or null if none names it. */
    public synchronized WeighedSoundEvents getSoundEvent(Identifier id) {
        if (loadedNamespaces.add(id.getNamespace())) load(id.getNamespace());
        return events.get(id);
    }

    private void load(String namespace) {
        String resource = "assets/" + namespace + "/sounds.json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = SoundManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) return;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                List<String> sounds = new ArrayList<>();
                JsonElement list = entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject().get("sounds") : null;
                if (list != null && list.isJsonArray()) {
                    for (JsonElement sound : list.getAsJsonArray()) {
                        sounds.add(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
                    }
                }
                Identifier event = Identifier.fromNamespaceAndPath(namespace, entry.getKey());
                events.put(event, new WeighedSoundEvents(event, List.copyOf(sounds)));
            }
        } catch (Exception e) {
            LOGGER.warn("Could not read {}: {}", resource, e.toString());
        }
    }
}
