/*
 * Returns no knockback unless damage was applied and the requested strength is finite; otherwise
 * the strength is clamped to 0..8.
 */
package net.lorvifen.cnpcirons;

public final class MobHitboxKnockback {
    private MobHitboxKnockback() {
    }

    public static double strength(boolean appliedDamage, double requestedStrength) {
        if (!appliedDamage || !Double.isFinite(requestedStrength)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(8.0D, requestedStrength));
    }
}
