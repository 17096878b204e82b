/*
 * Maps mouse positions on a timeline lane to a hitbox event's repeat markers and back. markerAt
 * finds which marker the cursor is over. eventAtFromMouse turns a drag of that marker into a new
 * event start tick. draggedAbsoluteTick gives the marker's resulting absolute tick, so during a
 * drag the chosen marker stays under the cursor.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

final class BattleworkHitboxTimelineInteraction {
    private BattleworkHitboxTimelineInteraction() {}

    static int markerAt(BattleworkHitboxPatternPreview.Reference reference,
                        BattleworkEditorLayout.Rect lane,
                        double mouseX,
                        double mouseY,
                        int slop) {
        // The lane's vertical band is widened by slop on both sides. Outside it, or with no
        // reference or lane, the result is -1 for no marker.
        if (reference == null || lane == null
                || mouseY < lane.y() - slop
                || mouseY >= lane.bottom() + slop) return -1;
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < reference.dueTicks().size(); i++) {
            BattleworkTimelinePalette.Span span = BattleworkTimelinePalette.tickSpan(
                    lane, reference.dueTicks().get(i), reference.totalTicks());
            double center = span.x() + span.width() * 0.5;
            double distance = Math.abs(mouseX - center);
            // Each marker's hit area is its span widened by slop. Where areas overlap, the nearest
            // center wins, and on a tie the earlier index is kept.
            if (mouseX >= span.x() - slop
                    && mouseX < span.right() + slop
                    && distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    static int eventAtFromMouse(BattleworkHitboxPatternPreview.Reference reference,
                                int draggedMarker,
                                BattleworkEditorLayout.Rect lane,
                                double mouseX) {
        if (reference == null || reference.event() == null
                || reference.stage() == null || lane == null) return 0;
        BattleworkDocument.TimelineEvent event = reference.event();
        int count = Math.max(1, event.count);
        int interval = Math.max(0, event.interval);
        // Out-of-range marker indexes are pulled into 0..count-1, and a count below 1 is treated
        // as one firing.
        int marker = clamp(draggedMarker, 0, count - 1);
        int absoluteTick = tickFromX(lane, mouseX, reference.totalTicks());
        // The dragged repeat's own offset is subtracted, so that marker, not the first one, lands
        // under the cursor.
        int desiredAt = absoluteTick - reference.stageOffset() - marker * interval;
        int lastMarkerOffset = interval <= 0 ? 0 : (count - 1) * interval;
        // Caps the start so the last repeat still falls inside the stage. Example: stage of 20
        // ticks, offset 10, interval 4, count 3, marker 1, cursor at tick 25 gives desiredAt 11
        // and maxAt 12, so the result is 11.
        int maxAt = Math.max(0, Math.max(0, reference.stage().ticks) - lastMarkerOffset);
        return clamp(desiredAt, 0, maxAt);
    }

    static int draggedAbsoluteTick(BattleworkHitboxPatternPreview.Reference reference, int draggedMarker) {
        if (reference == null || reference.event() == null) return 0;
        int marker = clamp(draggedMarker, 0, Math.max(0, reference.event().count - 1));
        return reference.stageOffset()
                + Math.max(0, reference.event().at)
                + marker * Math.max(0, reference.event().interval);
    }

    private static int tickFromX(BattleworkEditorLayout.Rect lane, double mouseX, int totalTicks) {
        // Dividing by width - 1 maps the lane's last pixel to totalTicks. Example: lane x 100,
        // width 201, mouse 200 and 40 ticks give ratio 0.5 and tick 20.
        double ratio = (mouseX - lane.x()) / Math.max(1.0, lane.width() - 1.0);
        return (int) Math.round(clamp(ratio, 0.0, 1.0) * Math.max(1, totalTicks));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
