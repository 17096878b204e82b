/*
 * Lays out and draws a vertically scrolling list of rows, where each row is made of one or more
 * text components, with optional checkboxes, per-row indentation and a draggable scrollbar.
 * Callers configure the list through chained setters and supply rows with entries or
 * entriesSnapshot. They must then call bounds before draw, at or visibleRows, because bounds
 * splits the text into lines, builds the row heights and clamps the scroll. Any setter that
 * changes text width or row metrics sets measuredWidth to -1, so the next bounds call lays the
 * rows out again. The mouse methods share the scroll and dragging state with draw, so the thumb
 * follows a drag.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.lorvifen.cnpcirons.foundation.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Scrollable native-label list primitive for editor selection columns. */
public final class EditorLabelList {
    private List<List<Component>> entries = List.of();
    /**
     * Identity of the last list given to entriesSnapshot, compared by reference so that
     * resubmitting the same instance skips copying; entries clears it, so a later snapshot of that
     * same instance is copied again.
     */
    private Object submittedEntries;
    private List<List<FormattedCharSequence>> lines = List.of();
    private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(List.of(), 5);
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    /**
     * Text width that the current lines and rows were built for; -1 never equals a real width
     * (always at least 1), so it forces bounds to lay out again.
     */
    private int measuredWidth = -1;
    private int leading;
    private int trailing;
    private boolean dragging;
    private boolean centered;
    private boolean editorEntries;
    private boolean wrapped;
    private IntPredicate checked;
    private IntUnaryOperator indentation = index -> 0;
    /**
     * Distance in pixels between the pointer and the thumb top when a drag starts, kept so the
     * thumb does not jump under the cursor.
     */
    private int grabOffset;

    public EditorLabelList indentation(IntUnaryOperator value) {
        // Null restores zero indentation; the layout is invalidated because each row's wrap width
        // depends on its indent.
        this.indentation = value == null ? index -> 0 : value;
        this.measuredWidth = -1;
        return this;
    }

    private int inset(int index) {
        // Clamps the indent to between 0 and width minus 64 so an indented row keeps at least 64
        // pixels, e.g. width 200 with indent 150 gives 136, and any width up to 64 gives 0.
        return Math.max(0, Math.min(Math.max(0, width - 64), indentation.applyAsInt(index)));
    }
    /** @param value a row-index predicate that reserves checkbox space and draws the checkbox; null disables checkboxes */
    public EditorLabelList checkedRows(IntPredicate value) { checked = value; return padding(value == null ? 0 : 24, trailing); }
    /** @param value true wraps rows at the content width; false keeps each paragraph on one line unless a render profile is set */
    public EditorLabelList wrapped(boolean value) { if (wrapped != value) { wrapped = value; measuredWidth = -1; } return this; }
    private int minimumRowHeight = 24;
    private int rowGap = 5;
    private UiRenderProfile profile;

    /** @param value render profile; null selects the client editor skin */
    public EditorLabelList profile(UiRenderProfile value) { if (profile != value) { profile = value; measuredWidth = -1; } return this; }

    /** @param minimum minimum row height; @param gap vertical row gap */
    public EditorLabelList rowMetrics(int minimum, int gap) {
        // Minimum height is raised to at least 1 and gap to at least 0; the layout is invalidated
        // only when a value actually changes.
        int h = Math.max(1, minimum), g = Math.max(0, gap);
        if (minimumRowHeight != h || rowGap != g) { minimumRowHeight = h; rowGap = g; measuredWidth = -1; }
        return this;
    }

    /** @param value true centers native label text horizontally */
    public EditorLabelList centered(boolean value) { centered = value; return this; }
    /** @param value true uses the client editor entry renderer for the rows */
    public EditorLabelList editorEntries(boolean value) { editorEntries = value; return this; }
    /** @param leading left safety inset; @param trailing right safety inset */
    public EditorLabelList padding(int leading, int trailing) { this.leading = Math.max(0, leading); this.trailing = Math.max(0, trailing); return this; }

