/*
 * Shared drawing helpers for the editor screens: ARGB palette constants, text drawing that treats
 * a null string as empty, wrap measurement via Font.split, and panel, header, grid and empty-state
 * primitives. Skinned drawing is delegated to DrmUiSkinRenderer and EditorLabelUi, and text colors
 * and shadow come from DrmUiTextColors. Because every height is computed from the same wrapping
 * width used for drawing, callers can stack blocks without overlap.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.List;

import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class BattleworkEditorUi {
    /**
     * Colors are packed as 0xAARRGGBB, with the alpha byte first.
     */
    static final int BACKGROUND = 0xEE111820;
    static final int MAIN_FILL = 0xB51F2228;
    static final int MAIN_BORDER = 0xFF3A3F4A;
    static final int INNER_FILL = 0xD0161C24;
    static final int INNER_BORDER = 0xFF3A3F4A;
    static final int GRID = 0x242F3A48;
    static final int SELECTION = 0xFF8294AA;
    static final int GOOD = 0xFFA7FF70;
    static final int BAD = 0xFFFF7070;

    private BattleworkEditorUi() {}

    /**
     * Returns the x just past the drawn text, so callers can draw the next segment of the same
     * line from there.
     */
    static int text(GuiGraphicsExtractor graphics, Font font, String value, int x, int y, int color, boolean shadow) {
        graphics.text(font, value == null ? "" : value, x, y, color, shadow);
        return x + font.width(value == null ? "" : value);
    }

    static int readableWidth(GuiGraphicsExtractor graphics, Font font, String value) {
        return font.width(value == null ? "" : value);
    }

    /**
     * Always reports at least one line, so an empty string still reserves space; three wrapped
     * lines at a line height of 9 give 27.
     */
    static int height(Font font, String value, int width) {
        return Math.max(
                font.lineHeight,
                lines(font, value, width).size() * font.lineHeight);
    }

    static List<FormattedCharSequence> lines(Font font, String value, int width) {
        // The width is floored at 1 so that split is never asked to wrap to zero or a negative
        // width.
        return font.split(Component.literal(value == null ? "" : value), Math.max(1, width));
    }

    static int primary() {
        return DrmUiTextColors.primary();
    }

    static int secondary() {
        return DrmUiTextColors.secondary();
    }

    static boolean shadow() {
        return DrmUiTextColors.shadowEnabled();
    }

    static void innerPanel(GuiGraphicsExtractor graphics, BattleworkEditorLayout.Rect bounds) {
        DrmUiSkinRenderer.drawClientInnerPanel(
                graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                INNER_FILL, INNER_BORDER);
    }

    /**
     * This overload wraps across lines inside the box, unlike singleLineText and buttonText, which
     * call drawControl with the same arguments.
     */
    static void text(
            GuiGraphicsExtractor graphics, Font font, String value,
            int x, int y, int width, int height, int color, boolean centered
    ) {
        EditorLabelUi.drawWrappedControl(
                graphics, font, LorvifenGameEditorText.literal(value == null ? "" : value),
                x, y, Math.max(1, width), height, 0, centered, color, shadow());
    }

    static void singleLineText(
            GuiGraphicsExtractor graphics,
            Font font,
            String value,
            int x,
            int y,
            int width,
            int height,
            int color,
            boolean centered
    ) {
        EditorLabelUi.drawControl(
                graphics,
                font,
                LorvifenGameEditorText.literal(value == null ? "" : value),
                x,
                y,
                Math.max(1, width),
                height,
                0,
                centered,
                color,
                shadow());
    }

    static void buttonText(
            GuiGraphicsExtractor graphics, Font font, String value,
            int x, int y, int width, int height, int color, boolean centered
    ) {
        EditorLabelUi.drawControl(
                graphics, font, LorvifenGameEditorText.literal(value == null ? "" : value),
                x, y, Math.max(1, width), height, 0, centered, color, shadow());
    }

    static void header(
            GuiGraphicsExtractor graphics, Font font, BattleworkEditorLayout.Rect bounds, String title
    ) {
        // The title starts 10 px in and 3 px down, with 42 px reserved at the right. The divider
        // sits 24 px below the top with 8 px insets, which is where content such as the playback
        // lane starts below.
        text(graphics, font, title, bounds.x() + 10, bounds.y() + 3,
                Math.max(1, bounds.width() - 42), 18, secondary(), false);
        DrmUiSkinRenderer.drawClientDivider(
                graphics, bounds.x() + 8, bounds.y() + 24, Math.max(1, bounds.width() - 16),
                INNER_BORDER);
    }

    static void grid(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int step) {
        // A zero or negative size draws nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The step is floored at 8, so a zero or negative step cannot stall the loops or flood the
        // area with lines.
        int safeStep = Math.max(8, step);
        // The <= bound also draws a line on the far edge; every line is 1 px thick.
        for (int px = x; px <= x + width; px += safeStep) {
            graphics.fill(px, y, px + 1, y + height, GRID);
        }
        for (int py = y; py <= y + height; py += safeStep) {
            graphics.fill(x, py, x + width, py + 1, GRID);
        }
    }

    static void wrapped(
            GuiGraphicsExtractor graphics, Font font, String value,
            int x, int y, int maxWidth, int maxLines, int color
    ) {
        // The box height is the full wrapped height of the text at maxWidth, and lines past
        // maxLines are clipped: they start 2 px down and take 10 px each.
        graphics.enableScissor(x, y, x + maxWidth, y + 2 + maxLines * 10);
        text(graphics, font, value, x, y, maxWidth,
                BattleworkEditorUi.height(font, value, maxWidth), color, false);
        graphics.disableScissor();
    }

    static void centeredEmpty(
            GuiGraphicsExtractor graphics, Font font, BattleworkEditorLayout.Rect bounds,
            String title, String detail
    ) {
        // Leaves 18 px on each side for the centered text.
        int w = Math.max(1, bounds.width() - 36);
        int titleH = height(font, title, w);
        // A null or blank detail takes no height and adds no spacing, so the title alone is
        // centered.
        int detailH = detail == null || detail.isBlank()
                ? 0 : height(font, detail, w);
        // Centers the title, an 8 px gap and the detail as one block. A panel 100 px tall with a 9
        // px title and 18 px of detail starts the title (100-9-18-8)/2 = 32 px down. The max(0)
        // keeps an oversized block from starting above the top.
        int y = bounds.y() + Math.max(0, (bounds.height() - titleH - detailH - 8) / 2);
        text(graphics, font, title, bounds.x() + 18, y, w, titleH, secondary(), true);
        if (detailH > 0) {
            text(graphics, font, detail, bounds.x() + 18, y + titleH + 8, w,
                    detailH, secondary(), true);
        }
    }

}
