/*
 * Client-side cache of particle effects that the server sends on request, keyed by normalised file
 * reference. resolve returns whatever effect is cached. When the entry is missing or more than 30
 * seconds old, resolve also records a pending entry and asks the server. receive and failure store
 * the reply. Every entry point except failed first empties the cache if the client connection
 * object has changed, so one connection's effects are never served on another.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.minecraft.client.Minecraft;

final class BattleworkPreviewParticleFiles {
    private record Entry(BattleworkParticleEffect effect, long requestedAt, boolean failed) {}

    private static final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Connection seen on the last session check; compared by identity only.
     */
    private static Object connection;

    private static void session() {
        Object current = Minecraft.getInstance().getConnection();
        if (current != connection) {
            entries.clear();
            connection = current;
        }
    }

    static BattleworkParticleEffect resolve(String file) {
        session();
        String path = ParticleFiles.reference(file);
        Entry entry = entries.get(path);
        long now = System.nanoTime();
        // 30_000_000_000 ns is 30 seconds between repeat requests for the same path.
        if (entry == null || now - entry.requestedAt > 30_000_000_000L) {
            // At 512 entries the first-inserted key is evicted; re-putting an existing key keeps
            // its position in a LinkedHashMap, so this is insertion order, not recency.
            if (entries.size() >= 512) entries.remove(entries.keySet().iterator().next());
            // The pending entry carries the old effect forward and clears failed, so a stale
            // effect keeps showing until the reply lands.
            entries.put(path, new Entry(entry == null ? null : entry.effect, now, false));
            if (connection != null) BattleworkNetwork.requestParticle(path);
        }
        // Returns the effect from before this call, so a first request yields null.
        return entry == null ? null : entry.effect;
    }

    static boolean failed(String file) {
        try {
            Entry entry = entries.get(ParticleFiles.reference(file));
            return entry != null && entry.failed;
        } catch (IllegalArgumentException invalid) {
            return true;
        }
    }

    static void receive(String path, String json) {
        session();
        entries.put(ParticleFiles.reference(path),
                new Entry(ParticleDocument.parse(json).effect, System.nanoTime(), false));
    }

    static void failure(String path) {
        session();
        entries.put(ParticleFiles.reference(path), new Entry(null, System.nanoTime(), true));
    }
}
