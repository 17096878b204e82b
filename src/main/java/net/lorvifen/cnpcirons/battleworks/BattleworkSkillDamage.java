/*
 * Works out and stores the direct damage for three skill-backed actions, recognised by their
 * "skillId" text. value reads a "damage" entry from the action's "options" parameter, and set
 * writes one there. When no usable entry exists, defaultDamage gives a fallback based on the
 * action's level. Both paths pass the number through clamp, which sets bounds for each skill.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Map;

/** Direct damage option for skill-backed Battleworks actions. */
public final class BattleworkSkillDamage {
    private static final String VOID_RUNE = "cataclysm:void_rune";
    private static final String FLAME_STRIKE = "cataclysm:flame_strike";
    private static final String MOWZIE_BOULDER = "mowziesmobs:boulder_projectile";

    private BattleworkSkillDamage() {
    }

    /**
     * Matching is exact and case-sensitive, so an id in a different case is not supported.
     */
    public static boolean supported(String id) {
        return VOID_RUNE.equals(id) || FLAME_STRIKE.equals(id)
                || MOWZIE_BOULDER.equals(id);
    }

    public static double defaultDamage(BattleworkDocument.Action action) {
        // Level is forced into 1..10 before scaling, so a void rune at level 3 gives 6 + 3*2 = 12,
        // and level 50 is treated as 10, giving 26.
        int level = Math.max(1, Math.min(10, action.integer("level", 1)));
        return switch (action.text("skillId", "")) {
            case VOID_RUNE -> 6.0 + level * 2.0;
            case MOWZIE_BOULDER -> 3.0 + level * 2.0;
            // Flame strike, and any id not listed, gets a flat 8 whatever the level.
            default -> 8.0;
        };
    }

    public static double value(BattleworkDocument.Action action) {
        Map<String, Object> options = BattleworkSkillActions
                .fallbackOptions(action.params.get("options"));
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            // The key is matched in any case, and the first entry that parses to a finite number
            // wins. Entries that are non-numeric, NaN or infinite are skipped.
            if (entry.getKey().equalsIgnoreCase("damage")) {
                try {
                    double value = Double.parseDouble(String.valueOf(entry.getValue()));
                    if (Double.isFinite(value)) return clamp(action, value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return defaultDamage(action);
    }

    public static void set(BattleworkDocument.Action action, double value) {
        if (!supported(action.text("skillId", "")) || !Double.isFinite(value)) return;
        Map<String, Object> options = BattleworkSkillActions
                .fallbackOptions(action.params.get("options"));
        // Every case variant of the key is removed first, so the single "damage" entry put below
        // is the only one left.
        options.keySet().removeIf(key -> key.equalsIgnoreCase("damage"));
        // The limit is checked after the old damage key is removed, so replacing an existing value
        // in a full map of 32 still works.
        if (options.size() >= 32) {
            throw new IllegalArgumentException("Too many skill options");
        }
        double bounded = clamp(action, value);
        options.put("damage", MOWZIE_BOULDER.equals(action.text("skillId", ""))
                ? Integer.toString((int) Math.round(bounded)) : Double.toString(bounded));
        action.params.put("options", options);
    }

    private static double clamp(BattleworkDocument.Action action, double value) {
        String id = action.text("skillId", "");
        // The bounds are 1..100 for the boulder, 0..2048 for flame strike and 0..200 for every
        // other id.
        return Math.max(MOWZIE_BOULDER.equals(id) ? 1.0 : 0.0,
                Math.min(FLAME_STRIKE.equals(id) ? 2048.0
                        : MOWZIE_BOULDER.equals(id) ? 100.0 : 200.0, value));
    }
}
