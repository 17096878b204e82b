/*
 * Draws a clickable breadcrumb bar for a folder path and turns clicks into navigation callbacks.
 * layout must run before draw and click: it stores the navigate callback both need and rebuilds
 * segment positions only when the crumbs, geometry or font change. When the crumbs outgrow the
 * bar, arrow bands appear at both ends and clicks on them scroll the strip.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class BattleworksPathBar {

    private static final int HEIGHT = 20;
    /**
     * Width in pixels of each scroll arrow band, reserved only when scrolling is possible.
     */
    private static final int ARROW_BAND = 15;

    /**
     * x and width are in unscrolled strip coordinates, measured from the body's left edge.
     */
    private record Segment(String path, String text, int x, int width) {}

    private Font font;
    private final List<Segment> segments = new ArrayList<>();
    private Consumer<String> navigate;
    private int x;
    private int y;
    private int w;
    /**
     * Crumbs from the last layout; an equal result skips the rebuild and keeps the user's scroll
     * position.
     */
    private List<BattleworksFileRows.Crumb> built = List.of();
    private int scroll;
    private int maxScroll;

    /**
     * With navigate null, draw and click do nothing until the next layout.
     */
    void clear() {
        navigate = null;
    }

    public void layout(
            Font font,
            int x,
            int y,
            int w,
            String rootLabel,
            String path,
            Consumer<String> navigate) {
        // Assigned before the early return so the newest callback is used even when the layout is
        // reused.
        this.navigate = navigate;
        List<BattleworksFileRows.Crumb> now = BattleworksFileRows.crumbs(path, rootLabel);
        if (now.equals(built) && x == this.x && y == this.y && w == this.w && this.font == font) {
            return;
        }
        this.font = font;
        this.x = x;
        this.y = y;
        this.w = w;
        built = now;
        segments.clear();
        maxScroll = 0;
        int cursor = 0;
        for (BattleworksFileRows.Crumb crumb : now) {
            int width = font.width(crumb.label()) + 12;
            segments.add(new Segment(crumb.path(), crumb.label(), cursor, width));
            // Each segment gets 12 px of padding around its label, plus a 10 px gap for the
            // separator; the trailing gap is removed below.
            cursor += width + 10;
        }
        cursor -= 10;
        if (cursor > w) {
            // Example: a 300 px strip in a 200 px bar leaves a 170 px body, so maxScroll is 130;
            // Math.max(1, ...) covers bars narrower than both bands.
            maxScroll = Math.max(0, cursor - Math.max(1, w - 2 * ARROW_BAND));
        }
        // Start scrolled to the end so the current folder is visible.
        scroll = maxScroll;
    }

    public void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (navigate == null || w < 1) {
            return;
        }
        int right = x + w;
        int bodyL = x + arrow();
        int bodyR = right - arrow();
        int ty = y + (HEIGHT - font.lineHeight) / 2;
        g.fill(bodyL, y, bodyR, y + HEIGHT, 0xFF1D242C);
        g.fill(bodyL, y + HEIGHT - 1, bodyR, y + HEIGHT, 0xFF445264);
        g.enableScissor(bodyL, y, bodyR, y + HEIGHT);
        try {
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                int sx = bodyL + segment.x() - scroll;
                // The last segment is the current folder and is always highlighted; hover is
                // tested only over its visible, clipped part.
                boolean current = i == segments.size() - 1;
                boolean hover = mouseX >= Math.max(bodyL, sx)
                        && mouseX < Math.min(bodyR, sx + segment.width())
                        && mouseY >= y
                        && mouseY < y + HEIGHT;
                if (current || hover) {
                    g.fill(sx + 1, y + 1, sx + segment.width(), y + HEIGHT - 1, 0xFF1E2C34);
                    g.fill(
                            sx + 4,
                            y + 4,
                            sx + segment.width() - 4,
                            y + HEIGHT - 4,
                            current ? 0xFF2B4E85 : 0xFF293943);
                }
                text(g, segment.text(), sx + 6, ty, current ? 0xFFE5F3EB : 0xFFBBC7D6);
                if (!current) {
                    text(g, "›", sx + segment.width() + 3, ty, 0xFF9AA9B8);
                }
            }
        } finally {
            // The finally block resets the scissor even if drawing throws.
            g.nextStratum();
            g.disableScissor();
        }
        if (maxScroll > 0) {
            text(g, "‹", x + 5, ty, scroll > 0 ? 0xFFE3EAF1 : 0xFF697480);
            text(g, "›", bodyR + 5, ty, scroll < maxScroll ? 0xFFE3EAF1 : 0xFF697480);
        }
    }

    public boolean click(double mouseX, double mouseY, int button) {
        if (navigate == null || button != 0) {
            return false;
        }
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + HEIGHT) {
            return false;
        }
        int bodyL = x + arrow();
        int bodyR = x + w - arrow();
        if (mouseX < bodyL || mouseX >= bodyR) {
            // Each arrow click moves by half the body width, at least 24 px, clamped to
            // 0..maxScroll.
            int step = Math.max(24, (bodyR - bodyL) / 2);
            scroll = Math.max(0, Math.min(maxScroll, scroll + (mouseX < bodyL ? -step : step)));
            return true;
        }
        double cursor = mouseX - bodyL + scroll;
        // The last segment is skipped so clicking the current folder does nothing, yet any click
        // inside the bar is still consumed.
        for (int i = 0; i < segments.size() - 1; i++) {
            Segment segment = segments.get(i);
            if (cursor >= segment.x() && cursor < segment.x() + segment.width()) {
                navigate.accept(segment.path());
                return true;
            }
        }
        return true;
    }

    private int arrow() {
        // Arrow bands exist only when scrolling is needed, and shrink to half of (w - 1) on very
        // narrow bars.
        return maxScroll > 0 ? Math.min(ARROW_BAND, Math.max(0, (w - 1) / 2)) : 0;
    }

    private void text(GuiGraphicsExtractor g, String content, int tx, int ty, int color) {
        g.text(font, content, tx, ty, color, false);
    }
}
