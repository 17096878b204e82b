/*
 * Lays out a document's patterns as fixed-width nodes on a scrollable editor canvas and draws an
 * elbow link for each combo. layout is the single source of node positions: render, hit, maxScroll
 * and scrollbar each call it again, so drawing, clicking and scroll limits agree as long as they
 * get the same area and scroll. Nodes flow into a grid unless a pattern stores a nonzero canvas
 * position. Each node's height grows to fit its wrapped name and meta text.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class BattleworkPatternCanvas {
    static final int NODE_W = 140;
    static final int NODE_H = 44;

    private static final int HEADER_H = 28;

    private BattleworkPatternCanvas() {
    }

    static List<Node> layout(BattleworkDocument document, BattleworkEditorLayout.Rect area, int scroll) {
        List<Node> nodes = new ArrayList<>();
        if (document == null) return nodes;
        int gap = 20;
        // Columns fit 140-wide nodes plus a 20 gap into the width less 28 of padding, with at
        // least one column; a 400-wide area gives 372 / 160 = 2.
        int columns = Math.max(1, Math.max(1, area.width() - 28) / (NODE_W + gap));
        int[] heights = new int[document.patterns.size()];
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft == null ? null : minecraft.font;
        for (int i = 0; i < heights.length; i++) {
            BattleworkDocument.Pattern p = document.patterns.get(i);
            String meta = I18n.get("editor.lorvifen_battleworks.graph.node_meta",
                    p.minPhase, p.role, p.totalTicks());
            // Without a font every node keeps the 44 minimum; otherwise it takes the wrapped name
            // and meta heights plus 20, never below 44.
            heights[i] = font == null ? NODE_H : Math.max(NODE_H,
                    BattleworkEditorUi.height(font, p.name, NODE_W - 22)
                            + BattleworkEditorUi.height(font, meta, NODE_W - 22) + 20);
        }
        // Rows come from a ceiling division, so 5 patterns in 2 columns give 3 rows. Each row
        // starts below the tallest node of the previous row plus 18 (gap * 9 / 10), so row heights
        // 44 and 60 give starts 0 and 62 and a total y of 140.
        int[] ys = new int[(heights.length + columns - 1) / columns];
        int y = 0;
        for (int row = 0; row < ys.length; row++) {
            ys[row] = y;
            int rowHeight = NODE_H;
            for (int i = row * columns; i < Math.min(heights.length, (row + 1) * columns); i++) {
                rowHeight = Math.max(rowHeight, heights[i]);
            }
            y += rowHeight + gap * 9 / 10;
        }
        for (int i = 0; i < document.patterns.size(); i++) {
            BattleworkDocument.Pattern pattern = document.patterns.get(i);
            int autoX = area.x() + 14 + (i % columns) * (NODE_W + gap);
            int autoY = area.y() + HEADER_H + gap / 2 + ys[i / columns];
            int maxX = Math.max(area.x() + 8, area.right() - NODE_W - 8);
            // maxY uses the total grid height, so a manually placed node cannot sit below the
            // grid's extent.
            int maxY = Math.max(area.y() + HEADER_H + 4, area.y() + HEADER_H + y);
            // A canvas coordinate of 0 means automatic placement; x and y are decided separately,
            // so a pattern with only canvasX set keeps its grid row. Scroll shifts only y.
            int x = pattern.canvasX == 0
                    ? autoX
                    : clamp(area.x() + 8 + (int) pattern.canvasX, area.x() + 8, maxX);
            int py = pattern.canvasY == 0
                    ? autoY
                    : clamp(area.y() + HEADER_H + (int) pattern.canvasY,
                            area.y() + HEADER_H + 4, maxY);
            nodes.add(new Node(i, x, py - scroll, NODE_W, heights[i]));
        }
        return nodes;
    }

    static void render(
            GuiGraphicsExtractor graphics,
            Font font,
            BattleworkDocument document,
            BattleworkEditorLayout.Rect area,
            int selected,
            int mouseX,
            int mouseY,
            int scroll
    ) {
        BattleworkEditorUi.innerPanel(graphics, area);
        BattleworkEditorUi.header(graphics, font, area,
                I18n.get("editor.lorvifen_battleworks.graph.title"));
        int gridX = area.x() + 8;
        int gridY = area.y() + HEADER_H;
        int gridWidth = Math.max(1, area.width() - 16);
        int gridHeight = Math.max(1, area.height() - HEADER_H - 8);
        BattleworkEditorUi.grid(graphics, gridX, gridY, gridWidth, gridHeight, 20);
        List<Node> nodes = layout(document, area, scroll);
        // Clipping starts below the header so scrolled nodes never paint over the title, and the
        // finally block ends the clip even if drawing throws.
        GuiPoseScissor.push(graphics, area.x() + 4, area.y() + HEADER_H,
                area.width() - 8, area.height() - HEADER_H - 4);
        try {
            // Links are drawn before nodes, so cards cover their ends; each link runs from the
            // source's right-middle to the target's left-middle, and a combo whose patternId
            // matches no pattern is skipped.
            for (Node from : nodes) {
                BattleworkDocument.Pattern pattern = document.patterns.get(from.index());
                for (BattleworkDocument.Combo combo : pattern.combos) {
                    int targetIndex = indexOf(document, combo.patternId);
                    if (targetIndex < 0 || targetIndex >= nodes.size()) continue;
                    Node to = nodes.get(targetIndex);
                    drawLink(graphics, from.x() + from.width(), from.y() + from.height() / 2,
                            to.x(), to.y() + to.height() / 2, 0xCC6FA8FF);
                }
            }
            for (Node node : nodes) {
                BattleworkDocument.Pattern pattern = document.patterns.get(node.index());
                boolean active = node.index() == selected;
                boolean hover = node.contains(mouseX, mouseY);
                // When the skin renderer does not draw a card, a plain fill and outline stand in;
                // selection takes precedence over hover when picking the colours.
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, node.x(), node.y(),
                        node.width(), node.height(), active, hover)) {
                    graphics.fill(node.x(), node.y(), node.x() + node.width(),
                            node.y() + node.height(), active ? 0xEE233758 : hover ? 0xEE26313E : 0xED171E27);
                    graphics.outline(node.x(), node.y(), node.width(), node.height(),
                            active ? 0xFF8294AA : 0xFF48515F);
                }
                // The 3-pixel stripe shows the role colour, or the selection colour on the
                // selected node.
                graphics.fill(node.x() + 4, node.y() + 5, node.x() + 7,
                        node.y() + node.height() - 5, active ? 0xFF8294AA : roleColor(pattern.role));
                int nameHeight = BattleworkEditorUi.height(font, pattern.name, node.width() - 22);
                BattleworkEditorUi.text(graphics, font, pattern.name,
                        node.x() + 12, node.y() + 8, node.width() - 22, nameHeight,
                        pattern.enabled ? BattleworkEditorUi.primary() : 0xFF77808D, false);
                String meta = I18n.get("editor.lorvifen_battleworks.graph.node_meta",
                        pattern.minPhase, pattern.role, pattern.totalTicks());
                BattleworkEditorUi.text(graphics, font, meta, node.x() + 12,
                        node.y() + nameHeight + 12, node.width() - 22,
                        BattleworkEditorUi.height(font, meta, node.width() - 22),
                        BattleworkEditorUi.secondary(), false);
            }
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // The empty-state message is drawn after clipping ends, so it covers the whole area.
        if (nodes.isEmpty()) {
            BattleworkEditorUi.centeredEmpty(graphics, font, area,
                    I18n.get("editor.lorvifen_battleworks.graph.empty"),
                    I18n.get("editor.lorvifen_battleworks.graph.empty_hint"));
        }
    }

    static int hit(BattleworkDocument document, BattleworkEditorLayout.Rect area, double x, double y, int scroll) {
        // Uses the same layout and scroll as render, so the result is the pattern under the point,
        // or -1; where nodes overlap, the lowest index wins.
        for (Node node : layout(document, area, scroll)) {
            if (node.contains(x, y)) return node.index();
        }
        return -1;
    }

    static int maxScroll(BattleworkDocument document, BattleworkEditorLayout.Rect area) {
        // Measured at scroll 0: the lowest node bottom plus an 8-pixel margin, minus the area's
        // bottom, never below 0; a node ending 50 below the area gives 58.
        int bottom = area.y();
        for (Node node : layout(document, area, 0)) {
            bottom = Math.max(bottom, node.y() + node.height() + 8);
        }
        return Math.max(0, bottom - area.bottom());
    }

    static EditorFlyoutUi.Scrollbar scrollbar(BattleworkDocument document, BattleworkEditorLayout.Rect area,
            int scroll) {
        int height = Math.max(1, area.height() - HEADER_H);
        int maxScroll = maxScroll(document, area);
        // The thumb shows the visible fraction, at least 12 and at most the track; a 200 track
        // with maxScroll 100 gives 40000 / 300 = 133, and scroll 50 puts the thumb 67 * 50 / 100 =
        // 33 below the track top. The bar is visible only when maxScroll is positive.
        int thumbHeight = Math.min(height, Math.max(12, height * height / Math.max(1, height + maxScroll)));
        int thumbY = area.y() + HEADER_H
                + (height - thumbHeight) * Math.max(0, Math.min(maxScroll, scroll)) / Math.max(1, maxScroll);
        return new EditorFlyoutUi.Scrollbar(area.right() - 6, area.y() + HEADER_H, 4,
                height, thumbY, thumbHeight, maxScroll > 0);
    }

    private static int indexOf(BattleworkDocument document, String id) {
        for (int i = 0; i < document.patterns.size(); i++) {
            if (document.patterns.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private static void drawLink(
            GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color
    ) {
        // Draws an elbow across to the midpoint, then vertically to the target's height, then
        // across to the target, and ends with a 4-wide block at the target.
        int midX = x1 + (x2 - x1) / 2;
        horizontal(graphics, x1, midX, y1, color);
        vertical(graphics, midX, y1, y2, color);
        horizontal(graphics, midX, x2, y2, color);
        graphics.fill(x2 - 4, y2 - 3, x2, y2 + 4, color);
    }

    private static void horizontal(GuiGraphicsExtractor g, int x1, int x2, int y, int color) {
        // Min and max make the segment work in either direction, and the +1 includes the end
        // pixel; segments are 2 pixels thick.
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 2, color);
    }

    private static void vertical(GuiGraphicsExtractor g, int x, int y1, int y2, int color) {
        g.fill(x, Math.min(y1, y2), x + 2, Math.max(y1, y2) + 1, color);
    }

    private static int roleColor(String role) {
        // Bit fields of the role's hash give each channel a base plus an offset, so one role
        // always gets one colour: red 100..163, green 120..199, blue 150..245; a null role gives
        // (100, 120, 150).
        int hash = role == null ? 0 : role.hashCode();
        int r = 100 + Math.abs((hash & 63));
        int g = 120 + Math.abs(((hash >> 6) & 79));
        int b = 150 + Math.abs(((hash >> 12) & 95));
        return 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    record Node(int index, int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // Bounds are half-open, so a point on the right or bottom edge falls outside the node.
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }
}
