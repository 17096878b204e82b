/*
 * Lays a pattern's windup, action and recovery stages end to end as consecutive tick ranges on one
 * horizontal lane. markerAt() finds the event repeat nearest the mouse, and eventAtFromMouse()
 * turns a drag position back into a new "at" value for that marker's event. absoluteTick() gives a
 * marker's tick on the whole timeline. Markers are plain indices, so a marker is only meaningful
 * while the stage event lists keep their order.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

/** Client-only Pattern marker geometry. */
final class BattleworkPatternTimelineInteraction {
    private BattleworkPatternTimelineInteraction() {}

    static Marker markerAt(BattleworkDocument.Pattern pattern, BattleworkEditorLayout.Rect lane,
            double mouseX, double mouseY, int halfWidth) {
        // The vertical hit test widens the lane by halfWidth above and below.
        if (pattern == null || lane == null || mouseY < lane.y() - halfWidth || mouseY >= lane.bottom() + halfWidth) {
            return null;
        }
        BattleworkDocument.Stage[] stages = stages(pattern);
        int totalTicks = Math.max(1, pattern.totalTicks());
        int offset = 0;
        Marker best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int stageIndex = 0; stageIndex < stages.length; stageIndex++) {
            BattleworkDocument.Stage stage = stages[stageIndex];
            for (int eventIndex = 0; eventIndex < stage.events.size(); eventIndex++) {
                BattleworkDocument.TimelineEvent event = stage.events.get(eventIndex);
                int count = Math.max(1, event.count);
                int interval = Math.max(0, event.interval);
                // With interval 0 only the first repeat is visited, since later repeats would sit
                // on the same tick. Example: at 4, interval 3, count 4 in a 10-tick stage shows
                // ticks 4, 7 and 10; tick 13 lies past the stage and ends the loop.
                for (int repeat = 0; repeat < count && (repeat <= 0 || interval > 0); repeat++) {
                    int localTick = Math.max(0, event.at) + repeat * interval;
                    if (localTick > Math.max(0, stage.ticks)) break;
                    int tick = offset + localTick;
                    BattleworkTimelinePalette.Span span = BattleworkTimelinePalette.tickSpan(lane, tick, totalTicks);
                    double centre = span.x() + span.width() * 0.5D;
                    double distance = Math.abs(mouseX - centre);
                    // The hit area is the tick span widened by halfWidth on each side. Among hits,
                    // the nearest centre wins, and on a tie the earlier marker is kept.
                    if (mouseX >= span.x() - halfWidth && mouseX < span.right() + halfWidth && distance < bestDistance) {
                        bestDistance = distance;
                        best = new Marker(stageIndex, eventIndex, repeat);
                    }
                }
            }
            // Negative stage lengths count as zero, matching stageOffset().
            offset += Math.max(0, stage.ticks);
        }
        return best;
    }

    static int eventAtFromMouse(BattleworkDocument.Pattern pattern, Marker marker, BattleworkEditorLayout.Rect lane,
            double mouseX) {
        BattleworkDocument.Stage stage = stage(pattern, marker);
        BattleworkDocument.TimelineEvent event = event(stage, marker);
        if (stage == null || event == null || lane == null) return 0;
        int absoluteTick = tickFromX(lane, mouseX, Math.max(1, pattern.totalTicks()));
        // Removes the stage start and this repeat's offset, so dragging any repeat moves the base
        // tick. Example: windup 24, action-stage marker on repeat 2 with interval 3, mouse at tick
        // 40 gives 40 - 24 - 6 = 10.
        int desiredBase = absoluteTick - stageOffset(pattern, marker.stageIndex()) - marker.repeatIndex() * Math.max(0, event.interval);
        int maxRepeatOffset = Math.max(0, event.interval) * (Math.max(1, event.count) - 1);
        // Caps the base tick so the last repeat still fits in the stage. Example: a 16-tick stage
        // with interval 3 and count 4 allows at most 7, so the 10 above becomes 7.
        int maximum = Math.max(0, Math.max(0, stage.ticks) - maxRepeatOffset);
        return clamp(desiredBase, 0, maximum);
    }

    static int absoluteTick(BattleworkDocument.Pattern pattern, Marker marker) {
        BattleworkDocument.Stage stage = stage(pattern, marker);
        BattleworkDocument.TimelineEvent event = event(stage, marker);
        return stage == null || event == null ? 0
                : stageOffset(pattern, marker.stageIndex()) + Math.max(0, event.at)
                        + marker.repeatIndex() * Math.max(0, event.interval);
    }

    private static BattleworkDocument.Stage stage(BattleworkDocument.Pattern pattern, Marker marker) {
        // Only indices 0 to 2 exist, mapping to windup, action and recovery in that order.
        return pattern == null || marker == null || marker.stageIndex() < 0 || marker.stageIndex() > 2
                ? null : stages(pattern)[marker.stageIndex()];
    }

    private static BattleworkDocument.TimelineEvent event(BattleworkDocument.Stage stage, Marker marker) {
        return stage == null || marker == null || marker.eventIndex() < 0 || marker.eventIndex() >= stage.events.size()
                ? null : stage.events.get(marker.eventIndex());
    }

    private static int stageOffset(BattleworkDocument.Pattern pattern, int stageIndex) {
        if (pattern == null || stageIndex <= 0) return 0;
        int offset = Math.max(0, pattern.windup.ticks);
        if (stageIndex > 1) offset += Math.max(0, pattern.action.ticks);
        return offset;
    }

    private static BattleworkDocument.Stage[] stages(BattleworkDocument.Pattern pattern) {
        return new BattleworkDocument.Stage[]{pattern.windup, pattern.action, pattern.recovery};
    }

    private static int tickFromX(BattleworkEditorLayout.Rect lane, double mouseX, int totalTicks) {
        // Dividing by width minus one maps the rightmost pixel to 1.0. Example: lane x 100, width
        // 201, mouse at 150 gives 0.25, which is tick 16 of 64.
        double fraction = (mouseX - lane.x()) / Math.max(1.0D, lane.width() - 1.0D);
        return (int) Math.round(clamp(fraction, 0.0D, 1.0D) * Math.max(1, totalTicks));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Marker(int stageIndex, int eventIndex, int repeatIndex) { }
}
