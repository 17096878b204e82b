/*
 * Outcome of a skill use: status, skill id, message and cooldown in ticks, with factories for
 * success, failure and cooldown.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

import java.util.Locale;

public record NpcSkillResult(Status status, String skillId, String message, int cooldownTicks) {

    public enum Status {
        SUCCESS,
        INVALID_CASTER,
        INVALID_SKILL,
        PROVIDER_UNAVAILABLE,
        INVALID_TARGET,
        OUT_OF_RANGE,
        COOLDOWN,
        CANCELLED,
        REJECTED,
        ERROR
    }

    /**
     * A null status becomes ERROR, null texts become blank, and negative cooldowns become 0, so
     * readers never see nulls.
     */
    public NpcSkillResult {
        status = status == null ? Status.ERROR : status;
        skillId = skillId == null ? "" : skillId;
        message = message == null ? "" : message;
        cooldownTicks = Math.max(0, cooldownTicks);
    }

    public static NpcSkillResult success(String skillId) {
        return new NpcSkillResult(Status.SUCCESS, skillId, "", 0);
    }

    /**
     * Failures always carry a cooldown of 0.
     */
    public static NpcSkillResult failure(Status status, String skillId, String message) {
        return new NpcSkillResult(status, skillId, message, 0);
    }

    public static NpcSkillResult cooldown(String skillId, int remainingTicks) {
        return new NpcSkillResult(Status.COOLDOWN, skillId, "skill is on cooldown", remainingTicks);
    }

    public boolean success() {
        return status == Status.SUCCESS;
    }

    /**
     * Returns the lowercased status name, so OUT_OF_RANGE gives "out_of_range".
     */
    public String code() {
        return status.name().toLowerCase(Locale.ROOT);
    }
}
