/*
 * Draws the editor's panels and controls in the style the player chose in ClientUiStyleSettings:
 * TEXTURE cuts sprites and nine-slices out of the editor UI atlas (see DrmUiAtlasLayout) and
 * stretches them over the requested rectangle, DRAWING paints the same controls with flat fills
 * and one-pixel outlines. The drawClient methods follow the client setting, while drawListCard
 * and drawScrollbar take an explicit render profile. Methods that answer a boolean report whether
 * they drew anything; they answer false only for an empty rectangle or a control they cannot
 * show (an unknown arrow), so callers can fall back to their own drawing.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.util.Locale;

import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiAtlasLayout.NineSlice;
import net.lorvifen.cnpcirons.foundation.client.DrmUiAtlasLayout.Sprite;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiExtraction;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiGeometry;
import net.lorvifen.cnpcirons.foundation.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

/** Skinned or drawn editor controls. */
public final class DrmUiSkinRenderer {
    /** The editor UI atlas, DrmUiAtlasLayout.ATLAS_SIZE pixels square. */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("lorvifen_battleworks", "textures/gui/editor_ui.png");

    /**
     * The main panel is cut from the four 13x13 corners: the last column or row of a corner is
     * stretched to make the edges, and the panel background fills the centre.
     */
    private static final NineSlice MAIN_PANEL = new NineSlice(
            DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT,
            columnOf(DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT, DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT.width() - 1),
            DrmUiAtlasLayout.MAIN_CORNER_TOP_RIGHT,
            rowOf(DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT, DrmUiAtlasLayout.MAIN_CORNER_TOP_LEFT.height() - 1),
            DrmUiAtlasLayout.MAIN_CENTER,
            rowOf(DrmUiAtlasLayout.MAIN_CORNER_TOP_RIGHT, DrmUiAtlasLayout.MAIN_CORNER_TOP_RIGHT.height() - 1),
            DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT,
            columnOf(DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT, DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT.width() - 1),
            DrmUiAtlasLayout.MAIN_CORNER_BOTTOM_RIGHT);
    /** Buttons keep 3-pixel caps on every side and stretch the rest. */
    private static final NineSlice BUTTON_DEFAULT = caps(DrmUiAtlasLayout.BUTTON_DEFAULT, 3);
    private static final NineSlice BUTTON_ACTIVE = caps(DrmUiAtlasLayout.BUTTON_ACTIVE, 3);
    private static final NineSlice BUTTON_DISABLED = caps(DrmUiAtlasLayout.BUTTON_DISABLED, 3);

    private static final int WHITE = 0xFFFFFFFF;
    /** Texture tint of a control that is not hovered; hovering shows it untinted, a little lighter. */
    private static final int IDLE_TINT = 0xFFD8D8D8;
    private static final int SELECTED_TINT = 0xFF9DC5FF;
    private static final int DISABLED_TINT = 0x80FFFFFF;

    private static final int BUTTON_FILL = 0xFF20252D;
    private static final int BUTTON_HOVER_FILL = 0xFF2C3440;
    private static final int BUTTON_DISABLED_FILL = 0xFF1A1E24;
    private static final int BUTTON_BORDER = 0xFF334254;
    private static final int BUTTON_HOVER_BORDER = 0xFF5C7A99;
    private static final int BUTTON_DISABLED_BORDER = 0xFF303742;
    private static final int ENTRY_FILL = 0xFF1E2C34;
    private static final int ENTRY_HOVER_FILL = 0xFF293943;
    private static final int ENTRY_SELECTED_FILL = 0xFF2B4E85;
    private static final int ACCENT = 0xFF9DC5FF;
    private static final int CARD_FILL = 0xCC20252D;
    private static final int CARD_HOVER_FILL = 0xFF2C3440;
    private static final int CARD_SELECTED_FILL = 0xEE233D63;
    private static final int CARD_BORDER = 0xFF3A3F4A;
    private static final int CARD_HOVER_BORDER = 0xFF7FAEFF;
    private static final int FIELD_FILL = 0xFF141B25;
    private static final int FIELD_BORDER = 0xFF4B5868;
    private static final int TRACK = 0x66111820;
    private static final int THUMB = 0xFF6FA8FF;
    private static final int THUMB_DRAGGING = 0xFFA7FF70;
    private static final int THUMB_INACTIVE = 0xFF4E5866;
    private static final int SWITCH_ON = 0xFF5D8235;
    private static final int SWITCH_OFF = 0xFF343943;
    private static final int SWITCH_DISABLED = 0xFF2A2E35;
    private static final int SWITCH_BORDER = 0xFF617080;
    private static final int KNOB = 0xFFD8DDE8;
    private static final int KNOB_DISABLED = 0xFF8A919C;
    private static final int CHECKBOX = 0xFF9DCAC3;
    private static final int LABEL_CARD_BORDER = 0xFF6A7689;
    private static final int SLOT_FILL = 0xFF14181E;
    private static final int PREVIEW_FILL = 0xF01A1C22;
    private static final int PREVIEW_BORDER = 0xFF4E515A;
    private static final int SHADOW = 0x66000000;

