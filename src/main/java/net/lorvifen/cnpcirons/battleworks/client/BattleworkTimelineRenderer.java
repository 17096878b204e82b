/*
 * Draws the stage timeline panel: a bar split in proportion to the windup, action and recovery
 * lengths, event markers inside each stage, a row of stage labels and a hint. All segments and
 * markers share one tick scale based on the pattern's total length. laneBounds returns the
 * rectangle of that bar, and marker spans are computed against it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class BattleworkTimelineRenderer {
    private BattleworkTimelineRenderer() {
    }

    static void render(GuiGraphicsExtractor g, Font font, BattleworkDocument.Pattern pattern,
                       BattleworkEditorLayout.Rect panel, int selectedStage, int selectedEvent) {
        BattleworkEditorUi.innerPanel(g, panel);
        BattleworkEditorUi.header(g, font, panel, I18n.get("editor.lorvifen_battleworks.timeline.title"));
        if (pattern == null) {
            BattleworkEditorUi.centeredEmpty(g, font, panel,
                    I18n.get("editor.lorvifen_battleworks.timeline.empty"), "");
            return;
        }
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        String[] names = {I18n.get("editor.lorvifen_battleworks.stage.windup"),
                I18n.get("editor.lorvifen_battleworks.stage.action"),
                I18n.get("editor.lorvifen_battleworks.stage.recovery")};
        // Negative stage lengths count as zero and the total is at least 1, so the divisions below
        // never divide by zero; stages of 10, 20 and 10 ticks give a total of 40.
        int total = Math.max(1, Math.max(0, stages[0].ticks)
                + Math.max(0, stages[1].ticks) + Math.max(0, stages[2].ticks));
        int x = panel.x() + 12;
        int y = panel.y() + 34;
        int width = Math.max(3, panel.width() - 24);
        BattleworkEditorLayout.Rect lane = laneBounds(panel);
        int offset = 0;
        for (int i = 0; i < stages.length; i++) {
            int stageOffset = offset;
            // Each edge comes from the cumulative offset, so neighbouring segments share edges
            // without gaps; with width 200 and total 40, the action stage at offset 10 starts at x
            // + 50.
            int start = x + width * offset / total;
            offset += Math.max(0, stages[i].ticks);
            // The last segment is pinned to the right edge so integer rounding cannot leave a
            // strip undrawn.
            int end = i == stages.length - 1 ? x + width : x + width * offset / total;
            // A zero-length stage still gets a 1-pixel segment.
            int segmentWidth = Math.max(1, end - start);
            int color = BattleworkTimelinePalette.stage(i, i == selectedStage);
            g.fill(start, y, start + segmentWidth, y + 44, color);
            for (int eventIndex = 0; eventIndex < stages[i].events.size(); eventIndex++) {
                BattleworkDocument.TimelineEvent event = stages[i].events.get(eventIndex);
                // Repeats stop at the stage end; without a positive interval only the first
                // marker is drawn.
                int count = Math.max(1, event.count);
                int interval = Math.max(0, event.interval);
                for (int repeat = 0; repeat < count; repeat++) {
                    if (repeat > 0 && interval <= 0) break;
                    // Marker ticks are relative to the stage and are shifted by stageOffset onto
                    // the pattern scale. An event at 4 that repeats 3 times every 5 ticks in a
                    // 12-tick stage marks ticks 4 and 9, then stops because 14 is past 12.
                    int markerTick = Math.max(0, event.at) + repeat * interval;
                    if (markerTick > Math.max(0, stages[i].ticks)) break;
                    BattleworkTimelinePalette.Span span =
                            BattleworkTimelinePalette.tickSpan(lane, stageOffset + markerTick, total);
                    g.fill(span.x(), y + 20, span.right(), y + 44,
                            BattleworkTimelinePalette.event(color, i == selectedStage && eventIndex == selectedEvent));
                }
            }
        }
        int labelY = y + 52;
        int gap = 8;
        // Labels sit in three equal columns; a first pass finds the tallest wrapped label so all
        // three are drawn with the same height.
        int cellWidth = Math.max(1, (panel.width() - 24) / 3);
        int labelHeight = 0;
        for (int index = 0; index < stages.length; index++) {
            String label = I18n.get("editor.lorvifen_battleworks.timeline.stage_meta",
                    names[index], stages[index].ticks);
            labelHeight = Math.max(labelHeight,
                    BattleworkEditorUi.height(font, label, cellWidth - gap));
        }
        for (int index = 0; index < stages.length; index++) {
            String label = I18n.get("editor.lorvifen_battleworks.timeline.stage_meta",
                    names[index], stages[index].ticks);
            BattleworkEditorUi.text(g, font, label,
                    panel.x() + 12 + index * cellWidth, labelY, cellWidth - gap, labelHeight,
                    BattleworkEditorUi.primary(), true);
        }
        String hint = I18n.get("editor.lorvifen_battleworks.timeline.hint");
        // The hint is placed 8 pixels below the shared label height and gets the full panel width
        // minus margins.
        BattleworkEditorUi.text(g, font, hint, panel.x() + 12, labelY + labelHeight + 8,
                panel.width() - 24, BattleworkEditorUi.height(font, hint, panel.width() - 24),
                BattleworkEditorUi.secondary(), false);
    }

    /**
     * Same rectangle as the bar drawn by render: inset 12 pixels on each side, 34 below the panel
     * top, 44 tall.
     */
    static BattleworkEditorLayout.Rect laneBounds(BattleworkEditorLayout.Rect panel) {
        return new BattleworkEditorLayout.Rect(panel.x() + 12, panel.y() + 34, Math.max(1, panel.width() - 24), 44);
    }
}
