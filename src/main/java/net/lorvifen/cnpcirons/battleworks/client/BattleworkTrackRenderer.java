/*
 * Renders the track panel: a tick ruler, a scrollable list of stage rows and action rows from
 * BattleworkActionTimeline, stage bars and repeat markers on a shared lane, a playback cursor, a
 * scrollbar and a hint for the hovered row. Row geometry, scroll limits and hover lookup all come
 * from BattleworkActionTimeline, so drawing and rowAt use the same metrics. Labels, stage names
 * and action names are built from localized keys under editor.lorvifen_battleworks.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** One row flow rendered on a track-sized viewport, with action-addressed selection and hints. */
final class BattleworkTrackRenderer {
    /**
     * The scroll argument is clamped here, and the clamped value drives drawing, the scrollbar and
     * the hover lookup. hintText is replaced on every call.
     */
    static void render(GuiGraphicsExtractor g, Font font, BattleworkDocument.Pattern pattern,
                       BattleworkEditorLayout.Rect panel, int scroll, int selectedStage,
                       int selectedEvent, int selectedAction, double cursor, int mouseX, int mouseY,
                       EditorLabelDocument hintText) {
        BattleworkEditorUi.innerPanel(g, panel);
        BattleworkEditorUi.header(g, font, panel, t("workbench.timeline"));
        if (pattern == null) return;
        BattleworkEditorLayout.Rect rows = BattleworkActionTimeline.viewport(panel);
        BattleworkEditorLayout.Rect lane = BattleworkActionTimeline.lane(panel);
        List<BattleworkActionTimeline.Row> model = BattleworkActionTimeline.rows(pattern);
        int duration = Math.max(1, pattern.totalTicks());
        // Five gridlines at 0, 1/4, 1/2, 3/4 and the full duration, so 100 ticks read 0, 25, 50,
        // 75, 100. Labels are pulled left near the lane end so they stay inside it.
        for (int m = 0; m <= 4; m++) {
            int tick = duration * m / 4;
            int x = BattleworkActionTimeline.tickX(lane, tick, duration);
            g.fill(x, rows.y(), x + 1, rows.bottom(), 0x443E5268);
            text(g, font, Integer.toString(tick), Math.min(x, lane.right() - 20), rows.y() - 11,
                    24, BattleworkEditorUi.secondary());
        }
        LabelFlowLayout.Rows metrics = BattleworkActionTimeline.metrics(model, panel);
        scroll = metrics.clampScroll(scroll, rows.height());
        // Rows are clipped to the viewport, and the finally block ends the clip even if a row
        // throws while drawing.
        GuiPoseScissor.push(g, rows.x(), rows.y(), rows.width(), rows.height());
        try {
            for (int i = 0; i < model.size(); i++) {
                BattleworkActionTimeline.Row row = model.get(i);
                int top = rows.y() + metrics.top(i) - scroll, height = metrics.height(i);
                // Rows lying wholly above or below the viewport are skipped.
                if (top + height <= rows.y() || top >= rows.bottom()) continue;
                // A stage row counts as selected whenever its stage and event indices match; an
                // action row also needs the action index to match.
                boolean selected = row.stageIndex() == selectedStage && row.eventIndex() == selectedEvent
                        && (row.stageRow() || row.actionIndex() == selectedAction);
                boolean hovered = rows.contains(mouseX, mouseY) && mouseY >= top && mouseY < top + height;
                g.fill(rows.x(), top, rows.right() - 8, top + height,
                        selected ? 0xBB294664 : hovered ? 0x66344759 : 0x44202932);
                int color = BattleworkTimelinePalette.stage(row.stageIndex(), selected);
                BattleworkEditorUi.text(g, font, label(row), rows.x() + 8, top + 5,
                        lane.x() - rows.x() - 20, height - 10,
                        BattleworkEditorUi.primary(), false);
                if (row.stageRow()) {
                    int left = BattleworkActionTimeline.tickX(lane, row.offset(), duration);
                    int right = BattleworkActionTimeline.tickX(lane, row.offset() + row.stage().ticks, duration);
                    // A bar is at least one pixel wide, even for a zero-length stage.
                    g.fill(left, top + 3, Math.max(left + 1, right), top + height - 3,
                            color);
                } else {
                    color = actionColor(row.action());
                    int repeats = Math.max(1, row.event().count);
                    for (int repeat = 0; repeat < repeats; repeat++) {
                        // row.tick gives the absolute pattern tick of a repeat. Later repeats are
                        // drawn only with a positive interval, and repeats stop once they pass the
                        // stage end (offset plus stage length).
                        if (repeat > 0 && row.event().interval <= 0) break;
                        int absolute = row.tick(repeat);
                        if (absolute > row.offset() + row.stage().ticks) break;
                        int x = BattleworkActionTimeline.tickX(lane, absolute, duration);
                        // Clamping keeps each marker inside the lane.
                        int left = Math.max(lane.x(), x - 3);
                        int right = Math.min(lane.right(), x + 4);
                        // A selected row draws its markers in a fixed highlight colour instead of
                        // the action's category colour.
                        g.fill(left, top + 4, right, top + height - 4, selected ? 0xFFFFD66B : color);
                        g.outline(left, top + 4, right - left,
                                height - 8, 0xFFCFD9E4);
                    }
                }
            }
        } finally {
            g.nextStratum();
            g.disableScissor();
        }
        // The cursor is a fractional tick, rounded to the nearest whole tick before it is mapped
        // to x.
        int cursorX = BattleworkActionTimeline.tickX(lane, (int) Math.round(cursor), duration);
        g.fill(cursorX, rows.y() - 2, cursorX + 1, rows.bottom(), 0xFFE6EDF5);
        if (metrics.totalHeight() > rows.height()) {
            // Thumb length is the visible fraction of the rows, at least 12 pixels; a 100-pixel
            // view over 400 pixels of rows gives 25.
            int maxTrack = Math.max(12, rows.height() * rows.height() / metrics.totalHeight());
            // The thumb moves in proportion to scroll over maxScroll; the divisor is kept at least
            // 1.
            int maxTop = rows.y() + (rows.height() - maxTrack) * scroll
                    / Math.max(1, metrics.maxScroll(rows.height()));
            DrmUiSkinRenderer.drawClientScrollbar(
                    g, rows.right() - 5, rows.y(), 4, rows.height(), maxTop, maxTrack, true, false);
        }
        BattleworkActionTimeline.Row hovered = BattleworkActionTimeline.rowAt(
                model, panel, scroll, mouseX, mouseY);
        // With no hovered row a generic hint is shown. Stage rows show the animation provider and
        // id. Action rows show the event id, reference, first tick, repeat count and interval.
        String hint = hovered == null ? t("workbench.track_hint") : hovered.stageRow()
                ? stageName(hovered.stageIndex()) + " · " + hovered.stage().animation.provider
                + " / " + hovered.stage().animation.id
                : hovered.event().id + " · " + BattleworkActionTimeline.reference(hovered)
                + " · @" + hovered.tick(0) + "t ×" + hovered.event().count
                + " / " + hovered.event().interval + "t";
        hintText.text(List.of(Component.literal(hint)));
        hintText.bounds(font, panel.x() + 10, panel.bottom() - 19, panel.width() - 20, 16);
        hintText.draw(g, font, BattleworkEditorUi.secondary(), false, false);
    }

