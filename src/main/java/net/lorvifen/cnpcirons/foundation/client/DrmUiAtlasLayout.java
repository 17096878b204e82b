/*
 * Maps named editor UI elements to pixel rectangles in a texture atlas, as plain sprites,
 * nine-slice sets and a scrollbar skin. Some nine-slices are spelled out sprite by sprite, and
 * others come from helpers. contiguousNineSlice splits a block into equal caps around a center.
 * separatedNineSlice lays three columns and three rows out from an origin, with optional gap
 * pixels between them. separatedNineSliceWithin derives the center size from inclusive AtlasBounds
 * and rejects slicing that does not fill them. Every value is a static final built once at class
 * initialization in declaration order, and several names are aliases of one instance.
 */
package net.lorvifen.cnpcirons.foundation.client;

/**
 * Semantic atlas map for the Game Editor UI texture.
 */
final class DrmUiAtlasLayout {
    static final int ATLAS_SIZE = 256;

    /**
     * The four 13x13 corners tile a 26x26 block starting at (6,6), with the right and bottom ones
     * offset by exactly 13.
     */
    static final Sprite MAIN_CORNER_TOP_LEFT = new Sprite(6, 6, 13, 13);
    static final Sprite MAIN_CORNER_TOP_RIGHT = new Sprite(19, 6, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_LEFT = new Sprite(6, 19, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_RIGHT = new Sprite(19, 19, 13, 13);
    static final Sprite PANEL_BACKGROUND = new Sprite(1, 40, 19, 19);
    /**
     * MAIN_CENTER is the same Sprite instance as PANEL_BACKGROUND, so moving the panel background
     * on the atlas moves this too.
     */
    static final Sprite MAIN_CENTER = PANEL_BACKGROUND;
    static final Sprite MAIN_RIGHT_EDGE = new Sprite(38, 1, 3, 90);
    static final Sprite DIVIDER = new Sprite(1, 38, 36, 1);
    /**
     * Example: width 19 minus two 1-pixel caps gives a 17-pixel center, so the center column
     * starts at x=2 and the right cap at x=19, the block's last column.
     */
    static final NineSlice OVERLAY_PANEL = contiguousNineSlice(1, 60, 19, 19, 1, 1);
    /**
     * Must stay below OVERLAY_PANEL, because a static initializer that reads a field declared
     * later gets null.
     */
    static final NineSlice INNER_PANEL = OVERLAY_PANEL;
    /**
     * Each slice is given directly rather than derived, so nothing here checks that the widths in
     * one column or the heights in one row agree.
     */
    static final NineSlice LIST_CARD = new NineSlice(
            new Sprite(1, 80, 4, 4),
            new Sprite(5, 80, 13, 4),
            new Sprite(18, 80, 4, 4),
            new Sprite(1, 84, 4, 8),
            new Sprite(5, 84, 13, 8),
            new Sprite(18, 84, 4, 8),
            new Sprite(1, 92, 4, 4),
            new Sprite(5, 92, 13, 4),
            new Sprite(18, 92, 4, 4)
    );
    /**
     * Corners are inclusive pixel coordinates; the constructor rejects inverted ranges but allows
     * a single-pixel span.
     */
    record AtlasBounds(int minX, int minY, int maxX, int maxY) {
        AtlasBounds {
            if (maxX < minX || maxY < minY) {
                throw new IllegalArgumentException("Invalid atlas bounds");
            }
        }

        /**
         * Inclusive span, so bounds from x=1 to x=21 are 21 pixels wide.
         */
        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }
    }

    /**
     * These bounds are declared above the nine-slices built from them; if they came later,
     * initialization would call width() on null.
     */
    static final AtlasBounds EDITOR_ENTRY_BOUNDS = new AtlasBounds(1, 97, 21, 121);
    static final AtlasBounds EDITOR_ENTRY_ACTIVE_BOUNDS = new AtlasBounds(1, 123, 21, 148);
    /**
     * Bounds are 21x25, so the center is 21-7-7 = 7 wide and 25-4-3 = 18 tall, and the right
     * column starts at x=15, ending on maxX 21.
     */
    static final NineSlice EDITOR_ENTRY = separatedNineSliceWithin(
            EDITOR_ENTRY_BOUNDS, 7, 7, 4, 3, 0, 0, null
    );
    static final NineSlice EDITOR_ENTRY_ACTIVE = separatedNineSliceWithin(
            EDITOR_ENTRY_ACTIVE_BOUNDS, 7, 7, 4, 4, 0, 0, null
    );
    static final AtlasBounds NPC_PREVIEW_BOUNDS = new AtlasBounds(1, 169, 14, 182);
    /**
     * A gap of 1 skips one pixel between slices: the center is 14-4-4-2 = 4 wide, starting at x=6,
     * and the right column starts at 6+4+1 = 11, ending at 14.
     */
    static final NineSlice NPC_PREVIEW = separatedNineSliceWithin(
            NPC_PREVIEW_BOUNDS, 4, 4, 4, 4, 1, 1, null
    );
    /**
     * ICON_FIELD reuses the NPC preview bounds and nine-slice instances as they are.
     */
    static final AtlasBounds ICON_FIELD_BOUNDS = NPC_PREVIEW_BOUNDS;
    static final NineSlice ICON_FIELD = NPC_PREVIEW;

    static final Sprite BUTTON_DISABLED = new Sprite(42, 1, 200, 18);
    static final Sprite BUTTON_DEFAULT = new Sprite(42, 20, 200, 18);
    static final Sprite BUTTON_ACTIVE = new Sprite(42, 39, 200, 18);
    /**
     * The handle is 3+7+3 = 13 pixels wide and 4+17+3 = 24 tall; the inactive copy has the same
     * layout 25 rows lower.
     */
    static final NineSlice SCROLLBAR_HANDLE_ACTIVE = separatedNineSlice(
            56, 59, 3, 7, 3, 4, 17, 3, 0, 0, null
    );
    static final NineSlice SCROLLBAR_HANDLE_INACTIVE = separatedNineSlice(
            56, 84, 3, 7, 3, 4, 17, 3, 0, 0, null
    );
    /**
     * Refers to both handle nine-slices, so it has to stay below their declarations.
     */
    static final ScrollbarSkin SCROLLBAR = new ScrollbarSkin(
            new Sprite(42, 58, 13, 9),
            new Sprite(43, 68, 11, 45),
            new Sprite(42, 114, 13, 9),
            SCROLLBAR_HANDLE_ACTIVE,
            SCROLLBAR_HANDLE_INACTIVE
    );
    /**
     * The field frame is 4+66+4 = 74 by 4+9+4 = 17 pixels; the inactive variant sits 18 rows
     * lower.
     */
    static final NineSlice TEXT_FIELD_ACTIVE = separatedNineSlice(
            70, 59, 4, 66, 4, 4, 9, 4, 0, 0, null
    );
    static final NineSlice TEXT_FIELD_INACTIVE = separatedNineSlice(
            70, 77, 4, 66, 4, 4, 9, 4, 0, 0, null
    );

    static final NineSlice SWITCH_FRAME = separatedNineSlice(
            145, 59, 4, 31, 4, 4, 7, 4, 0, 0, null
    );
    static final NineSlice SWITCH_FRAME_INACTIVE = separatedNineSlice(
            145, 75, 4, 31, 4, 4, 7, 4, 0, 0, null
    );
    static final NineSlice SWITCH_KNOB_ON = separatedNineSlice(
            185, 59, 3, 5, 3, 3, 5, 3, 0, 0, null
    );
    static final NineSlice SWITCH_KNOB_OFF = separatedNineSlice(
            197, 59, 3, 5, 3, 3, 5, 3, 0, 0, null
    );
    static final Sprite ARROW_UP_ACTIVE = new Sprite(42, 123, 16, 16);
    static final Sprite ARROW_RIGHT_ACTIVE = new Sprite(59, 123, 16, 16);
    static final Sprite ARROW_UP_INACTIVE = new Sprite(76, 123, 16, 16);
    static final Sprite ARROW_RIGHT_INACTIVE = new Sprite(93, 123, 16, 16);
    static final Sprite ROW_CLOSE_ACTIVE = new Sprite(137, 122, 17, 17);
    static final Sprite ROW_CLOSE_INACTIVE = new Sprite(154, 122, 17, 17);

    static final Sprite LOCKED = new Sprite(42, 140, 20, 20);
    static final Sprite UNLOCKED = new Sprite(63, 140, 20, 20);
    static final Sprite EDITOR_ITEM_SLOT = new Sprite(1, 150, 18, 18);
    static final Sprite CHECKBOX_OFF = new Sprite(111, 124, 12, 12);
    static final Sprite CHECKBOX_ON = new Sprite(124, 124, 12, 12);

    static final Sprite SAVE_AS_ICON = new Sprite(42, 161, 18, 18);
    static final Sprite SAVE_ICON = new Sprite(61, 161, 18, 18);
    static final Sprite LOAD_ICON = new Sprite(80, 161, 18, 18);
    static final Sprite CREATE_NEW_ICON = new Sprite(99, 161, 18, 18);
    static final Sprite HELP_ICON = new Sprite(118, 161, 18, 18);
    static final Sprite EDITORS_ICON = new Sprite(137, 161, 18, 18);
    static final Sprite RESET_ICON = new Sprite(156, 161, 18, 18);
    static final Sprite CLONE_ICON = new Sprite(175, 161, 18, 18);
    static final Sprite DELETE_ICON = new Sprite(194, 161, 18, 18);
    static final Sprite APPLY_UI_ICON = new Sprite(213, 161, 18, 18);

    static final Sprite SAVE_AS_ICON_ACTIVE = new Sprite(42, 180, 18, 18);
    static final Sprite SAVE_ICON_ACTIVE = new Sprite(61, 180, 18, 18);
    static final Sprite LOAD_ICON_ACTIVE = new Sprite(80, 180, 18, 18);
    static final Sprite CREATE_NEW_ICON_ACTIVE = new Sprite(99, 180, 18, 18);
    static final Sprite HELP_ICON_ACTIVE = new Sprite(118, 180, 18, 18);
    static final Sprite EDITORS_ICON_ACTIVE = new Sprite(137, 180, 18, 18);
    static final Sprite RESET_ICON_ACTIVE = new Sprite(156, 180, 18, 18);
    static final Sprite CLONE_ICON_ACTIVE = new Sprite(175, 180, 18, 18);
    static final Sprite DELETE_ICON_ACTIVE = new Sprite(194, 180, 18, 18);
    static final Sprite APPLY_UI_ICON_ACTIVE = new Sprite(213, 180, 18, 18);

    private DrmUiAtlasLayout() {
    }

    /**
     * Top-left corner plus size in atlas pixels, unlike AtlasBounds, which stores both corners.
     */
    record Sprite(int x, int y, int width, int height) {
    }

    record ScrollbarSkin(
            Sprite upButton,
            Sprite track,
            Sprite downButton,
            NineSlice activeHandle,
            NineSlice inactiveHandle
    ) {
    }

    /**
     * Components run row by row from the top, left to right within each row.
     */
    record NineSlice(
            Sprite topLeft,
            Sprite top,
            Sprite topRight,
            Sprite left,
            Sprite center,
            Sprite right,
            Sprite bottomLeft,
            Sprite bottom,
            Sprite bottomRight
    ) {
    }

    /**
     * Caps are equal on opposite sides; Math.max keeps the center at least one pixel even when the
     * caps use the whole block, for example width 2 with cap 1.
     */
    static NineSlice contiguousNineSlice(
            int x,
            int y,
            int width,
            int height,
            int horizontalCap,
            int verticalCap
    ) {
        int centerWidth = Math.max(1, width - horizontalCap * 2);
        int centerHeight = Math.max(1, height - verticalCap * 2);
        return separatedNineSlice(
                x,
                y,
                horizontalCap,
                centerWidth,
                horizontalCap,
                verticalCap,
                centerHeight,
                verticalCap,
                0,
                0,
                null
        );
    }

    /**
     * Column x positions come from adding the left width, the gap, the center width and the gap
     * again; rows work the same way, so a gap leaves unused pixels on both sides of the center.
     */
    private static NineSlice separatedNineSlice(
            int x,
            int y,
            int leftWidth,
            int centerWidth,
            int rightWidth,
            int topHeight,
            int centerHeight,
            int bottomHeight,
            int horizontalGap,
            int verticalGap,
            Sprite centerOverride
    ) {
        int centerX = x + leftWidth + horizontalGap;
        int rightX = centerX + centerWidth + horizontalGap;
        int centerY = y + topHeight + verticalGap;
        int bottomY = centerY + centerHeight + verticalGap;
        // An override replaces only the center sprite; the eight border sprites keep their derived
        // positions.
        Sprite center = centerOverride == null ? new Sprite(centerX, centerY, centerWidth, centerHeight) : centerOverride;
        return new NineSlice(
                new Sprite(x, y, leftWidth, topHeight),
                new Sprite(centerX, y, centerWidth, topHeight),
                new Sprite(rightX, y, rightWidth, topHeight),
                new Sprite(x, centerY, leftWidth, centerHeight),
                center,
                new Sprite(rightX, centerY, rightWidth, centerHeight),
                new Sprite(x, bottomY, leftWidth, bottomHeight),
                new Sprite(centerX, bottomY, centerWidth, bottomHeight),
                new Sprite(rightX, bottomY, rightWidth, bottomHeight)
        );
    }

    /**
     * Only border sizes and gaps are supplied, and the center fills whatever remains of the
     * inclusive bounds.
     */
    private static NineSlice separatedNineSliceWithin(
            AtlasBounds bounds,
            int leftWidth,
            int rightWidth,
            int topHeight,
            int bottomHeight,
            int horizontalGap,
            int verticalGap,
            Sprite centerOverride
    ) {
        int centerWidth = bounds.width() - leftWidth - rightWidth - horizontalGap * 2;
        int centerHeight = bounds.height() - topHeight - bottomHeight - verticalGap * 2;
        // Borders and gaps that leave no center throw; since this runs in static initializers, the
        // class then fails to initialize.
        if (centerWidth <= 0 || centerHeight <= 0) {
            throw new IllegalArgumentException("Invalid separated nine-slice bounds: " + bounds);
        }
        NineSlice result = separatedNineSlice(
                bounds.minX(),
                bounds.minY(),
                leftWidth,
                centerWidth,
                rightWidth,
                topHeight,
                centerHeight,
                bottomHeight,
                horizontalGap,
                verticalGap,
                centerOverride
        );
        // Checks that the last pixel of the right column and of the bottom row land exactly on
        // maxX and maxY.
        if (result.topRight().x() + result.topRight().width() - 1 != bounds.maxX()
                || result.bottomRight().y() + result.bottomRight().height() - 1 != bounds.maxY()) {
            throw new IllegalArgumentException("Nine-slice does not consume its authored bounds: " + bounds);
        }
        return result;
    }
}
