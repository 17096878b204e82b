/*
 * Draws a pattern's timeline either as a five-row view (animation, movement, hitbox, spell,
 * result) or as a compact single track, and maps mouse positions back to ticks or hitbox markers.
 * Every method rebuilds the same horizontal geometry: a label column from labelWidth, then a track
 * starting after it that is at least 32 px wide. This keeps hit tests aligned with what was drawn,
 * so a layout constant changed in one method must change in all of them. Ticks map linearly onto
 * the track through tickX and are clamped to its ends.
 */
package net.lorvifen.cnpcirons.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Multi-track timeline renderer for one selected mob combat pattern.
 */
final class MobCombatTimelineRenderer {
    /**
     * Colours are ARGB with full alpha; the translucent values used inline (0x55…, 0xAA…) blend
     * over the track.
     */
    private static final int BACKGROUND = 0xFF101821;
    private static final int BORDER = 0xFF334254;
    private static final int TRACK = 0xFF17222E;
    private static final int TEXT = 0xFFE8ECF5;
    private static final int MUTED = 0xFFAEB7C5;
    private static final int PLAYHEAD = 0xFFEAF5FF;

    private MobCombatTimelineRenderer() {}

    static void render(GuiGraphicsExtractor graphics,
                       Font font,
                       MobCombatSimulatorLayout.Rect rect,
                       MobProfileDocument.MobPattern pattern,
                       MobCombatFrameEvaluator.Frame frame,
                       Labels labels) {
        // An empty rect or a missing frame draws nothing, not even the panel.
        if (rect.w() <= 0 || rect.h() <= 0 || frame == null) {
            return;
        }
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.w(), rect.h(), BACKGROUND, BORDER);
        int labelW = labelWidth(rect);
        int x = rect.x() + labelW;
        // The track leaves an 8 px right margin but never shrinks below 32 px, even if that
        // overflows a narrow rect.
        int width = Math.max(32, rect.w() - labelW - 8);
        int rulerY = rect.y() + 5;
        int duration = Math.max(1, frame.durationTicks());
        // Seconds assume 20 ticks per second, so tick 30 shows "1.50s".
        graphics.text(font, frame.tick() + " / " + duration + "t  "
                        + String.format(Locale.ROOT, "%.2fs", frame.tick() / 20.0),
                rect.x() + 6, rulerY, TEXT, false);
        int trackTop = rect.y() + 20;
        // Row height is (h - 24) / 5 clamped to 14–18; for h = 100, that is 76 / 5 = 15.
        int rowH = Math.max(14, Math.min(18, (rect.h() - 24) / 5));
        String[] rows = {labels.animation(), labels.movement(), labels.hitbox(), labels.spell(), labels.result()};
        for (int i = 0; i < rows.length; i++) {
            int y = trackTop + i * rowH;
            // Row 2 is the hitbox row, so its caption is highlighted orange. The track fill
            // alternates between two shades by row parity.
            caption(graphics, font, rows[i], rect.x() + 6, y, labelW - 10, rowH,
                    i == 2 ? 0xFFFFB14A : MUTED);
            graphics.fill(x, y, x + width, y + rowH - 2, i % 2 == 0 ? TRACK : 0xFF141E29);
        }
        // The grid spacing grows with length: every 5 ticks up to 40, every 10 up to 100, else
        // every 20. A 60-tick pattern gets lines at 0, 10, … 60.
        int majorStep = duration <= 40 ? 5 : duration <= 100 ? 10 : 20;
        for (int tick = 0; tick <= duration; tick += majorStep) {
            int lineX = tickX(x, width, tick, duration);
            // Lines span all five rows but are clipped to stay 3 px above the rect bottom.
            graphics.fill(lineX, trackTop, lineX + 1, Math.min(rect.bottom() - 3, trackTop + rowH * 5 - 2),
                    0x554E6275);
        }
        int animY = trackTop;
        // The animation bar always fills the first row; its text appears only when the pattern has
        // a non-blank animation name.
        graphics.fill(x + 1, animY + 3, x + width - 1, animY + rowH - 5, 0xAA4779C9);
        if (pattern != null && pattern.animation != null && !pattern.animation.isBlank()) {
            caption(graphics, font, pattern.animation, x + 5, animY, width - 10, rowH, TEXT);
        }
        List<MobCombatFrameEvaluator.Marker> markers = frame.markers();
        for (MobCombatFrameEvaluator.Marker marker : markers) {
            // Movement, hitbox and spell markers go to rows 1–3, and any other kind falls back to
            // the movement row. Row 4 is reserved for the hit/miss result.
            int row = switch (marker.kind()) {
                case MOVEMENT -> 1;
                case HITBOX -> 2;
                case SPELL -> 3;
                default -> 1;
            };
            int markerX = tickX(x, width, marker.tick(), duration);
            int markerY = trackTop + row * rowH;
            int color = switch (marker.kind()) {
                case MOVEMENT -> 0xFF6FC6FF;
                case HITBOX -> 0xFFFFA13A;
                case SPELL -> 0xFFC984FF;
                default -> 0xFF9BA8B8;
            };
            diamond(graphics, markerX, markerY + rowH / 2, color);
            if (marker.kind() == MobCombatFrameEvaluator.MarkerKind.HITBOX) {
                graphics.fill(markerX - 1, markerY + 2, markerX + 2, markerY + rowH - 3, color);
                String label = marker.tick() + "t";
                // The tick label sits 5 px right of the marker but is clamped so it never runs
                // past the track's right edge or before its left edge.
                int labelX = Math.max(x + 3, Math.min(x + width - font.width(label) - 3, markerX + 5));
                graphics.text(font, label, labelX, markerY + 4, color, false);
            }
        }
        // A result is shown only when the frame has active hitboxes; the diamond at the current
        // tick is red for a hit and green for a miss.
        if (!frame.hitboxes().isEmpty()) {
            int resultY = trackTop + rowH * 4;
            int resultX = tickX(x, width, frame.tick(), duration);
            diamond(graphics, resultX, resultY + rowH / 2,
                    frame.anyHit() ? 0xFFFF5A52 : 0xFF72D66A);
            String status = frame.anyHit() ? labels.hit() : labels.miss();
            graphics.text(font, status,
                    Math.min(x + width - font.width(status) - 3, resultX + 5),
                    resultY + 4,
                    frame.anyHit() ? 0xFFFF7777 : 0xFF95F06F,
                    false);
        }
        // The playhead is drawn last so it stays on top of markers; the short wide bar above the
        // track is its head.
        int playheadX = tickX(x, width, frame.tick(), duration);
        graphics.fill(playheadX, trackTop - 2, playheadX + 1,
                Math.min(rect.bottom() - 3, trackTop + rowH * 5 - 2), PLAYHEAD);
        graphics.fill(playheadX - 2, trackTop - 3, playheadX + 3, trackTop, PLAYHEAD);
    }

    /**
     * The compact form puts every marker kind on one centred line, with no row captions, hitbox
     * tick labels or hit/miss result.
     */
    static void renderCompact(GuiGraphicsExtractor graphics,
                              Font font,
                              MobCombatSimulatorLayout.Rect rect,
                              MobCombatFrameEvaluator.Frame frame) {
        if (rect.w() <= 0 || rect.h() <= 0 || frame == null) {
            return;
        }
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, rect.x(), rect.y(), rect.w(), rect.h(), BACKGROUND, BORDER);
        int labelW = labelWidth(rect);
        int x = rect.x() + labelW;
        int width = Math.max(32, rect.w() - labelW - 8);
        int duration = Math.max(1, frame.durationTicks());
        graphics.text(font, frame.tick() + " / " + duration + "t", rect.x() + 6, rect.y() + 6, TEXT, false);
        int trackY = rect.y() + 19;
        // The track fills the rest of the rect less a 5 px bottom margin, with a minimum height of
        // 8.
        int trackH = Math.max(8, rect.bottom() - trackY - 5);
        graphics.fill(x, trackY, x + width, trackY + trackH, TRACK);
        int majorStep = duration <= 40 ? 5 : duration <= 100 ? 10 : 20;
        for (int tick = 0; tick <= duration; tick += majorStep) {
            int lineX = tickX(x, width, tick, duration);
            graphics.fill(lineX, trackY, lineX + 1, trackY + trackH, 0x554E6275);
        }
        int markerY = trackY + trackH / 2;
        for (MobCombatFrameEvaluator.Marker marker : frame.markers()) {
            int markerX = tickX(x, width, marker.tick(), duration);
            int color = switch (marker.kind()) {
                case MOVEMENT -> 0xFF6FC6FF;
                case HITBOX -> 0xFFFFA13A;
                case SPELL -> 0xFFC984FF;
                default -> 0xFF9BA8B8;
            };
            diamond(graphics, markerX, markerY, color);
        }
        int playheadX = tickX(x, width, frame.tick(), duration);
        graphics.fill(playheadX, trackY - 2, playheadX + 1, trackY + trackH + 1, PLAYHEAD);
        graphics.fill(playheadX - 2, trackY - 3, playheadX + 3, trackY, PLAYHEAD);
    }

    /**
     * This is the inverse of tickX: the mouse offset is clamped to 0–1 of the track, then scaled
     * and rounded. With x = 100, width 200, mouse 150 and duration 40, it gives 0.25 × 40 = 10.
     */
    static int tickAt(MobCombatSimulatorLayout.Rect rect, double mouseX, int durationTicks) {
        int labelW = labelWidth(rect);
        int x = rect.x() + labelW;
        int width = Math.max(32, rect.w() - labelW - 8);
        double p = Math.max(0.0, Math.min(1.0, (mouseX - x) / width));
        return (int) Math.round(p * Math.max(1, durationTicks));
    }

    static MobCombatFrameEvaluator.Marker hitboxMarkerAt(MobCombatSimulatorLayout.Rect rect,
                                                         MobProfileDocument.MobPattern pattern,
                                                         double mouseX,
                                                         double mouseY,
                                                         boolean singleTrack) {
        // Returns null when there is no usable rect or pattern.
        if (rect == null || rect.w() <= 0 || rect.h() <= 0 || pattern == null) {
            return null;
        }
        // Works from the pattern itself, with its duration and markers from the evaluator, so it
        // needs no evaluated frame.
        int duration = Math.max(1, pattern.durationTicks);
        int labelW = labelWidth(rect);
        int trackX = rect.x() + labelW;
        int trackW = Math.max(32, rect.w() - labelW - 8);
        // The vertical band must match the drawing: the single track with 4 px slack, or only row
        // 2 of the five-row view, with 3 px above and 2 px below.
        if (singleTrack) {
            int trackY = rect.y() + 19;
            int trackH = Math.max(8, rect.bottom() - trackY - 5);
            if (mouseY < trackY - 4 || mouseY > trackY + trackH + 4) {
                return null;
            }
        } else {
            int top = rect.y() + 20;
            int rowH = Math.max(14, Math.min(18, (rect.h() - 24) / 5));
            int rowY = top + rowH * 2;
            if (mouseY < rowY - 3 || mouseY > rowY + rowH + 2) {
                return null;
            }
        }
        MobCombatFrameEvaluator.Marker best = null;
        // Only hitbox markers within 7 px horizontally qualify and the nearest wins; because of
        // <=, a tie goes to the later marker in the list.
        double bestDx = 7.0;
        for (MobCombatFrameEvaluator.Marker marker : MobCombatFrameEvaluator.markers(pattern)) {
            if (marker == null || marker.kind() != MobCombatFrameEvaluator.MarkerKind.HITBOX) {
                continue;
            }
            int markerX = tickX(trackX, trackW, marker.tick(), duration);
            double dx = Math.abs(mouseX - markerX);
            if (dx <= bestDx) {
                best = marker;
                bestDx = dx;
            }
        }
        return best;
    }

    private static int labelWidth(MobCombatSimulatorLayout.Rect rect) {
        // The label column is a fifth of the width clamped to 64–88; a 400 px rect gives 80.
        return Math.min(88, Math.max(64, rect.w() / 5));
    }

    private static int tickX(int x, int width, int tick, int duration) {
        // Out-of-range ticks are pinned to the track ends, and a duration of 0 is treated as 1 to
        // avoid dividing by zero.
        double p = Math.max(0.0, Math.min(1.0, tick / (double) Math.max(1, duration)));
        return x + (int) Math.round(width * p);
    }

    /**
     * Builds a diamond from three overlapping rectangles, 1×7, 3×5 and 5×3 px, centred on cx, cy.
     */
    private static void diamond(GuiGraphicsExtractor graphics, int cx, int cy, int color) {
        graphics.fill(cx, cy - 3, cx + 1, cy + 4, color);
        graphics.fill(cx - 1, cy - 2, cx + 2, cy + 3, color);
        graphics.fill(cx - 2, cy - 1, cx + 3, cy + 2, color);
    }

    private static void caption(GuiGraphicsExtractor graphics,
                                Font font,
                                String text,
                                int x,
                                int y,
                                int width,
                                int height,
                                int color) {
        // A null caption is drawn as empty text rather than failing.
        EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(text == null ? "" : text),
                x, y, width, height, 0, false, color, false);
    }

    /**
     * The caller supplies the five row captions plus the words shown for a hit and a miss.
     */
    record Labels(String animation, String movement, String hitbox, String spell, String result,
                  String hit, String miss) {}
}
