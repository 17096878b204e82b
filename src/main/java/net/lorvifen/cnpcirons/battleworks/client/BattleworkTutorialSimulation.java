/*
 * Computes hitbox placement, overlap and accumulated hits for any tick without stored state, so
 * tutorial scenes can scrub time freely and always see the same result. read parses a Setup from
 * scene JSON and clamps it. contacts and contact define the contact schedule that the scene also
 * uses for sounds. at replays every past contact up to the requested tick and rebuilds the hit
 * counts, damage and swing from it. collision tests a fixed target box against a spec.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.Gson;

import java.util.Random;

import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Deterministic hitbox timing used by Battleworks tutorial scenes. */
public final class BattleworkTutorialSimulation {
    private BattleworkTutorialSimulation() {
    }

    /**
     * Gson fills these fields from the scene JSON; fields that are absent keep the defaults shown.
     */
    public static final class Setup {
        public boolean firstAttackPractice;
        public BattleworkParticleEffect effect;
        public BattleworkDocument.Hitbox hitbox;
        public int effectStart;
        public int eventTick = 40;
        public int repeats = 1;
        public int interval = 16;
        public int targetCooldownTicks = 24;
        public String hitPolicy = "unlimited";
        public String focusKey = "lorvifen_battleworks.tutorial.actor";
        public double targetX;
        public double targetZ = -1.8;
        public double targetEndX = 0.0;
        public double targetEndZ = -1.8;
        public double damageMultiplier = 1.0;
        public double knockback;
        public double chancePercent = 100.0;
        public boolean moveTarget;
        public boolean secondTarget;
        public boolean showTarget;
        public Strike[] combo = new Strike[0];
        public Move[] moves = new Move[0];
        public Skill skill;
        public String[] values = new String[0];
    }

    public static final class Skill {
        public String id = "", entity = "";
        public int at = 24, count = 1, interval = 28;
        public boolean stationary;
    }

    public static final class Strike {
        public int start, contact;
        public String provider = "", clip = "";
    }

    public static final class Move {
        public int at;
        public BattleworkDocument.Action action = new BattleworkDocument.Action();
    }

    /**
     * Returns the number of contacts: one per combo strike, or the repeat count when there is no combo.
     */
    public static int contacts(Setup setup) {
        return setup.combo.length == 0 ? setup.repeats : setup.combo.length;
    }

    /**
     * Without a combo, contacts are evenly spaced: eventTick 40 and interval 16 give 40, 56, 72.
     * With a combo, index must be below combo.length.
     */
    public static int contact(Setup setup, int index) {
        return setup.combo.length == 0 ? setup.eventTick + index * setup.interval : setup.combo[index].contact;
    }

    public static Setup read(String scene) {
        Setup setup = new Gson().fromJson(scene, Setup.class);
        // Gson returns null for empty input, so an empty scene fails here instead of later.
        if (setup == null) throw new IllegalArgumentException("Empty tutorial scene");
        if (setup.effect != null) setup.effect.clamp();
        // repeats is clamped to 1..20 and interval to at least 1, so contact ticks without a combo
        // strictly increase.
        setup.repeats = Math.max(1, Math.min(20, setup.repeats));
        setup.interval = Math.max(1, setup.interval);
        return setup;
    }

    public record State(
            MobHitboxExecutor.HitboxSpec spec,
            Vec3 center,
            double targetX,
            double targetZ,
            boolean active,
            boolean intersects,
            boolean recentHit,
            boolean secondaryRecentHit,
            int hits,
            int secondaryHits,
            double damage,
            double swing
    ) {
    }

