/*
 * Fixed positions of the standalone editors' top toolbar row and of the divider drawn beneath it.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Toolbar row geometry shared by the standalone editor screens. */
public final class EditorTopbarLayout {
    /** Left edge of the first toolbar button; the divider keeps the same margin on both sides. */
    public static final int LEFT = 16;
    /** Vertical position of the divider under the 20-pixel toolbar row at y 16. */
    public static final int DIVIDER_Y = 44;
    public static final int DIVIDER_COLOR = 0xFF3A3F4A;

    private EditorTopbarLayout() {}

    /** A width of 300 gives a 268-pixel rule from x 16; it is never narrower than 1. */
    public static void drawDivider(GuiGraphicsExtractor graphics, int width) {
        DrmUiSkinRenderer.drawClientDivider(graphics, LEFT, DIVIDER_Y, Math.max(1, width - LEFT * 2), DIVIDER_COLOR);
    }
}
