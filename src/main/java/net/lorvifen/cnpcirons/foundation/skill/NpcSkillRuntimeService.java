/*
 * Asks the core runtime service through DrmAccess to cancel the entity's skills and turns its
 * reply into a count.
 */
package net.lorvifen.cnpcirons.foundation.skill;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

/** Delegates skill cancellation to the DRM core; returns 0 when no count is reported. */
public final class NpcSkillRuntimeService {
    private NpcSkillRuntimeService() {}

    public static int cancel(Object livingEntity) {
        Object value = DrmAccess.call(
                "net.lorvifen.gameeditor.skill.NpcSkillRuntimeService", "cancel", livingEntity);
        // A null or non-numeric reply counts as zero, and larger numeric types are narrowed by
        // intValue.
        return value instanceof Number number ? number.intValue() : 0;
    }
}
