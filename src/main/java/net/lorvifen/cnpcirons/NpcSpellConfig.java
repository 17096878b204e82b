/*
 * Spell settings of one NPC: which Iron's Spellbooks spell it casts, at what level, how often and
 * from how far, and how it behaves around the cast. It is both the legacy per-NPC config and the
 * primary spell of a mob profile. The defaults are a level 1 firebolt every 40 ticks within 24
 * blocks after a 12 tick windup. clamp() keeps every value in the range the editor offers.
 */
package net.lorvifen.cnpcirons;

public final class NpcSpellConfig {
    public boolean enabled = false;
    public String spellId = "irons_spellbooks:firebolt";
    public int level = 1;
    public int cooldownTicks = 40;
    public int chancePercent = 100;
    public double range = 24.0D;
    public boolean fallbackVanillaAttack = true;
    public int windupTicks = 12;
    public boolean showCastingAnimation = true;
    public boolean replaceMeleeAttack = false;
    public boolean autoCastInRange = true;
    public boolean approachTarget = false;

    public NpcSpellConfig copy() {
        NpcSpellConfig copy = new NpcSpellConfig();
        copy.enabled = enabled;
        copy.spellId = spellId;
        copy.level = level;
        copy.cooldownTicks = cooldownTicks;
        copy.chancePercent = chancePercent;
        copy.range = range;
        copy.fallbackVanillaAttack = fallbackVanillaAttack;
        copy.windupTicks = windupTicks;
        copy.showCastingAnimation = showCastingAnimation;
        copy.replaceMeleeAttack = replaceMeleeAttack;
        copy.autoCastInRange = autoCastInRange;
        copy.approachTarget = approachTarget;
        return copy;
    }

    public void clamp() {
        spellId = MobProfileDocument.cleanText(spellId, "", 128);
        level = clampInt(level, 1, 20);
        cooldownTicks = clampInt(cooldownTicks, 0, 2400);
        chancePercent = clampInt(chancePercent, 0, 100);
        range = MobProfileDocument.finite(range, 24.0D, 1.0D, 128.0D);
        windupTicks = clampInt(windupTicks, 0, 200);
    }

    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
