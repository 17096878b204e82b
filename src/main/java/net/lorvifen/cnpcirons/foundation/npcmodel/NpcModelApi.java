/*
 * Front end for NPC model settings and animation playback. Most calls are forwarded by name to the
 * model service's NpcModelApi through DrmAccess. A few fall back to local storage or standalone
 * playback when that service returns nothing or DrmAccess reports it unavailable. Settings saves
 * go through NpcModelSettingsStore, and updateGeckoSettings reads the result back before asking
 * the network class to sync.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import com.google.gson.JsonObject;

import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.DrmValues;
import net.minecraft.world.entity.LivingEntity;

public final class NpcModelApi {
    public static final int MIN_PLAYBACK_DURATION_TICKS = 1;
    public static final int MAX_PLAYBACK_DURATION_TICKS = 600;

    private NpcModelApi() {
    }

    /**
     * The arguments are packed by DrmValues.args and passed to the named service method. The raw
     * result is returned as is.
     */
    private static Object call(String method, Object... args) {
        return DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelApi", method, DrmValues.args(args));
    }

    /**
     * A null service result falls back to settings stored locally on the NPC.
     */
    public static NpcModelSettings settings(LivingEntity npc) {
        Object value = call("settings", npc);
        return value == null ? NpcModelSettingsStore.loadExplicit(npc) : DrmValues.settings(value);
    }

    public static boolean hasSettings(LivingEntity npc) {
        return DrmAccess.yes(call("hasSettings", npc));
    }

    public static void saveSettings(LivingEntity npc, NpcModelSettings settings) {
        NpcModelSettingsStore.save(npc, settings);
    }

    /**
     * Clamps before checking assets, so the check sees the final paths. After saving, it reads
     * settings back through settings(npc) and requires the same model and animation. Only then is
     * NpcModelNetwork.sync called, so a save that did not stick returns false without a sync.
     */
    public static boolean updateGeckoSettings(LivingEntity npc, NpcModelSettings settings) {
        if (!DrmAccess.available() || npc == null || settings == null || !settings.usesGeckoLib()) {
            return false;
        }
        settings.clamp();
        if (!geckoAsset(settings.model, "isGeometryPath") || !geckoAsset(settings.animation, "isAnimationPath")) {
            return false;
        }
        NpcModelSettingsStore.save(npc, settings);
        NpcModelSettings saved = settings(npc);
        if (!saved.usesGeckoLib() || !saved.model.equals(settings.model) || !saved.animation.equals(settings.animation)) {
            return false;
        }
        DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelNetwork", "sync", npc);
        return true;
    }

    // Accepts a namespaced resource location, or an asset the model store recognises.
    private static boolean geckoAsset(String path, String typeCheck) {
        return path.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || DrmAccess.yes(DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore", typeCheck, path));
    }

    public record ApplyResult(boolean success, String message, NpcModelSettings settings) {
    }

    /**
     * A null service result yields a failed ApplyResult carrying a copy of the caller's settings.
     */
    public static ApplyResult saveSettingsChecked(LivingEntity npc, NpcModelSettings settings) {
        Object result = call("saveSettingsChecked", npc, settings);
        return result == null
                ? new ApplyResult(false, "DRM model service unavailable", settings.copy())
                : new ApplyResult(DrmAccess.yes(DrmAccess.on(result, "success")), String.valueOf(DrmAccess.on(result, "message")), DrmValues.settings(DrmAccess.on(result, "settings")));
    }

    /**
     * Returns null when the service result is not a JsonObject.
     */
    public static JsonObject exportSettingsJson(LivingEntity npc) {
        Object value = call("exportSettingsJson", npc);
        if (value instanceof JsonObject json) {
            return json;
        }
        return null;
    }

    /**
     * Without DrmAccess, the JSON is kept as a string in the NPC's persistent data under
     * drm.npcModel.inlineJson.
     */
    public static void importSettingsJson(LivingEntity npc, JsonObject json) {
        if (npc == null || json == null) {
            return;
        }
        if (DrmAccess.available()) {
            call("importSettingsJson", npc, json);
            return;
        }
        LorvifenPersistentData.get(npc).putString("drm.npcModel.inlineJson", json.toString());
    }

    public static boolean playBehavior(Object... args) {
        return DrmAccess.yes(call("playBehavior", args));
    }

    /**
     * Falls back to StandaloneAnimationRequest only when DrmAccess is unavailable.
     */
    public static boolean playAnimation(Object... args) {
        return DrmAccess.available() ? DrmAccess.yes(call("playAnimation", args)) : StandaloneAnimationRequest.play(args);
    }

    /**
     * Does nothing while DrmAccess is available.
     */
    public static void stopStandaloneAnimations(LivingEntity npc) {
        if (!DrmAccess.available()) {
            StandaloneAnimationRequest.stop(npc);
        }
    }
}
