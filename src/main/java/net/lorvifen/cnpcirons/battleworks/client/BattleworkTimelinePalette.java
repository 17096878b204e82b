/*
 * Derives timeline colours from three stage bases blended toward fixed tints, and maps tick
 * positions to pixel spans inside a lane. Every colour passes through blend, which returns a fully
 * opaque ARGB value.
 */
package net.lorvifen.cnpcirons.battleworks.client;

/** Color and geometry contract for the timed-node editor lane. */
final class BattleworkTimelinePalette {
    private static final int[] STAGES = {0xFF486684, 0xFF8B4D52, 0xFF526C54};
    private static final int SELECTION_TINT = 0xFF89939C;
    private static final int EVENT_TINT    = 0xFFC2A77D;
    private static final int PLAYHEAD_TINT = 0xFF9AADB9;
    private BattleworkTimelinePalette() {}

    static int stage(int index, boolean selected) {
        // The index is clamped to the three stages, so -1 uses the first base and 5 uses the last.
        int base = STAGES[Math.max(0, Math.min(STAGES.length - 1, index))];
        return selected ? blend(base, SELECTION_TINT, 0.18D) : base;
    }

    /** Event fill, blended from the lane colour toward the event tint. */
    static int event(int stageColor, boolean selected) {
            return blend(stageColor, EVENT_TINT, selected ? 0.48D : 0.32D);
    }

    /** Playback marker colour, tinted like events while a hit is active. */
    static int playhead(int stageColor, boolean hitActive) {
            return blend(stageColor, hitActive ? EVENT_TINT : PLAYHEAD_TINT,
                    hitActive ? 0.56D : 0.38D);
    }

    /**
     * With lane x 10 and width 100, 3 total ticks and tick 1.7, the cell is 1, left is
     * 10+floor(33.3)=43 and right is 10+ceil(66.7)=77, giving width 34.
     */
    static Span tickSpan(BattleworkEditorLayout.Rect lane, double tick, int totalTicks) {
        int total = Math.max(1, totalTicks);
        // Ticks outside the range clamp to the first or last cell, and totalTicks below 1 counts
        // as one cell.
        int cell = Math.max(0, Math.min(total - 1, (int)Math.floor(tick)));
        int left = lane.x() + (int)Math.floor((double)(lane.width() * cell) / total);
        int right = lane.x() + (int)Math.ceil((double)(lane.width() * (cell + 1)) / total);
        // Flooring the left edge and ceiling the right leaves no gap between neighbouring cells,
        // and the width never drops below one pixel.
        return new Span(left, Math.max(1, Math.min(lane.right(), right) - left));
    }

    private static int blend(int from, int to, double amount) {
        double ratio = Math.max(0.0D, Math.min(1.0D, amount));
        int red = channel(from, 16, to, ratio);
        int green = channel(from, 8, to, ratio);
        int blue = channel(from, 0, to, ratio);
        // Source alpha is dropped and the result is always opaque.
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int channel(int from, int shift, int to, double ratio) {
        int start = (from >> shift) & 0xFF;
        int end = (to >> shift) & 0xFF;
        // For start 100, end 200 and ratio 0.32 the channel becomes round(100+100×0.32)=132.
        return Math.max(0, Math.min(255, (int)Math.round(start + (end - start) * ratio)));
    }

    record Span(int x, int width) { int right() { return x + width; } }
}
