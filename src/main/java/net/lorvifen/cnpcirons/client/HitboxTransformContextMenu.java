/*
 * Keeps the open state and on-screen position of a small popup that shows every
 * HitboxTransformAction as a fixed-height row, and maps mouse positions to those rows. open clamps
 * the popup inside the screen. contains and actionAt only report hits while it is open. render
 * draws the rows and highlights the one whose mode matches the active mode. Drawing and hit
 * testing both follow the order of HitboxTransformAction.values(), so a row and its action always
 * match.
 */
package net.lorvifen.cnpcirons.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class HitboxTransformContextMenu {
    private static final int WIDTH = 112;
    private static final int ROW_HEIGHT = 22;
    private static final int PADDING = 5;
    private boolean open;
    private int x;
    private int y;

    void open(int requestedX, int requestedY, int screenWidth, int screenHeight) {
        int height = height();
        // Keeps a 4-pixel margin from the screen edges. For example, a 300-pixel-wide screen
        // allows x from 4 to 184. On a screen narrower than WIDTH plus 8, the upper bound drops to
        // 4 and the menu pins to the left edge rather than clamp getting an inverted range.
        x = clamp(requestedX, 4, Math.max(4, screenWidth - WIDTH - 4));
        y = clamp(requestedY, 4, Math.max(4, screenHeight - height - 4));
        open = true;
    }

    void close() {
        open = false;
    }

    boolean isOpen() {
        return open;
    }

    boolean contains(double mouseX, double mouseY) {
        return open && mouseX >= x && mouseX <= x + WIDTH && mouseY >= y && mouseY <= y + height();
    }

    HitboxTransformAction actionAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return null;
        }
        // Row index counted from below the top padding. For example, y=100 and mouseY=130 gives
        // (130-100-5)/22, which truncates to 1. The cast truncates toward zero, so the top padding
        // counts as row 0. The bottom padding gives an index equal to the action count, which
        // returns null.
        int index = (int) ((mouseY - y - PADDING) / ROW_HEIGHT);
        HitboxTransformAction[] actions = HitboxTransformAction.values();
        return index >= 0 && index < actions.length ? actions[index] : null;
    }

    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, HitboxTransformMode activeMode) {
        if (!open) {
            return;
        }
        int height = height();
        graphics.fill(x, y, x + WIDTH, y + height, 0xF0101822);
        graphics.outline(x, y, WIDTH, height, 0xFF6FA8FF);
        int rowY = y + PADDING;
        for (HitboxTransformAction action : HitboxTransformAction.values()) {
            // Actions whose mode is null are never drawn as active.
            boolean active = action.mode() != null && action.mode() == activeMode;
            boolean hovered = mouseX >= x + PADDING && mouseX <= x + WIDTH - PADDING
                    && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 2;
            // Active colouring wins over hover. Rows are drawn 2 pixels shorter than ROW_HEIGHT to
            // leave a gap. Hover uses these inset row bounds, not the full-menu bounds used by
            // actionAt.
            int fill = active ? 0xFF29486D : hovered ? 0xFF243244 : 0xFF18212B;
            int border = active ? 0xFF9DC5FF : 0xFF3A4558;
            graphics.fill(x + PADDING, rowY, x + WIDTH - PADDING, rowY + ROW_HEIGHT - 2, fill);
            graphics.outline(x + PADDING, rowY, WIDTH - PADDING * 2, ROW_HEIGHT - 2, border);
            String label = I18n.get(action.translationKey());
            // Centres the label in the row but keeps at least 6 pixels of left inset, so a label
            // wider than the row starts 6 pixels in and runs past the right edge.
            int textX = x + PADDING + Math.max(6, (WIDTH - PADDING * 2 - font.width(label)) / 2);
            graphics.text(font, label, textX, rowY + 6, 0xFFE8ECF5, false);
            rowY += ROW_HEIGHT;
        }
    }

    /**
     * One row per action plus padding above and below: with n actions this is 10 + 22n pixels.
     */
    private int height() {
        return PADDING * 2 + HitboxTransformAction.values().length * ROW_HEIGHT;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
