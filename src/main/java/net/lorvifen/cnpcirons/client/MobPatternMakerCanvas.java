/*
 * Lays out and draws a node-graph view of a mob profile's pattern flows, and maps mouse positions
 * back to the flow and step under the cursor. Each flow becomes a root event card followed by one
 * card per step. In "sequence" and "chain_combo" modes the steps sit in a row and link one after
 * another; every other mode stacks them in a column, all linked from the root. layout turns the
 * profile, flows, pan and zoom into a LayoutState of cards, links and extents, which render draws
 * and hitAt and stepAt query. The canvas holds no fields of its own, so a caller must pass the
 * same state to render and to the hit tests for clicks to match what is drawn.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.MobProfileDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Every card in one layout shares a single height, so rows and columns line up no matter which
 * text is longest.
 */
final class MobPatternMakerCanvas {
    /**
     * Base sizes in unzoomed pixels; layout multiplies each by the clamped zoom before use.
     */
    private static final int ROOT_W = 132;
    private static final int CARD_W = 144;
    private static final int CARD_H = 45;
    private static final int GAP_X = 21;
    private static final int FLOW_GAP_Y = 21;
    private static final int WEIGHTED_GAP_Y = 10;
    private static final int PAD_X = 18;
    private static final int PAD_Y = 18;

    /**
     * Lays out a single flow by wrapping it in a fresh PatternManager, with no pan and zoom 1.0.
     * If flow is null, nothing is added and the canvas shows its empty message.
     */
    LayoutState layout(MobProfileDocument profile, MobProfileDocument.PatternFlowPlan flow, int activeStep, int x, int y, int width, int height) {
        MobProfileDocument.PatternManager manager = new MobProfileDocument.PatternManager();
        // Clearing first means the given flow is the only one laid out, whatever the new manager's
        // list starts with.
        manager.flows.clear();
        if (flow != null) {
            manager.activeFlowId = flow.id == null || flow.id.isBlank() ? "main" : flow.id;
            manager.flows.add(flow);
        }
        return layout(profile, manager, manager.activeFlowId, activeStep, x, y, width, height, 0, 0);
    }

    LayoutState layout(MobProfileDocument profile, MobProfileDocument.PatternManager manager, String activeFlowId, int activeStep, int x, int y, int width, int height, double panX, double panY) {
        return layout(profile, manager, activeFlowId, activeStep, x, y, width, height, panX, panY, 1.0D);
    }

