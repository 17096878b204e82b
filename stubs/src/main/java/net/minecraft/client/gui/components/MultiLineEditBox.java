/* Stand-in for Minecraft's MultiLineEditBox: a scrolling text area with a cursor and a selection, lines wrapped at its width. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private static final int INNER_PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private final int textColor;
    private final boolean textShadow;
    private final int cursorColor;
    private final boolean showBackground;
    private final boolean showDecorations;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private int selectCursor;
    private double scrollAmount;
    private Consumer<String> valueListener = text -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message,
            int textColor, boolean textShadow, int cursorColor, boolean showBackground, boolean showDecorations) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textColor = textColor;
        this.textShadow = textShadow;
        this.cursorColor = cursorColor;
        this.showBackground = showBackground;
        this.showDecorations = showDecorations;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        valueListener.accept(value);
        scrollToCursor();
    }

    public void setCharacterLimit(int limit) { this.characterLimit = limit; }
    public void setValueListener(Consumer<String> listener) { this.valueListener = listener; }

    public double scrollAmount() { return scrollAmount; }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    /** How far the text reaches below the box. */
    protected int maxScrollAmount() {
        return Math.max(0, lines().size() * font.lineHeight + INNER_PADDING * 2 - height);
    }

    private int innerWidth() { return width - INNER_PADDING * 2; }

    /** The text wrapped at the inner width: each line as [start, end) in the value. */
    private List<int[]> lines() {
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        int inner = Math.max(1, innerWidth());
        while (true) {
            int newline = value.indexOf('\n', start);
            int paragraphEnd = newline < 0 ? value.length() : newline;
            int lineStart = start;
            do {
                String rest = value.substring(lineStart, paragraphEnd);
                int fits = Math.max(1, font.plainSubstrByWidth(rest, inner).length());
                int lineEnd = Math.min(paragraphEnd, lineStart + fits);
                if (lineEnd < paragraphEnd) {
                    int space = value.lastIndexOf(' ', lineEnd - 1);
                    if (space > lineStart) lineEnd = space + 1;
                }
                lines.add(new int[] {lineStart, lineEnd});
                lineStart = lineEnd;
            } while (lineStart < paragraphEnd);
            if (newline < 0) break;
            start = newline + 1;
        }
        return lines;
    }

    private int lineOf(int pos, List<int[]> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) if (pos >= lines.get(i)[0]) return i;
        return 0;
    }

    private void insertText(String text) {
        int start = Math.min(cursor, selectCursor);
        int end = Math.max(cursor, selectCursor);
        int room = characterLimit - value.length() + (end - start);
        String inserted = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        cursor = start + inserted.length();
        selectCursor = cursor;
        valueListener.accept(value);
        scrollToCursor();
    }

    private void moveCursor(int pos, boolean select) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        if (!select) selectCursor = cursor;
        scrollToCursor();
    }

    private void moveLine(int delta, boolean select) {
        List<int[]> lines = lines();
        int line = lineOf(cursor, lines);
        int target = Math.max(0, Math.min(lines.size() - 1, line + delta));
        if (target == line) return;
        int x = font.width(value.substring(lines.get(line)[0], cursor));
        int[] to = lines.get(target);
        String text = value.substring(to[0], to[1]);
        moveCursor(to[0] + font.plainSubstrByWidth(text, x).length(), select);
    }

    private void scrollToCursor() {
        if (font == null) return;
        int y = lineOf(cursor, lines()) * font.lineHeight;
        int visible = height - INNER_PADDING * 2;
        if (y < scrollAmount) setScrollAmount(y);
        else if (y + font.lineHeight > scrollAmount + visible) setScrollAmount(y + font.lineHeight - visible);
    }

    /** Editing keys (native key codes): Enter, Backspace, Delete, the arrows, Home, End and Control with A, C, V, X. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        boolean shift = event.hasShiftDown();
        // With Control held, any key other than the four handled here falls through to the plain
        // handling below. So Control with an arrow, Home, End, Backspace or Delete acts as it does
        // without Control. In Minecraft's text field these instead move or delete a whole word, or
        // go to the start or end of the whole text.
        if (event.hasControlDownWithQuirk()) {
            switch (event.key()) {
                case 4 -> { cursor = value.length(); selectCursor = 0; return true; }
                case 6 -> { Minecraft.getInstance().keyboardHandler.setClipboard(selected()); return true; }
                case 25 -> { insertText(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
                case 27 -> { Minecraft.getInstance().keyboardHandler.setClipboard(selected()); insertText(""); return true; }
                default -> { }
            }
        }
        switch (event.key()) {
            case 40, 88 -> { insertText("\n"); return true; }
            case 42 -> {
                if (cursor == selectCursor && cursor > 0) selectCursor = cursor - 1;
                insertText("");
                return true;
            }
            case 76 -> {
                if (cursor == selectCursor && cursor < value.length()) selectCursor = cursor + 1;
                insertText("");
                return true;
            }
            case 80 -> { moveCursor(cursor - 1, shift); return true; }
            case 79 -> { moveCursor(cursor + 1, shift); return true; }
            case 82 -> { moveLine(-1, shift); return true; }
            case 81 -> { moveLine(1, shift); return true; }
            case 74 -> { moveCursor(lines().get(lineOf(cursor, lines()))[0], shift); return true; }
            case 77 -> {
                List<int[]> lines = lines();
                int end = lines.get(lineOf(cursor, lines))[1];
                moveCursor(end > 0 && end <= value.length() && end > lines.get(lineOf(cursor, lines))[0] && value.charAt(end - 1) == ' ' ? end - 1 : end, shift);
                return true;
            }
            default -> { return false; }
        }
    }

    private String selected() {
        return value.substring(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused()) return false;
        // Only control characters and DEL are refused here, and pasted text reaches insertText
        // unfiltered. Minecraft's box also refuses the section sign and filters pasted text the
        // same way.
        if (Character.isISOControl(event.codepoint()) || event.codepoint() == 127) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        List<int[]> lines = lines();
        int line = (int) ((event.y() - getY() - INNER_PADDING + scrollAmount) / font.lineHeight);
        line = Math.max(0, Math.min(lines.size() - 1, line));
        int[] at = lines.get(line);
        String text = value.substring(at[0], at[1]);
        moveCursor(at[0] + font.plainSubstrByWidth(text, (int) (event.x() - getX() - INNER_PADDING)).length(),
                (event.modifiers() & 0x0003) != 0);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        setScrollAmount(scrollAmount - scrollY * font.lineHeight * 2);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (showBackground) extractBackground(graphics);
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, (float) -scrollAmount);
        extractContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popMatrix();
        graphics.disableScissor();
        // The decorations here are only a scroll bar. Minecraft's box also shows a used/allowed
        // character count below the box when a limit is set.
        if (showDecorations && maxScrollAmount() > 0) {
            int barX = getX() + width;
            int visible = height;
            int thumb = Math.max(8, visible * visible / (visible + maxScrollAmount()));
            int thumbY = getY() + (int) ((visible - thumb) * scrollAmount / maxScrollAmount());
            graphics.fill(barX, getY(), barX + 6, getY() + height, 0xFF000000);
            graphics.fill(barX, thumbY, barX + 6, thumbY + thumb, 0xFF808080);
        }
    }

    /** A dark box with a frame, white when focused. */
    protected void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** The lines (or the placeholder while empty), the selection and the cursor. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + INNER_PADDING;
        int y = getY() + INNER_PADDING;
        if (value.isEmpty() && !isFocused()) {
            graphics.text(font, placeholder, x, y, 0xFF808080, false);
            return;
        }
        List<int[]> lines = lines();
        int from = Math.min(cursor, selectCursor);
        int to = Math.max(cursor, selectCursor);
        for (int i = 0; i < lines.size(); i++) {
            int[] line = lines.get(i);
            int lineY = y + i * font.lineHeight;
            String text = value.substring(line[0], line[1]);
            if (from != to && to > line[0] && from < line[1]) {
                int left = x + font.width(value.substring(line[0], Math.max(from, line[0])));
                int right = x + font.width(value.substring(line[0], Math.min(to, line[1])));
                graphics.fill(left, lineY - 1, right, lineY + font.lineHeight - 1, 0x800000FF);
            }
            graphics.text(font, text, x, lineY, textColor, textShadow);
            // The cursor is drawn steadily the whole time the box is focused, while Minecraft's
            // blinks.
            if (isFocused() && cursor >= line[0] && (cursor < line[1] || cursor == line[1] && i == lines.size() - 1
                    || cursor == line[1] && i + 1 < lines.size() && lines.get(i + 1)[0] > cursor)) {
                int cursorX = x + font.width(value.substring(line[0], cursor));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + font.lineHeight - 1, cursorColor);
            }
        }
    }
}
