/*
 * Modal flyouts of the editors: the dimming pass that puts a flyout above the screen (begin and
 * end, or renderModal around a background and a panel), the flyout and inner panel frames, the
 * fixed geometry of the JSON load and save-as dialogs, and the row scrollbar of the load list.
 * Layout records carry absolute editor coordinates; screens draw and hit-test the same rectangles.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Flyout panels, dialog layouts and the load list scrollbar. */
public final class EditorFlyoutUi {
    /** Inner margin of the JSON dialogs; the save-as action is right-aligned to it. */
    public static final int PADDING = 18;
    public static final int BUTTON_HEIGHT = 20;
    public static final int FOOTER_BUTTON_WIDTH = 80;
    public static final int FOOTER_BUTTON_GAP = 6;

    private static final int DIM = 0x99000000;
    private static final int PANEL_FILL = 0xFF171B22;
    private static final int PANEL_BORDER = 0xFF617080;
    private static final int INNER_FILL = 0xD0161C24;
    private static final int INNER_BORDER = 0xFF3A3F4A;

    private EditorFlyoutUi() {}

    /**
     * Everything of the load dialog: the panel, the title, an extension strip under it (path
     * controls or context), the search field, the list, and the footer buttons on one row (a
     * destructive action at the left, primary and cancel at the right).
     */
    public record LoadLayout(
            int x, int y, int width, int height,
            int titleX, int titleY,
            int extensionX, int extensionY, int extensionWidth, int extensionHeight,
            int searchX, int searchY, int searchWidth, int searchHeight,
            int listX, int listY, int listWidth, int listHeight,
            int destructiveX, int primaryX, int cancelX, int footerY,
            int destructiveWidth, int primaryWidth, int cancelWidth, int buttonHeight) {
    }

    /**
     * The save-as dialog: title, a name label over the path field, a storage label over the
     * storage path, and primary and cancel buttons at the bottom right.
     */
    public record SaveAsLayout(
            int x, int y, int width, int height,
            int titleX, int titleY,
            int nameLabelX, int nameLabelY, int nameX, int nameY, int nameWidth,
            int pathLabelX, int pathLabelY, int pathX, int pathY, int pathWidth,
            int primaryX, int primaryWidth, int cancelX, int cancelWidth,
            int footerY, int buttonHeight) {
    }

