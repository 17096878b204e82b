/*
 * Sends one humanoid animation request for an entity through BattleworkNetwork, after checking
 * loosely typed arguments. It records each entity that was sent one, so stop() sends a clearing
 * request only for those entities.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.minecraft.world.entity.LivingEntity;

public final class StandaloneAnimationRequest {
    /**
     * Entities are held through weak keys, so an entity that is no longer referenced elsewhere
     * drops out of the map.
     */
    private static final Map<LivingEntity, Boolean> ACTIVE = new WeakHashMap<>();

    private StandaloneAnimationRequest() {
    }

    // Arguments: actor, provider, clip, an optional extra string, speed, duration.
    public static boolean play(Object... args) {
        if (args.length < 5 || !(args[0] instanceof LivingEntity actor)
                || !(args[1] instanceof String provider) || !(args[2] instanceof String clip)) {
            return false;
        }
        // An optional string at index 3 shifts speed and duration along by one. Example: (actor,
        // "better_combat", "swing", 1.0, 20) reads speed from index 3. With an extra string, speed
        // comes from index 4, duration from index 5, and six arguments are needed.
        int offset = args[3] instanceof String ? 1 : 0;
        if (args.length < 5 + offset || !(args[3 + offset] instanceof Number speedNumber)
                || !(args[4 + offset] instanceof Number durationNumber)) {
            return false;
        }
        // Only these two provider names are accepted; any other name returns false without
        // sending.
        if (!provider.equals("player_animator")
                && !provider.equals("better_combat")) {
            return false;
        }
        double speed = speedNumber.doubleValue();
        if (!Double.isFinite(speed) || clip.isBlank() || clip.length() > 160) return false;
        // Speed is bounded to 0.05..8 and duration to 1..600, e.g. speed 12 becomes 8 and duration
        // 0 becomes 1.
        boolean sent = BattleworkNetwork.playHumanoid(actor, provider, clip, Math.max(0.05, Math.min(8.0, speed)),
                Math.max(NpcModelApi.MIN_PLAYBACK_DURATION_TICKS, Math.min(NpcModelApi.MAX_PLAYBACK_DURATION_TICKS, durationNumber.intValue())));
        // The entity is recorded only when the send succeeded.
        if (sent) ACTIVE.put(actor, Boolean.TRUE);
        return sent;
    }

    /**
     * A clearing request is sent only if a play was recorded, and removal means a second stop
     * sends nothing. It uses player_animator with an empty clip and duration 0.
     */
    public static void stop(LivingEntity actor) {
        if (ACTIVE.remove(actor) != null) {
            BattleworkNetwork.playHumanoid(actor, "player_animator", "", 1.0, 0);
        }
    }
}
