/* Stand-in for Minecraft's Font: fixed per-character advances close to the default font, line wrapping, and drawing with a Java2D font. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final java.awt.Font awtBold = awtFont.deriveFont(java.awt.Font.BOLD);

    /** Horizontal advance of one character in GUI pixels, including the one pixel gap after it. */
    public static int advance(int codepoint, boolean bold) {
        int base = switch (codepoint) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            case '@', '~' -> 7;
            case '\n', '\r' -> 0;
            default -> Character.isIdeographic(codepoint) || Character.UnicodeScript.of(codepoint) == Character.UnicodeScript.HANGUL ? 9 : 6;
        };
        return base + (bold && base > 0 ? 1 : 0);
    }

    public int width(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp, false);
            i += Character.charCount(cp);
        }
        return width;
    }

    public int width(Component text) {
        return width(FormattedCharSequence.of(runs(text)));
    }

    public int width(FormattedCharSequence text) {
        int width = 0;
        for (FormattedCharSequence.Run run : text.runs()) {
            boolean bold = run.style().isBold();
            String s = run.text();
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                width += advance(cp, bold);
                i += Character.charCount(cp);
            }
        }
        return width;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += advance(cp, false);
            if (width > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /** The text's styled runs: its own contents, then its siblings', each style laid over its parent's. */
    static List<FormattedCharSequence.Run> runs(Component text) {
        List<FormattedCharSequence.Run> out = new ArrayList<>();
        if (text != null) collect(text, Style.EMPTY, out);
        return out;
    }

    private static void collect(Component text, Style parent, List<FormattedCharSequence.Run> out) {
        Style style = text.getStyle().applyTo(parent);
        String contents = text.getContentsText();
        if (!contents.isEmpty()) out.add(new FormattedCharSequence.Run(contents, style));
        for (Component sibling : text.getSiblings()) collect(sibling, style, out);
    }

    /**
     * Breaks the text into lines no wider than maxWidth: at line breaks, after the last space that
     * fits, or inside a word that is wider than a whole line.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (FormattedCharSequence.Run run : runs(text)) {
            String s = run.text();
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                chars.add(new int[] {cp});
                styles.add(run.style());
                i += Character.charCount(cp);
            }
        }
        if (chars.isEmpty()) return lines;
        int start = 0;
        while (start <= chars.size()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < chars.size()) {
                int cp = chars.get(end)[0];
                if (cp == '\n') { newline = true; break; }
                int w = advance(cp, styles.get(end).isBold());
                if (width + w > maxWidth && end > start) break;
                if (cp == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int next;
            if (newline) {
                next = end + 1;
            } else if (end < chars.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(line(chars, styles, start, end));
            if (end >= chars.size() && !newline) break;
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<int[]> chars, List<Style> styles, int from, int to) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Style style = null;
        for (int i = from; i < to; i++) {
            if (style != null && !style.equals(styles.get(i))) {
                runs.add(new FormattedCharSequence.Run(current.toString(), style));
                current.setLength(0);
            }
            style = styles.get(i);
            current.appendCodePoint(chars.get(i)[0]);
        }
        if (style != null) runs.add(new FormattedCharSequence.Run(current.toString(), style));
        return FormattedCharSequence.of(runs);
    }

    /**
     * Draws the line with its top left corner at (x, y) in the graphics' current units, each glyph
     * placed at the advances above. A run's own colour replaces the RGB of the given colour; the
     * alpha always comes from the given colour. The shadow is the same text a quarter as bright,
     * one pixel down and right.
     */
    void draw(Graphics2D g, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        if (shadow) drawRuns(g, text, x + 1, y + 1, color, true);
        drawRuns(g, text, x, y, color, false);
    }

    private void drawRuns(Graphics2D g, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        float pen = x;
        for (FormattedCharSequence.Run run : text.runs()) {
            Style style = run.style();
            int rgb = style.getColorValue() != null ? style.getColorValue() : color & 0xFFFFFF;
            if (shadow) rgb = (rgb & 0xFCFCFC) >> 2;
            g.setColor(new Color(rgb | (color & 0xFF000000), true));
            g.setFont(style.isBold() ? awtBold : awtFont);
            String s = run.text();
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                int advance = advance(cp, style.isBold());
                if (cp != ' ') g.drawString(new String(Character.toChars(cp)), pen, y + 7);
                if (style.isUnderlined()) g.fill(new java.awt.geom.Rectangle2D.Float(pen, y + 8, advance, 1));
                if (style.isStrikethrough()) g.fill(new java.awt.geom.Rectangle2D.Float(pen, y + 3.5f, advance, 1));
                pen += advance;
                i += Character.charCount(cp);
            }
        }
    }
}
