/*
 * Pure geometry for label lists: Rows stacks rows of given heights with a fixed gap and answers
 * the scroll questions a list asks (where a row starts, which row lies under a point, how far the
 * list can scroll, how to scroll a row into view). Cell is one placed row on screen, and text
 * wraps a string into lines with a caller-supplied width measure, so the same wrapping serves any
 * font.
 */
package net.lorvifen.cnpcirons.foundation.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Row stacking, hit testing and word wrapping shared by editor label lists. */
public final class LabelFlowLayout {
    private LabelFlowLayout() {}

    /**
     * A row placed on screen. Edges are half-open: the left and top edges are inside, the right
     * and bottom edges are not.
     */
    public record Cell(int index, int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /** Lines of wrapped text, top to bottom. */
    public record Text(List<String> lines) {
    }

    /**
     * Rows stacked from content offset 0 with gap pixels between neighbours and none after the
     * last row. For example heights 24, 30 and 24 with gap 5 start at 0, 29 and 64, and the total
     * height is 88.
     */
    public static final class Rows {
        private final int[] heights;
        private final int[] tops;
        private final int totalHeight;

        public Rows(List<Integer> heights, int gap) {
            int spacing = Math.max(0, gap);
            this.heights = new int[heights.size()];
            this.tops = new int[heights.size()];
            int y = 0;
            for (int index = 0; index < this.heights.length; index++) {
                Integer height = heights.get(index);
                this.heights[index] = Math.max(0, height == null ? 0 : height);
                this.tops[index] = y;
                y += this.heights[index] + spacing;
            }
            this.totalHeight = this.heights.length == 0 ? 0 : y - spacing;
        }

        public int size() {
            return heights.length;
        }

        /** Content offset of the row's top edge. */
        public int top(int index) {
            return tops[index];
        }

        public int height(int index) {
            return heights[index];
        }

        public int totalHeight() {
            return totalHeight;
        }

        /** How far a viewport of the given height can scroll; never negative. */
        public int maxScroll(int viewport) {
            return Math.max(0, totalHeight - Math.max(0, viewport));
        }

        public int clampScroll(int scroll, int viewport) {
            return Math.max(0, Math.min(maxScroll(viewport), scroll));
        }

        /**
         * First row whose bottom edge lies below the content offset, so a row cut by the top of
         * the viewport is included; size() when every row ends at or above it.
         */
        public int firstIntersecting(int offset) {
            int low = 0;
            int high = heights.length;
            // Row bottoms grow with the index, so a binary search finds the first one past offset.
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (tops[middle] + heights[middle] > offset) high = middle;
                else low = middle + 1;
            }
            return low;
        }

        /** Row that contains the content offset, or -1 in a gap, above the first or below the last row. */
        public int at(double offset) {
            if (offset < 0) return -1;
            int index = firstIntersecting((int) Math.floor(offset));
            return index < heights.length && offset >= tops[index] ? index : -1;
        }

        /**
         * Scroll that shows the whole row, moving as little as possible: a row above the viewport
         * is aligned to its top, a row below to its bottom. An index out of range keeps the scroll.
         */
        public int reveal(int index, int scroll, int viewport) {
            if (index < 0 || index >= heights.length) return clampScroll(scroll, viewport);
            int result = scroll;
            if (tops[index] < result) result = tops[index];
            else if (tops[index] + heights[index] > result + viewport) result = tops[index] + heights[index] - viewport;
            return clampScroll(result, viewport);
        }
    }

    /**
     * Wraps at spaces so no line is wider than width; a word wider than the line is broken between
     * characters. Newlines always start a new line, and empty text gives one empty line.
     */
    public static Text text(String value, int width, ToIntFunction<String> measure) {
        int limit = Math.max(1, width);
        List<String> lines = new ArrayList<>();
        for (String paragraph : (value == null ? "" : value).split("\n", -1)) {
            String rest = paragraph.strip();
            if (rest.isEmpty()) {
                lines.add("");
                continue;
            }
            while (!rest.isEmpty()) {
                if (measure.applyAsInt(rest) <= limit) {
                    lines.add(rest);
                    break;
                }
                // Longest prefix that fits, at least one code point so the loop always advances.
                int fit = rest.offsetByCodePoints(0, 1);
                for (int end = fit; end < rest.length(); ) {
                    int next = rest.offsetByCodePoints(end, 1);
                    if (measure.applyAsInt(rest.substring(0, next)) > limit) break;
                    fit = end = next;
                }
                int space = rest.lastIndexOf(' ', fit);
                int cut = space > 0 ? space : fit;
                lines.add(rest.substring(0, cut).stripTrailing());
                rest = rest.substring(cut).stripLeading();
            }
        }
        return new Text(List.copyOf(lines));
    }
}
