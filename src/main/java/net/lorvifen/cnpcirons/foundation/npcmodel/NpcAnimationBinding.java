/*
 * Binds one model behavior (idle, walk, attack, ...) to an animation clip. provider "model" lets
 * the NPC's model settings decide who plays the clip; any other provider names the animation
 * system directly. playback is once, loop or hold_last; speedPolicy "customnpcs_movement" ties the
 * clip speed to the NPC's movement while "fixed" plays it at speedMultiplier. clamp forces every
 * field into its allowed set or range, and fromJson also reads a bare string as the clip name.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

public final class NpcAnimationBinding {
    public static final String PROVIDER_MODEL = "model";
    public static final List<String> PROVIDERS = List.of(
            PROVIDER_MODEL, "geckolib", "entity", "player_animator", "better_combat");
    public static final String SPEED_FIXED = "fixed";
    public static final String SPEED_MOVEMENT = "customnpcs_movement";

    public String provider = PROVIDER_MODEL;
    public String clip = "";
    public String playback = "loop";
    public String speedPolicy = SPEED_FIXED;
    public double speedMultiplier = 1.0;

    public static NpcAnimationBinding of(String clip, String playback, String speedPolicy) {
        NpcAnimationBinding binding = new NpcAnimationBinding();
        binding.clip = clip;
        binding.playback = playback;
        binding.speedPolicy = speedPolicy;
        binding.clamp();
        return binding;
    }

    /**
     * A JSON string is taken as the clip with the default settings; anything that is neither a
     * string nor an object gives a fresh binding.
     */
    public static NpcAnimationBinding fromJson(JsonElement element) {
        NpcAnimationBinding binding = new NpcAnimationBinding();
        if (element != null && element.isJsonPrimitive()) {
            binding.clip = element.getAsString();
        } else if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            binding.provider = NpcModelSettings.text(object, "provider", PROVIDER_MODEL);
            binding.clip = NpcModelSettings.text(object, "clip", "");
            binding.playback = NpcModelSettings.text(object, "playback", "loop");
            binding.speedPolicy = NpcModelSettings.text(object, "speedPolicy", SPEED_FIXED);
            binding.speedMultiplier = NpcModelSettings.number(object, "speedMultiplier", 1.0);
        }
        binding.clamp();
        return binding;
    }

    public JsonObject toJson() {
        clamp();
        JsonObject object = new JsonObject();
        object.addProperty("provider", provider);
        object.addProperty("clip", clip);
        object.addProperty("playback", playback);
        object.addProperty("speedPolicy", speedPolicy);
        object.addProperty("speedMultiplier", speedMultiplier);
        return object;
    }

    /**
     * The provider that actually plays the clip. "model" follows a GeckoLib or modded-entity model
     * and otherwise stays "model", meaning the NPC's own model behavior.
     */
    public String resolvedProvider(NpcModelSettings settings) {
        if (!PROVIDER_MODEL.equals(provider)) return provider;
        if (settings != null && settings.usesGeckoLib()) return NpcModelSettings.PROVIDER_GECKOLIB;
        if (settings != null && settings.usesModdedEntity()) return NpcModelSettings.PROVIDER_ENTITY;
        return PROVIDER_MODEL;
    }

    /**
     * Example: provider "GeckoLib" becomes "geckolib" and "bedrock" becomes "model"; an unknown
     * playback becomes "once"; a speed multiplier of 20 becomes 8.
     */
    public void clamp() {
        provider = NpcModelSettings.safe(provider, 32).toLowerCase(Locale.ROOT);
        if (!PROVIDERS.contains(provider)) provider = PROVIDER_MODEL;
        clip = NpcModelSettings.safe(clip, NpcModelSettings.MAX_CLIP_CHARS);
        playback = NpcModelSettings.safe(playback, 16).toLowerCase(Locale.ROOT);
        if (!"loop".equals(playback) && !"hold_last".equals(playback)) playback = "once";
        speedPolicy = NpcModelSettings.safe(speedPolicy, 32).toLowerCase(Locale.ROOT);
        if (!SPEED_MOVEMENT.equals(speedPolicy)) speedPolicy = SPEED_FIXED;
        if (!Double.isFinite(speedMultiplier)) speedMultiplier = 1.0;
        speedMultiplier = Math.max(0.05, Math.min(8.0, speedMultiplier));
    }
}