    private DrmUiSkinRenderer() {}

    /** Icons of the editors' top toolbar. */
    public enum ToolbarIcon {
        BACK(null, null),
        FORWARD(null, null),
        EDITORS(DrmUiAtlasLayout.EDITORS_ICON, DrmUiAtlasLayout.EDITORS_ICON_ACTIVE),
        CREATE_NEW(DrmUiAtlasLayout.CREATE_NEW_ICON, DrmUiAtlasLayout.CREATE_NEW_ICON_ACTIVE),
        LOAD(DrmUiAtlasLayout.LOAD_ICON, DrmUiAtlasLayout.LOAD_ICON_ACTIVE),
        SAVE(DrmUiAtlasLayout.SAVE_ICON, DrmUiAtlasLayout.SAVE_ICON_ACTIVE),
        SAVE_AS(DrmUiAtlasLayout.SAVE_AS_ICON, DrmUiAtlasLayout.SAVE_AS_ICON_ACTIVE),
        RESET(DrmUiAtlasLayout.RESET_ICON, DrmUiAtlasLayout.RESET_ICON_ACTIVE);

        /**
         * Atlas icons; null for the navigation arrows, which use the arrow sprites instead.
         */
        private final Sprite icon;
        private final Sprite hoverIcon;

        ToolbarIcon(Sprite icon, Sprite hoverIcon) {
            this.icon = icon;
            this.hoverIcon = hoverIcon;
        }
    }

    public enum ArrowDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Reads an arrow label: "^" is UP, "v" DOWN, "<" LEFT and ">" RIGHT, ignoring surrounding
     * spaces and case. Any other label gives null, which drawClientArrowButton declines.
     */
    public static ArrowDirection arrowDirection(String label) {
        return switch (label == null ? "" : label.trim().toLowerCase(Locale.ROOT)) {
            case "^", "\u2191", "\u25b2" -> ArrowDirection.UP;
            case "v", "\u2193", "\u25bc" -> ArrowDirection.DOWN;
            case "<", "\u2190", "\u25c0" -> ArrowDirection.LEFT;
            case ">", "\u2192", "\u25b6" -> ArrowDirection.RIGHT;
            default -> null;
        };
    }

    private static UiRenderProfile client() {
        return ClientUiStyleSettings.current().style();
    }

    // ---- panels -------------------------------------------------------------------------------

