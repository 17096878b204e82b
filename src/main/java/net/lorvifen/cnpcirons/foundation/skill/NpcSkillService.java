/*
 * Forwards skill requests through DrmAccess to the core skill service and turns each raw reply
 * into an NpcSkillResult tagged with the skill id.
 */
package net.lorvifen.cnpcirons.foundation.skill;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.api.skill.DrmSkillValues;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillResult;

/** Delegates skill use to the DRM core skill service; the second argument is the skill id. */
public final class NpcSkillService {
    private NpcSkillService() {}

    /**
     * args must hold at least two elements, or args[1] throws; a null id becomes the text "null".
     */
    public static NpcSkillResult use(Object... args) {
        return DrmSkillValues.result(DrmAccess.call(
                "net.lorvifen.gameeditor.skill.NpcSkillService", "use",
                args), String.valueOf(args[1]));
    }

    public static NpcSkillResult useDirection(Object... args) {
        return DrmSkillValues.result(DrmAccess.call(
                "net.lorvifen.gameeditor.skill.NpcSkillService", "useDirection",
                args), String.valueOf(args[1]));
    }
}
