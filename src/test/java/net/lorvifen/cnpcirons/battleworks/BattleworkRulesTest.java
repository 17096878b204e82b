/*
 * Checks small rule objects: counting validation issues, clamping an arena and testing points
 * against it, turning hitbox points between local and world space, and capping knockback strength.
 * Each test builds its inputs inline and asserts fixed numbers.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import net.lorvifen.cnpcirons.MobHitboxKnockback;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import org.junit.jupiter.api.Test;

class BattleworkRulesTest {
    @Test
    void validationCountsErrorsAndWarnings() {
        // An issue with all-null parts counts as an error with an empty path, and the warning is
        // counted separately.
        BattleworkValidation result = new BattleworkValidation(Arrays.asList(
                new BattleworkValidation.Issue(null, null, null),
                new BattleworkValidation.Issue(BattleworkValidation.Severity.WARNING, "a", "b")));
        assertTrue(result.hasErrors());
        assertEquals(1, result.errorCount());
        assertEquals(1, result.warningCount());
        assertEquals("", result.issues().get(0).path());
        // A null list has no errors, and neither does a list that holds only a warning.
        assertFalse(new BattleworkValidation(null).hasErrors());
        assertFalse(new BattleworkValidation(List.of(result.issues().get(1))).hasErrors());
    }

    @Test
    void arenaClampsAndContains() {
        BattleworkArenaRules arena = new BattleworkArenaRules();
        assertTrue(arena.contains(1e9, 0, 0), "a disabled arena holds everything");
        arena.enabled = true;
        // clamp replaces a NaN height with 64, raises radius 1 to 2 and cuts half-height 1000 to
        // 256.
        arena.y = Double.NaN;
        arena.radius = 1;
        arena.halfHeight = 1000;
        arena.clamp();
        assertEquals(64, arena.y);
        assertEquals(2, arena.radius);
        assertEquals(256, arena.halfHeight);
        arena.radius = 24;
        arena.halfHeight = 16;
        // The centre here is x 0, z 0, y 64. The point (20, 15) lies 25 away horizontally, beyond
        // radius 24, and (20, 10) lies about 22.4 away. A height of 81 is 17 above the centre,
        // beyond half-height 16.
        assertFalse(arena.contains(20, 70, 15));
        assertTrue(arena.contains(20, 70, 10));
        assertFalse(arena.contains(0, 81, 0));
        // A NaN coordinate counts as outside.
        assertFalse(arena.contains(Double.NaN, 64, 0));
    }

    @Test
    void hitboxTransformsRoundTripAndFollowYaw() {
        MobHitboxTransform.Point center = MobHitboxTransform.centerPoint(10, 64, 10, 2, 90, 0, 0, 1);
        assertEquals(9, center.x(), 1e-9, "yaw 90 faces -x");
        assertEquals(65, center.y(), 1e-9, "centre sits at half height");
        assertEquals(10, center.z(), 1e-9);
        // Converting a local point to world space and back, with the same origin and angles,
        // returns the local point.
        MobHitboxTransform.Point world = MobHitboxTransform.localToWorldPoint(1, 2, 3, 37, 20, 0.5, -1, 2);
        MobHitboxTransform.LocalPoint local = MobHitboxTransform.toLocal(world.x(), world.y(), world.z(), 1, 2, 3, 37, 20);
        assertEquals(0.5, local.x(), 1e-9);
        assertEquals(-1, local.y(), 1e-9);
        assertEquals(2, local.z(), 1e-9);
    }

    @Test
    void knockbackOnlyAfterDamageAndCapped() {
        // Strength is zero without damage and for NaN or negative input, is capped at 8, and is
        // otherwise passed through unchanged.
        assertEquals(0, MobHitboxKnockback.strength(false, 3));
        assertEquals(0, MobHitboxKnockback.strength(true, Double.NaN));
        assertEquals(8, MobHitboxKnockback.strength(true, 50));
        assertEquals(0, MobHitboxKnockback.strength(true, -2));
        assertEquals(1.5, MobHitboxKnockback.strength(true, 1.5));
    }
}
