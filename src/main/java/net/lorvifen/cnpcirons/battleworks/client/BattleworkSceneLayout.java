/*
 * Splits an editor rectangle into a model viewport on the left and a clip list on the right, with
 * an 8-pixel divider between them, and places the transport, speed and search rows. Everything is
 * computed once in the constructor into final fields; the shorter constructors default to not
 * collapsed and a source height of 10.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.function.IntUnaryOperator;

final class BattleworkSceneLayout {
    static final int MIN_MODEL_WIDTH = 144;
    static final int MIN_CLIPS_WIDTH = 136;
    static final int CLIP_ROW_HEIGHT = 24;

    final BattleworkEditorLayout.Rect model, clips, divider, rows;
    final int transportY, searchY, speedX, speedY, sourceHeight;

    BattleworkSceneLayout(BattleworkEditorLayout.Rect bounds,
                          int requestedClipsWidth) {
        this(bounds, requestedClipsWidth, false);
    }

    BattleworkSceneLayout(BattleworkEditorLayout.Rect bounds,
                          int requestedClipsWidth, boolean collapsed) {
        this(bounds, requestedClipsWidth, collapsed, width -> 10);
    }

    BattleworkSceneLayout(BattleworkEditorLayout.Rect bounds,
                          int requestedClipsWidth, boolean collapsed,
                          IntUnaryOperator sourceHeightFor) {
        int contentWidth = bounds.width() - 16;
        // The clip width is clamped to at least 136 and at most what leaves a 144-wide model plus
        // the 8-pixel gap. With bounds 400 wide the content is 384 and the cap is 232, so a
        // request of 300 gives 232 and a request of 50 gives 136. When the cap falls below 136 the
        // minimum wins, and the model ends up narrower than 144.
        int clipsWidth = Math.max(MIN_CLIPS_WIDTH, Math.min(requestedClipsWidth,
                contentWidth - MIN_MODEL_WIDTH - 8));
        // Collapsing overrides the clamp with a fixed 24-pixel strip.
        if (collapsed) clipsWidth = 24;
        int modelWidth = contentWidth - clipsWidth - 8;
        // Below 236 the speed control drops to a second row 24 pixels lower, so the model loses 24
        // pixels of height and the transport moves up by the same amount.
        boolean compactTransport = modelWidth < 236;
        int top = bounds.y() + 54;
        model = new BattleworkEditorLayout.Rect(bounds.x() + 8, top, modelWidth,
                Math.max(40, bounds.height() - 104 - (compactTransport ? 24 : 0)));
        transportY = bounds.bottom() - 44 - (compactTransport ? 24 : 0);
        speedX = compactTransport ? model.x() : model.x() + 108;
        speedY = transportY + (compactTransport ? 24 : 0);
        clips = new BattleworkEditorLayout.Rect(model.right() + 8, top,
                clipsWidth, bounds.bottom() - top - 8);
        divider = new BattleworkEditorLayout.Rect(model.right(), top, 8,
                clips.height());
        // The callback gets the final clip width and is floored at 10; the search row sits below
        // it with a 4-pixel gap.
        sourceHeight = Math.max(10, sourceHeightFor.applyAsInt(clipsWidth));
        searchY = top + 24 + sourceHeight + 4;
        // Rows begin 24 below the search row; when collapsed they get zero height, so visibleRows
        // returns 0.
        rows = new BattleworkEditorLayout.Rect(clips.x(), searchY + 24, clips.width(),
                collapsed ? 0 : Math.max(0, clips.bottom() - searchY - 24));
    }

    /**
     * Integer division counts only whole rows, e.g. 100 / 24 = 4.
     */
    int visibleRows() {
        return rows.height() / CLIP_ROW_HEIGHT;
    }
}
