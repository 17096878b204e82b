/*
 * Geometry of the standalone settings screen: the window is fitted to the 960x540 editor canvas
 * through EditorViewport, and the settings panel is centred on that canvas, at most 900x600 and
 * keeping 24 pixels of margin on each side and room above for the top buttons.
 */
package net.lorvifen.cnpcirons.foundation.layout;

/** Scaled canvas and centred panel of the settings screen. */
public final class ConfigScreenLayout {
    public static final int BASE_WIDTH = 960;
    public static final int BASE_HEIGHT = 540;
    public static final int MAX_PANEL_WIDTH = 900;
    public static final int MAX_PANEL_HEIGHT = 600;

    private ConfigScreenLayout() {}

    /**
     * scale maps canvas units to window units; width and height are the canvas size; x, y,
     * panelWidth and panelHeight place the panel on the canvas.
     */
    public record View(double scale, int width, int height, int x, int y, int panelWidth, int panelHeight) {
    }

    /**
     * Example: a 960x540 window gives scale 1, a 900x478 panel at (30, 31).
     */
    public static View of(int width, int height, double guiScale) {
        double scale = EditorViewport.scale(width, height, BASE_WIDTH, BASE_HEIGHT, guiScale);
        int canvasWidth = EditorViewport.width(width, scale, BASE_WIDTH);
        int canvasHeight = EditorViewport.height(height, scale, BASE_HEIGHT);
        int panelWidth = Math.min(MAX_PANEL_WIDTH, canvasWidth - 48);
        // 62 rows are kept free: 50 above for the top buttons and 12 below.
        int panelHeight = Math.min(MAX_PANEL_HEIGHT, canvasHeight - 62);
        return new View(scale, canvasWidth, canvasHeight, (canvasWidth - panelWidth) / 2,
                (canvasHeight - panelHeight) / 2, panelWidth, panelHeight);
    }
}
