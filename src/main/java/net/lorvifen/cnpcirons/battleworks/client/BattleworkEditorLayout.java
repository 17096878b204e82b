/*
 * Turns a window size and a BattleworkPanelState into fixed pixel rectangles for an editor screen.
 * The screen has a shell, a tab strip, a left list column, a right inspector column, and a center
 * column split into canvas and timeline, with drag dividers between them. The list and inspector
 * widths are clamped against each other so that the center column normally keeps MIN_CENTER
 * pixels, and a collapsed panel shrinks to a fixed strip. A private copying constructor builds
 * views that swap only the inspector and timeline rectangles for pattern or manager editing.
 * Static helpers derive label and control columns and two manager columns from these rectangles.
 */
package net.lorvifen.cnpcirons.battleworks.client;

final class BattleworkEditorLayout {
    static final int MIN_WIDTH = 960;
    static final int MIN_HEIGHT = 540;
    static final int MIN_CENTER = 328;
    static final int MIN_INSPECTOR = 224;
    static final int COLLAPSED_WIDTH = 24;
    static final int COLLAPSED_HEIGHT = 26;
    static final int TITLE_X = 36;
    static final int TITLE_Y = 66;
    static final int SUBTITLE_Y = 82;

    final Rect shell;
    final Rect tabs;
    final Rect list;
    final Rect canvas;
    final Rect timeline;
    final Rect inspector;
    final Rect patternEditor;
    final Rect patternTimeline;
    final Rect patternTools;
    final Rect managerEditor;
    final Rect listDivider;
    final Rect inspectorDivider;
    final Rect sceneDivider;
    /**
     * Collapse flags are resolved once in the constructor, so later views copy them instead of
     * re-reading the panel state.
     */
    final boolean listCollapsed;
    final boolean inspectorCollapsed;
    final boolean sceneCollapsed;
    final boolean timelineCollapsed;

    BattleworkEditorLayout(int width, int height) { this(width, height, new BattleworkPanelState()); }

    BattleworkEditorLayout(int width, int height, BattleworkPanelState state) {
        this(width, height, state, false);
    }

    BattleworkEditorLayout(int width, int height, BattleworkPanelState state, boolean hideList) {
        this(width, height, state, hideList, null);
    }

    BattleworkEditorLayout(
            int width,
            int height,
            BattleworkPanelState state,
            boolean hideList,
            int[] toolbarWidths
    ) {
        // Insets the shell 12 px on each side below a 50 px top band; Math.max keeps every size at
        // least 1 even for tiny windows.
        shell = new Rect(12, 50, Math.max(1, width - 24), Math.max(1, height - 62));
        tabs = new Rect(24, 98, Math.max(1, width - 48), 20);
        int contentY = 126;
        // Content starts at y 126 and leaves 32 px at the bottom, with a floor of 160; for a 540
        // px window that is 540 - 32 - 126 = 382.
        int contentH = Math.max(160, height - 32 - contentY);
        int gap = 8;
        listCollapsed = hideList || state.listCollapsed;
        inspectorCollapsed = state.inspectorCollapsed;
        sceneCollapsed = state.sceneCollapsed;
        // The timeline can only collapse while the scene is expanded, so the two center panes are
        // never both collapsed.
        timelineCollapsed = state.timelineCollapsed && !sceneCollapsed;
        int minimumRight = inspectorCollapsed ? COLLAPSED_WIDTH : MIN_INSPECTOR;
        // An expanded list takes listWidth, capped at both width - 656 and the room left after
        // margins, two gaps, the right column and MIN_CENTER, with a floor of 184. For width 960
        // with an expanded inspector, the cap is min(304, 960-64-224-328 = 344) = 304. The 184
        // floor wins on narrow windows, so the center column can then fall below MIN_CENTER.
        int leftW = hideList ? 0 : listCollapsed
                ? COLLAPSED_WIDTH
                : Math.max(
                        184,
                        Math.min(state.listWidth, Math.min(width - 656, width - 48 - gap * 2 - minimumRight - MIN_CENTER))
                );
        // The inspector is clamped after the list, using the list's actual width. Continuing the
        // example: 960-64-304-328 = 264, so a saved width of 300 becomes 264, never below 224.
        int inspectorW = inspectorCollapsed
                ? COLLAPSED_WIDTH
                : Math.max(MIN_INSPECTOR, Math.min(state.inspectorWidth, width - 48 - gap * 2 - leftW - MIN_CENTER));
        list = new Rect(24, contentY, leftW, contentH);
        inspector = new Rect(width - 24 - inspectorW, contentY, inspectorW, contentH);
        // A hidden list has no gap after it, so the center column starts right at the list's 24 px
        // edge.
        int centerX = hideList ? list.right() : list.right() + gap;
        // The center column fills whatever lies between the list gap and the inspector gap. In the
        // example, inspector.x = 960-24-264 = 672, centerX = 24+304+8 = 336, and centerW =
        // 672-8-336 = 328.
        int centerW = inspector.x - gap - centerX;
        int availableH = contentH - gap;
        // The default timeline height is half the center height, clamped to 190..240.
        int defaultTimelineH = Math.min(240, Math.max(190, availableH / 2));
        // A negative sceneFraction selects the default split. Otherwise the fraction is applied
        // and clamped so that scene and timeline each keep 150 px; with availableH 374 and
        // fraction 0.5 the scene gets 187.
        int sceneH = state.sceneFraction < 0
                ? availableH - defaultTimelineH
                : Math.max(150, Math.min(availableH - 150, (int) Math.round(availableH * state.sceneFraction)));
        if (sceneCollapsed) sceneH = COLLAPSED_HEIGHT;
        // Collapse overrides are applied after the fraction. A collapsed timeline leaves exactly
        // COLLAPSED_HEIGHT for itself below the scene.
        if (timelineCollapsed) sceneH = availableH - COLLAPSED_HEIGHT;
        canvas = new Rect(centerX, contentY, centerW, sceneH);
        // Canvas, one gap and timeline together always add up to contentH.
        timeline = new Rect(centerX, canvas.bottom() + gap, centerW, availableH - sceneH);
        patternEditor = canvas;
        Rect trackBounds = new Rect(centerX, contentY, centerW, contentH);
        // With no toolbar widths, a center column narrower than 500 px reserves 24 extra pixels.
        // Otherwise the extra height comes from BattleworkTrackControlsLayout's extraHeight for
        // the full-height center bounds.
        int toolbarExtra = toolbarWidths == null
                ? (centerW < 500 ? 24 : 0)
                : new BattleworkTrackControlsLayout(trackBounds, toolbarWidths).extraHeight;
        patternTimeline = new Rect(centerX, contentY, centerW, contentH, toolbarExtra);
        patternTools = inspector;
        // The manager editor spans from the center column to the right margin, covering the
        // inspector column as well.
        managerEditor = new Rect(centerX, contentY, width - 24 - centerX, contentH);
        // The list divider has zero width when the list is hidden, so it never catches pointer
        // hits.
        listDivider = new Rect(list.right(), contentY, hideList ? 0 : gap, contentH);
        inspectorDivider = new Rect(inspector.x - gap, contentY, gap, contentH);
        // The scene divider is the gap strip directly below the canvas, where the split is
        // dragged.
        sceneDivider = new Rect(centerX, canvas.bottom(), centerW, gap);
    }

