/* Stand-in for Minecraft's Language: translation keys read from assets/<namespace>/lang/en_us.json on the class path. */
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            // Only these two namespaces' en_us files are read, and a missing or unreadable file is
            // skipped silently; Minecraft loads the selected language from every namespace in the
            // loaded resource packs.
            for (String namespace : new String[] {"minecraft", "lorvifen_battleworks"}) {
                instance.load("assets/" + namespace + "/lang/en_us.json");
            }
        }
        return instance;
    }

    private void load(String resource) {
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
        } catch (Exception ignored) {
        }
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}
