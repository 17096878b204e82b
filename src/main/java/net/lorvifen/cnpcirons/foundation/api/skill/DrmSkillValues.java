/*
 * Turns objects returned by the outside skill registry into this package's records. It reads each
 * member by name through DrmAccess.on and passes the values through the record constructors, so
 * their normalization and clamping still apply.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class DrmSkillValues {
    private DrmSkillValues() {
    }

    /**
     * Returns null for null input. Otherwise every numeric member must come back as a Number and
     * is narrowed, so a minLevel of 3.0 becomes 3.
     */
    public static NpcSkillDefinition definition(Object raw) {
        if (raw == null) {
            return null;
        }
        return new NpcSkillDefinition(
                String.valueOf(DrmAccess.on(raw, "id")),
                String.valueOf(DrmAccess.on(raw, "label")),
                ((Number) DrmAccess.on(raw, "minLevel")).intValue(),
                ((Number) DrmAccess.on(raw, "maxLevel")).intValue(),
                ((Number) DrmAccess.on(raw, "cooldownTicks")).intValue(),
                ((Number) DrmAccess.on(raw, "maxRange")).doubleValue(),
                DrmAccess.yes(DrmAccess.on(raw, "requiresTarget")));
    }

    /**
     * A null raw result becomes PROVIDER_UNAVAILABLE under fallbackSkillId. Otherwise the status
     * member's text must exactly name one of Status's constants.
     */
    public static NpcSkillResult result(Object raw, String fallbackSkillId) {
        if (raw == null) {
            return NpcSkillResult.failure(NpcSkillResult.Status.PROVIDER_UNAVAILABLE, fallbackSkillId,
                    "DRM skill provider unavailable");
        }
        return new NpcSkillResult(NpcSkillResult.Status.valueOf(String.valueOf(DrmAccess.on(raw, "status"))),
                String.valueOf(DrmAccess.on(raw, "skillId")),
                String.valueOf(DrmAccess.on(raw, "message")),
                ((Number) DrmAccess.on(raw, "cooldownTicks")).intValue());
    }
}
