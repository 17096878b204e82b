/*
 * Lists NPC templates as id/label JSON pairs by calling the template registry reflectively, so
 * there is no compile-time dependency on it.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;

/** Template summaries read reflectively from the Foundation template registry. */
public final class BattleworkTemplateCatalog {
    private BattleworkTemplateCatalog() {}
    public static JsonArray list(MinecraftServer server) throws Exception {
        JsonArray result = new JsonArray();
        // A missing registry class or method raises an exception to the caller rather than
        // producing an empty list.
        Class<?> api = Class.forName("net.lorvifen.cnpcirons.foundation.api.npc.NpcTemplateRegistry");
        Method list = api.getMethod("list", MinecraftServer.class);
        Object raw = list.invoke(null, server);
        if (!(raw instanceof Iterable<?> rows)) return result;
        for (Object row : rows) {
            // Output stops at 512 entries.
            if (result.size() >= 512) break;
            String id = String.valueOf(row.getClass().getMethod("id").invoke(row));
            String label = String.valueOf(row.getClass().getMethod("label").invoke(row));
            // Rows whose id fails the summon reference check are left out silently.
            if (!BattleworkSummonSource.validReference(id)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            // Labels are cut to 160 characters.
            item.addProperty("label", label.length() > 160 ? label.substring(0, 160) : label);
            result.add(item);
        }
        return result;
    }
}