    /**
     * Copies every rectangle by reference except the inspector and timeline, which are replaced by
     * the given bounds.
     */
    private BattleworkEditorLayout(
            BattleworkEditorLayout source,
            Rect editorControls,
            Rect track
    ) {
        listDivider = source.listDivider;
        inspectorDivider = source.inspectorDivider;
        sceneDivider = source.sceneDivider;
        listCollapsed = source.listCollapsed;
        inspectorCollapsed = source.inspectorCollapsed;
        sceneCollapsed = source.sceneCollapsed;
        timelineCollapsed = source.timelineCollapsed;
        shell = source.shell;
        tabs = source.tabs;
        list = source.list;
        canvas = source.canvas;
        timeline = track;
        inspector = editorControls;
        patternEditor = source.patternEditor;
        patternTimeline = source.patternTimeline;
        patternTools = source.patternTools;
        managerEditor = source.managerEditor;
    }

    BattleworkEditorLayout patternEditorView() {
        // In the pattern view the timeline becomes the full-height patternTimeline; the inspector
        // is passed through unchanged.
        return new BattleworkEditorLayout(this, inspector, patternTimeline);
    }

    BattleworkEditorLayout managerEditorView() {
        // In the manager view the wide managerEditor takes the inspector's role, so inspectorForm
        // then lays out across it.
        return new BattleworkEditorLayout(this, managerEditor, timeline);
    }

    Form inspectorForm() {
        // Leaves 8 px of padding on each side of the inspector before building form columns.
        return formFor(new Rect(inspector.x() + 8, inspector.y(), Math.max(1, inspector.width() - 16), inspector.height()));
    }

    static Form formFor(Rect bounds) {
        int labelX = bounds.x() + 4;
        // The label column is 2/5 of the width, clamped to 88..160. For a width of 248 the label
        // gets 99 px and the control gets 248-4-99-4 = 141 px. The control's 64 px floor can reach
        // past the right edge of very narrow bounds.
        int labelWidth = Math.min(160, Math.max(88, bounds.width() * 2 / 5));
        int controlX = labelX + labelWidth;
        int controlWidth = Math.max(64, Math.min(240, bounds.right() - controlX - 4));
        return new Form(labelX, labelWidth, controlX, controlWidth, 22);
    }

    static int boundedFieldWidth(int available, int maxLength) {
        // Short fields (up to 24 chars) get 88 px, up to 64 chars get 160 px, and longer ones get
        // 240 px, never wider than the available space.
        int limit = maxLength <= 24 ? 88 : maxLength <= 64 ? 160 : 240;
        return Math.max(1, Math.min(limit, available));
    }

    ManagerColumns managerColumns() {
        int x = managerEditor.x() + 12;
        // The usable width is capped at 732 with 12 px margins and split into two columns around a
        // 12 px gap, each at least 140. A 600 px editor gives width 576 and two 282 px columns.
        int width = Math.min(732, managerEditor.width() - 24);
        int gap = 12;
        int columnWidth = Math.max(140, (width - gap) / 2);
        // Columns start 60 px below the editor top and end 12 px above its bottom.
        Rect left = new Rect(x, managerEditor.y() + 60, columnWidth, Math.max(1, managerEditor.height() - 72));
        Rect right = new Rect(x + columnWidth + gap, left.y(), Math.max(140, width - columnWidth - gap), left.height());
        return new ManagerColumns(left, right);
    }

    record ManagerColumns(Rect left, Rect right) {}

    record Form(int labelX, int labelWidth, int controlX, int controlWidth, int rowHeight) {
        int labelTextWidth() { return Math.max(1, labelWidth - 10); }
    }

    /**
     * toolbarExtraHeight is only set by the five-argument form and defaults to 0. contains() is
     * half-open, so a point on the right or bottom edge lies outside.
     */
    record Rect(int x, int y, int width, int height, int toolbarExtraHeight) {
        Rect(int x, int y, int width, int height) {
            this(x, y, width, height, 0);
        }

        int right() { return x + width; }
        int bottom() { return y + height; }
        boolean contains(double px, double py) {
            return px >= x && py >= y && px < right() && py < bottom();
        }
    }
}
