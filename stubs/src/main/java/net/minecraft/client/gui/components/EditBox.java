/* Stand-in for Minecraft's EditBox: a one-line text field with a cursor, a selection, a length limit and a responder. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean bordered = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    /** Takes over the text of the previous box, if any. */
    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public String getValue() { return value; }

    /** Replaces the text (null is refused), cut to the length limit, with the cursor at the end. */
    public void setValue(String text) {
        if (text == null) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Puts the text in place of the selection, keeping to the length limit. */
    public void insertText(String text) {
        // Unlike Minecraft's EditBox, the text goes in as given: no characters are filtered out
        // and there is no filter predicate to pass, so a clipboard paste lands unchanged.
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Deletes the selection, or the characters from the cursor by the signed count. */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        value = new StringBuilder(value).delete(start, end).toString();
        moveCursorTo(start, false);
        onValueChange(value);
    }

    /**
     * Editing keys (native key codes): Backspace, Delete, arrows left/right (with Shift to select),
     * Home, End, and Control with A, C, V and X.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Unlike Minecraft's EditBox, this stub has no editable flag, so any active, focused box
        // accepts edits.
        if (!isActive() || !isFocused()) return false;
        boolean shift = event.hasShiftDown();
        // Control with any other key falls through to the plain keys below, so Control with an
        // editing key deletes or moves by a single character. Minecraft's EditBox works by whole
        // words there.
        if (event.hasControlDownWithQuirk()) {
            switch (event.key()) {
                case 4 -> { moveCursorToEnd(false); setHighlightPos(0); return true; }
                case 6 -> { Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted()); return true; }
                case 25 -> { insertText(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
                case 27 -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                    insertText("");
                    return true;
                }
                default -> { }
            }
        }
        switch (event.key()) {
            case 42 -> { deleteChars(-1); return true; }
            case 76 -> { deleteChars(1); return true; }
            case 80 -> { moveCursorTo(cursorPos - 1, shift); return true; }
            case 79 -> { moveCursorTo(cursorPos + 1, shift); return true; }
            case 74 -> { moveCursorToStart(shift); return true; }
            case 77 -> { moveCursorToEnd(shift); return true; }
            default -> { return false; }
        }
    }

    /** Typed characters go in at the cursor; control characters are ignored. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (Character.isISOControl(event.codepoint()) || event.codepoint() == 127) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** A click focuses the box and puts the cursor at the character under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = bordered ? getX() + 4 : getX();
        int offset = (int) Math.floor(event.x()) - textX;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, offset).length(), (event.modifiers() & 0x0003) != 0);
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    /** Keeps the given position inside the shown part of the text. */
    private void scrollTo(int pos) {
        if (font == null) return;
        displayPos = Math.min(displayPos, value.length());
        int inner = getInnerWidth();
        if (pos < displayPos) {
            displayPos = pos;
        } else {
            while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) displayPos++;
        }
    }

    /** A dark box with a grey frame (white when focused), the visible text, the selection and the cursor. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
            graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, textX, textY, 0xFF808080, false);
        } else {
            graphics.text(font, shown, textX, textY, 0xFFE0E0E0, true);
        }
        int cursorInShown = Math.max(0, Math.min(shown.length(), cursorPos - displayPos));
        int cursorX = textX + font.width(shown.substring(0, cursorInShown));
        if (highlightPos != cursorPos) {
            int highlightInShown = Math.max(0, Math.min(shown.length(), highlightPos - displayPos));
            int highlightX = textX + font.width(shown.substring(0, highlightInShown));
            graphics.fill(Math.min(cursorX, highlightX), textY - 1, Math.max(cursorX, highlightX), textY + 10, 0x800000FF);
        }
        // The cursor is drawn on every frame while the box is focused, without the blinking of
        // Minecraft's EditBox.
        if (isFocused()) graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 10, 0xFFD0D0D0);
    }
}
