/*
 * A single-line text field in the editor skin. It always draws its own frame through
 * DrmUiSkinRenderer instead of the platform border, and shows its text inset 4 pixels from the
 * left and vertically centred, the way the platform draws a bordered field. The platform box is
 * therefore kept unbordered, and while it draws its text or places the cursor for a click the
 * widget is moved to that inner text position for the duration of the call. The short setters
 * limit, value, responder and placeholder name the platform ones.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.util.function.Consumer;

import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Skinned editor text field. */
public class EditorTextField extends EditBox {
    /** Text inset from the left and right edges of the frame. */
    private static final int INSET = 4;

    public EditorTextField(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        setBordered(false);
    }

    /** Sets the maximum number of characters. */
    public EditorTextField limit(int length) {
        setMaxLength(length);
        return this;
    }

    /** Replaces the text; a null value clears it. */
    public EditorTextField value(String value) {
        setValue(value == null ? "" : value);
        return this;
    }

    /** Called with the new text after every change. */
    public EditorTextField responder(Consumer<String> responder) {
        setResponder(responder);
        return this;
    }

    /** Grey text shown while the field is empty and not focused. */
    public EditorTextField placeholder(Component hint) {
        setHint(hint);
        return this;
    }

    /** The text area stops INSET pixels before each side of the frame. */
    @Override
    public int getInnerWidth() {
        return Math.max(1, getWidth() - INSET * 2);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        DrmUiSkinRenderer.drawClientTextField(graphics, getX(), getY(), getWidth(), getHeight(), isFocused());
        atText(() -> super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        atText(() -> super.onClick(event, doubleClick));
    }

    /**
     * Runs the action with the widget at its text position, INSET pixels right and centred for an
     * 8-pixel line, and puts it back afterwards even if the action throws.
     */
    private void atText(Runnable action) {
        int x = getX();
        int y = getY();
        setX(x + INSET);
        setY(y + (getHeight() - 8) / 2);
        try {
            action.run();
        } finally {
            setX(x);
            setY(y);
        }
    }
}
