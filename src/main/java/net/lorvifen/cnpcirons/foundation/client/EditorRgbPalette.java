/*
 * The colour field of the editor's RGB picker. Hue runs from red at the left edge through the
 * spectrum back to red at the right edge; from top to bottom each column fades from white to the
 * full colour at mid height and on to black. draw paints the field in 2x2 pixel cells and colorAt
 * answers the colour under a point of it, so a click picks what is shown there. Both are reached
 * by name from the Battleworks RGB picker.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Hue and brightness colour field. */
public final class EditorRgbPalette {
    private static final int CELL = 2;

    private EditorRgbPalette() {}

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        for (int cellY = 0; cellY < height; cellY += CELL) {
            for (int cellX = 0; cellX < width; cellX += CELL) {
                graphics.fill(x + cellX, y + cellY, x + Math.min(width, cellX + CELL), y + Math.min(height, cellY + CELL),
                        0xFF000000 | colorAt(cellX, cellY, width, height));
            }
        }
    }

    /**
     * RGB without alpha at an offset from the field's top-left corner; offsets outside the field
     * are clamped to its edge. For example the top-left corner is white, the middle of the left
     * edge is red and the bottom edge is black.
     */
    public static int colorAt(int x, int y, int width, int height) {
        int column = Math.max(0, Math.min(Math.max(1, width) - 1, x));
        int row = Math.max(0, Math.min(Math.max(1, height) - 1, y));
        float hue = width <= 1 ? 0F : column / (float) (width - 1);
        float depth = height <= 1 ? 0F : row / (float) (height - 1);
        // The upper half adds saturation at full brightness, the lower half takes brightness away.
        float saturation = Math.min(1F, depth * 2F);
        float brightness = depth <= 0.5F ? 1F : Math.max(0F, (1F - depth) * 2F);
        return hsv(hue, saturation, brightness);
    }

    private static int hsv(float hue, float saturation, float brightness) {
        float h = (hue - (float) Math.floor(hue)) * 6F;
        int sector = (int) h % 6;
        float f = h - (float) Math.floor(h);
        float p = brightness * (1F - saturation);
        float q = brightness * (1F - saturation * f);
        float t = brightness * (1F - saturation * (1F - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = brightness; g = t; b = p; }
            case 1 -> { r = q; g = brightness; b = p; }
            case 2 -> { r = p; g = brightness; b = t; }
            case 3 -> { r = p; g = q; b = brightness; }
            case 4 -> { r = t; g = p; b = brightness; }
            default -> { r = brightness; g = p; b = q; }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255F)));
    }
}