    public static State at(Setup setup, double tick) {
        MobHitboxExecutor.HitboxSpec spec = setup.hitbox == null
                ? null
                : BattleworkHitboxPreviewAdapter.toSpec(setup.hitbox);
        var positions = BattleworkTutorialMovement.at(setup, tick);
        Vec3 center = spec == null
                ? new Vec3(0.0, 0.0, 0.0)
                : MobHitboxTransform.center(
                positions.actorX(),
                0.0,
                positions.actorZ(),
                1.8,
                180.0,
                spec.offsetX,
                spec.offsetY,
                spec.offsetZ
        );
        double targetX = targetX(setup, tick);
        double targetZ = targetZ(setup, tick);
        boolean intersects = spec != null && collision(spec, center, targetX, targetZ);

        int hits = 0;
        int secondaryHits = 0;
        int lastHitTick = -100_000;
        int lastSecondaryTick = -100_000;
        double swing = 0.0;
        boolean active = false;
        for (int i = 0; spec != null && i < contacts(setup); i++) {
            int contact = contact(setup, i);
            // The swing ramps from 0 to 1 across the 12 ticks that begin 6 ticks before a contact,
            // and the largest ramp wins. For contact 40 at tick 43, phase is 9 and swing is 0.75.
            double phase = tick - contact + 6.0;
            if (phase >= 0.0 && phase < 12.0) swing = Math.max(swing, phase / 12.0);
            // The loop stops at the first contact later than tick, so only contacts already
            // reached count toward hits.
            if (tick < contact) break;
            // The miss roll is seeded by the contact index, so a contact rolls the same value on
            // every call. With chancePercent 100 it always connects, because the roll stays below
            // 100.
            double missRoll = new Random(4099L + i * 37L).nextDouble() * 100.0;
            boolean connects = !(missRoll >= setup.chancePercent);
            if (!connects) continue;
            // active stays true for 12 ticks after any connecting contact, whether or not the
            // hitbox reaches the target.
            if (tick - contact < 12.0) active = true;
            // once_per_pattern allows only the first hit. cooldown needs the contact to be at
            // least targetCooldownTicks after the last hit: with 24 and contacts 40, 56, 72, the
            // hits land at 40 and 72. Any other value allows every contact.
            boolean allowed = switch (setup.hitPolicy) {
                case "once_per_pattern" -> hits == 0;
                case "cooldown" -> contact >= lastHitTick + setup.targetCooldownTicks;
                default -> true;
            };
            // The main hit is tested with the actor and target positions at the contact tick, not
            // at the requested tick.
            var contactPositions = BattleworkTutorialMovement.at(setup, contact);
            Vec3 contactCenter = MobHitboxTransform.center(
                    contactPositions.actorX(), 0.0, contactPositions.actorZ(), 1.8,
                    180.0, spec.offsetX, spec.offsetY, spec.offsetZ);
            if (allowed && collision(spec, contactCenter, targetX(setup, contact),
                    targetZ(setup, contact))) {
                hits++;
                lastHitTick = contact;
            }
            // The second target uses the current-tick center, is skipped for lockedOnly specs, and
            // follows the same policy rules with its own counter and last tick.
            if (setup.secondTarget && !spec.lockedOnly && collision(spec, center, 1.2, -1.8)) {
                boolean secondAllowed = (!"once_per_pattern".equals(setup.hitPolicy) || secondaryHits == 0)
                        && (!"cooldown".equals(setup.hitPolicy)
                        || contact >= lastSecondaryTick + setup.targetCooldownTicks);
                if (secondAllowed) {
                    secondaryHits++;
                    lastSecondaryTick = contact;
                }
            }
        }
        // A hit counts as recent for 12 ticks; the -100000 starting value keeps it false before
        // any hit.
        boolean recentHit = tick >= lastHitTick && tick - lastHitTick < 12.0;
        boolean secondaryRecentHit = tick >= lastSecondaryTick && tick - lastSecondaryTick < 12.0;
        // Damage is spec.damage × max(0, damageMultiplier) × hits, and 0 when there is no hitbox.
        return new State(spec, center, targetX, targetZ, active, intersects, recentHit,
                secondaryRecentHit, hits, secondaryHits,
                spec == null ? 0.0 : spec.damage * Math.max(0.0, setup.damageMultiplier) * hits, swing);
    }

    public static boolean collision(MobHitboxExecutor.HitboxSpec spec, Vec3 center, double targetX, double targetZ) {
        // The target is a 0.6-wide, 1.8-tall box standing at y 0; the actor yaw is always 180.
        AABB target = new AABB(targetX - 0.3, 0.0, targetZ - 0.3, targetX + 0.3, 1.8, targetZ + 0.3);
        return MobHitboxExecutor.intersectsAabb(target, center, 180.0, spec);
    }

    /**
     * Smoothstep easing from tick 10 to 70: at tick 40 the linear fraction is 0.5, and 0.5²(3 − 1)
     * gives 0.5.
     */
    private static double travel(Setup setup, double tick) {
        if (!setup.moveTarget) return 0.0;
        double linear = Math.max(0.0, Math.min(1.0, (tick - 10.0) / 60.0));
        return linear * linear * (3.0 - 2.0 * linear);
    }

    /**
     * Adds the eased fraction of the start-to-end offset to the movement-derived target position;
     * without moveTarget the offset adds nothing.
     */
    private static double targetX(Setup setup, double tick) {
        return BattleworkTutorialMovement.at(setup, tick).targetX()
                + (setup.targetEndX - setup.targetX) * travel(setup, tick);
    }

    private static double targetZ(Setup setup, double tick) {
        return BattleworkTutorialMovement.at(setup, tick).targetZ()
                + (setup.targetEndZ - setup.targetZ) * travel(setup, tick);
    }
}
