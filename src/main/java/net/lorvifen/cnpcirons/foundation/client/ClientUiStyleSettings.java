/*
 * The player's editor UI style: how controls are drawn (skin texture or plain drawing), the text
 * colour, text shadow and UI click sounds. It is kept in one small JSON file under the game
 * folder, config/lorvifen_rpg_maker/settings/client_ui_style.json, read once on first use from the
 * working directory (the game folder) and replaced by every save. A missing or unreadable file
 * gives the defaults: drawing style, white text, no shadow, sounds on.
 */
package net.lorvifen.cnpcirons.foundation.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.foundation.layout.UiRenderProfile;

/**
 * style picks the skin, textColor is an RGB value without alpha, textShadow and sounds switch
 * the text shadow and the UI click sound.
 */
public record ClientUiStyleSettings(UiRenderProfile style, int textColor, boolean textShadow, boolean sounds) {
    public static final ClientUiStyleSettings DEFAULTS =
            new ClientUiStyleSettings(UiRenderProfile.DRAWING, 0xFFFFFF, false, true);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first read; save replaces it with what it wrote.
     */
    private static ClientUiStyleSettings current;

    public ClientUiStyleSettings {
        style = style == null ? UiRenderProfile.DRAWING : style;
        textColor &= 0xFFFFFF;
    }

    /** @return whether controls are drawn from the skin texture */
    public boolean texture() {
        return style.texture();
    }

    /** @return the same settings with the following style */
    public ClientUiStyleSettings next() {
        return new ClientUiStyleSettings(style.next(), textColor, textShadow, sounds);
    }

    /** @return the settings in use, read from the game folder the first time */
    public static synchronized ClientUiStyleSettings current() {
        if (current == null) current = load(Path.of("."));
        return current;
    }

    public static int textColorRgb() {
        return current().textColor();
    }

    public static boolean textShadowEnabled() {
        return current().textShadow();
    }

    public static boolean soundsEnabled() {
        return current().sounds();
    }

    /**
     * Writes the settings under the game folder through a temporary file and makes them current;
     * on failure the file and the current settings stay as they were.
     */
    public static synchronized void save(Path gameDirectory, ClientUiStyleSettings settings) throws IOException {
        ClientUiStyleSettings value = settings == null ? DEFAULTS : settings;
        Path file = file(gameDirectory);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(value.toJson()), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
        current = value;
    }

    static Path file(Path gameDirectory) {
        return gameDirectory.resolve("config").resolve("lorvifen_rpg_maker").resolve("settings")
                .resolve("client_ui_style.json").normalize();
    }

    static ClientUiStyleSettings load(Path gameDirectory) {
        Path file = file(gameDirectory);
        if (!Files.isRegularFile(file)) return DEFAULTS;
        try {
            return fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            CnpcIronsSpellBridgeMod.log("Editor UI style settings load failed: " + e.getClass().getSimpleName());
            return DEFAULTS;
        }
    }

    /**
     * Each field that is missing or of the wrong kind keeps its default; the colour is read as
     * "#RRGGBB" or as a number.
     */
    static ClientUiStyleSettings fromJson(JsonElement element) {
        if (element == null || !element.isJsonObject()) return DEFAULTS;
        JsonObject object = element.getAsJsonObject();
        UiRenderProfile style = DEFAULTS.style();
        int color = DEFAULTS.textColor();
        boolean shadow = DEFAULTS.textShadow();
        boolean sounds = DEFAULTS.sounds();
        try { if (object.has("style")) style = UiRenderProfile.byId(object.get("style").getAsString(), style); } catch (RuntimeException ignored) { }
        try {
            if (object.has("textColor")) {
                JsonElement value = object.get("textColor");
                String text = value.getAsString().trim();
                color = value.getAsJsonPrimitive().isNumber() ? value.getAsInt()
                        : Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16);
            }
        } catch (RuntimeException ignored) { }
        try { if (object.has("textShadow")) shadow = object.get("textShadow").getAsBoolean(); } catch (RuntimeException ignored) { }
        try { if (object.has("sounds")) sounds = object.get("sounds").getAsBoolean(); } catch (RuntimeException ignored) { }
        return new ClientUiStyleSettings(style, color, shadow, sounds);
    }

    JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("style", style.id());
        object.addProperty("textColor", String.format("#%06X", textColor));
        object.addProperty("textShadow", textShadow);
        object.addProperty("sounds", sounds);
        return object;
    }
}
