/*
 * Converts values into their net.lorvifen.gameeditor counterparts and back. NpcModelSettings crosses
 * as JSON through fromJson, other records go through DrmAccess.record, and anything else passes
 * unchanged.
 */
package net.lorvifen.cnpcirons.foundation;

import com.google.gson.JsonObject;

import java.util.Arrays;

import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;

public final class DrmValues {
    private DrmValues() {
    }

    public static Object core(Object value) {
        if (value instanceof NpcModelSettings settings) {
            return DrmAccess.call("net.lorvifen.gameeditor.npcmodel.NpcModelSettings", "fromJson", settings.toJson());
        }
        if (value != null && value.getClass().isRecord()) {
            return DrmAccess.record(value);
        }
        return value;
    }

    public static Object[] args(Object... values) {
        return Arrays.stream(values).map(DrmValues::core).toArray();
    }

    public static NpcModelSettings settings(Object raw) {
        Object json = DrmAccess.on(raw, "toJson");
        // Anything that does not yield a JsonObject, including a null raw value, falls back to
        // defaults.
        return json instanceof JsonObject object ? NpcModelSettings.fromJson(object) : NpcModelSettings.defaults();
    }
}
