/*
 * Draws the drag bars between resizable editor panes: a one-pixel line along the bar with a grip
 * of three dots at its middle. A horizontal bar (one that spans the width and is dragged up and
 * down) carries its line and dots across; a vertical bar carries them down. Hovering lightens the
 * bar and dragging marks it in the accent colour.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Pane resize handles. */
public final class EditorResizeBarUi {
    private static final int HOVER_FILL = 0x33FFFFFF;
    private static final int DRAG_FILL = 0x557FAEFF;
    private static final int LINE = 0xFF3A3F4A;
    private static final int LINE_HOVER = 0xFF7FAEFF;
    private static final int LINE_DRAG = 0xFFA7FF70;
    private static final int GRIP = 0xFF8A96A8;
    /** Distance between the centres of neighbouring grip dots. */
    private static final int GRIP_STEP = 5;

    private EditorResizeBarUi() {}

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean horizontal,
            boolean hovered, boolean dragging) {
        if (width <= 0 || height <= 0) return;
        if (dragging || hovered) graphics.fill(x, y, x + width, y + height, dragging ? DRAG_FILL : HOVER_FILL);
        int line = dragging ? LINE_DRAG : hovered ? LINE_HOVER : LINE;
        int grip = dragging ? LINE_DRAG : hovered ? LINE_HOVER : GRIP;
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        if (horizontal) {
            graphics.fill(x, centerY, x + width, centerY + 1, line);
            for (int dot = -1; dot <= 1; dot++) {
                int dotX = centerX + dot * GRIP_STEP;
                graphics.fill(dotX - 1, centerY - 1, dotX + 1, centerY + 1, grip);
            }
        } else {
            graphics.fill(centerX, y, centerX + 1, y + height, line);
            for (int dot = -1; dot <= 1; dot++) {
                int dotY = centerY + dot * GRIP_STEP;
                graphics.fill(centerX - 1, dotY - 1, centerX + 1, dotY + 1, grip);
            }
        }
    }
}
