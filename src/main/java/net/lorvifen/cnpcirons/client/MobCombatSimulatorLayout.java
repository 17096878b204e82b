/*
 * Computes the screen rectangles of the mob combat simulator's editor panels around a scene area
 * that fills the viewport. compute derives default sizes and docked positions from the viewport
 * and each panel's collapsed flag, and asks the shared MobCombatSimulatorState for each panel's
 * rectangle. It then lets the state resolve collisions, and if any pair still overlaps it recovers
 * the state's panel layout and computes again. The returned Layout answers panel bounds, content
 * areas below the header, and whether a mouse point is on a panel.
 */
package net.lorvifen.cnpcirons.client;

import java.util.EnumMap;
import java.util.Map;

/**
 * Layout policy for the editor panels.
 */
final class MobCombatSimulatorLayout {
    /**
     * Collapsed panels are exactly this tall, so content() gives them an empty rectangle.
     */
    static final int PANEL_HEADER_H = 22;
    private static final int GAP = 8;
    private static final int COLLAPSED_W = 118;
    private static final int TOOLBAR_BODY_H = 22;
    private static final int TRANSPORT_BODY_H = 22;
    private static final int TIMELINE_BODY_H = 92;

    private MobCombatSimulatorLayout() {}

    record Rect(int x, int y, int w, int h) {
        static Rect empty() { return new Rect(0, 0, 0, 0); }
        int right() { return x + w; }
        int bottom() { return y + h; }
        /**
         * Half-open test: the left and top edges are inside but the right and bottom are not, so a
         * point on a shared border belongs to only one of two adjacent rectangles; a zero-width or
         * zero-height rectangle contains nothing.
         */
        boolean contains(double mx, double my) {
            return w > 0 && h > 0 && mx >= x && my >= y && mx < right() && my < bottom();
        }
    }