    /**
     * A vertical scrollbar: track, thumb and whether there is anything to scroll.
     */
    public record Scrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        /** A visible bar takes clicks 2 pixels either side of its track. */
        public boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x - 2 && mouseX < x + width + 2 && mouseY >= y && mouseY < y + height;
        }

        /**
         * Pointer offset from the thumb top to keep while dragging: the real offset on the thumb,
         * half the thumb elsewhere, so a click on the track centres the thumb there.
         */
        public int grabOffset(double mouseY) {
            return mouseY >= thumbY && mouseY < thumbY + thumbHeight ? (int) mouseY - thumbY : thumbHeight / 2;
        }
    }

    /** Dims the screen drawn so far and starts a new layer for the flyout. */
    public static void begin(GuiGraphicsExtractor graphics, int width, int height) {
        graphics.nextStratum();
        graphics.fill(0, 0, width, height, DIM);
        graphics.nextStratum();
    }

    /** Closes the flyout layer, so anything drawn afterwards lies above it. */
    public static void end(GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
    }

    /** Draws the background, dims it and draws the panel above; end runs even if the panel throws. */
    public static void renderModal(GuiGraphicsExtractor graphics, int width, int height, Runnable background, Runnable panel) {
        if (background != null) background.run();
        begin(graphics, width, height);
        try {
            if (panel != null) panel.run();
        } finally {
            end(graphics);
        }
    }

    public static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientFlyoutPanel(graphics, x, y, width, height, PANEL_FILL, PANEL_BORDER);
    }

    public static void drawInnerPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientInnerPanel(graphics, x, y, width, height, INNER_FILL, INNER_BORDER);
    }

    /**
     * At most 640x420 and 24 pixels inside each edge of the editor, centred. On the 960x540
     * canvas the panel spans (160, 60) to (800, 480): title at y 78, extension strip at 100,
     * search at 126, the list from 152 to 434 and the footer row at 442.
     */
    public static LoadLayout jsonLoadLayout(int editorWidth, int editorHeight) {
        int width = Math.min(640, editorWidth - 48);
        int height = Math.min(420, editorHeight - 48);
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int inner = width - PADDING * 2;
        int left = x + PADDING;
        int footerY = y + height - PADDING - BUTTON_HEIGHT;
        int listY = y + 92;
        int cancelX = x + width - PADDING - FOOTER_BUTTON_WIDTH;
        int primaryX = cancelX - FOOTER_BUTTON_GAP - FOOTER_BUTTON_WIDTH;
        return new LoadLayout(x, y, width, height,
                left, y + PADDING,
                left, y + 40, inner, BUTTON_HEIGHT,
                left, y + 66, inner, BUTTON_HEIGHT,
                left, listY, inner, Math.max(24, footerY - 8 - listY),
                left, primaryX, cancelX, footerY,
                FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_WIDTH, FOOTER_BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * At most 520 wide and 200 high, centred. The name field row leaves 24 pixels below it for a
     * warning line; the primary button is 100 wide, 6 pixels left of the 80-wide cancel button.
     */
    public static SaveAsLayout jsonSaveAsLayout(int editorWidth, int editorHeight) {
        int width = Math.min(520, editorWidth - 48);
        int height = Math.min(200, editorHeight - 48);
        int x = (editorWidth - width) / 2;
        int y = (editorHeight - height) / 2;
        int inner = width - PADDING * 2;
        int left = x + PADDING;
        int cancelX = x + width - PADDING - FOOTER_BUTTON_WIDTH;
        int primaryWidth = 100;
        return new SaveAsLayout(x, y, width, height,
                left, y + PADDING,
                left, y + 46, left, y + 58, inner,
                left, y + 104, left, y + 118, inner,
                cancelX - FOOTER_BUTTON_GAP - primaryWidth, primaryWidth, cancelX, FOOTER_BUTTON_WIDTH,
                y + height - PADDING - BUTTON_HEIGHT, BUTTON_HEIGHT);
    }

    /**
     * The load list's bar, scrolled in whole rows: a 4-pixel track 8 pixels in from the list's
     * right edge and 4 pixels in from its top and bottom. The thumb shows the visible share of the
     * rows, at least 12 pixels; for a 200-pixel track with 8 of 40 rows visible it is 40 high and
     * scroll 16 of 32 puts it 80 pixels down.
     */
    public static Scrollbar loadScrollbar(LoadLayout layout, int total, int visibleRows, int scroll) {
        int x = layout.listX() + layout.listWidth() - 8;
        int y = layout.listY() + 4;
        int height = Math.max(1, layout.listHeight() - 8);
        int maxScroll = Math.max(0, total - Math.max(1, visibleRows));
        int thumb = Math.min(height, Math.max(12, height * Math.max(1, visibleRows) / Math.max(1, total)));
        int clamped = Math.max(0, Math.min(maxScroll, scroll));
        int thumbY = y + (height - thumb) * clamped / Math.max(1, maxScroll);
        return new Scrollbar(x, y, 4, height, thumbY, thumb, maxScroll > 0);
    }

    public static void drawLoadScrollbar(GuiGraphicsExtractor graphics, LoadLayout layout, int total, int visibleRows, int scroll,
            boolean dragging) {
        Scrollbar bar = loadScrollbar(layout, total, visibleRows, scroll);
        if (bar.visible()) {
            DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(),
                    bar.thumbHeight(), true, dragging);
        }
    }

    /**
     * The row scroll that puts the thumb top at the pointer less the grab offset, rounded and
     * kept within 0 and the last full page.
     */
    public static int loadScrollFromMouse(LoadLayout layout, int total, int visibleRows, double mouseY, int grabOffset) {
        Scrollbar bar = loadScrollbar(layout, total, visibleRows, 0);
        int maxScroll = Math.max(0, total - Math.max(1, visibleRows));
        int travel = Math.max(1, bar.height() - bar.thumbHeight());
        int scroll = (int) Math.round((mouseY - bar.y() - grabOffset) * maxScroll / travel);
        return Math.max(0, Math.min(maxScroll, scroll));
    }
}
