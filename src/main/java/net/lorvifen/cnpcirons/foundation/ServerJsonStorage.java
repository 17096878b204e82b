/*
 * Restricts document access to two kinds, battlework and mob_profile, and serves both from the
 * same NpcCombatData file store. Saves and cache clears also clear the cache of
 * net.lorvifen.gameeditor.ServerJsonStorage when that class is present; otherwise that call does
 * nothing.
 */
package net.lorvifen.cnpcirons.foundation;

import java.io.IOException;
import java.util.List;

import net.lorvifen.cnpcirons.NpcCombatData;

/** BattleWorks document storage. */
public final class ServerJsonStorage {
    private ServerJsonStorage() {
    }

    private static void domain(String kind) {
        if (!"battlework".equals(kind) && !"mob_profile".equals(kind)) {
            throw new IllegalArgumentException("Not a BattleWorks document domain: " + kind);
        }
    }

    public static List<String> list(String kind) {
        domain(kind);
        try {
            return NpcCombatData.files().list();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list BattleWorks documents", e);
        }
    }

    public static String load(String kind, String path) throws IOException {
        domain(kind);
        return NpcCombatData.files().raw(path);
    }

    public static void save(String kind, String path, String json) throws IOException {
        domain(kind);
        NpcCombatData.files().save(path, json);
        DrmAccess.call("net.lorvifen.gameeditor.ServerJsonStorage", "clearCache");
    }

    public static boolean isProtectedDefault(String kind, String path) {
        domain(kind);
        return false;
    }

    public static void clearCache() {
        NpcCombatData.files().clear();
        DrmAccess.call("net.lorvifen.gameeditor.ServerJsonStorage", "clearCache");
    }
}
