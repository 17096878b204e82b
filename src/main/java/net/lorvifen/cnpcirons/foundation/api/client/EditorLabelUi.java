/*
 * Static helpers that measure and draw editor label text with the client font. The wrapped helpers
 * split a component into 10 pixel lines. The control and flow helpers keep each paragraph on one
 * line and, when it is wider than its slot, slide it sideways while the mouse hovers over it.
 * Hover timing lives in one static map shared by all callers, keyed by the line's transformed
 * screen bounds and width. Because the key is dropped when the pointer leaves, the line's
 * animation restarts on the next hover.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/** Hover-scrolled text flow for compact editor labels. */
public final class EditorLabelUi {
    /**
     * Hover start time in milliseconds for each hovered line key; the whole map is cleared once it
     * passes 64 entries, which bounds its growth.
     */
    private static final Map<String, Long> HOVER_STARTS = new HashMap<>();

    private EditorLabelUi() {}

    /** @param font CNPC font; @param text caller-owned label; @param width safe text width @return wrapped rendering rows */
    public static List<FormattedCharSequence> lines(Font font, Component text, int width) { return font.split(text == null ? Component.empty() : text, Math.max(1, width)); }
    /** @param font CNPC font; @param text caller-owned label; @param width safe text width @return height of the wrapped rows at 10 pixels each */
    public static int wrappedHeight(Font font, Component text, int width) { return Math.max(1, font.split(text == null ? Component.empty() : text, Math.max(1, width)).size()) * 10; }
    public static int height(Font font, Component text, int width) { return Math.max(1, lines(font, text, width).size()) * 10; }
    /**
     * Counts unwrapped paragraphs at 10 pixels each plus 6, at least 20, e.g. two paragraphs give
     * 26.
     */
    public static int controlHeight(Font font, Component text, int width, int inset) { return Math.max(20, font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE).size() * 10 + 6); }

    /** draws text wrapped at the given width; @return the drawn height */
    public static int draw(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) { return drawWrapped(graphics, font, text, x, y, width, color, shadow); }
    /** draws the text lines vertically centered in the control bounds, scrolling overflowing lines on hover */
    public static void drawControl(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
        var lines = font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE);
        // Centres the lines vertically but never closer than 2 pixels to the top, so taller text
        // runs past the bottom.
        int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
        // The slot narrows by the inset on both sides.
        for (var line : lines) { drawFlow(graphics, font, line, x + inset, ty, width - inset * 2, centered, color, shadow); ty += 10; }
    }

    /** scrolls an overflowing line back and forth while the mouse hovers over it; fitting lines are drawn as is */
    public static void drawFlow(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence line, int x, int y, int width, boolean centered, int color, boolean shadow) {
        if (width <= 0) return;
        int textWidth = font.width(line);
        // A line that fits is drawn directly, with no clipping or hover tracking.
        if (textWidth <= width) { graphics.text(font, line, centered ? x + (width - textWidth) / 2 : x, y, DrmTextColor.legacy(color), shadow); return; }
        int overflow = textWidth - width;
        // The line slides at 24 pixels per second; each half cycle is the travel time plus 1.2
        // seconds, giving a 0.6 second pause at each end, e.g. overflow 48 gives travel 2 and half
        // cycle 3.2.
        double travel = overflow / 24.0, halfCycle = travel + 1.2;
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft.getWindow();
        // No mouse position is passed in, so the raw window position is converted to GUI-scaled
        // coordinates.
        double mouseX = minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth()), mouseY = minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        // The hover box is transformed through the current pose, starting 5 pixels above the text
        // and 20 tall; its screen bounds also form the key, so a label keeps its timer across
        // frames.
        int[] bounds = GuiPoseScissor.bounds(graphics.pose(), x, y - 5, width, 20);
        boolean hovered = mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3];
        String key = bounds[0] + ":" + bounds[1] + ":" + bounds[2] + ":" + textWidth;
        long now = Util.getMillis();
        double elapsed = 0;
        // computeIfAbsent records the first hovered frame, and removing the key on leave resets
        // the timer.
        if (hovered) { if (HOVER_STARTS.size() > 64) HOVER_STARTS.clear(); elapsed = (now - HOVER_STARTS.computeIfAbsent(key, ignored -> now)) / 1000.0; } else HOVER_STARTS.remove(key);
        double phase = elapsed % (halfCycle * 2.0);
        // Triangle wave that moves forward in the first half cycle and back in the second, shifted
        // by 0.6 seconds and clamped to 0..overflow, e.g. overflow 48 at elapsed 1.6 gives (1.6 -
        // 0.6) * 24 = 24 pixels.
        double distance = Math.min(overflow, Math.max(0, (phase <= halfCycle ? phase - 0.6 : halfCycle * 2.0 - phase - 0.6) * 24.0));
        // Clips the slid line to its slot, 12 pixels tall starting one pixel above the text.
        GuiPoseScissor.push(graphics, x, y - 1, width, 12);
        try { graphics.text(font, line, x - (int) Math.round(distance), y, DrmTextColor.legacy(color), shadow); }
        finally { graphics.nextStratum(); graphics.disableScissor(); }
    }

    /** draws text wrapped at the given width; @return the drawn height */
    public static int drawWrapped(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        int top = y;
        // Draws one line every 10 pixels, so the returned height is 10 times the line count.
        for (var line : font.split(text, Math.max(1, width))) { graphics.text(font, line, x, y, DrmTextColor.legacy(color), shadow); y += 10; }
        return y - top;
    }

    public static void drawWrappedControl(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
        // Wraps at the width minus the inset on both sides; centred lines are centred across the
        // full width.
        var lines = font.split(text, Math.max(1, width - inset * 2));
        int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
        for (var line : lines) { graphics.text(font, line, centered ? x + (width - font.width(line)) / 2 : x + inset, ty, DrmTextColor.legacy(color), shadow); ty += 10; }
    }
}