    /**
     * Screen-space row cell: 4 pixels of left margin plus the indent, 5 pixels of top margin,
     * shifted up by scroll; the width drops 14 pixels (4 left, 10 for the scrollbar lane), e.g. x
     * 10, inset 0, width 200 gives x 14, width 186.
     */
    public LabelFlowLayout.Cell rowBounds(int index) { return new LabelFlowLayout.Cell(index, x + 4 + inset(index), y + 5 + rows.top(index) - scroll, width - 14 - inset(index), rows.height(index)); }
    public List<LabelFlowLayout.Cell> visibleRows() {
        var result = new ArrayList<LabelFlowLayout.Cell>();
        // Searching from scroll minus 5 offsets the 5 pixel top margin, so a row partly above the
        // viewport is still included.
        for (int i = rows.firstIntersecting(scroll - 5); i < rows.size(); i++) {
            var cell = rowBounds(i);
            // Row tops increase with the index, so the first row starting at or below the bottom
            // edge ends the scan.
            if (cell.y() >= y + height) break;
            if (cell.y() + cell.height() > y && cell.y() < y + height) result.add(cell);
        }
        return List.copyOf(result);
    }

    /** @param value entry snapshot; skipped when the same list instance was already submitted */
    public void entriesSnapshot(List<? extends List<? extends Component>> value) { if (submittedEntries == value) return; entries(value); submittedEntries = value; }

    /** @param value ordered logical rows; copied immediately and laid out again only when they changed */
    public void entries(List<? extends List<? extends Component>> value) {
        submittedEntries = null;
        // Each row's paragraph list is copied so later caller changes do not reach the layout; an
        // equal list keeps the cached lines.
        List<List<Component>> copied = value.stream().<List<Component>>map(List::copyOf).toList();
        if (entries.equals(copied)) return;
        entries = copied;
        measuredWidth = -1;
    }

    /** @param font CNPC font; @param x list left; @param y list top; @param width complete width including scrollbar; @param height visible list height */
    public void bounds(Font font, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // Text width reserves 34 pixels for margins and the scrollbar lane plus both paddings,
        // e.g. width 200 with leading 24 from checkboxes and trailing 0 gives 142.
        int textWidth = Math.max(1, this.width - 34 - leading - trailing);
        if (measuredWidth != textWidth) {
            var laidOut = new ArrayList<List<FormattedCharSequence>>();
            var heights = new ArrayList<Integer>();
            for (int index = 0; index < entries.size(); index++) {
                var entry = entries.get(index);
                // Each row wraps at the shared text width minus its own indent, never below 1.
                int rowTextWidth = Math.max(1, textWidth - inset(index));
                var entryLines = new ArrayList<FormattedCharSequence>();
                // With no profile and wrapping off, each paragraph is split at an unlimited width
                // and stays one line, scrolled on hover by drawFlow; otherwise it wraps at the row
                // width.
                for (Component paragraph : entry) entryLines.addAll(font.split(paragraph, profile == null && !wrapped ? Integer.MAX_VALUE : rowTextWidth));
                laidOut.add(List.copyOf(entryLines));
                // Row height is 10 pixels per line plus 12, never below the minimum, e.g. 3 lines
                // give 42, while 1 line gives 22 and is raised to the default 24.
                heights.add(Math.max(minimumRowHeight, entryLines.size() * 10 + 12));
            }
            lines = List.copyOf(laidOut);
            rows = new LabelFlowLayout.Rows(heights, rowGap);
            measuredWidth = textWidth;
        }
        // Clamped on every call so a resize or fewer entries cannot leave the scroll past the end.
        scroll = rows.clampScroll(scroll, contentHeight());
    }

