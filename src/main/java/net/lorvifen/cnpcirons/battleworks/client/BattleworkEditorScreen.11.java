/*
 * Implements the Battlework editor screen: drawing its styled controls, the status footer and the
 * empty-list hints, and routing mouse clicks in priority order. Buttons, fields and labels are
 * collected into lists, and the clip map ties each one to a scrollable label region. When an
 * overlay covers the editor, captureObscuredControls freezes copies of those controls so
 * renderObscuredControls can draw them inactive underneath it. A click first records an edit
 * snapshot and is scaled into layout space. It is then tried against menus, the assist, speed
 * controls, the command editor, pickers, label scrollbars, panel dividers, flyouts and scene rows,
 * before falling back to dispatchClick.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class BattleworkEditorScreen extends DrmScreen {
    private final BattleworksPathBar loadPathBar = new BattleworksPathBar();
    private final BattleworkParticleWorkspace particles = new BattleworkParticleWorkspace();
    private final BattleworkEditHistory editHistory = new BattleworkEditHistory();
    private BattleworkDocument document;
    /**
     * Index of the active tab: 0 selects patterns, 1 hitboxes and 3 the particle workspace; any
     * other value shows phases in the empty-state check.
     */
    private int tab;
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    /**
     * NONE means no divider is being dragged; mouseClicked sets a divider together with
     * panelDragOffset, the pointer's distance from that divider's edge.
     */
    private BattleworkPanelState.Divider panelDrag = BattleworkPanelState.Divider.NONE;
    private double panelDragOffset;
    private int graphScroll, graphGrab, pickerGrab;
    private boolean graphDragging;
    /**
     * Label region whose scrollbar thumb is being dragged; labelGrab holds the pointer's offset
     * inside the thumb.
     */
    private LabelRegion draggingLabelRegion;
    private int labelGrab;
    private final EditorLabelList loadLabels = new EditorLabelList();
    private final EditorLabelDocument footerLabel = new EditorLabelDocument();
    private final EditorLabelDocument subtitleLabel = new EditorLabelDocument();
    /**
     * Keyed by identity, so equal record values such as two identical FieldSnapshots still map to
     * their own clip regions.
     */
    private final Map<Object, LabelRegion> labelClips = new IdentityHashMap<>();
    private final List<LabelRegion> labelRegions = new ArrayList<>();

    /**
     * A scrollable label area: total is the content height and scroll is the offset into it, both
     * in the clip's units; a scrollbar is offered only when total exceeds the clip height.
     */
    private static final class LabelRegion {
        final String id;
        final BattleworkEditorLayout.Rect clip;
        int total;
        int scroll;
        LabelRegion(String id, BattleworkEditorLayout.Rect clip) { this.id = id; this.clip = clip; }
    }
    /**
     * An empty status shows the panel hint; a leading "!" is stripped and selects a different text
     * colour in renderStatus.
     */
    private String status = "";
    /**
     * Mouse button that started a drag in the hitbox preview scene, or -1 when no such drag is
     * active.
     */
    private int hitboxPreviewDragButton = -1;
    private boolean sceneScrollbarDrag;

    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * The obscured lists are copies made by captureObscuredControls, so they keep drawing the
     * editor's controls while an overlay replaces the live lists.
     */
    private final List<StyledButton> obscuredButtons = new ArrayList<>();
    private final List<FieldSnapshot> obscuredFields = new ArrayList<>();
    private final List<Label> obscuredLabels = new ArrayList<>();
    private boolean loadOpen, saveAsOpen, graphOpen;
    private BattleworkChoicePicker picker;
    private BattleworkCommandEditor commandEditor;
    private final EditorLabelList commandLabels = new EditorLabelList();
    private final PreviewSpeedControl simulationSpeed = new PreviewSpeedControl();
    private final PreviewSpeedControl hitboxSpeed = new PreviewSpeedControl();
    private BattleworkPatternBuildAssist assist;
    private BattleworkChoicePicker libraryPicker;
    private String librarySelected = "";

    private enum ButtonVisual { ARROW, TOPBAR, NORMAL, CHOICE, TAB, LIST, LIST_ACTION, SWITCH, INDEX }
    /**
     * button may be null; drawButton then treats the control as enabled, and drawButtons never
     * hides it as a switch.
     */
    private record StyledButton(Button button, int x, int y, int width, int height, String label, ButtonVisual visual, boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {}
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}
    private record CommandFieldStyle(BattleworkCommandTextBox box, int x, int y, int width, int height) {}
    /**
     * Captures a field's bounds and text so it can be drawn without its live text box.
     */
    private record FieldSnapshot(int x, int y, int width, int height, String value) {}

    /**
     * Paints field frames first and then every renderable child, each inside its label clip; the
     * scissor is disabled only when clipLabel reports that it applied one.
     */
    private void renderFields(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (CommandFieldStyle field : commandFields) {
            boolean clipped = clipLabel(graphics, field);
            // The focus state comes from a reflective call; comparing with Boolean.TRUE makes a
            // null or non-Boolean result count as unfocused.
            boolean focused = Boolean.TRUE.equals(invoke(field.box, "isFocused", "isFocused", new Class[0]));
            graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, 0xFF141B25);
            graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF4B5868);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, 0xFF141B25);
                graphics.outline(field.x, field.y, field.width, field.height, focused ? 0xFF9DC5FF : 0xFF4B5868);
            }
            if (clipped) graphics.disableScissor();
        }
        for (FieldStyle field : fields) {
            // EditorTextField boxes get no styled frame in this pass.
            if (field.box instanceof EditorTextField) continue;
            boolean clipped = clipLabel(graphics, field);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, field.box.isFocused())) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, 0xFF141B25);
                graphics.outline(field.x, field.y, field.width, field.height, field.box.isFocused() ? 0xFF9DC5FF : 0xFF4B5868);
            }
            if (clipped) graphics.disableScissor();
        }
        // Children are drawn after the frames so their content sits on top; the finally block
        // removes the clip even if a child's render throws.
        for (GuiEventListener child : super.children()) {
            if (child instanceof Renderable drawable) {
                boolean clipped = clipLabel(graphics, child);
                try { drawable.extractRenderState(graphics, mouseX, mouseY, partialTick); }
                finally { if (clipped) graphics.disableScissor(); }
            }
        }
    }
    /**
     * Hidden switches are skipped, but hidden buttons of other visuals are still drawn.
     */
    private void drawButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, List<StyledButton> source) {
        for (StyledButton styled : source) {
            if (styled.visual == ButtonVisual.SWITCH && styled.button != null && !styled.button.visible) continue;
            boolean clipped = clipLabel(graphics, styled);
            try { drawButton(graphics, mouseX, mouseY, styled); }
            finally { if (clipped) graphics.disableScissor(); }
        }
        // Label scrollbars are drawn only for the live button list, not when the frozen obscured
        // copies are being drawn.
        if (source == buttons) drawLabelScrollbars(graphics);
    }

    /**
     * Picks a renderer by visual; most branches return early, and only row and control visuals
     * fall through to the shared label text at the end.
     */
    private void drawButton(GuiGraphicsExtractor g, int mx, int my, StyledButton b) {
        boolean enabled = b.button == null || b.button.active;
        LabelRegion region = labelClips.get(b);
        // Hover also requires the pointer to be inside the button's clip region, so a button
        // scrolled partly out of view does not highlight outside what is shown.
        boolean hover = enabled && inside(mx, my, b.x, b.y, b.width, b.height)
                && (region == null || region.clip.contains(mx, my));
        // If the find-action renderer takes the button, nothing else is drawn for it.
        if (EditorControlUi.drawFindAction(g, font, b.x, b.y, b.width, b.height, b.label, enabled, hover, true)) return;
        if (b.visual == ButtonVisual.TOPBAR) {
            DrmUiSkinRenderer.drawClientToolbarButton(g, font, b.x, b.y, b.width, b.height, b.icon, b.label, enabled, hover);
            return;
        }
        if (b.visual == ButtonVisual.ARROW) {
            if (!DrmUiSkinRenderer.drawClientArrowButton(g, b.x, b.y, b.width, b.height, DrmUiSkinRenderer.arrowDirection(b.label), enabled))
                BattleworkEditorUi.text(g, font, b.label, b.x, b.y, b.width, b.height, BattleworkEditorUi.primary(), true);
            return;
        }
        if (b.visual == ButtonVisual.CHOICE) {
            if (hover) g.fill(b.x, b.y, b.x + b.width, b.y + b.height, 0x334F6C79);
            g.fill(b.x, b.y + b.height - 1, b.x + b.width, b.y + b.height, 0xFF617080);
            // The text width is reduced by 24 to leave room for the dropdown glyph drawn 10 pixels
            // from the right edge.
            BattleworkEditorUi.singleLineText(g, font, b.label, b.x + 4, b.y, b.width - 24, b.height,
                    enabled ? BattleworkEditorUi.primary() : BattleworkEditorUi.secondary(), false);
            g.text(font, "▾", b.x + b.width - 10, b.y + (b.height - 9) / 2, BattleworkEditorUi.primary(), false);
            return;
        }
        if (b.visual == ButtonVisual.SWITCH) {
            // Centres a 30 by 14 switch; for a 60 by 20 button at x,y the switch starts at x+15,
            // y+3.
            int sx = b.x + (b.width - 30) / 2, sy = b.y + (b.height - 14) / 2;
            if (!DrmUiSkinRenderer.drawClientSwitch(g, sx, sy, 30, 14, b.active, enabled)) {
                g.fill(sx, sy, sx + 30, sy + 14, b.active ? 0xFF5D8235 : 0xFF343943);
                // The knob sits at the right end (offset 20) when active and at the left end
                // (offset 2) otherwise, 8 pixels wide and inset 2 vertically.
                int knob = b.active ? sx + 20 : sx + 2;
                g.fill(knob, sy + 2, knob + 8, sy + 12, 0xFFD8DDE8);
            }
            return;
        }
        // Tab, list, list-action and index visuals are drawn as rows highlighted by their active
        // flag; all others are drawn as controls that also highlight when active.
        if (b.visual == ButtonVisual.TAB || b.visual == ButtonVisual.LIST || b.visual == ButtonVisual.LIST_ACTION || b.visual == ButtonVisual.INDEX)
            DrmUiSkinRenderer.drawClientRow(g, b.x, b.y, b.width, b.height, b.active, hover);
        else DrmUiSkinRenderer.drawClientControl(g, b.x, b.y, b.width, b.height, enabled, hover || b.active);
        BattleworkEditorUi.buttonText(g, font, b.label, b.x + 6, b.y + 4, b.width - 12, b.height - 8,
                enabled ? BattleworkEditorUi.primary() : BattleworkEditorUi.secondary(), b.visual != ButtonVisual.LIST);
    }

    private void renderStatus(GuiGraphicsExtractor graphics) {
        // Blank status shows the translated hint, "!x" shows x, and anything else is shown as is.
        String visible = status.isBlank() ? t("panels.hint") : status.startsWith("!") ? status.substring(1) : status;
        footerLabel.text(List.of(Component.literal(visible)));
        // The footer is inset 36 pixels on each side and sits 29 pixels above the editor's bottom
        // edge.
        footerLabel.bounds(font, 36, editorHeight() - 29, editorWidth() - 72, 16);
        footerLabel.draw(graphics, font, status.isBlank() ? BattleworkEditorUi.secondary()
                : status.startsWith("!") ? 0xFFFF7070 : 0xFFA7FF70, false, false);
    }

    private void renderEmptyStates(GuiGraphicsExtractor graphics, BattleworkEditorLayout layout) {
        // The particle tab never shows empty-state hints.
        if (tab == 3) return;
        boolean listEmpty = tab == 0 ? document.patterns.isEmpty()
                : tab == 1 ? document.hitboxes.isEmpty() : document.phases.isEmpty();
        if (!listEmpty) return;
        String listTitle = tab == 0 ? t("patterns.empty") : tab == 1
                ? t("hitboxes.empty") : t("phases.empty_list");
        // The list hint is inset 8 pixels horizontally and starts 26 below the list top; its
        // height is clamped to at least 1, so a short list still gets a valid rectangle.
        if (!layout.listCollapsed) BattleworkEditorUi.centeredEmpty(graphics, font,
                new BattleworkEditorLayout.Rect(layout.list.x() + 8, layout.list.y() + 26,
                        layout.list.width() - 16, Math.max(1, layout.list.height() - 80)),
                listTitle, t("list.empty_hint"));
        // Tab 2 only shows the list hint, never the inspector hint.
        if (tab != 2 && !layout.inspectorCollapsed) BattleworkEditorUi.centeredEmpty(graphics, font,
                layout.inspector, t("inspector.empty"), t("inspector.empty_hint"));
    }

    /**
     * Must run while buttons, fields and labels still hold the editor's controls, since it copies
     * those lists and reads each field's current text.
     */
    private void captureObscuredControls() {
        obscuredButtons.clear();
        obscuredButtons.addAll(buttons);
        obscuredFields.clear();
        for (CommandFieldStyle field : commandFields) {
            // Field text is read reflectively; a null result becomes an empty string so drawing
            // the snapshot never sees null.
            Object raw = invoke(field.box, "getValue", "getValue", new Class[0]);
            FieldSnapshot snapshot = new FieldSnapshot(field.x, field.y, field.width, field.height,
                    raw == null ? "" : raw.toString());
            obscuredFields.add(snapshot);
            LabelRegion region = labelClips.get(field);
            // The snapshot inherits the live field's clip region, so it is clipped the same way
            // when drawn under an overlay.
            if (region != null) labelClips.put(snapshot, region);
        }
        for (FieldStyle field : fields) {
            Object raw = invoke(field.box, "getValue", "getValue", new Class[0]);
            FieldSnapshot snapshot = new FieldSnapshot(field.x, field.y, field.width, field.height,
                    raw == null ? "" : raw.toString());
            obscuredFields.add(snapshot);
            LabelRegion region = labelClips.get(field);
            if (region != null) labelClips.put(snapshot, region);
        }
        obscuredLabels.clear();
        obscuredLabels.addAll(labels);
    }

    /**
     * Fields are drawn unfocused with their frozen text, then the frozen buttons through
     * drawButtons.
     */
    private void renderObscuredControls(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (FieldSnapshot field : obscuredFields) {
            boolean clipped = clipLabel(graphics, field);
            try {
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y, field.width, field.height, false)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, 0xFF141B25);
                    graphics.outline(field.x, field.y, field.width, field.height, 0xFF4B5868);
                }
                // The text is clipped to the field's interior, 4 pixels in horizontally and 3
                // vertically, so long values do not spill over the frame.
                GuiPoseScissor.push(graphics, field.x + 4, field.y + 3, field.width - 8, field.height - 6);
                try { BattleworkEditorUi.text(graphics, font, field.value, field.x + 6, field.y + 6,
                        BattleworkEditorUi.primary(), BattleworkEditorUi.shadow()); }
                finally { graphics.nextStratum(); graphics.disableScissor(); }
            } finally { if (clipped) { graphics.nextStratum(); graphics.disableScissor(); } }
        }
        drawButtons(graphics, mouseX, mouseY, obscuredButtons);
    }
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The edit snapshot is recorded before any handling, so every click, including those
        // consumed by menus, first passes through the history.
        editHistory.record(captureEdit());
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        // Screen coordinates are divided by the render scale so all later hit tests use layout
        // units.
        double x = mouseX / renderScale(), y = mouseY / renderScale();
        BattleworkEditorLayout l = layout();
        // While the assist is open, every click is consumed; only a left click on a label
        // scrollbar is handled here, and the rest goes to dispatchClick.
        if (assist != null) {
            if (button == 0 && clickLabelScrollbar(x, y)) return true;
            dispatchClick(x, y, button);
            return true;
        }
        // Simulation controls take clicks only when no flyout, picker or command editor is open; a
        // hit blurs the hitbox speed control and clears focus through a reflective
        // setFocused(null).
        if (!graphOpen && !loadOpen && !saveAsOpen && picker == null && commandEditor == null
                && clickSimulation(x, y, button)) { hitboxSpeed.blur(); invoke(this, "setFocused", "setFocused", new Class[]{GuiEventListener.class}, new Object[]{null}); return true; }
        // Any click not taken by the simulation control removes its focus.
        simulationSpeed.blur();
        if (!graphOpen && !loadOpen && !saveAsOpen && picker == null && commandEditor == null && tab == 1
                && !l.sceneCollapsed && hitboxSpeed.click(x, y, button)) { invoke(this, "setFocused", "setFocused", new Class[]{GuiEventListener.class}, new Object[]{null}); return true; }
        if (commandEditor != null) {
            // Suggestion labels are laid out again before hit testing so positions match what was
            // last drawn.
            layoutCommandLabels();
            if (commandLabels.mouseClicked(x, y, button)) return true;
            int index = commandLabels.at(x, y);
            // A left click on a suggestion accepts it unless the editor is in guide-only mode.
            if (button == 0 && index >= 0 && !commandEditor.guideOnly) { acceptCommandSuggestion(index); return true; }
            dispatchClick(x, y, button);
            return true;
        }
        if (picker != null) {
            EditorFlyoutUi.LoadLayout fly = pickerLayout();
            if (button == 0 && inside(x, y, fly.listX(), fly.listY(), pickerListWidth(), fly.listHeight())) {
                // The rightmost 8 pixels of the picker list act as its scrollbar; a press on the
                // thumb keeps its grab offset, and a press elsewhere grabs the thumb's middle.
                if (x >= fly.listX() + pickerListWidth() - 8) {
                    EditorFlyoutUi.Scrollbar bar = pickerBar();
                    pickerGrab = y >= bar.thumbY() && y < bar.thumbY() + bar.thumbHeight() ? (int) y - bar.thumbY() : bar.thumbHeight() / 2;
                    picker.draggingScrollbar = true; dragPickerScrollbar(y); return true;
                }
                List<BattleworkChoicePicker.Choice> choices = picker.filtered();
                // Row lookup adds the picker's scroll to the pointer's offset from the list top.
                int index = pickerRows(choices).at(y - fly.listY() + picker.scroll);
                if (index >= 0 && index < choices.size()) {
                    // Each case rebuilds and stops after the first that applies: entering a parent
                    // entry, toggling a filter entry, or remembering a library choice without
                    // closing the picker.
                    if (picker.enterParent(choices.get(index).id())) { rebuild(); return true; }
                    if (picker.filterOpen) { picker.toggle(choices.get(index).id()); rebuild(); return true; }
                    if (picker == libraryPicker) { librarySelected = choices.get(index).id(); rebuild(); return true; }
                    BattleworkChoicePicker current = picker;
                    // The picker is cleared before its callback runs, so a picker opened by the
                    // callback is not overwritten.
                    picker = null;
                    current.selected.accept(choices.get(index).id());
                    rebuild();
                }
                // Clicks inside the list are consumed even when they land past the last row.
                return true;
            }
            dispatchClick(x, y, button); return true;
        }
        if (!graphOpen && !loadOpen && !saveAsOpen && button == 0) {
            if (footerLabel.mouseClicked(x, y, button)
                    || subtitleLabel.mouseClicked(x, y, button)) return true;
            for (LabelRegion region : labelRegions) {
                // A region takes the click only when it overflows its clip and the press falls in
                // its rightmost 8 pixels.
                if (region.total > region.clip.height() && region.clip.contains(x, y)
                        && x >= region.clip.right() - 8) {
                    draggingLabelRegion = region;
                    int h = region.clip.height();
                    // Thumb size is h*h/total, at least 16; with h=100, total=400 and scroll=150
                    // the thumb is 25 and top = clip.y + 75*150/300 = clip.y+37.
                    int thumb = Math.max(16, h * h / region.total);
                    int top = region.clip.y() + (h - thumb) * region.scroll
                            / Math.max(1, region.total - h);
                    // A press inside the thumb keeps its offset so the thumb does not jump; a
                    // press elsewhere centres the thumb on the pointer.
                    labelGrab = y >= top && y < top + thumb ? (int) y - top : thumb / 2;
                    dragLabelRegion(y);
                    return true;
                }
            }
            if (tab == 3 && particles.click(particleHost, document, l, x, y)) return true;
            panelDrag = panels.hit(l, tab, x, y);
            if (panelDrag != BattleworkPanelState.Divider.NONE) {
                // List, inspector and clip dividers store a horizontal offset from their edge; any
                // other divider stores a vertical offset from the canvas bottom.
                panelDragOffset = panelDrag == BattleworkPanelState.Divider.LIST ? x - l.list.right()
                        : panelDrag == BattleworkPanelState.Divider.INSPECTOR ? x - l.inspector.x()
                        : panelDrag == BattleworkPanelState.Divider.CLIPS ? x - sceneLayout(l.canvas).divider.x()
                        : y - l.canvas.bottom();
                return true;
            }
        }
        if (graphOpen) {
            BattleworkEditorLayout.Rect canvas = graphFlyoutCanvas(graphFlyoutBounds());
            EditorFlyoutUi.Scrollbar graphBar = BattleworkPatternCanvas.scrollbar(document, canvas, graphScroll);
            // The graph scrollbar is checked before pattern hits; a hit index of 0 or more selects
            // that pattern.
            if (button == 0 && graphBar.contains(x, y)) { graphDragging = true;
                graphGrab = graphBar.grabOffset(y); dragGraph(y); return true; }
            if (canvas.contains(x, y)) {
                int hit = BattleworkPatternCanvas.hit(document, canvas, x, y, graphScroll);
                if (hit >= 0) { selectPattern(hit); return true; }
            }
            return dispatchClick(x, y, button);
        }
        // In the load flyout the path bar comes first, then the labels, then the row index is
        // matched against the filtered JSON entries.
        if (loadOpen) { if (loadPathBar.click(x, y, button)) return true; layoutLoadLabels(); if (loadLabels.mouseClicked(x, y, button)) return true; int index = loadLabels.at(x, y); List<String> entries = filteredJson();
            if (index >= 0 && index < entries.size()) { chooseLoadEntry(entries.get(index)); return true; } }
        else if (!saveAsOpen && (tab == 0 || tab == 1)) {
            if (tab == 1 && !l.sceneCollapsed && !panels.clipsCollapsed && button == 0
                    && sceneLayout(l.canvas).rows.contains(x, y)) {
                BattleworkSceneLayout scene = sceneLayout(l.canvas);
                BattleworkChoicePicker catalog = sceneCatalog();
                // The rightmost 8 pixels of the scene rows start a scrollbar drag.
                if (x >= scene.rows.right() - 8) { sceneScrollbarDrag = true;
                    dragSceneScrollbar(y); return true; }
                // Rows are 24 pixels tall; a press 60 pixels below the rows' top gives row 2,
                // which selects catalog entry scroll+2 when it is visible and exists.
                int row = (int) (y - scene.rows.y()) / 24;
                List<BattleworkChoicePicker.Choice> choices = catalog.filtered();
                int index = catalog.scroll + row;
                if (row < scene.visibleRows() && index >= 0 && index < choices.size())
                    selectSceneClip(choices.get(index).id());
                return true; }
            if (clickTrack(x, y, button)) return true;
            // In the hitbox scene a left or right press inside the preview only records the button
            // for later drag handling.
            if (tab == 1 && !l.sceneCollapsed && (button == 0 || button == 1)
                    && hitboxPreviewScene(l.canvas).contains(x, y)) { hitboxPreviewDragButton = button; return true; }
        }
        return dispatchClick(x, y, button);
    }
}
