/*
 * Text drawing and mouse cursor placement for multi-line editor text boxes that draw no frame of
 * their own (the Battleworks command box is found by name and calls these static methods). The
 * box's own content rendering draws the wrapped text, the selection and the cursor, so text and
 * clicks always agree with the box's line layout. While the box is empty and unfocused, a
 * placeholder and optional hint lines are drawn in the secondary text colour. Cursor placement
 * goes through the box's click handling, with shift held to extend the selection.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.lorvifen.cnpcirons.foundation.client.compat.MultiLineEditBox;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Renderer for unframed multi-line editor text. */
public final class EditorRichTextFieldRenderer {
    /** Distance of the first line from the box's top-left corner, as the box lays out its text. */
    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 10;
    /** Left mouse button in the platform's numbering, the one DrmInput maps legacy button 0 to. */
    private static final int LEFT_BUTTON = 1;
    private static final int SHIFT = 1;
    /**
     * The box's content renderer (text, selection and cursor without background), a protected
     * method of the compat box.
     */
    private static final Method CONTENTS = contents();

    private EditorRichTextFieldRenderer() {}

    private static Method contents() {
        try {
            Method method = ReflectionAccess.getDeclaredMethod(MultiLineEditBox.class, "renderContents",
                    GuiGraphicsExtractor.class, int.class, int.class, float.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException unavailable) {
            throw new IllegalStateException("Editor text box content renderer is unavailable", unavailable);
        }
    }

    /**
     * Draws the box's text; placeholder and hints appear only while it is empty and unfocused,
     * the hints one per line below the placeholder.
     */
    public static void renderText(GuiGraphicsExtractor graphics, Font font, MultiLineEditBox box, String placeholder, List<?> hints) {
        if (graphics == null || font == null || box == null) return;
        try {
            CONTENTS.invoke(box, graphics, box.getX(), box.getY(), 0.0F);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Editor text rendering failed", failure);
        }
        if (!box.getValue().isEmpty() || box.isFocused()) return;
        int x = box.getX() + PADDING;
        int y = box.getY() + PADDING;
        int color = DrmTextColor.legacy(DrmUiTextColors.secondary());
        if (placeholder != null && !placeholder.isBlank()) {
            graphics.text(font, placeholder, x, y, color, false);
            y += LINE_HEIGHT;
        }
        if (hints == null) return;
        for (Object hint : hints) {
            if (hint == null) continue;
            graphics.text(font, String.valueOf(hint), x, y, color, false);
            y += LINE_HEIGHT;
        }
    }

    /** Moves the cursor to the character under the point and drops the selection. */
    public static void placeCursorAt(MultiLineEditBox box, Font font, String placeholder, List<?> hints, double x, double y) {
        if (box != null) box.onClick(new MouseButtonEvent(x, y, new MouseButtonInfo(LEFT_BUTTON, 0)), false);
    }

    /** Moves the cursor to the character under the point, keeping the selection anchor. */
    public static void extendSelectionTo(MultiLineEditBox box, Font font, String placeholder, List<?> hints, double x, double y) {
        if (box != null) box.onClick(new MouseButtonEvent(x, y, new MouseButtonInfo(LEFT_BUTTON, SHIFT)), false);
    }
}
