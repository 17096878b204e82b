/*
 * Holds a list of text components, wraps them to a box width at a chosen text scale, and draws the
 * visible lines clipped to the box with a scrollbar that can be wheeled or dragged. Callers set
 * content with text or textRetainingScroll, call bounds with a font to place and rewrap it, then
 * call draw; mouse events go to wheel, mouseClicked, mouseDragged and mouseReleased. Wrapped lines
 * are cached and rebuilt only when the measured width or height changes, so content and scale
 * changes set measuredWidth to -1 to force the next rewrap. Unscaled lines are 10 px tall, and
 * scroll is in scaled pixels.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.List;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.lorvifen.cnpcirons.foundation.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class EditorLabelDocument {
    private List<Component> paragraphs = List.of();
    private List<FormattedCharSequence> lines = List.of();
    private int x, y, width, height;
    /**
     * A measuredWidth of -1 can never equal a real wrap width, so it forces the next bounds call
     * to rewrap.
     */
    private int measuredWidth = -1, measuredHeight = -1, scroll;
    private int grab;
    private boolean dragging, rightAligned;
    private UiRenderProfile profile;
    private float textScale = 1.0F;

    public EditorLabelDocument profile(UiRenderProfile value) { this.profile = value; return this; }
    public EditorLabelDocument rightAligned(boolean value) { this.rightAligned = value; return this; }
    public EditorLabelDocument textScale(float value) {
        // The scale is held between 0.1 and 8, and NaN or infinite values fall back to 1.
        final float requested = Float.isFinite(value)
                ? Math.max(0.1F, Math.min(8.0F, value))
                : 1.0F;
        if (this.textScale != requested) { this.textScale = requested; this.measuredWidth = -1; }
        return this;
    }

    public void text(List<? extends Component> value) {
        final List<Component> copy = List.copyOf(value);
        // Identical content keeps both the wrap cache and the scroll position; new content rewraps
        // later and returns to the top.
        if (paragraphs.equals(copy)) return;
        paragraphs = copy;
        measuredWidth = -1;
        scroll = 0;
    }

    public void textRetainingScroll(List<? extends Component> value) {
        final List<Component> copy = List.copyOf(value);
        if (paragraphs.equals(copy)) return;
        paragraphs = copy;
        // Unlike text, the old scroll is kept; the next bounds call clamps it if the new content
        // is shorter.
        measuredWidth = -1;
    }

    public void bounds(Font font, int x, int y, int width, int height) {
        this.x = x; this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // Wrapping uses the unscaled width, so a 200 px box at scale 2 wraps lines to 100 px,
        // which draw as 200.
        final int available = Math.max(1, (int) Math.floor(this.width / textScale));
        if (measuredWidth != available || measuredHeight != this.height) {
            lines = paragraphs.stream()
                    .flatMap(p -> font.split(p, available).stream())
                    .toList();
            if (contentHeight() > this.height) {
                // Reserve the scrollbar column once the wrapped document overflows.
                final int withBar = Math.max(1, (int) Math.floor((this.width - 10) / textScale));
                lines = paragraphs.stream()
                        .flatMap(p -> font.split(p, withBar).stream())
                        .toList();
            }
            measuredWidth = available;
            measuredHeight = this.height;
        }
        // Clamped after every call, because a rewrap or a taller box can reduce the maximum
        // scroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    public void draw(GuiGraphicsExtractor g, Font font, int color,
                     boolean shadow, boolean centered) {
        // Rewraps from the stored rectangle before painting, so text or scale changes since the
        // last bounds call are applied.
        bounds(font, x, y, width, height);
        GuiPoseScissor.push(g, x, y, width, height);
        try {
            final int first = (int) (scroll / (10.0F * textScale));
            for (int i = first;
                 i < lines.size() && y + i * 10 * textScale - scroll < y + height;
                 i++) {
                FormattedCharSequence line = lines.get(i);
                // When the scrollbar shows, the 10 px strip is left out of the alignment width, so
                // right-aligned or centred lines do not run under it.
                float available = Math.max(1, width - (scrollable() ? 10 : 0));
                final float lineWidth = font.width(line) * textScale;
                float tx = rightAligned ? x + available - lineWidth
                        : centered ? x + (available - lineWidth) / 2.0F : x;
                g.pose().pushMatrix();
                try {
                    g.pose().translate(tx, y + i * 10 * textScale - scroll);
                    g.pose().scale(textScale, textScale);
                    g.text(font, line, 0, 0, DrmTextColor.legacy(color), shadow);
                } finally {
                    g.pose().popMatrix();
                }
            }
        } finally {
            // Runs even when drawing throws, so the scissor started by GuiPoseScissor.push is
            // always turned off.
            g.nextStratum();
            g.disableScissor();
        }
        if (maxScroll() > 0) {
            // Without a profile the client scrollbar skin is tried, otherwise the profile skin;
            // the plain track and thumb are filled only when the skin call returns false.
            if (profile == null
                    ? !DrmUiSkinRenderer.drawClientScrollbar(
                    g, x + width - 6, y, 4, height, thumbY(), thumbHeight(),
                    true, dragging)
                    : !DrmUiSkinRenderer.drawScrollbar(
                    g, profile, x + width - 6, y, 4, height,
                    thumbY(), thumbHeight(), true, dragging)) {
                g.fill(x + width - 6, y, x + width - 2, y + height, 0x66111820);
                g.fill(x + width - 6, thumbY(), x + width - 2,
                        thumbY() + thumbHeight(), 0xFF8DB7FF);
            }
        }
    }
    public int contentHeight() { return (int) Math.ceil(lines.size() * 10 * textScale); }
    public boolean scrollable() { return maxScroll() > 0; }
    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }
    public boolean wheel(double mx, double my, double delta) {
        // Any wheel event inside the box is consumed, even when there is nothing to scroll. Each
        // unit of delta moves 30 px, and positive delta scrolls up.
        if (!contains(mx, my)) return false;
        scroll = Math.max(0, Math.min(maxScroll(),
                scroll - (int) Math.round(delta * 30.0)));
        return true;
    }
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click in the right-hand 10 px strip of a scrollable box starts a drag.
        if (button != 0 || maxScroll() == 0 || !contains(mx, my)
                || mx < x + width - 10) return false;
        // A click on the thumb keeps the grab offset, so the thumb does not jump; a click on the
        // track centres the thumb on the pointer.
        grab = my >= thumbY() && my < thumbY() + thumbHeight()
                ? (int) my - thumbY() : thumbHeight() / 2;
        dragging = true;
        drag(my);
        return true;
    }
    public boolean mouseDragged(double mx, double my, int button) {
        if (!dragging || button != 0) return false;
        drag(my); return true;
    }
    public boolean mouseReleased(int button) {
        if (!dragging || button != 0) return false;
        dragging = false; return true;
    }
    public void reset() { scroll = 0; dragging = false; }
    private void drag(double my) {
        // Maps the thumb's top within its travel to scroll. With height 100 and content 300,
        // maxScroll is 200 and the thumb is 33, so a thumb top 67 px down gives scroll 200.
        scroll = Math.max(0, Math.min(maxScroll(),
                (int) Math.round((my - y - grab) * maxScroll()
                        / Math.max(1, height - thumbHeight()))));
    }
    private int maxScroll() { return Math.max(0, contentHeight() - height); }
    private int thumbHeight() {
        // The thumb is proportional to the visible share of the content, never below 8 px, and
        // always shorter than the track.
        return Math.min(Math.max(1, height - 1),
                Math.max(8, height * height / Math.max(1, contentHeight())));
    }
    private int thumbY() {
        return y + (maxScroll() == 0 ? 0
                : (height - thumbHeight()) * scroll / maxScroll());
    }
}