    /** @param font CNPC font; @param selected selected index; @param mx mouse x; @param my mouse y */
    public void draw(GuiGraphicsExtractor g, Font font, int selected, int mx, int my) {
        // The clipped rows are bracketed by strata, and the scissor is removed in finally so an
        // exception while drawing does not leave clipping active.
        g.nextStratum();
        GuiPoseScissor.push(g, x, y, width, height);
        try {
            for (int index = rows.firstIntersecting(scroll - 5); index < rows.size(); index++) {
                int top = y + 5 + rows.top(index) - scroll, h = rows.height(index);
                if (top >= y + height) break;
                if (top + h <= y) continue;
                int rowX = x + inset(index), rowWidth = width - inset(index);
                // Hover needs the pointer inside the widget, right of the row's left edge and left
                // of the 10 pixel scrollbar lane.
                boolean hovered = contains(mx, my) && mx >= rowX + 4 && mx < x + width - 10 && my >= top && my < top + h;
                // Each skin call reports whether it drew a frame, and false falls back to a plain
                // fill; the editor entry renderer takes precedence over the profile.
                boolean framed = editorEntries
                    ? DrmUiSkinRenderer.drawClientEditorEntry(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered)
                    : profile == null
                        ? DrmUiSkinRenderer.drawClientListCard(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered)
                        : DrmUiSkinRenderer.drawListCard(g, profile, rowX + 4, top, rowWidth - 14, h, index == selected, hovered);
                if (!framed) g.fill(rowX + 4, top, x + width - 10, top + h, index == selected ? 0xFF2B4E85 : hovered ? 0xFF293943 : 0xFF1E2C34);
                // Centres the 20 pixel checkbox vertically, e.g. a row 24 high puts it 2 pixels
                // below the top; the outline and fill below are drawn only when the skin does not
                // draw it.
                int checkY = top + (h - 20) / 2;
                if (checked != null && !DrmUiSkinRenderer.drawClientCheckbox(g, rowX + 5, checkY, 20, 20, checked.test(index))) {
                    g.outline(rowX + 9, checkY + 4, 12, 12, 0xFF9DCAC3);
                    if (checked.test(index)) g.fill(rowX + 12, checkY + 7, rowX + 18, checkY + 13, 0xFF9DCAC3);
                }
                // Centres the block of 10 pixel lines vertically, e.g. height 42 with 3 lines
                // gives an offset of (42 - 30 + 1) / 2 = 6.
                int ty = top + (h - lines.get(index).size() * 10 + 1) / 2;
                // Centred rows span the row width minus 26 and the paddings; otherwise the caption
                // uses the same width the row was wrapped at.
                int captionWidth = centered ? Math.max(1, rowWidth - 26 - leading - trailing) : Math.max(1, textWidth() - inset(index));
                for (FormattedCharSequence line : lines.get(index)) {
                    // Without a profile, drawFlow slides an overflowing line on hover; with one,
                    // the text is drawn directly and centred by its measured width.
                    if (profile == null) EditorLabelUi.drawFlow(g, font, line, rowX + 10 + leading, ty, captionWidth, centered, index == selected ? 0xFFA7FF70 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                    else { int tx = centered ? rowX + 10 + leading + (captionWidth - font.width(line)) / 2 : rowX + 10 + leading; g.text(font, line, tx, ty, DrmTextColor.legacy(index == selected ? 0xFFA7FF70 : profile == null ? DrmUiTextColors.primary() : 0xFFD8DDE8), profile == null && DrmUiTextColors.shadowEnabled()); }
                    ty += 10;
                }
            }
        } finally { g.nextStratum(); g.disableScissor(); }
        // Drawn after the scissor is removed and only when the content overflows; the fallback
        // fills the track and thumb in a 4 pixel lane, 6 pixels in from the right edge.
        if (maxScroll() > 0 && (profile == null ? !DrmUiSkinRenderer.drawClientScrollbar(g, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging) : !DrmUiSkinRenderer.drawScrollbar(g, profile, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging))) { g.fill(x + width - 6, y, x + width - 2, y + height, 0x66111820); g.fill(x + width - 6, thumbY(), x + width - 2, thumbY() + thumbHeight(), dragging ? 0xFFA7FF70 : 0xFF6FA8FF); }
    }

    /** @param mx mouse x; @param my mouse y; @return row index, or -1 outside a complete row body */
    public int at(double mx, double my) {
        // The last 10 pixels belong to the scrollbar, so clicks there are left to mouseClicked.
        if (!contains(mx, my) || mx >= x + width - 10) return -1;
        // Converts the pointer to content coordinates by removing the top and 5 pixel margin and
        // adding scroll; the rowBounds test then rejects gaps, indents and side margins.
        int index = rows.at(my - y - 5D + scroll);
        return index >= 0 && rowBounds(index).contains(mx, my) ? index : -1;
    }
    /** @param mx mouse x; @param my mouse y; @return whether the point belongs to the list widget including scrollbar */
    public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }
    /** @param mx mouse x; @param my mouse y; @param delta wheel direction; @return whether this list consumed the event */
    public boolean wheel(double mx, double my, double delta) { if (!contains(mx, my)) return false; scroll = rows.clampScroll(scroll - (int) Math.round(delta * 30), contentHeight()); return true; }
    /** @param mx mouse x; @param my mouse y; @param button primary mouse button; @return whether the scrollbar consumed the click */
    public boolean mouseClicked(double mx, double my, int button) { if (button != 0 || maxScroll() == 0 || !contains(mx, my) || mx < x + width - 10) return false; grabOffset = my >= thumbY() && my < thumbY() + thumbHeight() ? (int) my - thumbY() : thumbHeight() / 2; dragging = true; drag(my); return true; }
    /** @param mx mouse x; @param my mouse y; @param button primary mouse button; @return whether an active thumb drag consumed the event */
    public boolean mouseDragged(double mx, double my, int button) { if (!dragging || button != 0) return false; drag(my); return true; }
    /** @param button primary mouse button; @return whether an active thumb drag ended */
    public boolean mouseReleased(int button) { if (!dragging || button != 0) return false; dragging = false; return true; }
    /**
     * Maps the thumb top (pointer minus grab offset) across the travel onto the scroll range, e.g.
     * height 100, thumb 20, maxScroll 300, pointer 40 below the top with grab 0 gives 40 * 300 /
     * 80 = 150.
     */
    private void drag(double my) { int travel = Math.max(1, height - thumbHeight()); scroll = rows.clampScroll((int) Math.round((my - y - grabOffset) * maxScroll() / travel), contentHeight()); }
    /** @param index selected index; scrolls so that the row is visible */
    public void reveal(int index) { scroll = rows.reveal(index, scroll, contentHeight()); }

