/*
 * Decides, for each call, whether a combat entity chases, holds or follows a stage, and whether it
 * faces its target. Every Plan is INACTIVE unless the document is enabled and suppresses native
 * attacks. An active stage takes precedence and gives HOLD or STAGE at zero speed. Without a
 * stage, the targeting settings choose CHASE or HOLD. The chase cutoff comes from
 * approachDistance, which fits the preferred distance into the closest usable pattern range.
 */
package net.lorvifen.cnpcirons.battleworks;

public final class BattleworkCombatMovement {
    private BattleworkCombatMovement() {}

    public enum Mode { INACTIVE, CHASE, HOLD, STAGE, MOTION, SUSPENDED }

    public record Plan(Mode mode, boolean faceTarget, double speed) {
        public boolean active() { return mode != Mode.INACTIVE; }
    }

    public static final Plan INACTIVE = new Plan(Mode.INACTIVE, false, 0.0);

    public static Plan plan(BattleworkDocument document,
                            BattleworkDocument.Stage stage,
                            boolean hasTarget,
                            int phase,
                            double distance,
                            boolean lineOfSight) {
        // Treats combat as inactive, so when there is neither a target nor a stage this returns
        // INACTIVE rather than HOLD.
        return plan(document, stage, hasTarget, phase, distance, lineOfSight, false);
    }

    /** Whether the live path is responsible for AI navigation and look this tick. */
    public static boolean ownsAi(BattleworkDocument document,
                                 boolean combatActive,
                                 boolean hasTarget,
                                 boolean hasStage,
                                 boolean hasMotion) {
        return document.enabled && document.combat.suppressNativeAttacks
                && (combatActive || hasTarget || hasStage || hasMotion);
    }

    public static Plan plan(BattleworkDocument document,
                            BattleworkDocument.Stage stage,
                            boolean hasTarget,
                            int phase,
                            double distance,
                            boolean lineOfSight,
                            boolean combatActive) {
        if (!document.enabled || !document.combat.suppressNativeAttacks) return INACTIVE;
        if (stage != null) {
            // Facing needs a target, plus an explicit face flag, movement tracking or a dash
            // movement.
            boolean face = hasTarget && (stage.faceTarget
                    || stage.movement.tracking || "dash".equals(stage.movement.type));
            return new Plan(stage.stopHorizontal || "hold".equals(stage.movement.type)
                    ? Mode.HOLD : Mode.STAGE, face, 0.0);
        }
        // With no stage and no target, the entity holds in place while combat is active; otherwise
        // the plan gives up control entirely.
        if (!hasTarget) return combatActive ? new Plan(Mode.HOLD, false, 0.0) : INACTIVE;

        BattleworkDocument.Targeting targeting = document.combat.targeting;
        // If the entity is set neither to chase nor to face, it stands still without facing, even
        // though a target exists.
        if (!targeting.chaseTarget && !targeting.faceTarget) return new Plan(Mode.HOLD, false, 0.0);
        double approach = approachDistance(document, phase);
        // The entity chases when it has no line of sight or is beyond the approach distance. For
        // example, with approach 3.9, distance 5 gives CHASE, while distance 3 with sight gives
        // HOLD that still faces the target if faceTarget is set.
        boolean chase = targeting.chaseTarget && (!lineOfSight || distance > approach);
        return new Plan(chase ? Mode.CHASE : Mode.HOLD, targeting.faceTarget, targeting.chaseSpeed);
    }

    /**
     * Considers only enabled, target-requiring, non-mobility patterns whose phase range contains
     * this phase. It returns the clamped distance nearest preferredDistance, keeping the earlier
     * pattern on ties. With no eligible pattern, preferredDistance comes back unchanged.
     */
    static double approachDistance(BattleworkDocument document, int phase) {
        double requested = document.combat.targeting.preferredDistance;
        double best = requested;
        double bestDifference = Double.POSITIVE_INFINITY;
        for (BattleworkDocument.Pattern pattern : document.patterns) {
            if (!pattern.enabled || !pattern.targetRequired
                    || pattern.mobility || phase < pattern.minPhase || phase > pattern.maxPhase) {
                continue;
            }
            double candidate = Math.max(pattern.minDistance, Math.min(requested, pattern.maxDistance));
            // A candidate resting exactly on maxDistance is pulled in by 0.1 so the entity ends up
            // inside the range. For example, preferred 6 with range 2..4 gives 4 and then 3.9. A
            // single-point range is left as is.
            if (candidate == pattern.maxDistance && pattern.maxDistance > pattern.minDistance) {
                candidate = Math.max(pattern.minDistance, candidate - 0.1);
            }
            double difference = Math.abs(candidate - requested);
            if (difference < bestDifference) {
                best = candidate;
                bestDifference = difference;
            }
        }
        return best;
    }
}
