/*
 * Loads and saves an NPC's model settings. Loading first asks DrmAccess for a result and converts
 * it through DrmValues; without one, it parses the JSON string kept in the entity's persistent
 * data under KEY. Saving writes to the DrmAccess side when available() is true and to the
 * persistent string otherwise.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import com.google.gson.JsonParser;

import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.DrmValues;
import net.minecraft.world.entity.LivingEntity;

public final class NpcModelSettingsStore {
    private static final String KEY = "drm.npcModel.inlineJson";

    private NpcModelSettingsStore() {
    }

    public static NpcModelSettings load(LivingEntity npc) {
        return loadExplicit(npc);
    }

    /**
     * A null NPC gives defaults. Missing, malformed or non-object stored text also falls back to
     * defaults instead of throwing.
     */
    public static NpcModelSettings loadExplicit(LivingEntity npc) {
        Object raw = DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore", "loadExplicit", npc);
        if (raw != null) {
            return DrmValues.settings(raw);
        }
        if (npc == null) {
            return NpcModelSettings.defaults();
        }
        String json = LorvifenPersistentData.get(npc).getStringOr(KEY, "");
        try {
            return NpcModelSettings.fromJson(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException ignored) {
            return NpcModelSettings.defaults();
        }
    }

    /**
     * A null NPC is ignored. Without DrmAccess, the clamped JSON text of the settings replaces any
     * earlier value under KEY.
     */
    public static void save(LivingEntity npc, NpcModelSettings settings) {
        if (npc == null) {
            return;
        }
        if (DrmAccess.available()) {
            DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore", "save",
                    npc, DrmValues.core(settings));
        } else {
            LorvifenPersistentData.get(npc).putString(KEY, settings.toJson().toString());
        }
    }
}
