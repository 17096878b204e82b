/*
 * Computes pixel rectangles for four panes from a screen size: a library column on the left, a
 * notes column on the right, the stage between them and a timeline below stage and notes. The
 * canvas is at least 960 by 540, and each pane size is clamped against it.
 */
package net.lorvifen.cnpcirons.tutorial.client;

/**
 * Immutable four-pane geometry: library, stage, notes and timeline.
 */
public record TutorialLayout(int width, int height, Rect library, Rect stage, Rect notes, Rect timeline) {
    public record Rect(int x, int y, int w, int h) {
        public int right() { return x + w; }
        public int bottom() { return y + h; }
        /**
         * Half-open test: points on the right or bottom edge fall outside.
         */
        public boolean contains(double px, double py) { return px >= x && py >= y && px < right() && py < bottom(); }
    }

    public static TutorialLayout of(int width, int height) {
        return of(width, height, 190, 264, 70);
    }

    public static TutorialLayout of(int width, int height, int libraryWidth, int notesWidth, int timelineHeight) {
        int w = Math.max(960, width), h = Math.max(540, height);
        // At width 960 the library is held between 150 and 390, so the default 190 is kept.
        int left = Math.max(150, Math.min(w - 570, libraryWidth));
        int right = Math.max(180, Math.min(w - left - 330, notesWidth));
        int bottom = Math.max(70, Math.min(h - 310, timelineHeight));
        return new TutorialLayout(w, h, new Rect(12, 50, left, h - 62),
            new Rect(left + 20, 50, w - left - right - 40, h - bottom - 72),
            new Rect(w - right - 12, 50, right, h - bottom - 72),
            new Rect(left + 20, h - bottom - 12, w - left - 32, bottom));
    }
}