    /** resets the vertical scroll position to the first row and ends any thumb drag */
    public void reset() { scroll = 0; dragging = false; }
    /** @param delta positive next-page count, negative previous-page count */
    public void page(int delta) { scroll = rows.clampScroll(scroll + delta * contentHeight(), contentHeight()); }
    /**
     * At maximum scroll it reports the last page, since the final page can be shorter than a full
     * viewport; otherwise it uses integer division.
     */
    public int page() { return scroll == maxScroll() ? pageCount() - 1 : scroll / contentHeight(); }
    /**
     * Ceiling of the total height over the visible height, at least 1, e.g. total 250 over 90
     * gives 3.
     */
    public int pageCount() { return Math.max(1, (rows.totalHeight() + contentHeight() - 1) / contentHeight()); }
    public boolean previous() { return scroll > 0; }
    public boolean next() { return scroll < maxScroll(); }
    /**
     * Visible content height excludes the 5 pixel margins at top and bottom.
     */
    private int contentHeight() { return Math.max(1, height - 10); }
    private int textWidth() { return Math.max(1, width - 34 - leading - trailing); }
    private int maxScroll() { return rows.maxScroll(contentHeight()); }
    /**
     * Thumb height is the visible share of the content, at least 12 and less than the height, e.g.
     * height 100, content 90, total 450 gives 100 * 90 / 450 = 20.
     */
    private int thumbHeight() { return Math.min(Math.max(1, height - 1), Math.max(12, height * contentHeight() / Math.max(1, rows.totalHeight()))); }
    /**
     * Thumb top moves linearly over height minus thumb height as scroll goes from 0 to its
     * maximum.
     */
    private int thumbY() { return y + (maxScroll() == 0 ? 0 : (height - thumbHeight()) * scroll / maxScroll()); }
}