    /**
     * Zoom is clamped to 0.55..1.8. Width and height are raised to at least 320x160, but only for
     * the returned panel bounds, not for card positions.
     */
    LayoutState layout(MobProfileDocument profile, MobProfileDocument.PatternManager manager, String activeFlowId, int activeStep, int x, int y, int width, int height, double panX, double panY, double zoom) {
        int safeW = Math.max(320, width);
        int safeH = Math.max(160, height);
        double safeZoom = Math.max(0.55D, Math.min(1.8D, zoom));
        List<Card> cards = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        // Sizes round to the nearest pixel with a floor of 1. At zoom 1.5 a step card is 216 wide
        // and the horizontal gap becomes 32 (31.5 rounded).
        int rootW = scaled(ROOT_W, safeZoom);
        int cardW = scaled(CARD_W, safeZoom);
        int cardH = scaled(CARD_H, safeZoom);
        Minecraft client = Minecraft.getInstance();
        // With no client or font, text measuring is skipped and cards keep the base scaled height.
        Font font = client == null ? null : client.font;
        // Grow the shared card height so the longest wrapped text fits.
        if (font != null && manager != null && manager.flows != null) {
            for (MobProfileDocument.PatternFlowPlan item : manager.flows) {
                if (item == null) {
                    continue;
                }
                // Root cards are measured at the root width, and step cards below at the step
                // width, so the wider text never decides a narrower card's height.
                cardH = Math.max(cardH, cardHeight(font, eventTitle(item), I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event"), eventDetail(item), rootW));
                if (item.steps == null) {
                    continue;
                }
                for (int i = 0; i < item.steps.size(); i++) {
                    MobProfileDocument.PatternStep step = item.steps.get(i);
                    if (step == null) {
                        continue;
                    }
                    MobProfileDocument.MobPattern pattern = profile == null ? null : profile.findPattern(step.patternId);
                    // A step whose pattern cannot be found, or has a blank name, falls back to
                    // showing its raw patternId as the title.
                    String title = pattern == null || pattern.name == null || pattern.name.isBlank() ? step.patternId : pattern.name;
                    String meta = I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.pattern_meta", Integer.toString(i + 1), Integer.toString(step.weight), Integer.toString(step.chancePercent), Integer.toString(step.cooldownTicks));
                    cardH = Math.max(cardH, cardHeight(font, title, meta, step.patternId, cardW));
                }
            }
        }
        int gapX = scaled(GAP_X, safeZoom);
        int flowGapY = scaled(FLOW_GAP_Y, safeZoom);
        int weightedGapY = scaled(WEIGHTED_GAP_Y, safeZoom);
        int padX = scaled(PAD_X, safeZoom);
        int padY = scaled(PAD_Y, safeZoom);
        // The grid spacing never drops below 8 pixels. At the minimum zoom it is round(20 * 0.55)
        // = 11.
        int gridStep = Math.max(8, scaled(20, safeZoom));
        List<MobProfileDocument.PatternFlowPlan> flows = manager == null || manager.flows == null ? List.of() : manager.flows;
        // Pan is added after padding, so panning moves the whole content, including the padding,
        // relative to the panel corner.
        int worldX = x + padX + (int) Math.round(panX);
        int worldY = y + padY + (int) Math.round(panY);
        // cursorY advances by each flow's height plus a gap, so flows stack top to bottom in list
        // order before their own canvasY offsets apply.
        int cursorY = worldY;
        int worldRight = worldX;
        int worldBottom = worldY;

        for (int flowIndex = 0; flowIndex < flows.size(); flowIndex++) {
            MobProfileDocument.PatternFlowPlan flow = flows.get(flowIndex);
            if (flow == null) {
                continue;
            }
            // Flows with a null or blank id are treated as "main", both for highlighting and for
            // the id reported by hit tests.
            String flowId = flow.id == null || flow.id.isBlank() ? "main" : flow.id;
            boolean activeFlow = flowId.equals(activeFlowId);
            List<MobProfileDocument.PatternStep> steps = flow.steps == null ? List.of() : flow.steps;
            boolean sequence = "sequence".equals(flow.mode) || "chain_combo".equals(flow.mode);
            // A weighted flow is as tall as its step column. Three steps with cardH 45 and gap 10
            // give 3 * 55 - 10 = 155.
            int flowH = sequence ? cardH : Math.max(cardH, steps.isEmpty() ? cardH : steps.size() * (cardH + weightedGapY) - weightedGapY);
            int baseX = worldX + scaledOffset(flow.canvasX, safeZoom);
            int baseY = cursorY + scaledOffset(flow.canvasY, safeZoom);
            int rootX = baseX;
            // The root is centred on its weighted column. In the three-step example it sits (155 -
            // 45) / 2 = 55 below baseY.
            int rootY = sequence ? baseY : baseY + Math.max(0, (flowH - cardH) / 2);
            // The root is highlighted only when its flow is active and activeStep is negative.
            Card root = Card.root(rootX, rootY, rootW, cardH, flowId, eventTitle(flow), eventDetail(flow), activeFlow && activeStep < 0);
            cards.add(root);
            worldRight = Math.max(worldRight, rootX + rootW);
            worldBottom = Math.max(worldBottom, rootY + cardH);
            Card previous = root;
            for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                MobProfileDocument.PatternStep step = steps.get(stepIndex);
                if (step == null) {
                    continue;
                }
                int cardX;
                int cardY;
                if (sequence) {
                    // At zoom 1, step i starts at rootX + 132 + 21 + i * 165, so step 0 is at +153
                    // and step 1 at +318. Stored canvas offsets are ignored in this mode.
                    cardX = rootX + rootW + gapX + stepIndex * (cardW + gapX);
                    cardY = rootY;
                } else {
                    // Weighted steps take their stored canvasX and canvasY as offsets from their
                    // column slot.
                    cardX = rootX + rootW + gapX + scaledOffset(step.canvasX, safeZoom);
                    cardY = baseY + stepIndex * (cardH + weightedGapY) + scaledOffset(step.canvasY, safeZoom);
                }
                MobProfileDocument.MobPattern pattern = profile == null ? null : profile.findPattern(step.patternId);
                String title = pattern == null || pattern.name == null || pattern.name.isBlank() ? step.patternId : pattern.name;
                String meta = I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.pattern_meta", Integer.toString(stepIndex + 1), Integer.toString(step.weight), Integer.toString(step.chancePercent), Integer.toString(step.cooldownTicks));
                boolean active = activeFlow && stepIndex == activeStep;
                Card card = Card.step(cardX, cardY, cardW, cardH, flowId, stepIndex, title, meta, step.patternId, active);
                cards.add(card);
                // Sequence links chain each card to the one before it. Weighted links all fan out
                // from the root. A null step is skipped without updating previous.
                Card from = sequence ? previous : root;
                // Links run from the right edge of the source card to the left edge of the target,
                // both at vertical centre, and take the highlight colour when the target is the
                // active step.
                links.add(new Link(from.rightX(), from.centerY(), card.x, card.centerY(), active ? -6437377 : -11615579));
                previous = card;
                worldRight = Math.max(worldRight, cardX + cardW);
                worldBottom = Math.max(worldBottom, cardY + cardH);
            }
            cursorY += flowH + flowGapY;
        }
        return new LayoutState(x, y, safeW, safeH, cards, links, worldX, worldY, worldRight, worldBottom, gridStep, cardW, cardH);
    }

    /**
     * The floor of 1 keeps sizes and gaps positive at any zoom.
     */
    private static int scaled(int value, double zoom) {
        return Math.max(1, (int) Math.round(value * zoom));
    }

    /**
     * Unlike scaled, offsets can round to zero or stay negative, so cards may be placed left of or
     * above their slot.
     */
    private static int scaledOffset(double value, double zoom) {
        return (int) Math.round(value * zoom);
    }

    /**
     * Null, blank or "general" event types share the general label. Any type not listed here gets
     * the generic event label.
     */
    private static String eventTitle(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null || flow.eventType == null || flow.eventType.isBlank() || "general".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.general_event");
        }
        if ("self_health_below".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_health");
        }
        if ("target_health_below".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_health");
        }
        if ("self_has_tag".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_self_tag");
        }
        if ("target_has_tag".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_target_tag");
        }
        if ("npc_weapon_changed".equals(flow.eventType)) {
            return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_weapon_changed");
        }
        return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event");
    }

