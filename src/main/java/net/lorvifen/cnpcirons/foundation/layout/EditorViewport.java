/*
 * Fits a fixed authoring canvas (for example 960x540) into the window. A window at least as large
 * as the canvas renders at scale 1; a smaller one is scaled down so the canvas fits both axes, with
 * the scale snapped down so that one canvas pixel covers a whole number of quarter screen pixels
 * at the window's GUI scale, which keeps text and one-pixel lines steady. The logical canvas size
 * is then the window size divided by the scale, never smaller than the authoring size.
 */
package net.lorvifen.cnpcirons.foundation.layout;

/** Scale and logical size of a scaled editor canvas. */
public final class EditorViewport {
    /** Smallest scale; tinier windows are drawn at this scale and cut off. */
    public static final double MIN_SCALE = 0.35;

    private EditorViewport() {}

    /**
     * Example: an 800x450 window at GUI scale 2 fits 0.833; 0.833 x 2 = 1.67 screen pixels, snapped
     * down to 1.5, gives 0.75.
     */
    public static double scale(int width, int height, int baseWidth, int baseHeight, double guiScale) {
        double fit = Math.min(Math.max(1, width) / (double) Math.max(1, baseWidth),
                Math.max(1, height) / (double) Math.max(1, baseHeight));
        if (fit >= 1.0) return 1.0;
        double pixels = guiScale > 0 ? guiScale : 1.0;
        double snapped = Math.floor(fit * pixels * 4.0) / 4.0 / pixels;
        return Math.max(MIN_SCALE, Math.min(fit, snapped));
    }

    /** Example: width 2400 at scale 2 gives 1200; width 1600 at scale 2 gives 800, raised to 960. */
    public static int width(int width, double scale, int baseWidth) {
        return Math.max(baseWidth, (int) Math.round(Math.max(1, width) / safe(scale)));
    }

    public static int height(int height, double scale, int baseHeight) {
        return Math.max(baseHeight, (int) Math.round(Math.max(1, height) / safe(scale)));
    }

    private static double safe(double scale) {
        return Double.isFinite(scale) && scale > 0 ? Math.max(MIN_SCALE, scale) : 1.0;
    }
}
