/*
 * Builds the inspector panels that edit one battle pattern of a BattleworkDocument: its trigger,
 * its score weights, and the selected stage's timing, movement, timed motion segments,
 * animation-to-hitbox mapping and telegraph. Each build method lays widgets out from top to
 * bottom, passing y through helpers that return the next free row, and binds lambdas that write
 * straight into the document objects. The fields tab, selectedStage, selectedMotionSegment,
 * patternScoreSection and patternStageSection decide which panel and item are shown. Selection
 * indices are clamped before use, and edits that change which widgets exist call rebuild.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

public final class BattleworkEditorScreen extends DrmScreen {
    /**
     * patternScoreSection indexes this array for the section title, and buildPatternScore's
     * branches follow the same order (0 distance, 1 health, 2 range, anything else flow), so the
     * index must stay within 0..3 or the lookup throws.
     */
    private static final String[] PATTERN_SCORE_TOOLS = {"score_distance", "score_health", "score_range", "score_flow"};
    /**
     * patternStageSection indexes this array the same way. Branches 0 to 4 follow this order, and
     * every other value falls through to the telegraph panel, so the index must stay within 0..5.
     */
    private static final String[] PATTERN_STAGE_TOOLS = {"stage_timing", "stage_movement", "stage_segment_timing",
            "stage_segment_motion", "stage_animation_hitbox", "stage_telegraph"};
    /**
     * Movement ids offered by chooseMovement. Ids also in BattleworkMotion.TYPES are edited
     * through buildMovementFields; the rest get the inline fields below. Segment editing drops
     * "timed" from this list.
     */
    private static final String[] MOVEMENTS = {"none", "hold", "walk", "impulse_dash", "teleport", "toward", "away",
            "left", "right", "dash", "orbit", "zigzag", "jump", "timed"};
    private BattleworkDocument document;
    private int tab;
    private int selectedStage;
    private int selectedMotionSegment;
    private int patternScoreSection;
    private int patternStageSection;
    /**
     * Plays the whole working pattern for the stage preview button. Every animation edit stops it
     * so a running preview does not keep showing the old clip or speed.
     */
    private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();
    /**
     * Every trigger type gets the type chooser. The numeric and policy rows appear only when
     * trig.passive() is true.
     */
    private void buildPatternTrigger(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        var trig = p.trigger; y = section(l, y, "trigger");
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("passive.trigger") + ": " + t("passive.type." + trig.type),
                v -> openDropdownPicker(t("passive.trigger"), BattleworkDocument.PatternTrigger.TYPES.stream()
                        .map(id -> new BattleworkChoicePicker.Choice(id, t("passive.type." + id))).toList(), id -> {
                            // Picking a type overwrites the once-per-combat switch: it becomes
                            // true for health_below and false for any other type, discarding the
                            // user's earlier setting.
                            trig.type = id; trig.oncePerCombat = "health_below".equals(id);
                        }));
        // addChoice does not return a row position, so y is advanced by hand; non-passive triggers
        // end here with only the type row.
        y += 26; if (!trig.passive()) return;
        // The health threshold is stored as a fraction but edited as a percent, so 0.25 shows as
        // 25, and entering 40 stores 0.4.
        if ("health_below".equals(trig.type)) y = numberField("passive_health", t("passive.health"), x, y, w,
                trig.healthRatio * 100, v -> trig.healthRatio = v / 100);
        else y = numberField("passive_damage", t("passive.minimum_damage"), x, y, w,
                trig.minimumDamage, v -> trig.minimumDamage = v);
        // The options are the ids of document.combat.hitRegions; while no region is chosen the
        // button shows the select prompt instead of a blank label.
        if ("hit_region".equals(trig.type)) { addChoice(x, y, w, trig.hitRegion.isBlank() ? t("hit_region.select") : trig.hitRegion,
                v -> openDropdownPicker(t("hit_region.select"), document.combat.hitRegions.stream()
                        .map(r -> new BattleworkChoicePicker.Choice(r.id, r.id)).toList(), trig.hitRegion, v2 -> trig.hitRegion = v2))
                .setMessage(LorvifenGameEditorText.literal(t("hit_region.select"))); y += 24; }
        y = numberField("passive_chance", t("passive.chance"), x, y, w, trig.chancePercent, v -> trig.chancePercent = v);
        // Cooldown and queue ticks use timeField, while chance is a plain number read as a
        // percent.
        y = timeField("passive_cooldown", t("passive.cooldown"), x, y, w, trig.cooldownTicks, v -> trig.cooldownTicks = v);
        y = timeField("passive_queue", t("passive.queue_ticks"), x, y, w, trig.queueTicks, v -> trig.queueTicks = v);
        // The busy policy can only be set to "queue" or "skip" through this chooser.
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("passive.busy") + ": " + t("passive.policy." + trig.busyPolicy),
                v -> openDropdownPicker(t("passive.busy"), List.of(
                        new BattleworkChoicePicker.Choice("queue", t("passive.policy.queue")),
                        new BattleworkChoicePicker.Choice("skip", t("passive.policy.skip"))), v2 -> trig.busyPolicy = v2));
        // Placed 26 below the policy chooser because that chooser did not advance y. The handler
        // flips the stored flag itself and ignores v, then rebuilds so the switch shows the new
        // value.
        addSwitch(l.inspector.x() + 12, y + 26, l.inspector.width() - 24, t("passive.once"),
                trig.oncePerCombat, v -> { trig.oncePerCombat = !trig.oncePerCombat; rebuild(); });
    }
    /**
     * Only the group chosen by patternScoreSection is shown. The last field of each branch does
     * not store the returned y because nothing is laid out after it.
     */
    private void buildPatternScore(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        var s = p.score; y = section(l, y, PATTERN_SCORE_TOOLS[patternScoreSection]);
        if (patternScoreSection == 0) { y = numberField("score_base", t("field.score"), x, y, w, s.base, v -> s.base = v);
            y = numberField("ideal_distance", t("field.ideal_distance"), x, y, w, s.idealDistance, v -> s.idealDistance = v);
            numberField("distance_peak", t("field.distance_peak"), x, y, w, s.distancePeak, v -> s.distancePeak = v); }
        else if (patternScoreSection == 1) { y = numberField("phase2_bonus", t("field.phase2_bonus"), x, y, w, s.phase2Bonus, v -> s.phase2Bonus = v);
            y = numberField("phase3_bonus", t("field.phase3_bonus"), x, y, w, s.phase3Bonus, v -> s.phase3Bonus = v);
            y = numberField("missing_health", t("field.missing_health"), x, y, w, s.missingBossHealth, v -> s.missingBossHealth = v);
            y = numberField("low_target_at", t("field.low_target_at"), x, y, w, s.lowTargetAt, v -> s.lowTargetAt = v);
            numberField("low_target_bonus", t("field.low_target_bonus"), x, y, w, s.lowTargetBonus, v -> s.lowTargetBonus = v); }
        else if (patternScoreSection == 2) { y = numberField("close_at", t("field.close_at"), x, y, w, s.closeAt, v -> s.closeAt = v);
            y = numberField("close_bonus", t("field.close_bonus"), x, y, w, s.closeBonus, v -> s.closeBonus = v);
            y = numberField("far_at", t("field.far_at"), x, y, w, s.farAt, v -> s.farAt = v);
            numberField("far_bonus", t("field.far_bonus"), x, y, w, s.farBonus, v -> s.farBonus = v); }
        else { y = numberField("mobility_age", t("field.mobility_age"), x, y, w, s.mobilityAgeRate, v -> s.mobilityAgeRate = v);
            numberField("stationary_rate", t("field.stationary_rate"), x, y, w, s.stationaryStreakRate, v -> s.stationaryStreakRate = v); }
    }
    /**
     * Edits the stage that stage(p) returns; patternStageSection picks which aspect of it is
     * shown.
     */
    private void buildPatternStage(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        y = section(l, y, PATTERN_STAGE_TOOLS[patternStageSection]);
        var s = stage(p);
        // The two switches sit at y and y + 24, and both toggle their flag and rebuild like the
        // trigger switch.
        if (patternStageSection == 0) { y = timeField("stage_ticks", t("field.ticks"), x, y, w, s.ticks, v -> s.ticks = v);
            addSwitch(l.inspector.x() + 12, y, l.inspector.width() - 24, t("field.face_target"),
                    s.faceTarget, v -> { s.faceTarget = !s.faceTarget; rebuild(); });
            addSwitch(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("field.stop_horizontal"),
                    s.stopHorizontal, v -> { s.stopHorizontal = !s.stopHorizontal; rebuild(); }); }
        else if (patternStageSection == 1) {
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24,
                    t("field.movement") + ": " + t("movement." + s.movement.type),
                    v -> chooseMovement(Arrays.asList(MOVEMENTS), id -> {
                        // Choosing a motion type resets speed to 1, direction to "forward" and
                        // vertical power to .35, so a new motion does not inherit leftover values.
                        // Other types keep their previous numbers.
                        s.movement.type = id; if (BattleworkMotion.TYPES.contains(id)) { s.movement.speed = 1; s.movement.direction = "forward"; s.movement.verticalPower = .35; }
                    }));
            // Motion types hand their fields to buildMovementFields with a no-op callback, because
            // edits already land in s.movement directly.
            y += 24; if (BattleworkMotion.TYPES.contains(s.movement.type)) { buildMovementFields(l, s.movement, x, y, w, () -> {}); return; }
            // "none" and "hold" take no parameters, so nothing follows the chooser.
            if ("none".equals(s.movement.type) || "hold".equals(s.movement.type)) return;
            // Speed applies to every remaining inline type; radius, lead ticks, switch ticks and
            // vertical power are added only for the type that uses them.
            y = numberField("move_speed", t("field.speed"), x, y, w, s.movement.speed, v -> s.movement.speed = v);
            if ("orbit".equals(s.movement.type))
                y = numberField("move_radius", t("field.orbit_radius"), x, y, w, s.movement.radius, v -> s.movement.radius = v);
            if ("dash".equals(s.movement.type)) y = intField("lead_ticks", t("field.lead_ticks"), x, y, w, s.movement.leadTicks, v -> s.movement.leadTicks = v);
            // For "timed" only speed is edited here, because its segments are edited in the
            // segment timing and segment motion sections.
            if ("timed".equals(s.movement.type)) return;
            if ("zigzag".equals(s.movement.type)) y = intField("switch_ticks", t("field.switch_ticks"), x, y, w, s.movement.switchTicks, v -> s.movement.switchTicks = v);
            if ("jump".equals(s.movement.type)) numberField("vertical_power", t("field.vertical_power"), x, y, w, s.movement.verticalPower, v -> s.movement.verticalPower = v);
        } else if (patternStageSection == 2) {
            buildMotionSegmentTiming(l, s.movement, x, y, w);
        } else if (patternStageSection == 3) {
            buildMotionSegmentMotion(l, s.movement, x, y, w);
        } else if (patternStageSection == 4) {
            buildAnimationHitboxMapping(l, s, x, y, w);
        } else { y = field("particle", t("field.telegraph"), x, y, w, s.telegraph.particle, 160, v -> s.telegraph.particle = v);
            y = intField("particle_interval", t("field.interval"), x, y, w, s.telegraph.interval, v -> s.telegraph.interval = v);
            y = compactSwitch(l.inspector, y, t("telegraph.link"), s.telegraph.linkHitbox, v -> { s.telegraph.linkHitbox = !s.telegraph.linkHitbox; rebuild(); });
            // The first choice has the empty id and means automatic; then every document hitbox is
            // listed by id with its name as the label.
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("telegraph.choose"), v -> {
                var choices = new ArrayList<BattleworkChoicePicker.Choice>();
                choices.add(new BattleworkChoicePicker.Choice("", t("telegraph.automatic")));
                for (var h : document.hitboxes) choices.add(new BattleworkChoicePicker.Choice(h.id, h.name));
                openPicker(t("telegraph.choose"), choices, id -> s.telegraph.hitboxId = id);
            }); compactSwitch(l.inspector, y + 24, t("telegraph.progressive"), s.telegraph.progressive, v -> { s.telegraph.progressive = !s.telegraph.progressive; rebuild(); }); }
    }
    /**
     * The tab decides the bottom button: tab 1 previews the stage, and any other tab opens the
     * stage hitbox editor.
     */
    private void buildAnimationHitboxMapping(BattleworkEditorLayout l, BattleworkDocument.Stage stage, int x, int y, int w) {
        var animation = stage.animation;
        y = animationSourceLabel(l, y);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.choose_clip"), v -> chooseAnimationClip(animation));
        y += 24;
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, animationSummary(animation), BattleworkEditorUi.primary());
        y += 20;
        // Typing an id rebinds the clip through BattleworkAnimationCatalog, using the source
        // provider of the current preview entity, so the same id can resolve against that entity's
        // animations.
        y = field("animation", t("field.animation_id"), x, y, w, animation.id, 160, value -> {
            BattleworkAnimationCatalog.bind(animation, BattleworkAnimationCatalog.sourceProvider(previewEntity()), value);
            stopHitboxAnimation();
        });
        y = numberField("animation_speed", t("field.animation_speed"), x, y, w, animation.speed, value -> {
            animation.speed = value;
            stopHitboxAnimation();
        });
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, t("animation.one_shot_policy"), BattleworkEditorUi.secondary());
        y += 20;
        addButton(l.inspector.x() + 12, y, 142, t("animation.clear_clip"), v -> {
            // Clearing binds provider "none" with an empty id, then rebuilds so the summary label
            // and fields show the cleared clip.
            BattleworkAnimationCatalog.bind(animation, "none", "");
            stopHitboxAnimation();
            rebuild();
        });
        if (tab == 1) addButton(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("animation.preview_stage"), v -> {
            var working = timelinePattern();
            // Nothing is previewed when there is no working pattern.
            if (working == null) return;
            stopHitboxAnimation();
            // Start tick of the selected stage within the whole pattern
            int offset = selectedStage == 0 ? 0 : working.windup.ticks + (selectedStage == 2 ? working.action.ticks : 0);
            // Seek first so playback starts from the selected stage and not from wherever it
            // stopped; both calls take the pattern's total length as the bound.
            hitboxPatternPlayback.seek(offset, working.totalTicks());
            hitboxPatternPlayback.playOrPause(working.totalTicks());
            rebuild();
        });
        else addButton(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("workbench.edit_hitbox"), v -> openStageHitbox());
    }
    /**
     * Shows which animation source the preview entity provides and returns the row below the
     * label.
     */
    private int animationSourceLabel(BattleworkEditorLayout l, int y) {
        String provider = BattleworkAnimationCatalog.sourceProvider(previewEntity());
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24,
                t("animation.source." + provider), BattleworkEditorUi.secondary());
        return y + 20;
    }
    private void buildMotionSegmentTiming(BattleworkEditorLayout l, BattleworkDocument.Movement movement,
                                          int x, int y, int w) {
        // Segments only exist for "timed" movement; other types get a hint label and no controls.
        if (!"timed".equals(movement.type)) { labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24,
                t("motion.timed_only"), BattleworkEditorUi.secondary()); return; }
        // Two side-by-side buttons share the inspector width minus 12 px margins and a 4 px gap.
        // For a width of 200, half is 86, so Add spans 12 to 98 and Delete starts at 102.
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x()+12, y, half, t("motion.add"), v -> {
            // A new default segment is appended and selected at once, so its fields are shown
            // straight after the rebuild.
            movement.segments.add(new BattleworkDocument.MotionSegment()); selectedMotionSegment = movement.segments.size()-1; rebuild(); });
        addButton(l.inspector.x()+16+half, y, half, t("motion.delete"), v -> {
            // The index is clamped so a stale selection still deletes a real segment. Selection
            // then returns to the first one, and on an empty list only the reset happens.
            if (!movement.segments.isEmpty()) movement.segments.remove(clamp(selectedMotionSegment, 0, movement.segments.size()-1));
            selectedMotionSegment = 0; rebuild(); }); y += 24;
        if (movement.segments.isEmpty()) { label(l.inspector.x()+12, y + 8, t("motion.empty"), BattleworkEditorUi.secondary()); return; }
        // The selection can be past the end after a delete or after switching to a movement with
        // fewer segments, so it is clamped before get.
        selectedMotionSegment = clamp(selectedMotionSegment, 0, movement.segments.size()-1);
        // The label counts from 1 for display. Previous and next clamp at the ends and do not wrap
        // around.
        y = navigationRow(l, y, t("motion.index", selectedMotionSegment + 1, movement.segments.size()),
                v -> { selectedMotionSegment = clamp(selectedMotionSegment - 1, 0, movement.segments.size() - 1); rebuild(); },
                v -> { selectedMotionSegment = clamp(selectedMotionSegment + 1, 0, movement.segments.size() - 1); rebuild(); });
        var segment = movement.segments.get(selectedMotionSegment);
        y = intField("motion_start", t("field.start"), x, y, w, segment.start, v -> segment.start = v);
        // Start and end are stored as entered, with no check here that start is before end.
        intField("motion_end", t("field.end"), x, y, w, segment.end, v -> segment.end = v);
    }
    /**
     * Shares selectedMotionSegment with the timing panel, so both panels edit the same segment.
     */
    private void buildMotionSegmentMotion(BattleworkEditorLayout l, BattleworkDocument.Movement movement,
                                          int x, int y, int w) {
        if (!"timed".equals(movement.type)) { labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24,
                t("motion.timed_only"), BattleworkEditorUi.secondary()); return; }
        if (movement.segments.isEmpty()) { label(l.inspector.x()+12, y + 8, t("motion.empty"), BattleworkEditorUi.secondary()); return; }
        selectedMotionSegment = clamp(selectedMotionSegment, 0, movement.segments.size()-1);
        y = navigationRow(l, y, t("motion.index", selectedMotionSegment + 1, movement.segments.size()),
                v -> { selectedMotionSegment = clamp(selectedMotionSegment - 1, 0, movement.segments.size() - 1); rebuild(); },
                v -> { selectedMotionSegment = clamp(selectedMotionSegment + 1, 0, movement.segments.size() - 1); rebuild(); });
        var segment = movement.segments.get(selectedMotionSegment);
        addButton(l.inspector.x()+10, y, l.inspector.width()-20,
                t("field.movement") + ": " + t("movement." + segment.type),
                v -> chooseMovement(Arrays.stream(MOVEMENTS).filter(id -> !"timed".equals(id)).toList(), id -> {
                    segment.type = id;
                    // As with whole movements, picking a motion type resets speed to 1 and
                    // direction to "forward".
                    if (BattleworkMotion.TYPES.contains(id)) { segment.speed = 1; segment.direction = "forward"; }
                })); y += 24;
        if (BattleworkMotion.TYPES.contains(segment.type)) {
            // Edit through a temporary movement and copy the values back into the segment
            var m = new BattleworkDocument.Movement(); m.type = segment.type;
            m.direction = segment.direction; m.speed = segment.speed; m.distance = segment.distance;
            m.verticalPower = segment.verticalPower; m.durationTicks = segment.durationTicks;
            buildMovementFields(l, m, x, y, w, () -> { segment.direction = m.direction; segment.speed = m.speed;
                segment.distance = m.distance; segment.verticalPower = m.verticalPower; segment.durationTicks = m.durationTicks; });
        } else {
            // Non-motion segment types keep a numeric speed and a free-text direction limited by
            // the 32 argument.
            y = numberField("motion_speed", t("field.speed"), x, y, w, segment.speed, v -> segment.speed = v);
            field("motion_direction", t("field.direction"), x, y, w, segment.direction, 32, v -> segment.direction = v);
        }
    }
}
