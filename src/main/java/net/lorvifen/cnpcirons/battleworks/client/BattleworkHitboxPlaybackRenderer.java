/*
 * Draws the playback panel for a hitbox pattern preview. It shows a lane split into windup, action
 * and recovery in proportion to their tick counts, marks on the lane at each due tick, a playhead
 * at the current tick, and a status line at the bottom. Tick-to-stage mapping comes from
 * BattleworkHitboxPatternPreview.cursor, and colors and tick spans come from
 * BattleworkTimelinePalette. Drawing order puts the stages first, then the due marks, then the
 * playhead, so later layers sit on top.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Locale;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class BattleworkHitboxPlaybackRenderer {
    private BattleworkHitboxPlaybackRenderer() {}

    static void render(
            GuiGraphicsExtractor graphics,
            Font font,
            BattleworkEditorLayout.Rect bounds,
            BattleworkHitboxPatternPreview.Reference reference,
            double tick,
            boolean playing
    ) {
        BattleworkEditorUi.innerPanel(graphics, bounds);
        BattleworkEditorUi.header(graphics, font, bounds, I18n.get("editor.lorvifen_battleworks.playback.title"));
        // Without a pattern, only the panel and its header are drawn.
        if (reference == null || reference.pattern() == null) {
            return;
        }
        BattleworkEditorLayout.Rect lane = laneBounds(bounds);
        BattleworkDocument.Pattern pattern = reference.pattern();
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        // A floor of 1 keeps the x divisions below from dividing by zero.
        int total = Math.max(1, reference.totalTicks());
        int consumed = 0;
        for (int index = 0; index < stages.length; index++) {
            // Each stage boundary is a cumulative tick count scaled to the lane, multiplying
            // before dividing. With a 300 px lane and stages of 10, 20 and 10 ticks out of 40, the
            // stages span 0-75, 75-225 and 225-300. Negative stage ticks count as 0.
            int fromX = lane.x() + lane.width() * consumed / total;
            consumed += Math.max(0, stages[index].ticks);
            // The last stage snaps to the lane's right edge, so integer rounding never leaves an
            // unpainted strip.
            int toX = index == stages.length - 1
                    ? lane.right()
                    : lane.x() + lane.width() * consumed / total;
            // A 1 px minimum keeps zero-tick stages visible.
            int width = Math.max(1, toX - fromX);
            graphics.fill(fromX, lane.y(), fromX + width, lane.bottom(),
                    BattleworkTimelinePalette.stage(index, index == reference.stageIndex()));
        }
        // Each due mark is colored from the stage that contains it and highlighted when it is the
        // primary tick.
        for (int dueTick : reference.dueTicks()) {
            BattleworkHitboxPatternPreview.Cursor due = BattleworkHitboxPatternPreview.cursor(pattern, dueTick);
            int stageColor = BattleworkTimelinePalette.stage(
                    due.stageIndex(), due.stageIndex() == reference.stageIndex());
            BattleworkTimelinePalette.Span span = BattleworkTimelinePalette.tickSpan(lane, dueTick, total);
            graphics.fill(
                    span.x(), lane.y(), span.right(), lane.bottom(),
                    BattleworkTimelinePalette.event(stageColor, dueTick == reference.primaryTick()));
        }
        BattleworkHitboxPatternPreview.Cursor cursor = BattleworkHitboxPatternPreview.cursor(pattern, tick);
        int playheadBase = BattleworkTimelinePalette.stage(
                cursor.stageIndex(), cursor.stageIndex() == reference.stageIndex());
        BattleworkTimelinePalette.Span playhead = BattleworkTimelinePalette.tickSpan(lane, tick, total);
        graphics.fill(
                playhead.x(), lane.y(), playhead.right(), lane.bottom(),
                BattleworkTimelinePalette.playhead(playheadBase, reference.activeAt(tick)));
        String stageName = stageName(cursor.stageIndex());
        // The panel's active or inactive state decides the status wording and, below, its color.
        String state = I18n.get(reference.activeAt(tick)
                ? "editor.lorvifen_battleworks.playback.active"
                : "editor.lorvifen_battleworks.playback.inactive");
        // The status arguments are the tick to one decimal place, the total, the stage name, the
        // state, and playing or paused.
        String status = I18n.get(
                "editor.lorvifen_battleworks.playback.status",
                compact(tick), total, stageName, state,
                playing
                        ? I18n.get("editor.lorvifen_battleworks.playback.playing")
                        : I18n.get("editor.lorvifen_battleworks.playback.paused"));
        // The status height is measured at the same width it is drawn with, and the text is
        // anchored 8 px above the panel bottom.
        int statusHeight = BattleworkEditorUi.height(font, status, bounds.width() - 24);
        BattleworkEditorUi.text(
                graphics, font, status, bounds.x() + 12, bounds.bottom() - statusHeight - 8,
                bounds.width() - 24, statusHeight,
                reference.activeAt(tick)
                        ? BattleworkEditorUi.primary()
                        : BattleworkEditorUi.secondary(),
                false);
    }

    static BattleworkEditorLayout.Rect laneBounds(BattleworkEditorLayout.Rect bounds) {
        // The lane sits 58 px below the panel top, clear of the header divider at +24, inset 12 px
        // and 24 px tall.
        return new BattleworkEditorLayout.Rect(
                bounds.x() + 12, bounds.y() + 58, Math.max(1, bounds.width() - 24), 24);
    }

    private static String stageName(int stageIndex) {
        if (stageIndex == 0) return I18n.get("editor.lorvifen_battleworks.stage.windup");
        if (stageIndex == 1) return I18n.get("editor.lorvifen_battleworks.stage.action");
        // Any index other than 0 or 1 is named as recovery.
        return I18n.get("editor.lorvifen_battleworks.stage.recovery");
    }

    private static String compact(double value) {
        // Locale.ROOT always formats with a '.' decimal separator, whatever the user's locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
