/*
 * Defines a validated, JSON-serialisable mob preset: id, display name, model, battle pattern,
 * entity kind, optional loot table and settings. The compact constructor trims, checks and fills
 * in every field, so any instance already holds normalised values. read and json convert to and
 * from the stored form. The shorter constructors default the kind to BATTLEWORKS, the loot table
 * to empty and the settings to DEFAULT.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.regex.Pattern;

public record BattleworkMobPreset(String id, String name, String model,
                                  String pattern, BattleworkMobPreset.EntityKind entityKind,
                                  String lootTable,
                                  BattleworkMobSettings settings) {
    public static final String EDITOR = "battleworks_mob_preset";
    public static final String DEFAULT_MODEL = "builtin";
    private static final Pattern ID = Pattern
            .compile("[a-z0-9_-]{1,48}:[a-z0-9_-]{1,64}");
    private static final Pattern LOOT_ID = Pattern
            .compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public BattleworkMobPreset(
            String id, String name, String model, String pattern) {
        this(id, name, model, pattern, EntityKind.BATTLEWORKS, "");
    }

    public BattleworkMobPreset(String id, String name, String model,
                               String pattern, EntityKind entityKind, String lootTable) {
        this(id, name, model, pattern, entityKind, lootTable,
                BattleworkMobSettings.DEFAULT);
    }

    /**
     * Checks run in field order, so a bad id fails before the name is examined. A blank name falls
     * back to the normalised id, e.g. "wolf" gives "lorvifen_battleworks:wolf". A blank pattern is
     * always rejected.
     */
    public BattleworkMobPreset {
        settings = Objects.requireNonNull(settings, "settings");
        id = reference(id);
        name = text(name, 80);
        model = text(model, 256);
        pattern = text(pattern, 512);
        entityKind = Objects.requireNonNull(entityKind, "entityKind");
        lootTable = text(lootTable, 256);
        if (!lootTable.isBlank()) {
            // A bare table name gets the minecraft namespace, e.g. "chests/x" becomes
            // "minecraft:chests/x", and the prefixed value is checked against the 256-char cap
            // again.
            if (!lootTable.contains(":")) {
                lootTable = text("minecraft:" + lootTable, 256);
            }
            if (!LOOT_ID.matcher(lootTable).matches()) {
                throw new IllegalArgumentException("Invalid loot table ID: " + lootTable);
            }
        }
        if (name.isBlank()) {
            name = id;
        }
        if (model.isBlank()) {
            model = DEFAULT_MODEL;
        }
        if (pattern.isBlank()) {
            throw new IllegalArgumentException("Choose a battle pattern.");
        }
    }

    public static String reference(String value) {
        // 113 is the longest string the ID pattern can match: 48 namespace chars, a colon and 64
        // path chars. An empty value becomes "lorvifen_battleworks:", which the pattern rejects.
        String id = text(value, 113);
        if (!id.contains(":")) {
            id = "lorvifen_battleworks:" + id;
        }
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid mob preset ID: " + id);
        }
        return id;
    }

    /**
     * Missing or non-string fields read as "", so an absent entityKind means BATTLEWORKS and an
     * absent id fails in reference. A settings value that is present but not an object is
     * rejected.
     */
    public static BattleworkMobPreset read(JsonObject object) {
        JsonElement settings = object.get("settings");
        if (settings != null && !settings.isJsonObject()) {
            throw new IllegalArgumentException("Invalid mob settings.");
        }
        return new BattleworkMobPreset(field(object, "id"), field(object, "name"),
                field(object, "model"), field(object, "pattern"),
                EntityKind.read(field(object, "entityKind")),
                field(object, "lootTable"),
                BattleworkMobSettings.read(
                        settings == null ? null : settings.getAsJsonObject()));
    }

    /**
     * lootTable and settings are written only when they differ from their defaults; read turns the
     * missing lootTable key back into an empty table.
     */
    public JsonObject json() {
        var object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("name", name);
        object.addProperty("model", model);
        object.addProperty("pattern", pattern);
        object.addProperty("entityKind", entityKind.id());
        if (!lootTable.isBlank()) {
            object.addProperty("lootTable", lootTable);
        }
        if (!settings.equals(BattleworkMobSettings.DEFAULT)) {
            object.add("settings", settings.json());
        }
        return object;
    }

    public static String field(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    private static String text(String input, int max) {
        // Null becomes "" and surrounding whitespace is dropped before the length check, which
        // counts UTF-16 chars.
        String value = input == null ? "" : input.trim();
        if (value.length() > max || value.codePoints()
                .anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid mob preset field.");
        }
        return value;
    }

    public enum EntityKind {
        BATTLEWORKS("battleworks"),
        DNPC("dnpc");

        private final String id;

        EntityKind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        private static EntityKind read(String value) {
            // Accepts the ids that json writes, plus "" for BATTLEWORKS.
            return switch (value) {
                case "", "battleworks" -> BATTLEWORKS;
                case "dnpc" -> DNPC;
                default -> throw new IllegalArgumentException(
                        "Unknown mob entity type: " + value);
            };
        }
    }
}