    /**
     * Stage rows read as the stage name plus its length, such as "Windup · 10t". Action rows read
     * as one-based event.action numbers and a target, so 2.1 is the first action of the second
     * event.
     */
    static String label(BattleworkActionTimeline.Row row) {
        if (row.stageRow()) {
            return stageName(row.stageIndex()) + " · " + row.stage().ticks + "t";
        }
        String action = row.action() == null ? t("workbench.empty_action")
                : actionName(row.action().type);
        String reference = BattleworkActionTimeline.reference(row);
        String target;
        // Skill actions show the catalog display name of their reference. Other actions show the
        // reference, or the action name when the reference is blank.
        if (row.action() != null && "lorvifen_battleworks:skill".equals(row.action().type)) {
            target = BattleworkSkillCatalog.displayName(reference);
        } else {
            target = reference.isBlank() ? action : reference;
        }
        // Movement rows show their movement type instead of the reference.
        if (row.action() != null && "lorvifen_battleworks:movement".equals(row.action().type)) {
            target = t("movement." + row.action().text("movementType", "walk"));
        }
        return (row.eventIndex() + 1) + "." + (row.actionIndex() + 1) + " " + target;
    }
    static String stageName(int index) {
        // Any index other than 0 or 1 maps to recovery.
        return t("stage." + (index == 0 ? "windup" : index == 1 ? "action" : "recovery"));
    }

    static String actionName(String id) {
        // Only the part after the first colon forms the key, so lorvifen_battleworks:skill gives
        // workbench.action.skill. An id with no colon is used whole, because indexOf returns -1.
        return t("workbench.action." + id.substring(id.indexOf(':') + 1));
    }

    private static int actionColor(BattleworkDocument.Action action) {
        // A null action gets a neutral grey, and categories not listed fall back to a default
        // colour.
        if (action == null) return 0xFF8793A1;
        return switch (BattleworkActionCatalog.categoryOf(action.type)) {
            case "damage" -> 0xFFDB9960;
            case "skill" -> 0xFFBA90DB;
            case "caster_movement" -> 0xFF74C99C;
            case "target_control" -> 0xFF62B3E5;
            case "status" -> 0xFF75C9B1;
            case "summon_position" -> 0xFF7FA8DE;
            case "presentation" -> 0xFFE2CC72;
            default -> 0xFF9CAEBD;
        };
    }

    private static String t(String key) {
        return I18n.get("editor.lorvifen_battleworks." + key);
    }

    private static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int width, int color) {
        // Draws a single-line label in an 18-pixel-tall box shifted up 4 pixels, with the width
        // kept at least 1.
        BattleworkEditorUi.text(g, font, text, x, y - 4, Math.max(1, width), 18, color, false);
    }
}
