/*
 * Keeps, per entity id, the set of bone names sent for that entity, and pairs each entry with a
 * UUID. A lookup only matches when the UUID agrees, so an id reused by another entity does not
 * inherit a mask. The map keeps insertion order and is capped at MAX_SNAPSHOTS by dropping its
 * oldest entry.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-side store of hidden bone masks received per entity; cleared whenever the level changes.
 */
public final class BattleworkHitRegionClient {
    private static final int MAX_SNAPSHOTS = 4096;
    private static final Map<Integer, Snapshot> MASKS = new LinkedHashMap<>();
    private static Object level;

    private BattleworkHitRegionClient() {}

    public static void receive(int entityId, String uuid, String bones) {
        checkLevel();
        // Nothing is stored while no level is loaded, and bone strings longer than 1600 chars are
        // dropped.
        if (level == null || bones.length() > 1600) return;
        UUID actor = UUID.fromString(uuid);
        // An empty bone list clears the entry, but only when it belongs to the same UUID.
        if (bones.isEmpty()) {
            Snapshot previous = MASKS.get(entityId);
            if (previous != null && previous.uuid.equals(actor)) MASKS.remove(entityId);
            return;
        }
        // Removing before putting moves a refreshed entity to the end of insertion order, so it
        // counts as the newest for eviction.
        MASKS.remove(entityId);
        MASKS.put(entityId, new Snapshot(actor, Set.copyOf(Arrays.asList(bones.split("\n")))));
        // The first key in insertion order is the oldest entry, and it is evicted.
        if (MASKS.size() > MAX_SNAPSHOTS) MASKS.remove(MASKS.keySet().iterator().next());
    }

    public static Set<String> hidden(LivingEntity actor) {
        if (MASKS.isEmpty() || actor == null) return Set.of();
        checkLevel();
        Snapshot value = MASKS.get(actor.getId());
        return value != null && value.uuid.equals(actor.getUUID()) ? value.bones : Set.of();
    }

    private static void checkLevel() {
        Object current = Minecraft.getInstance().level;
        // Compares the level by identity, so any new level instance wipes every mask.
        if (current != level) {
            level = current;
            MASKS.clear();
        }
    }

    private record Snapshot(UUID uuid, Set<String> bones) {}
}
