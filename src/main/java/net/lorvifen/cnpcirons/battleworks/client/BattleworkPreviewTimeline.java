/*
 * Works out which timeline actions of a given type are alive at a tick. Windup, action and
 * recovery run back to back, and each stage's offset is the sum of the earlier stages' lengths.
 * Each event fires once, or repeats every interval ticks up to count times. Each firing lasts
 * lifetime ticks.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

/** Pure timeline query used by the authoring preview. */
final class BattleworkPreviewTimeline {
    /**
     * key is "stage:event:action:repeat", which stays the same for a cue across ticks.
     */
    record Cue(String key, BattleworkDocument.Action action, double start, double age) {
    }

    static List<Cue> active(BattleworkDocument.Pattern pattern, double tick,
                            String type, double lifetime) {
        // NaN, infinite or negative ticks give no cues.
        if (pattern == null || !Double.isFinite(tick) || tick < 0) return List.of();
        ArrayList<Cue> result = new ArrayList<>();
        int offset = 0;
        int stageIndex = 0;
        for (BattleworkDocument.Stage stage : List.of(
                pattern.windup, pattern.action, pattern.recovery)) {
            int eventIndex = 0;
            for (BattleworkDocument.TimelineEvent event : stage.events) {
                // This also rejects a NaN chance, and events placed outside their stage.
                // eventIndex still advances so keys keep their position.
                if (!(event.chancePercent > 0) || event.at < 0 || event.at > stage.ticks) {
                    eventIndex++;
                    continue;
                }
                int interval = Math.max(0, event.interval);
                int count = interval == 0 ? 1 : Math.max(1, event.count);
                // Repeats are limited to those started within lifetime before tick. With at 5,
                // interval 10, count 4, offset 0, tick 27 and lifetime 8, first = floor(1.4) + 1 =
                // 2 and last = min(3, floor(2.2)) = 2. Only repeat 2 is live, starting at 25 with
                // age 2. With interval 0, only repeat 0 is considered.
                int first = interval == 0 ? 0 : Math.max(0,
                        (int) Math.floor((tick - lifetime - offset - event.at) / interval) + 1);
                int last = interval == 0 ? 0 : Math.min(count - 1,
                        (int) Math.floor((tick - offset - event.at) / interval));
                // The whole result is capped at 256 cues.
                for (int repeat = first; repeat <= last && result.size() < 256; repeat++) {
                    double local = event.at + (double) repeat * interval;
                    double start = offset + local;
                    double age = tick - start;
                    // Repeats that spill past the stage end are dropped.
                    if (local > stage.ticks || age < 0 || age >= lifetime) continue;
                    for (int index = 0; index < event.actions.size()
                            && result.size() < 256; index++) {
                        BattleworkDocument.Action action = event.actions.get(index);
                        if (!type.equals(action.type)) continue;
                        result.add(new Cue(stageIndex + ":" + eventIndex + ":" + index
                                + ":" + repeat, action, start, age));
                    }
                }
                eventIndex++;
            }
            // Negative stage lengths add no time.
            offset += Math.max(0, stage.ticks);
            stageIndex++;
        }
        return List.copyOf(result);
    }
}