    /**
     * The scene has no Panel constant and always covers the whole clamped viewport.
     */
    record Layout(Rect sections, Rect outliner, Rect sceneToolbar,
                  Rect scene, Rect transport, Rect timeline,
                  Rect inspector) {
        static Layout empty() {
            Rect r = Rect.empty();
            return new Layout(r, r, r, r, r, r, r);
        }
        Rect panel(MobCombatSimulatorState.Panel panel) {
            return switch (panel) {
                case SECTIONS -> sections;
                case OUTLINER -> outliner;
                case INSPECTOR -> inspector;
                case TOOLBAR -> sceneToolbar;
                case TRANSPORT -> transport;
                case TIMELINE -> timeline;
            };
        }
        /**
         * Returns an empty rectangle when the panel is no taller than its header, as for a
         * collapsed panel or a side panel left empty in scene-focus mode.
         */
        Rect content(MobCombatSimulatorState.Panel panel) {
            Rect r = panel(panel);
            if (r == null || r.h() <= PANEL_HEADER_H) return Rect.empty();
            return new Rect(r.x(), r.y() + PANEL_HEADER_H, r.w(), r.h() - PANEL_HEADER_H);
        }
        /**
         * Keeps only panels with positive size, so the empty side panels of scene-focus mode take
         * no part in hit testing.
         */
        EnumMap<MobCombatSimulatorState.Panel, Rect> panelRects() {
            EnumMap<MobCombatSimulatorState.Panel, Rect> map = new EnumMap<>(MobCombatSimulatorState.Panel.class);
            for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
                Rect rect = panel(panel);
                if (rect != null && rect.w() > 0 && rect.h() > 0) {
                    map.put(panel, rect);
                }
            }
            return map;
        }
        /** True when the mouse is over an editor panel instead of the rendered scene background. */
        boolean overPanel(double mx, double my) {
            for (Map.Entry<MobCombatSimulatorState.Panel, Rect> entry : panelRects().entrySet()) {
                if (entry.getValue().contains(mx, my)) return true;
            }
            return false;
        }
    }

    /**
     * Uses the logical area as the floating viewport too.
     */
    static Layout compute(int x, int y, int w, int h, MobCombatSimulatorState state) {
        return compute(x, y, w, h, x, y, w, h, state);
    }

    /**
     * Panels are laid out in the logical area, while the floating arguments go only to the state's
     * placement and collision calls; the floating size is never smaller than the clamped logical
     * size.
     */
    static Layout compute(int logicalX, int logicalY, int logicalW, int logicalH,
                          int floatingX, int floatingY, int floatingW, int floatingH,
                          MobCombatSimulatorState state) {
        final int x = logicalX;
        final int y = logicalY;
        // Below 520 by 300 the layout is computed as if the area were that large, so panels can
        // extend past the real viewport.
        final int w = Math.max(520, logicalW);
        final int h = Math.max(300, logicalH);
        final int floatingViewportW = Math.max(w, floatingW);
        final int floatingViewportH = Math.max(h, floatingH);

        Rect scene = new Rect(x, y, w, h);
        boolean focused = state.sceneFocused();

        // Expanded toolbar width is the width less two gaps, kept within 430..620; for w = 1000
        // that is min(620, 984) = 620.
        int toolbarW = state.panelCollapsed(MobCombatSimulatorState.Panel.TOOLBAR)
                ? COLLAPSED_W : Math.min(620, Math.max(430, w - GAP * 2));
        int toolbarH = state.panelCollapsed(MobCombatSimulatorState.Panel.TOOLBAR)
                ? PANEL_HEADER_H : PANEL_HEADER_H + TOOLBAR_BODY_H;

        int transportW = state.panelCollapsed(MobCombatSimulatorState.Panel.TRANSPORT)
                ? COLLAPSED_W : 310;
        int transportH = state.panelCollapsed(MobCombatSimulatorState.Panel.TRANSPORT)
                ? PANEL_HEADER_H : PANEL_HEADER_H + TRANSPORT_BODY_H;

        int timelineW = state.panelCollapsed(MobCombatSimulatorState.Panel.TIMELINE)
                ? COLLAPSED_W : Math.max(420, w - GAP * 2);
        int timelineH = state.panelCollapsed(MobCombatSimulatorState.Panel.TIMELINE)
                ? PANEL_HEADER_H : PANEL_HEADER_H + TIMELINE_BODY_H;

        // For w = 1000 the outliner gets clamp(200, 160, 220) = 200 and the inspector clamp(250,
        // 262, 340) = 262.
        int outlinerW = state.panelCollapsed(MobCombatSimulatorState.Panel.OUTLINER)
                ? COLLAPSED_W : clamp(w / 5, 160, 220);
        int sectionsW = state.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)
                ? COLLAPSED_W : 132;
        int inspectorW = state.panelCollapsed(MobCombatSimulatorState.Panel.INSPECTOR)
                ? COLLAPSED_W : clamp(w / 4, 262, 340);
        if (w < 700) {
            // Narrow screens: compact sections column, narrower outliner, inspector takes the rest.
            sectionsW = COLLAPSED_W;
            outlinerW = state.panelCollapsed(MobCombatSimulatorState.Panel.OUTLINER) ? COLLAPSED_W : 140;
            // For w = 600 with nothing collapsed: sections 118, outliner 140, inspector max(180,
            // 600 - 118 - 140 - 16) = 326.
            inspectorW = Math.max(180, w - sectionsW - outlinerW - GAP * 2);
        }
        // True when both left columns, the transport and the inspector fit in one row with three
        // gaps; for w = 1000 the sum is 132 + 200 + 310 + 262 + 24 = 928, so true, while the w =
        // 600 case needs 918 and is false.
        boolean sharedTransportBand = w >= sectionsW + outlinerW + transportW + inspectorW + GAP * 3;
        int defaultTransportX = x + Math.max(0, (w - transportW) / 2);
        // In a shared band the centred transport is held between the outliner and the inspector;
        // for w = 1000 the centre x + 345 is raised to the lower bound x + 348. If the lower bound
        // exceeds the upper, clamp returns the lower bound.
        int transportX = sharedTransportBand
                ? clamp(defaultTransportX, x + sectionsW + GAP + outlinerW + GAP,
                x + w - inspectorW - GAP - transportW)
                : defaultTransportX;

        // For h = 300 with expanded bars, canvasY = y + 52, timelineY = y + 186 and transportY = y
        // + 134; side columns end one gap above the timeline (canvasH 126) in a shared band,
        // otherwise one gap above the transport (canvasH 74), and never fall below a header.
        int canvasY = y + toolbarH + GAP;
        int timelineY = y + h - timelineH;
        int transportY = timelineY - transportH - GAP;
        int canvasH = Math.max(PANEL_HEADER_H,
                (sharedTransportBand ? timelineY - GAP - canvasY : transportY - GAP - canvasY));
        int outlinerH = state.panelCollapsed(MobCombatSimulatorState.Panel.OUTLINER)
                ? PANEL_HEADER_H : canvasH;
        int sectionsH = state.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)
                ? PANEL_HEADER_H : canvasH;
        int inspectorH = state.panelCollapsed(MobCombatSimulatorState.Panel.INSPECTOR)
                ? PANEL_HEADER_H : canvasH;

        // Holds only the panels placed in this pass, so in scene-focus mode collision handling and
        // the overlap check see just the toolbar, timeline and transport.
        EnumMap<MobCombatSimulatorState.Panel, Rect> layout =
                new EnumMap<>(MobCombatSimulatorState.Panel.class);
        // Each call passes the computed size plus the default position and dock side; the returned
        // rectangle is what the layout uses.
        Rect toolbar = state.panelRect(MobCombatSimulatorState.Panel.TOOLBAR,
                floatingX, floatingY, floatingViewportW, floatingViewportH,
                toolbarW, toolbarH, x + GAP, y, MobCombatSimulatorState.Dock.TOP);
        Rect timeline = state.panelRect(MobCombatSimulatorState.Panel.TIMELINE,
                floatingX, floatingY, floatingViewportW, floatingViewportH,
                timelineW, timelineH, x + GAP, timelineY, MobCombatSimulatorState.Dock.BOTTOM);
        Rect transport = state.panelRect(MobCombatSimulatorState.Panel.TRANSPORT,
                floatingX, floatingY, floatingViewportW, floatingViewportH,
                transportW, transportH, transportX, transportY, MobCombatSimulatorState.Dock.NONE);
        layout.put(MobCombatSimulatorState.Panel.TOOLBAR, toolbar);
        layout.put(MobCombatSimulatorState.Panel.TIMELINE, timeline);
        layout.put(MobCombatSimulatorState.Panel.TRANSPORT, transport);

        Rect sections = Rect.empty();
        Rect outliner = Rect.empty();
        Rect inspector = Rect.empty();
        // In scene-focus mode the side panels stay empty rectangles and are not requested from the
        // state.
        if (!focused) {
            sections = state.panelRect(MobCombatSimulatorState.Panel.SECTIONS,
                    floatingX, floatingY, floatingViewportW, floatingViewportH,
                    sectionsW, sectionsH, x, y + toolbarH + GAP, MobCombatSimulatorState.Dock.LEFT);
            outliner = state.panelRect(MobCombatSimulatorState.Panel.OUTLINER,
                    floatingX, floatingY, floatingViewportW, floatingViewportH,
                    outlinerW, outlinerH, x + sectionsW + GAP, y + toolbarH + GAP,
                    MobCombatSimulatorState.Dock.NONE);
            inspector = state.panelRect(MobCombatSimulatorState.Panel.INSPECTOR,
                    floatingX, floatingY, floatingViewportW, floatingViewportH,
                    inspectorW, inspectorH, x + w - inspectorW, y + toolbarH + GAP,
                    MobCombatSimulatorState.Dock.RIGHT);
            layout.put(MobCombatSimulatorState.Panel.SECTIONS, sections);
            layout.put(MobCombatSimulatorState.Panel.OUTLINER, outliner);
            layout.put(MobCombatSimulatorState.Panel.INSPECTOR, inspector);
        }

        state.resolveCollisions(floatingX, floatingY, floatingViewportW, floatingViewportH, layout);
        // Any overlap left after collision resolution makes the state recover its panel layout,
        // and the layout is then computed again from the same inputs.
        if (hasOverlaps(layout)) {
            state.recoverPanelLayout();
            return compute(x, y, w, h, floatingX, floatingY, floatingW, floatingH, state);
        }
        // The final rectangles are read back from the map after resolveCollisions rather than kept
        // from the panelRect calls.
        toolbar = layout.get(MobCombatSimulatorState.Panel.TOOLBAR);
        transport = layout.get(MobCombatSimulatorState.Panel.TRANSPORT);
        timeline = layout.get(MobCombatSimulatorState.Panel.TIMELINE);
        if (!focused) {
            sections = layout.get(MobCombatSimulatorState.Panel.SECTIONS);
            outliner = layout.get(MobCombatSimulatorState.Panel.OUTLINER);
            inspector = layout.get(MobCombatSimulatorState.Panel.INSPECTOR);
        }
        return new Layout(sections, outliner, toolbar, scene, transport, timeline, inspector);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Checks every pair once; strict comparisons mean rectangles that only share an edge do not
     * count as overlapping, and null entries are skipped.
     */
    private static boolean hasOverlaps(Map<MobCombatSimulatorState.Panel, Rect> layout) {
        Rect[] rects = layout.values().toArray(new Rect[0]);
        for (int i = 0; i < rects.length; i++) {
            for (int j = i + 1; j < rects.length; j++) {
                Rect a = rects[i], b = rects[j];
                if (a != null && b != null
                        && a.x() < b.right() && a.right() > b.x()
                        && a.y() < b.bottom() && a.bottom() > b.y()) return true;
            }
        }
        return false;
    }
}