    /**
     * Shows the flow name, or its id when the name is blank, plus the trigger value. For example,
     * "self_health_below" at 24.6 percent renders as "name / <= 25%". A blank tag or item id shows
     * "*".
     */
    private static String eventDetail(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null) {
            return "main";
        }
        String name = flow.name == null || flow.name.isBlank() ? flow.id : flow.name;
        String type = flow.eventType == null ? "general" : flow.eventType;
        if ("self_health_below".equals(type) || "target_health_below".equals(type)) {
            return name + " / <= " + Math.round(flow.eventPercent) + "%";
        }
        if ("self_has_tag".equals(type) || "target_has_tag".equals(type)) {
            return name + " / " + (flow.eventTag == null || flow.eventTag.isBlank() ? "*" : flow.eventTag);
        }
        if ("npc_weapon_changed".equals(type)) {
            return name + " / " + (flow.eventItemId == null || flow.eventItemId.isBlank() ? "*" : flow.eventItemId);
        }
        return name;
    }

    void render(GuiGraphicsExtractor graphics, Font font, LayoutState state, int mouseX, int mouseY) {
        // The identity check skips drawing only for the shared instance returned by empty();
        // layout always builds a new state.
        if (state == null || state == LayoutState.empty()) {
            return;
        }
        graphics.fill(state.x, state.y, state.x + state.width, state.y + state.height, -301263844);
        drawGrid(graphics, state);
        graphics.outline(state.x, state.y, state.width, state.height, -13417900);
        // Links are drawn before cards so the cards cover the link ends.
        for (Link link : state.links) {
            drawDottedLine(graphics, link.x1, link.y1, link.x2, link.y2, link.color);
        }
        for (Card card : state.cards) {
            // Cards are culled against the panel grown by one card size on every side, so partly
            // visible cards near the edges still draw.
            if (card.intersects(state.x - state.cardWidth, state.y - state.cardHeight, state.width + state.cardWidth * 2, state.height + state.cardHeight * 2)) {
                renderCard(graphics, font, card, mouseX, mouseY);
            }
        }
        if (state.cards.isEmpty()) {
            graphics.text(font, I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.empty"), state.x + 24, state.y + 26, -5326907, false);
        }
    }

    /**
     * Cards are scanned from last to first, the reverse of draw order, so the card drawn on top
     * wins where two cards overlap. Points outside the panel never hit, even over a card drawn
     * past its edge.
     */
    Hit hitAt(LayoutState state, double mouseX, double mouseY) {
        if (state == null || !state.contains(mouseX, mouseY)) {
            return null;
        }
        for (int i = state.cards.size() - 1; i >= 0; i--) {
            Card card = state.cards.get(i);
            if (card.contains(mouseX, mouseY)) {
                // The event flag of the Hit is the card's root flag. For a root card stepIndex is
                // -1.
                return new Hit(card.flowId, card.stepIndex, card.root);
            }
        }
        return null;
    }

    int stepAt(LayoutState state, double mouseX, double mouseY) {
        Hit hit = hitAt(state, mouseX, mouseY);
        // Returns -1 both for a miss and for a root card, so callers cannot tell the two apart
        // from this value.
        return hit == null || hit.stepIndex < 0 ? -1 : hit.stepIndex;
    }

    private void drawGrid(GuiGraphicsExtractor graphics, LayoutState state) {
        int step = Math.max(8, state.gridStep);
        // The offset aligns grid lines with the world origin so the grid scrolls with the pan.
        // With worldX - x = 43 and step 20, the offset is 3, giving lines at x - 17, x + 3, x + 23
        // and so on.
        int offsetX = Math.floorMod(state.worldX - state.x, step);
        int offsetY = Math.floorMod(state.worldY - state.y, step);
        // Starting one step before the offset means a line is never missing at the left or top
        // edge.
        for (int gx = state.x + offsetX - step; gx < state.x + state.width; gx += step) {
            graphics.fill(gx, state.y, gx + 1, state.y + state.height, 574258175);
        }
        for (int gy = state.y + offsetY - step; gy < state.y + state.height; gy += step) {
            graphics.fill(state.x, gy, state.x + state.width, gy + 1, 574258175);
        }
    }

    private void renderCard(GuiGraphicsExtractor graphics, Font font, Card card, int mouseX, int mouseY) {
        boolean hovered = card.contains(mouseX, mouseY);
        // Colour priority is root, then active, then hovered, then plain. A root card never shows
        // the hover or active fill.
        int fill = card.root ? -300209359 : card.active ? -299681960 : hovered ? -299881414 : -300277204;
        int border = card.root ? -11615579 : card.active ? -6437377 : hovered ? -9459457 : -11116173;
        graphics.fill(card.x, card.y, card.x + card.width, card.y + card.height, fill);
        graphics.outline(card.x, card.y, card.width, card.height, border);
        if (card.active) {
            graphics.outline(card.x - 2, card.y - 2, card.width + 4, card.height + 4, -11629057);
        }

        // Padding scales with card width, between 5 and 9 pixels. A 144-wide card gets 9.
        int pad = Math.max(5, Math.min(9, card.width / 16));
        int textY = card.y + 6;
        int width = Math.max(1, card.width - pad * 2);
        // Each call returns the y below its last wrapped line, so the three blocks stack with 3
        // pixels between them.
        textY = cardText(graphics, font, card.title, card.x + pad, textY, width, -1512203) + 3;
        textY = cardText(graphics, font, card.meta, card.x + pad, textY, width, card.root ? -6950801 : -7489537) + 3;
        cardText(graphics, font, card.detail, card.x + pad, textY, width, -5326907);
    }

    /**
     * Mirrors renderCard's layout: a 6-pixel top margin, two 3-pixel gaps and a 6-pixel bottom
     * margin make the 18, plus one font line per wrapped line. Wrapping at width - 18 is never
     * wider than renderCard's width - 2 * pad, so the text measured here is never shorter than the
     * text drawn.
     */
    private static int cardHeight(Font font, String title, String meta, String detail, int width) {
        int w = Math.max(1, width - 18);
        int lines = font.split(Component.literal(title == null ? "" : title), w).size()
                + font.split(Component.literal(meta == null ? "" : meta), w).size()
                + font.split(Component.literal(detail == null ? "" : detail), w).size();
        return 18 + lines * font.lineHeight;
    }

    private static int cardText(GuiGraphicsExtractor g, Font font, String text, int x, int y, int width, int color) {
        // Null text is drawn as an empty string, which still advances y by however many lines the
        // font's split returns.
        for (FormattedCharSequence line : font.split(Component.literal(text == null ? "" : text), width)) {
            g.text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
        return y;
    }

    private void drawDottedLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        // Skips zero-length links, which would otherwise divide by zero when computing ratio.
        if (length < 1.0D) {
            return;
        }
        // Places a 4x4 dot every 8 pixels along the line, starting at the source point. A 20-pixel
        // link gets dots at 0, 8 and 16.
        for (double distance = 0.0D; distance <= length; distance += 8.0D) {
            double ratio = distance / length;
            int x = (int) Math.round(x1 + dx * ratio);
            int y = (int) Math.round(y1 + dy * ratio);
            graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
        }
    }

    static final class LayoutState {
        /**
         * Uses the unzoomed card size and a grid step of 20, matching the layout at zoom 1.
         */
        private static final LayoutState EMPTY = new LayoutState(0, 0, 0, 0, List.of(), List.of(), 0, 0, 0, 0, 20, CARD_W, CARD_H);
        final int x;
        final int y;
        final int width;
        final int height;
        final List<Card> cards;
        final List<Link> links;
        /**
         * worldX and worldY are the content origin after padding and pan. worldRight and
         * worldBottom are the furthest card edges, and never less than the origin.
         */
        final int worldX;
        final int worldY;
        final int worldRight;
        final int worldBottom;
        final int gridStep;
        /**
         * The zoomed card size, kept so render can widen its culling rectangle by one card.
         */
        final int cardWidth;
        final int cardHeight;

        LayoutState(int x, int y, int width, int height, List<Card> cards, List<Link> links, int worldX, int worldY, int worldRight, int worldBottom, int gridStep, int cardWidth, int cardHeight) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.cards = cards;
            this.links = links;
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldRight = worldRight;
            this.worldBottom = worldBottom;
            this.gridStep = gridStep;
            this.cardWidth = cardWidth;
            this.cardHeight = cardHeight;
        }

        static LayoutState empty() {
            return EMPTY;
        }

        /**
         * Edges are inclusive, so a point exactly on the right or bottom border counts as inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    static final class Hit {
        final String flowId;
        final int stepIndex;
        /**
         * True when the hit card is a flow's root event card rather than a step.
         */
        final boolean event;

        Hit(String flowId, int stepIndex, boolean event) {
            this.flowId = flowId;
            this.stepIndex = stepIndex;
            this.event = event;
        }
    }

    private record Link(int x1, int y1, int x2, int y2, int color) {
    }

    private static final class Card {
        final int x;
        final int y;
        final int width;
        final int height;
        final String flowId;
        final int stepIndex;
        final boolean root;
        final boolean active;
        final String title;
        final String meta;
        final String detail;

        private Card(int x, int y, int width, int height, String flowId, int stepIndex, boolean root, boolean active, String title, String meta, String detail) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.flowId = flowId;
            this.stepIndex = stepIndex;
            this.root = root;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.detail = detail;
        }

        static Card root(int x, int y, int width, int height, String flowId, String title, String detail, boolean active) {
            // Root cards always use the generic event label as their middle line and show the flow
            // detail on the last line.
            return new Card(x, y, width, height, flowId, -1, true, active, title, I18n.get("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event"), detail);
        }

        static Card step(int x, int y, int width, int height, String flowId, int stepIndex, String title, String meta, String detail, boolean active) {
            return new Card(x, y, width, height, flowId, stepIndex, false, active, title, meta, detail);
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }

        /**
         * Touching edges count as intersecting, because both comparisons are inclusive.
         */
        boolean intersects(int rx, int ry, int rw, int rh) {
            return this.x + this.width >= rx && this.x <= rx + rw && this.y + this.height >= ry && this.y <= ry + rh;
        }

        int centerX() {
            return this.x + this.width / 2;
        }

        int centerY() {
            return this.y + this.height / 2;
        }

        int rightX() {
            return this.x + this.width;
        }
    }
}
