/*
 * Lays out and paints a word-wrapped hover box either beside the mouse pointer or centred under a
 * control. Each draw path first builds a TooltipContent: it splits the text on '|' into forced
 * lines, picks one wrap width from the measured text, wraps each line and sizes the box. It then
 * picks a Placement that flips the box to the far side of its anchor when it would cross the
 * viewport margin, clamps it inside, and paints the background, the frame and then the text in
 * successive strata. All state is static constants, so every method is stateless.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class EditorHoverTextUi {
    public static final int LAYER_Z = 1200;
    public static final int MAX_CONTENT_WIDTH = 280;
    /**
     * Minimum gap kept between the box and each viewport edge; it also shrinks the width available
     * for wrapping.
     */
    public static final int VIEWPORT_MARGIN = 6;
    public static final int POINTER_OFFSET = 12;
    public static final int OPAQUE_BACKGROUND_COLOR = 0xFF101218;

    private static final int HORIZONTAL_PADDING = 7;
    private static final int VERTICAL_PADDING = 6;
    private static final int LINE_HEIGHT = 11;
    /**
     * Lowest wrap width a balanced layout is raised to, unless the viewport limit is smaller or
     * the longest line is already narrower.
     */
    private static final int COMPACT_WRAP_FLOOR = 220;
    /**
     * Multiplied by the total text width under a square root to get a balanced wrap width; a total
     * of 900 px gives ceil(sqrt(79200)) = 282.
     */
    private static final int WRAP_ASPECT_FACTOR = 88;
    private static final int BORDER_COLOR = 0xFF6A7689;

    /**
     * Top-left corner of the box in viewport pixels, after flipping and clamping.
     */
    public record Placement(int x, int y) {}

    /**
     * Sizes derive from the lines: boxWidth is contentWidth plus 14, and boxHeight is 11 per line
     * plus 11, so two lines give 33.
     */
    private record TooltipContent(
            List<String> lines,
            int contentWidth,
            int boxWidth,
            int boxHeight) {
    }

    private EditorHoverTextUi() {}

    public static void draw(
            GuiGraphicsExtractor guiGraphics,
            Font font,
            String text,
            int mouseX,
            int mouseY,
            int viewportWidth,
            int viewportHeight) {
        // Null graphics or font and blank text draw nothing, so callers can pass hover text
        // without checking it first.
        if (guiGraphics == null || font == null || text == null || text.isBlank()) {
            return;
        }

        final TooltipContent content = content(font, text, viewportWidth);
        final Placement placement = placePointer(
                mouseX,
                mouseY,
                content.boxWidth(),
                content.boxHeight(),
                viewportWidth,
                viewportHeight);
        drawContent(guiGraphics, font, content, placement);
    }

    public static void draw(
            GuiGraphicsExtractor guiGraphics,
            Font font,
            String title,
            String description,
            int mouseX,
            int mouseY,
            int viewportWidth,
            int viewportHeight) {
        // Title and description are joined with the '|' line marker, so the title always starts
        // its own line above the description.
        draw(
                guiGraphics,
                font,
                join(title, description),
                mouseX,
                mouseY,
                viewportWidth,
                viewportHeight);
    }

    public static void drawBelow(
            GuiGraphicsExtractor guiGraphics,
            Font font,
            String text,
            int controlX,
            int controlY,
            int controlWidth,
            int controlHeight,
            int viewportWidth,
            int viewportHeight) {
        if (guiGraphics == null || font == null || text == null || text.isBlank()) {
            return;
        }

        final TooltipContent content = content(font, text, viewportWidth);
        final Placement placement = placeBelow(
                controlX,
                controlY,
                controlWidth,
                controlHeight,
                content.boxWidth(),
                content.boxHeight(),
                viewportWidth,
                viewportHeight);
        drawContent(guiGraphics, font, content, placement);
    }

    public static Placement placePointer(
            int mouseX,
            int mouseY,
            int boxWidth,
            int boxHeight,
            int viewportWidth,
            int viewportHeight) {
        // Starts 12 px right of and below the pointer; on a 400-wide viewport with mouseX 300 and
        // a 100-wide box, 412 passes 394, so x flips to 300 - 100 - 12 = 188.
        int x = mouseX + POINTER_OFFSET;
        int y = mouseY + POINTER_OFFSET;
        if (x + boxWidth > viewportWidth - VIEWPORT_MARGIN) {
            x = mouseX - boxWidth - POINTER_OFFSET;
        }
        if (y + boxHeight > viewportHeight - VIEWPORT_MARGIN) {
            y = mouseY - boxHeight - POINTER_OFFSET;
        }
        // A flipped position can still go negative when the box is wider than the space on either
        // side, so the result is clamped as well.
        return clampPlacement(x, y, boxWidth, boxHeight, viewportWidth, viewportHeight);
    }

    public static Placement placeBelow(
            int controlX,
            int controlY,
            int controlWidth,
            int controlHeight,
            int boxWidth,
            int boxHeight,
            int viewportWidth,
            int viewportHeight) {
        // Centres the box on the control with a 3 px gap: a control at x 50, 40 wide, under a
        // 100-wide box gives x = 50 + (40 - 100) / 2 = 20.
        int x = controlX + (controlWidth - boxWidth) / 2;
        int y = controlY + controlHeight + 3;
        // Moves the box above the control, with the same 3 px gap, only when it would cross the
        // bottom margin.
        if (y + boxHeight > viewportHeight - VIEWPORT_MARGIN) {
            y = controlY - boxHeight - 3;
        }
        return clampPlacement(x, y, boxWidth, boxHeight, viewportWidth, viewportHeight);
    }

    private static Placement clampPlacement(
            int x,
            int y,
            int boxWidth,
            int boxHeight,
            int viewportWidth,
            int viewportHeight) {
        // If the box is wider than the viewport minus both margins, maxX falls back to the margin,
        // so the box pins to the left margin and overflows to the right instead of going negative.
        int maxX = Math.max(
                VIEWPORT_MARGIN,
                viewportWidth - Math.max(0, boxWidth) - VIEWPORT_MARGIN);
        int maxY = Math.max(
                VIEWPORT_MARGIN,
                viewportHeight - Math.max(0, boxHeight) - VIEWPORT_MARGIN);
        return new Placement(clamp(x, VIEWPORT_MARGIN, maxX), clamp(y, VIEWPORT_MARGIN, maxY));
    }

    private static TooltipContent content(Font font, String text, int viewportWidth) {
        // Width left inside both margins and both paddings, never below 40; a 320-wide viewport
        // leaves 320 - 12 - 14 = 294.
        int available = Math.max(
                40,
                viewportWidth - VIEWPORT_MARGIN * 2 - HORIZONTAL_PADDING * 2);
        // The -1 limit keeps trailing empty segments, so "a||" yields a blank line after "a"
        // instead of losing it.
        String[] manualLines = text.split("\\|", -1);
        int longestManualLineWidth = 0;
        int totalManualLineWidth = 0;
        for (String manualLine : manualLines) {
            // Lines are measured stripped because wrap strips them too, so both measurements
            // describe the same text.
            int measured = font.width(manualLine == null ? "" : manualLine.strip());
            longestManualLineWidth = Math.max(longestManualLineWidth, measured);
            totalManualLineWidth += measured;
        }

        int maxLineWidth = adaptiveWrapWidth(
                longestManualLineWidth,
                totalManualLineWidth,
                available);
        List<String> lines = new ArrayList<>();
        for (String manualLine : manualLines) {
            lines.addAll(wrap(font, manualLine, maxLineWidth));
        }
        if (lines.isEmpty()) {
            lines.add("");
        }

        // Starts at 1 so a box made only of empty lines still has a positive content width.
        int contentWidth = 1;
        for (String line : lines) {
            contentWidth = Math.max(contentWidth, font.width(line));
        }
        int boxWidth = contentWidth + HORIZONTAL_PADDING * 2;
        // Each line takes 11 px, with 6 px padding above and below, less one px.
        int boxHeight = lines.size() * LINE_HEIGHT + VERTICAL_PADDING * 2 - 1;
        return new TooltipContent(
                List.copyOf(lines),
                contentWidth,
                boxWidth,
                boxHeight);
    }

    private static int adaptiveWrapWidth(
            int longestManualLineWidth,
            int totalManualLineWidth,
            int availableWidth) {
        int maximum = Math.max(
                1,
                Math.min(MAX_CONTENT_WIDTH, availableWidth));
        int floor = Math.min(COMPACT_WRAP_FLOOR, maximum);
        int balanced = (int) Math.ceil(Math.sqrt(
                Math.max(1, totalManualLineWidth)
                        * (double) WRAP_ASPECT_FACTOR));
        int preferred = clamp(balanced, floor, maximum);
        // Capping at the longest forced line means text that already fits is never wrapped, and
        // the box never gets wider than its widest line.
        return Math.max(1, Math.min(Math.max(0, longestManualLineWidth), preferred));
    }

    /**
     * Greedy wrap: takes the longest prefix that fits, breaks at the last whitespace inside it,
     * and hard-breaks mid-word only when the prefix has no whitespace.
     */
    private static List<String> wrap(Font font, String text, int maxWidth) {
        String remaining = text == null ? "" : text.strip();
        if (remaining.isEmpty()) {
            return List.of("");
        }
        List<String> lines = new ArrayList<>();
        while (!remaining.isEmpty()) {
            if (font.width(remaining) <= maxWidth) {
                lines.add(remaining);
                break;
            }
            int fit = longestFittingPrefix(font, remaining, maxWidth);
            int breakAt = fit;
            // Scans back from the fit point; breakAt becomes the whitespace position itself, so
            // that character is left out of the emitted line.
            for (int index = fit; index > 0; index--) {
                if (Character.isWhitespace(remaining.charAt(index - 1))) {
                    breakAt = index - 1;
                    break;
                }
            }
            // A fit of 0 means even the first character is too wide; forcing at least one
            // character keeps the loop advancing instead of spinning forever.
            if (breakAt <= 0) {
                breakAt = Math.max(1, fit);
            }
            String line = remaining.substring(0, breakAt).stripTrailing();
            if (line.isEmpty()) {
                line = remaining.substring(0, Math.max(1, fit));
                breakAt = line.length();
            }
            lines.add(line);
            // stripLeading drops the whitespace at the break so the next line does not start with
            // a space; the min keeps substring within bounds.
            remaining = remaining.substring(Math.min(remaining.length(), breakAt)).stripLeading();
        }
        return lines;
    }

    /**
     * Measures every prefix in turn, so the cost grows with the square of the length. It stops at
     * the first prefix that is too wide and returns 0 when a single character already exceeds
     * maxWidth.
     */
    private static int longestFittingPrefix(Font font, String text, int maxWidth) {
        int fit = 0;
        for (int index = 1; index <= text.length(); index++) {
            if (font.width(text.substring(0, index)) <= maxWidth) {
                fit = index;
            } else {
                break;
            }
        }
        return fit;
    }

    private static void drawContent(
            GuiGraphicsExtractor guiGraphics,
            Font font,
            TooltipContent content,
            Placement placement) {
        // Each nextStratum puts later drawing above earlier drawing: the background, then the card
        // or outline, then the text. The finally block pops the pose even if drawing throws.
        guiGraphics.nextStratum();
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(0.0F, 0.0F);
        try {
            int x = placement.x();
            int y = placement.y();
            guiGraphics.fill(
                    x,
                    y,
                    x + content.boxWidth(),
                    y + content.boxHeight(),
                    OPAQUE_BACKGROUND_COLOR);
            guiGraphics.nextStratum();
            // A skin card is tried first; the plain outline is drawn only when the skin renderer
            // returns false.
            if (!DrmUiSkinRenderer.drawClientLabelCard(
                    guiGraphics,
                    x,
                    y,
                    content.boxWidth(),
                    content.boxHeight())) {
                guiGraphics.outline(
                        x,
                        y,
                        content.boxWidth(),
                        content.boxHeight(),
                        BORDER_COLOR);
            }
            guiGraphics.nextStratum();

            // Text starts inside the top padding and each line moves down by LINE_HEIGHT, matching
            // the height used to size the box.
            int lineY = y + VERTICAL_PADDING;
            for (String line : content.lines()) {
                guiGraphics.text(
                        font,
                        line,
                        x + HORIZONTAL_PADDING,
                        lineY,
                        DrmTextColor.legacy(DrmUiTextColors.primary()),
                        DrmUiTextColors.shadowEnabled());
                lineY += LINE_HEIGHT;
            }
            guiGraphics.nextStratum();
        } finally {
            guiGraphics.pose().popMatrix();
        }
    }

    /**
     * An empty title returns the description alone, and if both are empty the result is "", which
     * draw then skips as blank.
     */
    private static String join(String title, String description) {
        String safeTitle = title == null ? "" : title.strip();
        String safeDescription = description == null ? "" : description.strip();
        if (safeTitle.isEmpty()) {
            return safeDescription;
        }
        return safeDescription.isEmpty() ? safeTitle : safeTitle + "|" + safeDescription;
    }

    /**
     * When min exceeds max, min wins, because Math.max is applied last.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
