/*
 * Lays track buttons out left to right starting 8 pixels inside the track, with 20-pixel-tall
 * buttons. A new 24-pixel row starts whenever a button would cross the point 8 pixels from the
 * right edge.
 */
package net.lorvifen.cnpcirons.battleworks.client;

/** Deterministic wrapping for the track buttons. */
final class BattleworkTrackControlsLayout {
    static final int GAP = 4;
    static final int ROW_STEP = 24;
    final BattleworkEditorLayout.Rect[] controls;
    final int extraHeight;

    BattleworkTrackControlsLayout(BattleworkEditorLayout.Rect track, int[] widths) {
        controls = new BattleworkEditorLayout.Rect[widths.length];
        int left = track.x() + 8;
        int x = left;
        int y = track.y() + 28;
        for (int index = 0; index < widths.length; index++) {
            int width = widths[index];
            // The x > left check keeps a button that is wider than the track on its own row; it is
            // placed there even if it overflows.
            if (x > left && x + width > track.right() - 8) {
                x = left;
                y += ROW_STEP;
            }
            controls[index] = new BattleworkEditorLayout.Rect(x, y, width, 20);
            x += width + GAP;
        }
        // Zero for a single row, and ROW_STEP more for each wrapped row.
        extraHeight = y - track.y() - 28;
    }
}
