/*
 * Immutable description of one skill. Its compact constructor normalizes every field, so callers
 * can rely on valid ranges.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

public record NpcSkillDefinition(
        String id,
        String label,
        int minLevel,
        int maxLevel,
        int cooldownTicks,
        double maxRange,
        boolean requiresTarget) {

    /**
     * Ids must match the registry's namespace:path form, or construction throws. minLevel 0 with
     * maxLevel -3 becomes 1..1. A maxRange of 500 or NaN becomes 128 or 0.
     */
    public NpcSkillDefinition {
        id = NpcSkillRegistry.normalizeSkillId(id);
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC skill id is invalid");
        }
        label = label == null || label.isBlank() ? id : label.trim();
        minLevel = Math.max(1, minLevel);
        maxLevel = Math.max(minLevel, maxLevel);
        cooldownTicks = Math.max(0, cooldownTicks);
        if (!Double.isFinite(maxRange)) {
            maxRange = 0.0D;
        }
        maxRange = Math.max(0.0D, Math.min(128.0D, maxRange));
    }

    public int clampLevel(int requestedLevel) {
        return Math.max(minLevel, Math.min(maxLevel, requestedLevel));
    }
}
