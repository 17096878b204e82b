/*
 * Bundles what one skill use needs and gives providers range-checked readers for the string
 * options. It also derives an aim point and direction from the explicit aim, the target or the
 * caster's view. Both constructors pass through the compact constructor, so every instance holds a
 * clamped level and a read-only copy of the options.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.skill.NpcSkillCoordinates;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record NpcSkillContext(
        ServerLevel level,
        LivingEntity caster,
        LivingEntity target,
        NpcSkillDefinition definition,
        int skillLevel,
        Map<String, String> options,
        Vec3 explicitAimPosition) {

    /**
     * Leaves explicitAimPosition null, so aimPosition falls back to the target or the caster's
     * look.
     */
    public NpcSkillContext(ServerLevel level,
            LivingEntity caster,
            LivingEntity target,
            NpcSkillDefinition definition,
            int skillLevel,
            Map<String, String> options) {
        this(level, caster, target, definition, skillLevel, options, null);
    }

    /**
     * Level, caster and definition are required, while target may be null. A skillLevel of 9
     * against a 1..5 definition is stored as 5. Options are copied in their original order, so
     * later changes to the caller's map do not show here.
     */
    public NpcSkillContext {
        if (level == null || caster == null || definition == null) {
            throw new IllegalArgumentException("NPC skill context requires level, caster, and definition");
        }
        skillLevel = definition.clampLevel(skillLevel);
        options = options == null || options.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }

    public String skillId() {
        return definition.id();
    }

    /**
     * Keys are trimmed and lowercased before lookup, but stored keys are not. An entry is
     * therefore found only if it was stored in lowercase without surrounding spaces.
     */
    public String option(String key, String fallback) {
        if (key == null) {
            return fallback;
        }
        String value = options.get(key.trim().toLowerCase(Locale.ROOT));
        return value == null ? fallback : value;
    }

    /**
     * Missing or unparsable text yields the fallback, and either result is clamped. With range
     * 1..100, "250" gives 100, and "abc" with fallback 5 gives 5.
     */
    public int optionInt(String key, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(option(key, Integer.toString(fallback)).trim())));
        } catch (RuntimeException ignored) {
            return Math.max(minimum, Math.min(maximum, fallback));
        }
    }

    /**
     * Works like optionInt, except that text parsing to NaN or infinity returns fallback.
     */
    public double optionDouble(String key, double fallback, double minimum, double maximum) {
        try {
            double value = Double.parseDouble(option(key, Double.toString(fallback)).trim());
            return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
        } catch (RuntimeException ignored) {
            return Math.max(minimum, Math.min(maximum, fallback));
        }
    }

    /**
     * Only the listed words count, in any case. Anything else, including a missing key, yields
     * fallback.
     */
    public boolean optionBoolean(String key, boolean fallback) {
        return switch (option(key, Boolean.toString(fallback)).trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
    }

    /**
     * Uses the first available of the explicit aim, the target's eyes, or a point along the
     * caster's look. That distance is clamped to 1..128, so 200 reaches 128 blocks and 0 reaches
     * 1.
     */
    public Vec3 aimPosition(double fallbackDistance) {
        if (explicitAimPosition != null) {
            return explicitAimPosition;
        }
        if (target != null) {
            return target.getEyePosition(1.0F);
        }
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 look = caster.getLookAngle();
        double distance = Math.max(1.0D, Math.min(128.0D, fallbackDistance));
        return new Vec3(NpcSkillCoordinates.x(eye) + NpcSkillCoordinates.x(look) * distance,
                NpcSkillCoordinates.y(eye) + NpcSkillCoordinates.y(look) * distance,
                NpcSkillCoordinates.z(eye) + NpcSkillCoordinates.z(look) * distance);
    }

    /**
     * Returns the vector from the caster's eyes to aimPosition, passed through
     * NpcSkillCoordinates.normalize.
     */
    public Vec3 direction(double fallbackDistance) {
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 aim = aimPosition(fallbackDistance);
        return NpcSkillCoordinates.normalize(new Vec3(
                NpcSkillCoordinates.x(aim) - NpcSkillCoordinates.x(eye),
                NpcSkillCoordinates.y(aim) - NpcSkillCoordinates.y(eye),
                NpcSkillCoordinates.z(aim) - NpcSkillCoordinates.z(eye)));
    }
}
