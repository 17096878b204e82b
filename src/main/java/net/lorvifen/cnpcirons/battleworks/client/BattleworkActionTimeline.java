/*
 * Turns a pattern's windup, action and recovery stages into a flat list of rows and maps between
 * those rows and screen space. Panel rectangles give the viewport and the tick lane,
 * LabelFlowLayout supplies per-row heights for scrolling and hit testing, and ticks convert to
 * lane x positions. Row ticks are absolute across the whole pattern because each row carries the
 * summed length of the stages before it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** Flattens a pattern into the vertical rows rendered by the action timeline. */
final class BattleworkActionTimeline {
    static final int ROW_HEIGHT = 20;

    /** One display row. A stage row has no event; an event row carries at most one action. */
    record Row(int stageIndex, int eventIndex, int actionIndex, int offset,
               BattleworkDocument.Stage stage, BattleworkDocument.TimelineEvent event,
               BattleworkDocument.Action action) {
        boolean stageRow() {
            return event == null;
        }

        /**
         * For offset 10, at 4, interval 3 and repeat 2 this gives 10 + 4 + 6 = 20. A stage row
         * ignores repeat and gives its stage's start.
         */
        int tick(int repeat) {
            return offset + (event == null ? 0 : event.at + repeat * event.interval);
        }

        BattleworkPatternTimelineInteraction.Marker marker(int repeat) {
            return new BattleworkPatternTimelineInteraction.Marker(stageIndex, eventIndex, repeat);
        }
    }

    static List<Row> rows(BattleworkDocument.Pattern pattern) {
        if (pattern == null) {
            return List.of();
        }
        List<Row> result = new ArrayList<>();
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        int offset = 0;
        for (int s = 0; s < stages.length; s++) {
            BattleworkDocument.Stage stage = stages[s];
            result.add(new Row(s, -1, -1, offset, stage, null, null));
            for (int e = 0; e < stage.events.size(); e++) {
                BattleworkDocument.TimelineEvent event = stage.events.get(e);
                // An event without actions still gets a row, with actionIndex -1, so it stays
                // visible and selectable.
                if (event.actions.isEmpty()) {
                    result.add(new Row(s, e, -1, offset, stage, event, null));
                }
                for (int a = 0; a < event.actions.size(); a++) {
                    result.add(new Row(s, e, a, offset, stage, event, event.actions.get(a)));
                }
            }
            // Negative stage lengths count as zero, so no stage starts before the one ahead of it.
            // With windup 10 and action 20, the recovery rows get offset 30.
            offset += Math.max(0, stage.ticks);
        }
        return List.copyOf(result);
    }

    static BattleworkEditorLayout.Rect viewport(BattleworkEditorLayout.Rect panel) {
        int extra = toolbarExtraHeight(panel);
        return new BattleworkEditorLayout.Rect(panel.x() + 8, panel.y() + 66 + extra,
            panel.width() - 16, Math.max(ROW_HEIGHT, panel.height() - 86 - extra));
    }

    static int toolbarExtraHeight(BattleworkEditorLayout.Rect panel) {
        return panel.toolbarExtraHeight();
    }

    static BattleworkEditorLayout.Rect lane(BattleworkEditorLayout.Rect panel) {
        BattleworkEditorLayout.Rect view = viewport(panel);
        // The label column takes a third of the viewport width, held between 110 and 190. A 600
        // wide viewport gives 200, clamped to 190, which leaves a lane of 600 - 190 - 8 = 402.
        int labels = Math.min(190, Math.max(110, view.width() / 3));
        return new BattleworkEditorLayout.Rect(view.x() + labels, view.y(),
            Math.max(1, view.width() - labels - 8), view.height());
    }

    static int visibleRows(BattleworkEditorLayout.Rect panel) {
        return viewport(panel).height() / ROW_HEIGHT;
    }

    /**
     * Each row's height is its wrapped label height plus 10, never below 20, with labels wrapped
     * to the label column width minus 20. Without a client font every row is 20 high.
     */
    static LabelFlowLayout.Rows metrics(List<Row> rows, BattleworkEditorLayout.Rect panel) {
        Minecraft client = Minecraft.getInstance();
        Font font = client == null ? null : client.font;
        int width = Math.max(1, lane(panel).x() - viewport(panel).x() - 20);
        return new LabelFlowLayout.Rows(rows.stream()
            .map(row -> font == null ? 20 : Math.max(20,
                BattleworkEditorUi.height(font, BattleworkTrackRenderer.label(row), width) + 10))
            .toList(), 2);
    }

    static int maxScroll(List<Row> rows, BattleworkEditorLayout.Rect panel) {
        return metrics(rows, panel).maxScroll(viewport(panel).height());
    }

    static int reveal(List<Row> rows, BattleworkEditorLayout.Rect panel, int scroll, int index) {
        return metrics(rows, panel).reveal(index, scroll, viewport(panel).height());
    }

    static Row rowAt(List<Row> rows, BattleworkEditorLayout.Rect panel, int scroll, double x, double y) {
        BattleworkEditorLayout.Rect view = viewport(panel);
        if (!view.contains(x, y)) {
            return null;
        }
        // Adding scroll turns the screen y into a content offset before the lookup. The bounds
        // check below also drops a negative index.
        int index = metrics(rows, panel).at(y - view.y() + scroll);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    static int tickX(BattleworkEditorLayout.Rect lane, int tick, int total) {
        // Clamps the tick to 0..total and scales it over the lane width minus one; total is at
        // least 1, so a zero-length pattern cannot divide by zero. For a lane at x 100 with width
        // 401 and total 40, tick 10 maps to 100 + 10 * 400 / 40 = 200.
        return lane.x() + (int) Math.round(Math.max(0, Math.min(total, tick)) * (lane.width() - 1.0) / Math.max(1, total));
    }

    static int repeatAt(Row row, BattleworkEditorLayout.Rect lane, double x, int total) {
        if (row == null || row.stageRow()) {
            return -1;
        }
        int closest = -1;
        double distance = 7.0d;
        // Tries repeats up to the event's count, at least one. Only repeat 0 is tried when
        // interval is not positive, and the loop stops once a repeat passes the end of its stage.
        // The nearest marker strictly closer than 7 pixels wins; if there is none, the result is
        // -1.
        for (int r = 0; r < Math.max(1, row.event.count)
            && (r <= 0 || row.event.interval > 0)
            && row.tick(r) <= row.offset + row.stage.ticks; r++) {
            double d = Math.abs(x - tickX(lane, row.tick(r), total));
            if (d < distance) {
                closest = r;
                distance = d;
            }
        }
        return closest;
    }

    static String reference(Row row) {
        if (row.action == null) {
            return "";
        }
        // The first non-blank value in this key order is shown, so an action with both skillId and
        // groupId shows the skill.
        for (String key : List.of("skillId", "hitboxId", "animation", "behavior", "entityId",
            "effectId", "template", "cloneName", "positionId", "particleId", "groupId")) {
            String value = row.action.text(key, "");
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }
}
