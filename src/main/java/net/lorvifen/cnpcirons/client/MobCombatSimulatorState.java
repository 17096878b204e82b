/*
 * Holds the client-side state of a combat simulator screen: tick-based timeline playback, camera
 * orbit, zoom and pan, view toggles, and the placement of six movable panels. Playback advances by
 * the wall-clock time between successive update calls, and every call that changes the playhead or
 * speed resets the nanosecond baseline so that paused time is not counted later. Panel layout runs
 * in passes: panelRect yields each panel's frame from its stored placement or the caller's
 * default, and resolveCollisions then moves overlapping frames apart in a fixed priority order. A
 * drag runs beginPanelDrag, repeated dragPanel calls, then endPanelDrag, which snaps the panel to
 * a nearby edge and moves it off other panels.
 */
package net.lorvifen.cnpcirons.client;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MobCombatSimulatorState {
    /**
     * Playback multipliers indexed by speedIndex, whose start value 2 selects 1.0; cycleSpeed
     * wraps from 2.0 back to 0.25.
     */
    private static final double[] SPEEDS = {0.25D, 0.5D, 1.0D, 2.0D};
    /**
     * On drop, a panel edge within this many units of a work-area edge docks the panel to that
     * edge.
     */
    private static final int SNAP_DISTANCE = 18;
    /**
     * Space left between a panel that is moved aside and the panel it is moved away from.
     */
    private static final int PANEL_GAP = 8;
    /**
     * The constructor fills this with one placement for every Panel value, so lookups by any
     * non-null panel find an entry.
     */
    private final EnumMap<Panel, PanelPlacement> panels = new EnumMap<>(Panel.class);
    private Mode mode = Mode.PATTERN_RUN;
    private boolean playing;
    private boolean loop = true;
    private boolean showGrid = true;
    private boolean showBounds;
    private boolean sceneFocused;
    /**
     * Null when no drag is active; the offsets and size below are captured at drag start so
     * dragPanel can move the panel without being given its rect.
     */
    private Panel draggingPanel;
    private int panelDragOffsetX;
    private int panelDragOffsetY;
    private int draggedPanelW;
    private int draggedPanelH;
    /**
     * Set by recoverPanelLayout and cleared when consumePanelLayoutRecovered reads it.
     */
    private boolean panelLayoutRecovered;
    private int speedIndex = 2;
    /**
     * Fractional tick position, so animationTick can interpolate between whole ticks.
     */
    private double playheadTicks;
    /**
     * A value of zero or less means no baseline yet, which makes the next playing update only
     * record the time.
     */
    private long lastUpdateNanos;
    private float cameraYaw = 28.0F;
    private float cameraPitch = 18.0F;
    private double zoom = 1.0D;
    private double panX;
    private double panY;
    MobCombatSimulatorState() {
        for (Panel panel : Panel.values()) panels.put(panel, new PanelPlacement());
    }

    /**
     * Duration is floored at 1 so the loop modulo never divides by zero. 50,000,000 ns is one tick
     * at 20 ticks per second; for example 100 ms at speed 0.5 gives 100,000,000 / 50,000,000 * 0.5
     * = 1 tick. With duration 40 and the playhead reaching 41.5, looping wraps it to 1.5; without
     * looping it stops at 40 and playback pauses.
     */
    void update(int durationTicks) {
        int duration = Math.max(1, durationTicks);
        long now = System.nanoTime();
        if (!playing) {
            playheadTicks = clamp(playheadTicks, 0.0D, duration);
            lastUpdateNanos = now;
            return;
        }
        // Avoids counting the whole span since the zero start value as elapsed time on the first
        // playing call.
        if (lastUpdateNanos <= 0L) {
            lastUpdateNanos = now;
            return;
        }
        double elapsedTicks = (now - lastUpdateNanos) / 50_000_000.0D * speed();
        lastUpdateNanos = now;
        // The playhead never moves backwards, even if the elapsed value comes out negative.
        playheadTicks += Math.max(0.0D, elapsedTicks);
        if (playheadTicks > duration) {
            if (loop) playheadTicks %= duration;
            else {
                playheadTicks = duration;
                playing = false;
            }
        }
    }

    void togglePlaying(int durationTicks) {
        update(durationTicks);
        // update runs first so the playhead reflects the time already played; pressing play while
        // paused at or past the end restarts from tick 0.
        if (!playing && playheadTicks >= Math.max(1, durationTicks)) playheadTicks = 0.0D;
        playing = !playing;
        // Resets the baseline so the time between this call and the next update is not skipped or
        // double counted.
        lastUpdateNanos = System.nanoTime();
    }

    void restart(boolean play) { playheadTicks = 0.0D; playing = play; lastUpdateNanos = System.nanoTime(); }
    /**
     * Pauses and rounds the playhead to the nearest whole tick before adding delta; for example,
     * 12.6 stepped by -1 lands on 12.
     */
    void step(int delta, int durationTicks) { playing = false; playheadTicks = clamp(Math.round(playheadTicks) + delta, 0.0D, Math.max(1, durationTicks)); lastUpdateNanos = System.nanoTime(); }
    void setTime(double tick, int durationTicks) { playing = false; playheadTicks = clamp(tick, 0.0D, Math.max(1, durationTicks)); lastUpdateNanos = System.nanoTime(); }
    void cycleSpeed() { speedIndex = (speedIndex + 1) % SPEEDS.length; lastUpdateNanos = System.nanoTime(); }
    void toggleLoop() { loop = !loop; }
    /**
     * A null mode falls back to PATTERN_RUN, and switching modes always pauses playback.
     */
    void setMode(Mode mode) { this.mode = mode == null ? Mode.PATTERN_RUN : mode; playing = false; lastUpdateNanos = System.nanoTime(); }
    void toggleGrid() { showGrid = !showGrid; }
    void toggleBounds() { showBounds = !showBounds; }
    void toggleSceneFocused() { sceneFocused = !sceneFocused; }
    void exitSceneFocus() { sceneFocused = false; }
    /**
     * A null panel finds no placement and is ignored.
     */
    void togglePanel(Panel panel) { PanelPlacement p = panels.get(panel); if (p != null) p.collapsed = !p.collapsed; }
    void toggleLeftPanel() { togglePanel(Panel.OUTLINER); }
    void toggleRightPanel() { togglePanel(Panel.INSPECTOR); }
    boolean panelCollapsed(Panel panel) { PanelPlacement p = panels.get(panel); return p != null && p.collapsed; }

    /**
     * A panel that is not customized takes the supplied default position and dock on every call. A
     * customized panel keeps its coordinates, but its dock re-pins it to that work edge, so docked
     * panels follow resizes. For example, with a work area 300 wide at x 0 and a panel 100 wide,
     * maxX is 200, and a RIGHT-docked panel lands at x 200. When the panel is larger than the
     * area, maxX equals workX and the panel pins to the left edge.
     */
    MobCombatSimulatorLayout.Rect panelRect(Panel panel, int workX, int workY, int workW, int workH, int panelW, int panelH, int defaultX, int defaultY, Dock defaultDock) {
        PanelPlacement placement = panels.get(panel);
        if (placement == null) return new MobCombatSimulatorLayout.Rect(defaultX, defaultY, panelW, panelH);
        // Panels the user has not dragged follow the supplied default position on every layout pass.
        boolean useResponsiveDefault = !placement.initialized || !placement.customized;
        if (useResponsiveDefault) {
            placement.x = defaultX;
            placement.y = defaultY;
            placement.dock = defaultDock == null ? Dock.NONE : defaultDock;
            placement.initialized = true;
        }
        int maxX = workX + Math.max(0, workW - panelW);
        int maxY = workY + Math.max(0, workH - panelH);
        if (!useResponsiveDefault) {
            if (placement.dock == Dock.LEFT) placement.x = workX;
            else if (placement.dock == Dock.RIGHT) placement.x = maxX;
            else if (placement.dock == Dock.TOP) placement.y = workY;
            else if (placement.dock == Dock.BOTTOM) placement.y = maxY;
        }
        placement.x = clampInt(placement.x, workX, maxX);
        placement.y = clampInt(placement.y, workY, maxY);
        return new MobCombatSimulatorLayout.Rect(placement.x, placement.y, panelW, panelH);
    }

    /**
     * Panels are placed in this fixed order, and each one only moves to avoid those already
     * accepted, so earlier panels keep their spots. A moved panel gets new stored coordinates,
     * loses its dock, and is replaced in frames in place; if it is not customized, the next
     * panelRect call overwrites these coordinates with its default again.
     */
    void resolveCollisions(int workX, int workY, int workW, int workH, EnumMap<Panel, MobCombatSimulatorLayout.Rect> frames) {
        EnumMap<Panel, MobCombatSimulatorLayout.Rect> accepted = new EnumMap<>(Panel.class);
        for (Panel panel : new Panel[]{Panel.TOOLBAR, Panel.TIMELINE, Panel.TRANSPORT, Panel.SECTIONS, Panel.OUTLINER, Panel.INSPECTOR}) {
            MobCombatSimulatorLayout.Rect rect = frames.get(panel);
            if (rect == null) continue;
            MobCombatSimulatorLayout.Rect adjusted = avoidOverlap(rect, accepted, workX, workY, workW, workH);
            if (!adjusted.equals(rect)) {
                PanelPlacement placement = panels.get(panel);
                placement.x = adjusted.x();
                placement.y = adjusted.y();
                placement.dock = Dock.NONE;
                frames.put(panel, adjusted);
            }
            accepted.put(panel, adjusted);
        }
    }

    void beginPanelDrag(Panel panel, double mouseX, double mouseY, MobCombatSimulatorLayout.Rect rect) {
        if (panel == null || rect == null) return;
        PanelPlacement placement = panels.get(panel);
        if (placement == null) return;
        draggingPanel = panel;
        placement.customized = true;
        placement.dock = Dock.NONE;
        // The offset keeps the grabbed point of the panel under the cursor while dragging.
        panelDragOffsetX = (int) Math.round(mouseX) - rect.x();
        panelDragOffsetY = (int) Math.round(mouseY) - rect.y();
        draggedPanelW = rect.w();
        draggedPanelH = rect.h();
    }

    /**
     * Returns false when no drag is active; otherwise moves the stored placement, keeping the
     * panel inside the work area using the size captured at drag start.
     */
    boolean dragPanel(double mouseX, double mouseY, int workX, int workY, int workW, int workH) {
        if (draggingPanel == null) return false;
        PanelPlacement placement = panels.get(draggingPanel);
        int maxX = workX + Math.max(0, workW - draggedPanelW);
        int maxY = workY + Math.max(0, workH - draggedPanelH);
        placement.x = clampInt((int) Math.round(mouseX) - panelDragOffsetX, workX, maxX);
        placement.y = clampInt((int) Math.round(mouseY) - panelDragOffsetY, workY, maxY);
        return true;
    }

    /**
     * Finds the work-area edge nearest the panel; ties go to left, then right, top, bottom. For
     * example, in a work area from x 0 to 400, a panel 120 wide at x 270 is 10 from the right
     * edge, which is within 18, so it docks RIGHT at x 280. The result is then moved off the other
     * frames, excluding the dragged panel itself, and a move clears the dock.
     */
    void endPanelDrag(int workX, int workY, int workW, int workH, java.util.Map<Panel, MobCombatSimulatorLayout.Rect> frames) {
        if (draggingPanel == null) return;
        Panel panel = draggingPanel;
        PanelPlacement placement = panels.get(panel);
        int right = workX + workW;
        int bottom = workY + workH;
        int leftDistance = Math.abs(placement.x - workX);
        int rightDistance = Math.abs((placement.x + draggedPanelW) - right);
        int topDistance = Math.abs(placement.y - workY);
        int bottomDistance = Math.abs((placement.y + draggedPanelH) - bottom);
        int nearest = Math.min(Math.min(leftDistance, rightDistance), Math.min(topDistance, bottomDistance));
        if (nearest <= SNAP_DISTANCE) {
            if (nearest == leftDistance) {
                placement.dock = Dock.LEFT;
                placement.x = workX;
            } else if (nearest == rightDistance) {
                placement.dock = Dock.RIGHT;
                placement.x = right - draggedPanelW;
            } else if (nearest == topDistance) {
                placement.dock = Dock.TOP;
                placement.y = workY;
            } else {
                placement.dock = Dock.BOTTOM;
                placement.y = bottom - draggedPanelH;
            }
        }
        MobCombatSimulatorLayout.Rect current = new MobCombatSimulatorLayout.Rect(placement.x, placement.y, draggedPanelW, draggedPanelH);
        EnumMap<Panel, MobCombatSimulatorLayout.Rect> other = new EnumMap<>(Panel.class);
        if (frames != null) {
            for (java.util.Map.Entry<Panel, MobCombatSimulatorLayout.Rect> entry : frames.entrySet()) {
                if (entry.getKey() != panel && entry.getValue() != null) other.put(entry.getKey(), entry.getValue());
            }
        }
        MobCombatSimulatorLayout.Rect adjusted = avoidOverlap(current, other, workX, workY, workW, workH);
        if (!adjusted.equals(current)) {
            placement.x = adjusted.x();
            placement.y = adjusted.y();
            placement.dock = Dock.NONE;
        }
        draggingPanel = null;
    }

    /**
     * Clamps the source into the work area and returns it if it overlaps nothing. Otherwise it
     * tries every pairing of candidate x and y values (the source position, the work edges, and
     * spots just beside, above or below each occupied rect plus the gap) and keeps the free
     * candidate nearest the source. The sets drop duplicates and keep insertion order, and the
     * strict less-than keeps the first candidate on ties. If no candidate is free, the clamped
     * rect is returned even though it overlaps.
     */
    private MobCombatSimulatorLayout.Rect avoidOverlap(MobCombatSimulatorLayout.Rect source, java.util.Map<Panel, MobCombatSimulatorLayout.Rect> occupied, int workX, int workY, int workW, int workH) {
        int maxX = workX + Math.max(0, workW - source.w());
        int maxY = workY + Math.max(0, workH - source.h());
        int sourceX = clampInt(source.x(), workX, maxX);
        int sourceY = clampInt(source.y(), workY, maxY);
        MobCombatSimulatorLayout.Rect clamped = new MobCombatSimulatorLayout.Rect(sourceX, sourceY, source.w(), source.h());
        if (occupied.values().stream().noneMatch(placed -> overlaps(clamped, placed))) return clamped;

        Set<Integer> candidateX = new LinkedHashSet<>();
        Set<Integer> candidateY = new LinkedHashSet<>();
        candidateX.add(sourceX); candidateX.add(workX); candidateX.add(maxX);
        candidateY.add(sourceY); candidateY.add(workY); candidateY.add(maxY);
        for (MobCombatSimulatorLayout.Rect other : occupied.values()) {
            if (other == null) continue;
            candidateX.add(clampInt(other.x() - PANEL_GAP - source.w(), workX, maxX));
            candidateX.add(clampInt(other.right() + PANEL_GAP, workX, maxX));
            candidateY.add(clampInt(other.y() - PANEL_GAP - source.h(), workY, maxY));
            candidateY.add(clampInt(other.bottom() + PANEL_GAP, workY, maxY));
        }
        MobCombatSimulatorLayout.Rect best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int candidateLeft : candidateX) {
            for (int candidateTop : candidateY) {
                MobCombatSimulatorLayout.Rect candidate = new MobCombatSimulatorLayout.Rect(candidateLeft, candidateTop, source.w(), source.h());
                if (occupied.values().stream().anyMatch(placed -> overlaps(candidate, placed))) continue;
                // Widened to long so squaring large offsets cannot overflow int.
                long dx = (long) candidateLeft - sourceX;
                long dy = (long) candidateTop - sourceY;
                long distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best == null ? clamped : best;
    }

    /**
     * Strict comparisons mean equal boundary values do not count as overlapping.
     */
    private static boolean overlaps(MobCombatSimulatorLayout.Rect first, MobCombatSimulatorLayout.Rect second) {
        return first != null && second != null && first.x() < second.right() && first.right() > second.x() && first.y() < second.bottom() && first.bottom() > second.y();
    }
    boolean panelDragging() { return draggingPanel != null; }
    Panel draggingPanel() { return draggingPanel; }
    void restorePanel(Panel panel, int x, int y, boolean collapsed, String dock) { restorePanel(panel, x, y, collapsed, dock, true); }
    /**
     * The dock string is parsed leniently, and initialized is always set; if customized is false,
     * panelRect still replaces the restored position with its default.
     */
    void restorePanel(Panel panel, int x, int y, boolean collapsed, String dock, boolean customized) {
        PanelPlacement p = panels.get(panel);
        if (p == null) return;
        p.x = x;
        p.y = y;
        p.collapsed = collapsed;
        p.dock = Dock.from(dock);
        p.initialized = true;
        p.customized = customized;
    }
    PanelSnapshot snapshot(Panel panel) {
        PanelPlacement p = panels.get(panel);
        // The dock is written as a lowercase name, which Dock.from reads back case-insensitively.
        return new PanelSnapshot(p.x, p.y, p.collapsed, p.dock.name().toLowerCase(java.util.Locale.ROOT), p.initialized, p.customized);
    }
    /**
     * Clearing initialized and customized makes the next panelRect pass put every panel back at
     * its default; stored coordinates stay until then. Any drag in progress is dropped.
     */
    void resetPanelLayout() { for (PanelPlacement p : panels.values()) { p.initialized = false; p.collapsed = false; p.dock = Dock.NONE; p.customized = false; } draggingPanel = null; panelLayoutRecovered = false; }
    void recoverPanelLayout() { resetPanelLayout(); panelLayoutRecovered = true; }
    /**
     * Read-once flag: it returns true at most once for each recoverPanelLayout call.
     */
    boolean consumePanelLayoutRecovered() { boolean recovered = panelLayoutRecovered; panelLayoutRecovered = false; return recovered; }
    /**
     * Yaw is unbounded; pitch is clamped to -10..75, so after topView sets it to 90, the next
     * orbit pulls it back to 75.
     */
    void orbit(double dx, double dy) { cameraYaw += (float) dx * 0.65F; cameraPitch = (float) clamp(cameraPitch + dy * 0.45D, -10.0D, 75.0D); }
    void pan(double dx, double dy) { panX += dx; panY += dy; }
    /**
     * Zoom is multiplicative and clamped to 0.45..2.40, so a factor of 0 still leaves 0.45.
     */
    void zoom(double factor) { zoom = clamp(zoom * factor, 0.45D, 2.40D); }
    void resetView() { cameraYaw = 28.0F; cameraPitch = 18.0F; zoom = 1.0D; panX = 0.0D; panY = 0.0D; }
    /**
     * The front, side and top presets reset pan but keep the current zoom.
     */
    void frontView() { cameraYaw = 0.0F; cameraPitch = 0.0F; panX = 0.0D; panY = 0.0D; }
    void sideView() { cameraYaw = 90.0F; cameraPitch = 0.0F; panX = 0.0D; panY = 0.0D; }
    void topView() { cameraYaw = 0.0F; cameraPitch = 90.0F; panX = 0.0D; panY = 0.0D; }
    /**
     * Rounded to a whole tick within 0..duration; animationTick returns the same range without
     * rounding.
     */
    int tick(int durationTicks) { return (int) clamp(Math.round(playheadTicks), 0.0D, Math.max(1, durationTicks)); }
    double animationTick(int durationTicks) { return clamp(playheadTicks, 0.0D, Math.max(1, durationTicks)); }
    boolean playing() { return playing; }
    boolean loop() { return loop; }
    Mode mode() { return mode; }
    boolean libraryEditMode() { return mode == Mode.HITBOX_EDIT; }
    boolean showGrid() { return showGrid; }
    boolean showBounds() { return showBounds; }
    boolean sceneFocused() { return sceneFocused; }
    boolean leftPanelCollapsed() { return panelCollapsed(Panel.OUTLINER); }
    boolean rightPanelCollapsed() { return panelCollapsed(Panel.INSPECTOR); }
    double speed() { return SPEEDS[speedIndex]; }
    float cameraYaw() { return cameraYaw; }
    float cameraPitch() { return cameraPitch; }
    double zoom() { return zoom; }
    double panX() { return panX; }
    double panY() { return panY; }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    private static int clampInt(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    enum Mode { PATTERN_RUN, HITBOX_EDIT }
    /**
     * Trims and upper-cases the text before matching; null or an unknown name gives NONE.
     */
    enum Dock { NONE, LEFT, RIGHT, TOP, BOTTOM; static Dock from(String value) { if (value != null) { try { return Dock.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT)); } catch (IllegalArgumentException ignored) {} } return NONE; } }
    enum Panel { SECTIONS, OUTLINER, INSPECTOR, TOOLBAR, TRANSPORT, TIMELINE }
    record PanelSnapshot(int x, int y, boolean collapsed, String dock, boolean initialized, boolean customized) {}
    /**
     * initialized marks a panel that holds coordinates; customized marks a panel that was dragged
     * or restored as such, which panelRect then keeps instead of the default.
     */
    private static final class PanelPlacement {
        int x, y; boolean collapsed, initialized, customized; Dock dock = Dock.NONE;
    }
}
