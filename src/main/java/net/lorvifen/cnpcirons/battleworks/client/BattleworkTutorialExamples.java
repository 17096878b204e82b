/*
 * Builds an example BattleworkDocument from a tutorial simulation setup. The setup is serialised
 * with Gson and read back through BattleworkTutorialSimulation.read, and the code uses that result
 * instead of the argument. With a skill set, one skill-cast pattern is produced. Otherwise a
 * hitbox attack pattern is built, optionally rebuilt as a combo, and moves, a particle effect and
 * first-attack timing are layered on top. Either way the document is clamped before it is
 * returned.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

/** Reference example documents built from a tutorial setup. */
public final class BattleworkTutorialExamples {
    private BattleworkTutorialExamples() {}

    public static BattleworkDocument document(BattleworkTutorialSimulation.Setup source) {
        BattleworkTutorialSimulation.Setup setup = BattleworkTutorialSimulation.read(new Gson().toJson(source));
        BattleworkDocument document = BattleworkDocument.empty();
        document.id = "tutorial_attack";
        document.authoring = new JsonObject();
        JsonObject target = new JsonObject();
        // The preview target is stored in the authoring data at ground height y = 0.
        target.addProperty("x", setup.targetX);
        target.addProperty("y", 0);
        target.addProperty("z", setup.targetZ);
        document.authoring.add("previewTarget", target);
        if (setup.skill != null) {
            BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
            pattern.id = "tutorial_cast";
            // The windup lasts until the first cast, and the action stage covers every cast plus
            // 40 ticks; 3 casts every 10 ticks give 70.
            pattern.windup.ticks = setup.skill.at;
            pattern.action.ticks = setup.skill.count * setup.skill.interval + 40;
            pattern.recovery.ticks = 20;
            BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
            event.id = "cast";
            event.count = setup.skill.count;
            event.interval = setup.skill.interval;
            BattleworkDocument.Action action = new BattleworkDocument.Action();
            action.type = "lorvifen_battleworks:skill";
            action.params.put("skillId", setup.skill.id);
            action.params.put("level", 1);
            action.params.put("castMode", "target");
            event.actions.add(action);
            pattern.action.events.add(event);
            document.patterns.add(pattern);
            document.clamp();
            // This early return means hitbox, combo, move and effect settings are ignored whenever
            // a skill is set.
            return document;
        }
        document.hitboxes.add(setup.hitbox);
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.id = "tutorial_attack";
        pattern.windup.ticks = setup.eventTick;
        // The action stage runs 40 ticks past the last repeat but is never shorter than 80. 5
        // repeats every 20 ticks give 120; 2 repeats every 10 ticks give 50, which is raised to
        // 80.
        pattern.action.ticks = Math.max(80, (setup.repeats - 1) * setup.interval + 40);
        pattern.recovery.ticks = 20;
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.id = "tutorial_hit";
        event.count = setup.repeats;
        event.interval = setup.interval;
        event.chancePercent = setup.chancePercent;
        BattleworkDocument.Action hit = new BattleworkDocument.Action();
        hit.type = "lorvifen_battleworks:hitbox";
        hit.params.put("hitboxId", setup.hitbox.id);
        hit.params.put("damageMultiplier", setup.damageMultiplier);
        hit.params.put("knockback", setup.knockback);
        hit.params.put("hitPolicy", setup.hitPolicy);
        hit.params.put("targetCooldownTicks", setup.targetCooldownTicks);
        event.actions.add(hit);
        pattern.action.events.add(event);
        // A combo replaces the single repeated hit. The windup becomes 0, the action stage ends 40
        // ticks after the last strike's contact, and each strike gets its own hit event at its
        // contact tick.
        if (setup.combo.length > 0) {
            pattern.windup.ticks = 0;
            pattern.action.ticks = setup.combo[setup.combo.length - 1].contact + 40;
            pattern.action.events.clear();
            for (int index = 0; index < setup.combo.length; index++) {
                BattleworkTutorialSimulation.Strike strike = setup.combo[index];
                BattleworkDocument.TimelineEvent strikeEvent = new BattleworkDocument.TimelineEvent();
                strikeEvent.id = "combo_hit_" + index;
                strikeEvent.at = strike.contact;
                // The Gson round trip gives each strike a separate Action object built from the
                // hit's fields.
                strikeEvent.actions.add(new Gson().fromJson(new Gson().toJson(hit), BattleworkDocument.Action.class));
                pattern.action.events.add(strikeEvent);
                // Strikes that name a provider also get a one-shot animation event at the strike's
                // start tick.
                if (!strike.provider.isBlank()) {
                    BattleworkDocument.TimelineEvent motion = new BattleworkDocument.TimelineEvent();
                    motion.id = "combo_motion_" + index;
                    motion.at = strike.start;
                    BattleworkDocument.Action play = new BattleworkDocument.Action();
                    play.type = "lorvifen_battleworks:animation";
                    play.params.put("provider", strike.provider);
                    play.params.put("animation", strike.clip);
                    play.params.put("playback", "once");
                    motion.actions.add(play);
                    pattern.action.events.add(motion);
                }
            }
        }
        for (int index = 0; index < setup.moves.length; index++) {
            BattleworkTutorialSimulation.Move move = setup.moves[index];
            BattleworkDocument.TimelineEvent motion = new BattleworkDocument.TimelineEvent();
            motion.id = "tutorial_move_" + index;
            motion.actions.add(move.action);
            // Move times are pattern-wide. Moves before the end of the windup go into the windup;
            // the rest go into the action stage with the windup length subtracted, so with a
            // 10-tick windup a move at 15 lands at action tick 5.
            if (move.at < pattern.windup.ticks) {
                motion.at = move.at;
                pattern.windup.events.add(motion);
            } else {
                motion.at = move.at - pattern.windup.ticks;
                pattern.action.events.add(motion);
            }
        }
        if (setup.effect != null) {
            document.particleEffects.add(setup.effect);
            BattleworkDocument.TimelineEvent fx = new BattleworkDocument.TimelineEvent();
            fx.id = "tutorial_effect";
            BattleworkDocument.Action shape = new BattleworkDocument.Action();
            shape.type = "lorvifen_battleworks:particle_shape";
            shape.params.put("effectId", setup.effect.id);
            fx.actions.add(shape);
            // The effect start is measured against the pattern's windup length: an effect at 12
            // with an 8-tick windup goes into the action stage at tick 4.
            if (setup.effectStart < pattern.windup.ticks) {
                fx.at = setup.effectStart;
                pattern.windup.events.add(fx);
            } else {
                fx.at = setup.effectStart - pattern.windup.ticks;
                pattern.action.events.add(fx);
            }
        }
        if (setup.firstAttackPractice) {
            String provider = "vanilla_swing";
            String clip = "main_hand";
            // First-attack practice binds the vanilla main-hand swing to the action stage, which
            // becomes 12 ticks long with a 10-tick recovery.
            BattleworkAnimationCatalog.bind(pattern.action.animation, provider, clip);
            pattern.action.ticks = 12;
            pattern.recovery.ticks = 10;
            event.at = 3;
            // The hit moves to action tick 3 and the windup shrinks by 3, so the hit still lands
            // at eventTick overall; eventTick 10 gives a 7-tick windup plus 3. Moves and effects
            // were already placed against the earlier windup length.
            pattern.windup.ticks = Math.max(0, setup.eventTick - event.at);
        }
        document.patterns.add(pattern);
        document.clamp();
        return document;
    }
}