    public static void drawClientMainPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        panel(graphics, MAIN_PANEL, x, y, width, height, fill, border, false);
    }

    public static void drawClientPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        panel(graphics, DrmUiAtlasLayout.OVERLAY_PANEL, x, y, width, height, fill, border, false);
    }

    public static void drawClientInnerPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        panel(graphics, DrmUiAtlasLayout.INNER_PANEL, x, y, width, height, fill, border, false);
    }

    /**
     * A flyout floats above the editor, so the drawn style adds a two-pixel shadow along its right
     * and bottom edges.
     */
    public static void drawClientFlyoutPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int fill, int border) {
        panel(graphics, DrmUiAtlasLayout.OVERLAY_PANEL, x, y, width, height, fill, border, true);
    }

    /** The texture style stretches the nine-slice; the drawn style fills and outlines the rectangle. */
    private static void panel(GuiGraphicsExtractor graphics, NineSlice slice, int x, int y, int width, int height,
            int fill, int border, boolean shadow) {
        if (width <= 0 || height <= 0) return;
        if (client().texture()) {
            nineSlice(graphics, slice, x, y, width, height, WHITE);
            return;
        }
        if (shadow) {
            graphics.fill(x + 2, y + height, x + width + 2, y + height + 2, SHADOW);
            graphics.fill(x + width, y + 2, x + width + 2, y + height, SHADOW);
        }
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.outline(x, y, width, height, border);
    }

    public static boolean drawClientNpcPreviewPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return false;
        if (client().texture()) {
            nineSlice(graphics, DrmUiAtlasLayout.NPC_PREVIEW, x, y, width, height, WHITE);
        } else {
            graphics.fill(x, y, x + width, y + height, PREVIEW_FILL);
            graphics.outline(x, y, width, height, PREVIEW_BORDER);
        }
        return true;
    }

    /**
     * Frames a hover text box whose background the caller has already filled, so the drawn style
     * adds only the border.
     */
    public static boolean drawClientLabelCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return false;
        if (client().texture()) nineSlice(graphics, DrmUiAtlasLayout.INNER_PANEL, x, y, width, height, WHITE);
        else graphics.outline(x, y, width, height, LABEL_CARD_BORDER);
        return true;
    }

    /** A horizontal rule one pixel high. */
    public static void drawClientDivider(GuiGraphicsExtractor graphics, int x, int y, int width, int color) {
        if (width <= 0) return;
        if (client().texture()) sprite(graphics, DrmUiAtlasLayout.DIVIDER, x, y, width, 1, WHITE, false, false, false);
        else graphics.fill(x, y, x + width, y + 1, color);
    }

    /** A vertical rule one pixel wide; the texture style turns the divider sprite upright. */
    public static void drawClientVerticalDivider(GuiGraphicsExtractor graphics, int x, int y, int height, int color) {
        if (height <= 0) return;
        if (client().texture()) sprite(graphics, DrmUiAtlasLayout.DIVIDER, x, y, 1, height, WHITE, false, false, true);
        else graphics.fill(x, y, x + 1, y + height, color);
    }

    // ---- rows and cards -----------------------------------------------------------------------

    public static boolean drawClientListCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        return drawListCard(graphics, client(), x, y, width, height, selected, hovered);
    }

    /** A null profile follows the client setting. */
    public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height,
            boolean selected, boolean hovered) {
        if (width <= 0 || height <= 0) return false;
        if ((profile == null ? client() : profile).texture()) {
            nineSlice(graphics, DrmUiAtlasLayout.LIST_CARD, x, y, width, height,
                    selected ? SELECTED_TINT : hovered ? WHITE : IDLE_TINT);
            return true;
        }
        graphics.fill(x, y, x + width, y + height, selected ? CARD_SELECTED_FILL : hovered ? CARD_HOVER_FILL : CARD_FILL);
        graphics.outline(x, y, width, height, selected ? ACCENT : hovered ? CARD_HOVER_BORDER : CARD_BORDER);
        return true;
    }

    /** A selectable entry such as a tab or a list row; selected entries use the active skin. */
    public static boolean drawClientEditorEntry(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        if (width <= 0 || height <= 0) return false;
        if (client().texture()) {
            nineSlice(graphics, selected ? DrmUiAtlasLayout.EDITOR_ENTRY_ACTIVE : DrmUiAtlasLayout.EDITOR_ENTRY,
                    x, y, width, height, selected || hovered ? WHITE : IDLE_TINT);
            return true;
        }
        graphics.fill(x, y, x + width, y + height, selected ? ENTRY_SELECTED_FILL : hovered ? ENTRY_HOVER_FILL : ENTRY_FILL);
        if (selected) graphics.outline(x, y, width, height, ACCENT);
        return true;
    }

    /** Tab and list rows look like editor entries, highlighted while active. */
    public static void drawClientRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
        drawClientEditorEntry(graphics, x, y, width, height, active, hovered);
    }

    // ---- controls -----------------------------------------------------------------------------

    public static boolean drawClientButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean hovered) {
        if (width <= 0 || height <= 0) return false;
        if (client().texture()) {
            nineSlice(graphics, !enabled ? BUTTON_DISABLED : hovered ? BUTTON_ACTIVE : BUTTON_DEFAULT, x, y, width, height, WHITE);
            return true;
        }
        graphics.fill(x, y, x + width, y + height, !enabled ? BUTTON_DISABLED_FILL : hovered ? BUTTON_HOVER_FILL : BUTTON_FILL);
        graphics.outline(x, y, width, height, !enabled ? BUTTON_DISABLED_BORDER : hovered ? BUTTON_HOVER_BORDER : BUTTON_BORDER);
        return true;
    }

    /** A plain control face; highlighted draws it as hovered. */
    public static void drawClientControl(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean highlighted) {
        drawClientButton(graphics, x, y, width, height, enabled, enabled && highlighted);
    }

    public static boolean drawClientTextField(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean focused) {
        if (width <= 0 || height <= 0) return false;
        if (client().texture()) {
            nineSlice(graphics, focused ? DrmUiAtlasLayout.TEXT_FIELD_ACTIVE : DrmUiAtlasLayout.TEXT_FIELD_INACTIVE,
                    x, y, width, height, WHITE);
            return true;
        }
        graphics.fill(x, y, x + width, y + height, FIELD_FILL);
        graphics.outline(x, y, width, height, focused ? ACCENT : FIELD_BORDER);
        return true;
    }

    /**
     * The track is at most 16 pixels high and centred in the rectangle; the square knob sits at
     * the right end when on and at the left end when off, 2 pixels inside the track.
     */
    public static boolean drawClientSwitch(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean on, boolean enabled) {
        if (width <= 0 || height <= 0) return false;
        int trackHeight = Math.min(height, 16);
        int trackY = y + (height - trackHeight) / 2;
        int knob = Math.max(1, Math.min(trackHeight - 4, width / 2 - 2));
        int knobX = on ? x + width - 2 - knob : x + 2;
        int knobY = trackY + (trackHeight - knob) / 2;
        if (client().texture()) {
            nineSlice(graphics, enabled ? DrmUiAtlasLayout.SWITCH_FRAME : DrmUiAtlasLayout.SWITCH_FRAME_INACTIVE,
                    x, trackY, width, trackHeight, WHITE);
            nineSlice(graphics, on ? DrmUiAtlasLayout.SWITCH_KNOB_ON : DrmUiAtlasLayout.SWITCH_KNOB_OFF,
                    knobX, knobY, knob, knob, enabled ? WHITE : DISABLED_TINT);
            return true;
        }
        graphics.fill(x, trackY, x + width, trackY + trackHeight, !enabled ? SWITCH_DISABLED : on ? SWITCH_ON : SWITCH_OFF);
        graphics.outline(x, trackY, width, trackHeight, SWITCH_BORDER);
        graphics.fill(knobX, knobY, knobX + knob, knobY + knob, enabled ? KNOB : KNOB_DISABLED);
        return true;
    }

    /** A 12-pixel box centred in the rectangle, smaller when the rectangle is. */
    public static boolean drawClientCheckbox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean checked) {
        int size = Math.min(12, Math.min(width, height));
        if (size <= 0) return false;
        int bx = x + (width - size) / 2;
        int by = y + (height - size) / 2;
        if (client().texture()) {
            sprite(graphics, checked ? DrmUiAtlasLayout.CHECKBOX_ON : DrmUiAtlasLayout.CHECKBOX_OFF, bx, by, size, size, WHITE, false, false, false);
            return true;
        }
        graphics.outline(bx, by, size, size, CHECKBOX);
        if (checked && size > 6) graphics.fill(bx + 3, by + 3, bx + size - 3, by + size - 3, CHECKBOX);
        return true;
    }

    /**
     * An arrow button: the texture style draws the 16-pixel arrow sprite (turned for DOWN and
     * LEFT), the drawn style a button face with a five-row triangle. A null direction draws
     * nothing and answers false.
     */
    public static boolean drawClientArrowButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            ArrowDirection direction, boolean enabled) {
        if (direction == null || width <= 0 || height <= 0) return false;
        if (client().texture()) {
            int size = Math.min(16, Math.min(width, height));
            boolean vertical = direction == ArrowDirection.UP || direction == ArrowDirection.DOWN;
            Sprite arrow = vertical
                    ? enabled ? DrmUiAtlasLayout.ARROW_UP_ACTIVE : DrmUiAtlasLayout.ARROW_UP_INACTIVE
                    : enabled ? DrmUiAtlasLayout.ARROW_RIGHT_ACTIVE : DrmUiAtlasLayout.ARROW_RIGHT_INACTIVE;
            sprite(graphics, arrow, x + (width - size) / 2, y + (height - size) / 2, size, size, WHITE,
                    direction == ArrowDirection.LEFT, direction == ArrowDirection.DOWN, false);
            return true;
        }
        drawClientButton(graphics, x, y, width, height, enabled, false);
        triangle(graphics, x + width / 2, y + height / 2, direction,
                enabled ? DrmUiTextColors.primary() : DrmUiTextColors.secondary());
        return true;
    }

    /** The frame of an item slot scaled to the rectangle; the item itself is drawn by the caller. */
    public static void drawClientScaledItemSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (client().texture()) {
            sprite(graphics, DrmUiAtlasLayout.EDITOR_ITEM_SLOT, x, y, width, height, WHITE, false, false, false);
            return;
        }
        graphics.fill(x, y, x + width, y + height, SLOT_FILL);
        graphics.outline(x, y, width, height, CARD_BORDER);
    }

    public static boolean drawClientScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            int thumbY, int thumbHeight, boolean active, boolean dragging) {
        return drawScrollbar(graphics, client(), x, y, width, height, thumbY, thumbHeight, active, dragging);
    }

    /**
     * Track over the whole rectangle and the thumb clamped inside it; the thumb is highlighted
     * while dragged and greyed out when the bar is not active. A null profile follows the client
     * setting.
     */
    public static boolean drawScrollbar(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height,
            int thumbY, int thumbHeight, boolean active, boolean dragging) {
        if (width <= 0 || height <= 0) return false;
        int top = Math.max(y, Math.min(y + height, thumbY));
        int bottom = Math.max(top, Math.min(y + height, thumbY + Math.max(1, thumbHeight)));
        if ((profile == null ? client() : profile).texture()) {
            sprite(graphics, DrmUiAtlasLayout.SCROLLBAR.track(), x, y, width, height, WHITE, false, false, false);
            if (bottom > top) {
                nineSlice(graphics, active && dragging ? DrmUiAtlasLayout.SCROLLBAR.activeHandle()
                        : DrmUiAtlasLayout.SCROLLBAR.inactiveHandle(), x, top, width, bottom - top, active ? WHITE : DISABLED_TINT);
            }
            return true;
        }
        graphics.fill(x, y, x + width, y + height, TRACK);
        if (bottom > top) graphics.fill(x, top, x + width, bottom, !active ? THUMB_INACTIVE : dragging ? THUMB_DRAGGING : THUMB);
        return true;
    }

    // ---- toolbar ------------------------------------------------------------------------------

    /** Toolbar button that shows its label as hover text. */
    public static void drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
            ToolbarIcon icon, String label, boolean enabled, boolean hovered) {
        drawClientToolbarButton(graphics, font, x, y, width, height, icon, label, enabled, hovered, true);
    }

    /**
     * Draws the button face and its icon. With tooltip set, a hovered enabled button leaves its
     * label as the frame's deferred hover text, placed below the button in screen space so it is
     * drawn over everything else; screens that show their own hover texts pass false.
     */
    public static void drawClientToolbarButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
            ToolbarIcon icon, String label, boolean enabled, boolean hovered, boolean tooltip) {
        if (width <= 0 || height <= 0) return;
        boolean lit = enabled && hovered;
        if (client().texture()) {
            if (lit) graphics.fill(x, y, x + width, y + height, 0x33FFFFFF);
            int tint = enabled ? WHITE : DISABLED_TINT;
            if (icon == null || icon.icon == null) {
                int size = Math.min(16, Math.min(width, height));
                sprite(graphics, enabled ? DrmUiAtlasLayout.ARROW_RIGHT_ACTIVE : DrmUiAtlasLayout.ARROW_RIGHT_INACTIVE,
                        x + (width - size) / 2, y + (height - size) / 2, size, size, WHITE, icon == ToolbarIcon.BACK, false, false);
            } else {
                int size = Math.min(18, Math.min(width, height));
                sprite(graphics, lit ? icon.hoverIcon : icon.icon, x + (width - size) / 2, y + (height - size) / 2,
                        size, size, tint, false, false, false);
            }
        } else {
            drawClientButton(graphics, x, y, width, height, enabled, hovered);
            pictogram(graphics, icon, x + (width - 10) / 2, y + (height - 10) / 2,
                    enabled ? DrmUiTextColors.primary() : DrmUiTextColors.secondary());
        }
        if (tooltip && lit && font != null && label != null && !label.isBlank()
                && graphics instanceof DrmGuiExtraction deferred) {
            int[] screen = GuiPoseScissor.bounds(graphics.pose(), x, y, width, height);
            deferred.battleworks$tooltip(() -> EditorHoverTextUi.drawBelow(graphics, font, label,
                    screen[0], screen[1], screen[2] - screen[0], screen[3] - screen[1],
                    graphics.guiWidth(), graphics.guiHeight()));
        }
    }

    public static void playClientButtonClick(SoundManager manager) {
        DrmUiSounds.playButtonClick(manager);
    }

    // ---- drawing helpers ----------------------------------------------------------------------

    /**
     * Ten-by-ten pixel pictograms for the drawn style, with the top-left corner at x, y.
     */
    private static void pictogram(GuiGraphicsExtractor g, ToolbarIcon icon, int x, int y, int color) {
        if (icon == null) return;
        switch (icon) {
            case BACK -> triangle(g, x + 5, y + 5, ArrowDirection.LEFT, color);
            case FORWARD -> triangle(g, x + 5, y + 5, ArrowDirection.RIGHT, color);
            case EDITORS -> {
                // Four 4x4 tiles with a 2-pixel gap.
                g.fill(x, y, x + 4, y + 4, color);
                g.fill(x + 6, y, x + 10, y + 4, color);
                g.fill(x, y + 6, x + 4, y + 10, color);
                g.fill(x + 6, y + 6, x + 10, y + 10, color);
            }
            case CREATE_NEW -> {
                g.fill(x + 4, y, x + 6, y + 10, color);
                g.fill(x, y + 4, x + 10, y + 6, color);
            }
            case LOAD -> {
                // A folder: a tab on the left above the body.
                g.fill(x, y + 1, x + 4, y + 3, color);
                g.fill(x, y + 3, x + 10, y + 9, color);
            }
            case SAVE -> floppy(g, x, y, 10, color);
            case SAVE_AS -> {
                floppy(g, x, y, 8, color);
                g.fill(x + 8, y + 6, x + 9, y + 10, color);
                g.fill(x + 7, y + 7, x + 10, y + 8, color);
            }
            case RESET -> {
                // A ring open at the top right, with the arrow head at the opening.
                g.fill(x + 1, y + 1, x + 6, y + 2, color);
                g.fill(x + 1, y + 2, x + 2, y + 9, color);
                g.fill(x + 1, y + 8, x + 9, y + 9, color);
                g.fill(x + 8, y + 4, x + 9, y + 9, color);
                g.fill(x + 6, y, x + 7, y + 4, color);
                g.fill(x + 7, y + 1, x + 8, y + 3, color);
            }
        }
    }

    /** A square outline with a shutter at the top and a label strip at the bottom. */
    private static void floppy(GuiGraphicsExtractor g, int x, int y, int size, int color) {
        g.outline(x, y, size, size, color);
        g.fill(x + 2, y + 1, x + size - 3, y + 3, color);
        g.fill(x + 2, y + size - 4, x + size - 2, y + size - 2, color);
    }

    /**
     * A five-row triangle 9 pixels wide centred on cx, cy and pointing in the direction; the rows
     * widen from the tip, one pixel per row on each side.
     */
    private static void triangle(GuiGraphicsExtractor g, int cx, int cy, ArrowDirection direction, int color) {
        for (int row = 0; row <= 4; row++) {
            switch (direction) {
                case UP -> g.fill(cx - row, cy - 2 + row, cx + row + 1, cy - 1 + row, color);
                case DOWN -> g.fill(cx - row, cy + 2 - row, cx + row + 1, cy + 3 - row, color);
                case LEFT -> g.fill(cx - 2 + row, cy - row, cx - 1 + row, cy + row + 1, color);
                case RIGHT -> g.fill(cx + 2 - row, cy - row, cx + 3 - row, cy + row + 1, color);
            }
        }
    }

    /**
     * Draws one atlas sprite stretched over the rectangle and multiplied by color. flipU and
     * flipV mirror it, and upright turns it a quarter so a horizontal sprite fills a vertical
     * rectangle.
     */
    private static void sprite(GuiGraphicsExtractor graphics, Sprite sprite, int x, int y, int width, int height, int color,
            boolean flipU, boolean flipV, boolean upright) {
        if (sprite == null || width <= 0 || height <= 0) return;
        float size = DrmUiAtlasLayout.ATLAS_SIZE;
        float u0 = sprite.x() / size;
        float v0 = sprite.y() / size;
        float u1 = (sprite.x() + sprite.width()) / size;
        float v1 = (sprite.y() + sprite.height()) / size;
        if (flipU) { float swap = u0; u0 = u1; u1 = swap; }
        if (flipV) { float swap = v0; v0 = v1; v1 = swap; }
        float left = x;
        float top = y;
        float right = x + width;
        float bottom = y + height;
        // Corners run top-left, bottom-left, bottom-right, top-right; turned upright, the sprite's
        // left edge runs down the rectangle's left side.
        float[] vertices = upright
                ? new float[] {left, top, u0, v1, left, bottom, u1, v1, right, bottom, u1, v0, right, top, u0, v0}
                : new float[] {left, top, u0, v0, left, bottom, u0, v1, right, bottom, u1, v1, right, top, u1, v0};
        DrmGuiGeometry.quad(graphics, TEXTURE, graphics.pose(), vertices, color);
    }

    /**
     * Corners keep their size, edges stretch along one axis and the centre along both. A
     * rectangle smaller than its corners splits the space between the two sides.
     */
    private static void nineSlice(GuiGraphicsExtractor graphics, NineSlice slice, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) return;
        int left = slice.topLeft().width();
        int right = slice.topRight().width();
        int top = slice.topLeft().height();
        int bottom = slice.bottomLeft().height();
        if (left + right > width) { left = width / 2; right = width - left; }
        if (top + bottom > height) { top = height / 2; bottom = height - top; }
        int centerWidth = width - left - right;
        int centerHeight = height - top - bottom;
        int middleX = x + left;
        int rightX = x + width - right;
        int middleY = y + top;
        int bottomY = y + height - bottom;
        sprite(graphics, slice.topLeft(), x, y, left, top, color, false, false, false);
        sprite(graphics, slice.top(), middleX, y, centerWidth, top, color, false, false, false);
        sprite(graphics, slice.topRight(), rightX, y, right, top, color, false, false, false);
        sprite(graphics, slice.left(), x, middleY, left, centerHeight, color, false, false, false);
        sprite(graphics, slice.center(), middleX, middleY, centerWidth, centerHeight, color, false, false, false);
        sprite(graphics, slice.right(), rightX, middleY, right, centerHeight, color, false, false, false);
        sprite(graphics, slice.bottomLeft(), x, bottomY, left, bottom, color, false, false, false);
        sprite(graphics, slice.bottom(), middleX, bottomY, centerWidth, bottom, color, false, false, false);
        sprite(graphics, slice.bottomRight(), rightX, bottomY, right, bottom, color, false, false, false);
    }

    private static NineSlice caps(Sprite sprite, int cap) {
        return DrmUiAtlasLayout.contiguousNineSlice(sprite.x(), sprite.y(), sprite.width(), sprite.height(), cap, cap);
    }

    /** One pixel column of the sprite, full height. */
    private static Sprite columnOf(Sprite sprite, int column) {
        return new Sprite(sprite.x() + column, sprite.y(), 1, sprite.height());
    }

    /** One pixel row of the sprite, full width. */
    private static Sprite rowOf(Sprite sprite, int row) {
        return new Sprite(sprite.x(), sprite.y() + row, sprite.width(), 1);
    }
}
