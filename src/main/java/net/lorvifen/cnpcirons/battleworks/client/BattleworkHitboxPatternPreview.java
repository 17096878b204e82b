/*
 * Finds the hitbox actions across a document's patterns and turns absolute pattern ticks into
 * stage positions for a preview. Each pattern is read as three stages laid end to end in fixed
 * order: windup, action, recovery. A stage's offset is the sum of the earlier stages' lengths,
 * with negative lengths counted as zero. references records every matching action with its stage
 * offset, Reference expands the event's repeats into absolute due ticks, and cursor maps a tick
 * back to a stage.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

/** Finds the pattern actions that fire a hitbox and maps pattern ticks onto stages. */
final class BattleworkHitboxPatternPreview {
    private BattleworkHitboxPatternPreview() {
    }

    static List<Reference> references(BattleworkDocument document, String hitboxId) {
        if (document == null || hitboxId == null || hitboxId.isBlank()) {
            return List.of();
        }
        List<Reference> result = new ArrayList<>();
        for (int patternIndex = 0; patternIndex < document.patterns.size(); patternIndex++) {
            BattleworkDocument.Pattern pattern = document.patterns.get(patternIndex);
            BattleworkDocument.Stage[] stages = stages(pattern);
            int stageOffset = 0;
            for (int stageIndex = 0; stageIndex < stages.length; stageIndex++) {
                BattleworkDocument.Stage stage = stages[stageIndex];
                for (int eventIndex = 0; eventIndex < stage.events.size(); eventIndex++) {
                    BattleworkDocument.TimelineEvent event = stage.events.get(eventIndex);
                    for (int actionIndex = 0; actionIndex < event.actions.size(); actionIndex++) {
                        BattleworkDocument.Action action = event.actions.get(actionIndex);
                        // Null actions are skipped, and the hitboxId text must match exactly.
                        if (action != null && "lorvifen_battleworks:hitbox".equals(action.type)
                                && hitboxId.equals(action.text("hitboxId", ""))) {
                            result.add(new Reference(patternIndex, stageIndex, eventIndex, actionIndex, stageOffset,
                                pattern, stage, event, action));
                        }
                    }
                }
                // The offset grows only after the stage is scanned, so matches carry the length of
                // the stages before them. For example, windup 10 and action 5 give recovery an
                // offset of 15.
                stageOffset += Math.max(0, stage.ticks);
            }
        }
        return List.copyOf(result);
    }

    static Cursor cursor(BattleworkDocument.Pattern pattern, double absoluteTick) {
        if (pattern == null) {
            // A null pattern yields a zeroed cursor with no stage.
            return new Cursor(0, 0, 0.0, null);
        }
        BattleworkDocument.Stage[] stages = stages(pattern);
        double tick = Math.max(0.0, Math.min(pattern.totalTicks(), absoluteTick));
        int offset = 0;
        // The last stage is left out of the loop so that recovery takes every tick past the
        // action's end. With windup 10 and action 5, tick 12 maps to stage 1 at local 2, and tick
        // 15 maps to stage 2 at local 0.
        for (int index = 0; index < stages.length - 1; index++) {
            int end = offset + Math.max(0, stages[index].ticks);
            if (tick < end) {
                return new Cursor(index, offset, tick - offset, stages[index]);
            }
            offset = end;
        }
        // The fixed index 2 relies on stages always holding three entries.
        return new Cursor(2, offset, Math.max(0.0, tick - offset), stages[2]);
    }

    private static BattleworkDocument.Stage[] stages(BattleworkDocument.Pattern pattern) {
        return new BattleworkDocument.Stage[] {pattern.windup, pattern.action, pattern.recovery};
    }

    record Reference(int patternIndex, int stageIndex, int eventIndex, int actionIndex, int stageOffset,
                     BattleworkDocument.Pattern pattern, BattleworkDocument.Stage stage,
                     BattleworkDocument.TimelineEvent event, BattleworkDocument.Action action) {
        int totalTicks() {
            // Falls back to 1 when the reference has no pattern.
            return pattern == null ? 1 : pattern.totalTicks();
        }

        int primaryTick() {
            return stageOffset + Math.max(0, event == null ? 0 : event.at);
        }

        List<Integer> dueTicks() {
            if (event == null || stage == null) {
                return List.of();
            }
            List<Integer> ticks = new ArrayList<>();
            int count = Math.max(1, event.count);
            int interval = Math.max(0, event.interval);
            // With an interval of zero, only the first repeat runs, whatever the count.
            for (int repeat = 0; repeat < count && (repeat <= 0 || interval > 0); repeat++) {
                int localTick = Math.max(0, event.at) + repeat * interval;
                // A tick exactly at the stage end is kept. With at 2, interval 3, count 4, stage
                // ticks 8 and offset 10, this gives 12, 15 and 18, then stops at local tick 11.
                if (localTick > Math.max(0, stage.ticks)) {
                    break;
                }
                ticks.add(stageOffset + localTick);
            }
            return List.copyOf(ticks);
        }

        boolean activeAt(double absoluteTick) {
            // The small epsilon makes a value such as 11.99995 floor to 12.
            int runtimeTick = (int) Math.floor(Math.max(0.0, absoluteTick) + 0.0001);
            return dueTicks().contains(runtimeTick);
        }
    }

    record Cursor(int stageIndex, int stageOffset, double localTick,
                  BattleworkDocument.Stage stage) {
    }
}
