/*
 * A stand-alone particle JSON file: one timeline effect under the particle schema. of copies an
 * effect through its JSON form, so the document never shares layers or params with the effect it
 * came from. parse accepts only an object carrying the particle schema and an effect object, and
 * throws IllegalArgumentException otherwise. Every way in and out clamps the effect first.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Particle Maker document: one effect stored in its own JSON file. */
public final class ParticleDocument {
    public static final String SCHEMA = "lorvifen.battleworks.particle.v1";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String schema = SCHEMA;
    public BattleworkParticleEffect effect = new BattleworkParticleEffect();

    /** Wraps a copy of the effect; a null effect gives an empty one. */
    public static ParticleDocument of(BattleworkParticleEffect effect) {
        ParticleDocument document = new ParticleDocument();
        if (effect != null) {
            document.effect = GSON.fromJson(GSON.toJsonTree(effect), BattleworkParticleEffect.class);
        }
        document.clamp();
        return document;
    }

    /**
     * A ring that widens from radius 2 to 4 over two seconds, with a rising flame pillar beside
     * it every fourth tick.
     */
    public static ParticleDocument example() {
        BattleworkParticleEffect effect = new BattleworkParticleEffect();
        effect.id = "example_particle";
        effect.name = "Example particle";
        effect.durationTicks = 40;
        BattleworkParticleEffect.Layer ring = new BattleworkParticleEffect.Layer();
        ring.name = "Widening ring";
        ring.interpolate = true;
        ring.endRadius = 4.0;
        effect.layers.add(ring);
        BattleworkParticleEffect.Layer pillar = new BattleworkParticleEffect.Layer();
        pillar.name = "Flame pillar";
        pillar.intervalTicks = 4;
        pillar.emission.params.put("particleId", "minecraft:flame");
        pillar.emission.params.put("shape", "pillar");
        pillar.emission.params.put("samples", 12);
        pillar.emission.params.put("height", 3.0);
        effect.layers.add(pillar);
        ParticleDocument document = new ParticleDocument();
        document.effect = effect;
        document.clamp();
        return document;
    }

    public static ParticleDocument parse(String json) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("Particle JSON is malformed.", malformed);
        }
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException("Particle JSON must be an object.");
        }
        JsonObject object = root.getAsJsonObject();
        JsonElement schema = object.get("schema");
        if (schema == null || !schema.isJsonPrimitive() || !SCHEMA.equals(schema.getAsString())) {
            throw new IllegalArgumentException("Not a particle JSON document (schema " + SCHEMA + " expected).");
        }
        JsonElement effect = object.get("effect");
        if (effect == null || !effect.isJsonObject()) {
            throw new IllegalArgumentException("Particle JSON has no effect.");
        }
        ParticleDocument document = new ParticleDocument();
        try {
            document.effect = GSON.fromJson(effect, BattleworkParticleEffect.class);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Particle JSON is invalid: " + invalid.getMessage(), invalid);
        }
        document.clamp();
        return document;
    }

    public String toJson() {
        clamp();
        return GSON.toJson(this);
    }

    public void clamp() {
        schema = SCHEMA;
        if (effect == null) {
            effect = new BattleworkParticleEffect();
        }
        effect.clamp();
    }
}
