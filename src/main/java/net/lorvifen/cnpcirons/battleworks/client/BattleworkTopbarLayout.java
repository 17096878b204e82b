/*
 * Fixed pixel positions for the editor's top icon row and for the divider drawn beneath it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Stable icon columns plus the editor-wide divider below them. */
final class BattleworkTopbarLayout {
    static final int Y = 16;
    static final int ICON_SIZE = 20;
    static final int ICON_GAP = 6;

    /**
     * Icon columns step by ICON_SIZE + ICON_GAP (26) from 16; ACTION_X sits 4 pixels further than
     * that step would put it.
     */
    static final int BACK_X = 16;
    static final int FORWARD_X = 42;
    static final int EDITORS_X = 68;
    static final int CREATE_NEW_X = 94;
    static final int LOAD_X = 120;
    static final int SAVE_X = 146;
    static final int SAVE_AS_X = 172;
    static final int RESET_X = 198;
    static final int ACTION_X = 228;

    /** Vertical position of the divider under the icon row. */
    static final int DIVIDER_Y = 44;
    private BattleworkTopbarLayout() {
    }

    static void drawDivider(GuiGraphicsExtractor graphics, int width) {
        int x = BACK_X;
        // The divider starts at BACK_X and leaves the same margin on the right, so width 300 gives
        // a 268-pixel line; it is never narrower than 1.
        DrmUiSkinRenderer.drawClientDivider(graphics, x, DIVIDER_Y, Math.max(1, width - x * 2), 0xFF3A3F4A);
    }
}
