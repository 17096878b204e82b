/*
 * Hosts the battlework editor screen and routes raw mouse, wheel, key and character input through
 * a fixed priority order: the shared choice menu first, then any drag already in progress, then
 * open overlays (build assist, picker, command editor, load and save-as flyouts, graph), and
 * finally the active tab's widgets. Mouse coordinates are divided by renderScale() so every
 * handler works in editor space. Most handlers end by calling rebuild() after changing state. It
 * also receives file lists, battlework JSON and particle JSON, swapping the edited document and
 * resetting selection. When the screen is removed it stops previews, sounds and animations.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

public final class BattleworkEditorScreen extends DrmScreen {
    /**
     * Particle editing state used by tab 3 and by particle mode. Its capture and scene-drag flags
     * are checked before most other drags.
     */
    private final BattleworkParticleWorkspace particles = new BattleworkParticleWorkspace();
    /**
     * When true, incoming battlework JSON is ignored and file lists feed the particle load flyout.
     */
    private boolean particleMode;
    /**
     * One-shot callback waiting for the next particle_list reply. It is cleared before the picker
     * opens, so one reply serves one request.
     */
    private Consumer<String> pendingParticleSelection;
    /**
     * Path of the particle file last asked for. Only a reply with this exact path is applied, and
     * a blank value means nothing is pending.
     */
    private String requestedParticlePath = "";
    private BattleworkDocument document;
    private String loadedPath;
    private final BattleworkBuildAssistAccess buildAssistAccess;
    private int tab;
    /**
     * Divider positions and collapse flags shared with the client config, which is saved when a
     * divider drag ends.
     */
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    private BattleworkPanelState.Divider panelDrag = BattleworkPanelState.Divider.NONE;
    /**
     * Distance between the cursor and the divider at grab time. It is subtracted so the divider
     * does not jump to the cursor.
     */
    private double panelDragOffset;
    private int listScroll;
    private int graphScroll;
    private boolean graphDragging;
    private LabelRegion draggingLabelRegion;

    /**
     * Scrollable clip area for label text, matched by id. Ids starting with "assist_" are the only
     * regions that still scroll while the build assist is open.
     */
    private static final class LabelRegion {
        final String id;
        final BattleworkEditorLayout.Rect clip;
        int total;
        int scroll;

        LabelRegion(String id, BattleworkEditorLayout.Rect clip) {
            this.id = id;
            this.clip = clip;
        }
    }

    private final EditorLabelList loadLabels = new EditorLabelList();
    private final EditorLabelDocument footerLabel = new EditorLabelDocument();
    private final EditorLabelDocument subtitleLabel = new EditorLabelDocument();
    private final List<LabelRegion> labelRegions = new ArrayList<>();
    private String status = "";
    private float hitboxPreviewYaw = 180.0F;
    private float hitboxPreviewPitch = -18.0F;
    private double hitboxPreviewZoom = 1.0;
    /**
     * Mouse button rotating the hitbox preview, or -1 when no rotation drag is active.
     */
    private int hitboxPreviewDragButton = -1;
    /**
     * Event being dragged on the pattern timeline, or null.
     */
    private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;
    private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();
    private boolean sceneScrollbarDrag;
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();

    /**
     * Screen rectangle of a command text box, used to hit-test wheel input against that box.
     */
    private record CommandFieldStyle(BattleworkCommandTextBox box, int x, int y, int width, int height) {}

    private final List<String> jsonEntries = new ArrayList<>();
    private boolean loadOpen;
    private boolean loadScrollbarDragging;
    private boolean saveAsOpen;
    private boolean graphOpen;
    private BattleworkChoicePicker picker;
    private BattleworkCommandEditor commandEditor;
    private final EditorLabelList commandLabels = new EditorLabelList();
    private final BattleworkSoundCatalog soundPreview = new BattleworkSoundCatalog();
    private int trackScroll;
    private final EditorLabelDocument trackHint = new EditorLabelDocument();
    private boolean trackScrollbarDrag;
    private boolean firstAttackPractice;
    private boolean firstAttackPreviewed;
    private boolean playheadDragging;

    private final BattleworkPreviewActor previewActor = new BattleworkPreviewActor();
    private final BattleworkPreviewActor simulationActor = new BattleworkPreviewActor();
    private final BattleworkScenePreview hitboxPreview = new BattleworkScenePreview();
    private final BattleworkSimulationPanel simulation = new BattleworkSimulationPanel();
    private final PreviewSpeedControl simulationSpeed = new PreviewSpeedControl();
    private final PreviewSpeedControl hitboxSpeed = new PreviewSpeedControl();
    private float simulationYaw = 214.0F;
    private float simulationPitch = -18.0F;
    private double simulationZoom = 1.0;
    private BattleworkPatternBuildAssist assist;
    private boolean assistConfirm;

    /**
     * Only the first handler that claims the release runs. Each drag flag is cleared here so later
     * drag events stop acting on it.
     */
    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (EditorChoiceMenu.release(this)) return true;
        if (graphDragging) { graphDragging = false; return true; }
        if (draggingLabelRegion != null) { draggingLabelRegion = null; return true; }
        if (commandLabels.mouseReleased(button) || loadLabels.mouseReleased(button)
                || footerLabel.mouseReleased(button) || subtitleLabel.mouseReleased(button)) return true;
        if (particles.captured() || particles.sceneDragging) { particles.release(); rebuild(); return true; }
        if (simulation.dragging || simulation.rotating || simulation.seeking || simulation.resizing) { simulation.release(); return true; }
        if (button == 0 && playheadDragging) { playheadDragging = false; return true; }
        if (button == 0 && panelDrag != BattleworkPanelState.Divider.NONE) { panelDrag = BattleworkPanelState.Divider.NONE;
            // Divider drags persist layout only on release, not on every drag step.
            BattleworksClientConfig.save();
            return true;
        }
        // The picker consumes every release while open, even outside it, after its scrollbar drag
        // ends.
        if (picker != null) { picker.draggingScrollbar = false; dispatchRelease(mouseX / renderScale(), mouseY / renderScale(), button); return true; }
        if (sceneScrollbarDrag) { sceneScrollbarDrag = false; return true; }
        if (trackHint.mouseReleased(button)) return true;
        if (trackScrollbarDrag) { trackScrollbarDrag = false; return true; }
        // Ending an event timing drag rebuilds so widgets show the event's new time.
        if (button == 0 && patternTimingDrag != null) { patternTimingDrag = null; rebuild(); return true; }
        if (button == hitboxPreviewDragButton) { hitboxPreviewDragButton = -1; return true; }
        return dispatchRelease(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    /**
     * Drags are handled in priority order. Overlays such as the assist or picker swallow drags so
     * the panels underneath never move while they are open.
     */
    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button,
                                 final double dragX, final double dragY) {
        if (EditorChoiceMenu.drag(this, mouseY)) return true;
        final double scale = renderScale();
        if (graphDragging) { dragGraph(mouseY / scale); return true; }
        if (draggingLabelRegion != null) { dragLabelRegion(mouseY / scale); return true; }
        if (footerLabel.mouseDragged(mouseX / scale, mouseY / scale, button)
                || subtitleLabel.mouseDragged(mouseX / scale, mouseY / scale, button)) return true;
        // The build assist is modal, so any drag that reaches this point is consumed without
        // effect.
        if (assist != null) return true;
        if (simulation.resizing) { simulation.resize(mouseX / scale, mouseY / scale, editorWidth(), editorHeight()); return true; }
        if (simulation.dragging) { simulation.drag(mouseX / scale, mouseY / scale, editorWidth(), editorHeight()); return true; }
        if (simulation.seeking) { seekSimulation(mouseX / scale); return true; }
        if (simulation.rotating) {
            // Rotation turns the pointer deltas into new yaw and pitch, scaled the same way as the
            // hitbox preview camera.
            BattleworkHitboxPreviewInteraction.View camera = BattleworkHitboxPreviewInteraction.rotate(simulationYaw, simulationPitch, dragX, dragY, scale);
            simulationYaw = camera.yaw();
            simulationPitch = camera.pitch();
            return true;
        }
        if (picker != null) {
            if (picker.draggingScrollbar) {
                dragPickerScrollbar(mouseY / scale);
            } else dispatchMouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
            return true;
        }
        if (commandEditor != null && commandLabels.mouseDragged(mouseX / scale, mouseY / scale, button)) return true;
        if (loadOpen && loadLabels.mouseDragged(mouseX / scale, mouseY / scale, button)) return true;
        // Tab-level drags apply only when no flyout covers the editor.
        if (!graphOpen && !loadOpen && !saveAsOpen) {
            if (tab == 3 && particles.sceneDragging) { particles.rotate(dragX, dragY, scale); return true; }
            if (tab == 3 && particles.captured()) { particles.drag(document, layout(), mouseX / scale, mouseY / scale); return true; }
            if (button == 0 && playheadDragging) { seekPlayhead(mouseX / scale); return true; }
            if (button == 0 && panelDrag != BattleworkPanelState.Divider.NONE) {
                // The SCENE divider moves vertically, so the grab offset is taken from y. Every
                // other divider uses x.
                boolean horizontal = panelDrag == BattleworkPanelState.Divider.SCENE;
                panels.drag(panelDrag, layout(), editorWidth(),
                        mouseX / scale - (horizontal ? 0 : panelDragOffset),
                        mouseY / scale - (horizontal ? panelDragOffset : 0));
                rebuild();
                return true;
            }
            if (sceneScrollbarDrag) { dragSceneScrollbar(mouseY / scale); return true; }
            if (trackHint.mouseDragged(mouseX / scale, mouseY / scale, button)) return true;
            if (trackScrollbarDrag) { dragTrackScrollbar(mouseY / scale); return true; }
            if (button == 0 && patternTimingDrag != null && timelinePattern() != null) {
                BattleworkDocument.Pattern pattern = timelinePattern();
                BattleworkDocument.Stage stage = stageAt(pattern, patternTimingDrag.stageIndex());
                BattleworkEditorLayout.Rect lane = BattleworkActionTimeline.lane(layout().timeline);
                // The dragged event's tick comes from the cursor x within the timeline lane.
                // Playback is then seeked to that event's absolute tick, and animation stops so
                // the preview holds on that frame.
                stage.events.get(patternTimingDrag.eventIndex()).at =
                        BattleworkPatternTimelineInteraction.eventAtFromMouse(pattern, patternTimingDrag, lane, mouseX / scale);
                hitboxPatternPlayback.seek(BattleworkPatternTimelineInteraction.absoluteTick(pattern, patternTimingDrag), pattern.totalTicks());
                stopHitboxAnimation();
                return true;
            }
            // Hitbox camera rotation only applies on tab 1, with the same button that started the
            // drag.
            if (button == hitboxPreviewDragButton && tab == 1) {
                BattleworkHitboxPreviewInteraction.View view = BattleworkHitboxPreviewInteraction.rotate(hitboxPreviewYaw, hitboxPreviewPitch, dragX, dragY, scale);
                hitboxPreviewYaw = view.yaw();
                hitboxPreviewPitch = view.pitch();
                return true;
            }
        }
        return dispatchMouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    /**
     * One wheel notch moves pixel scrolls by 24. For example, with delta 1.0 a scroll of 50
     * becomes 26. Zoom moves by 0.12 per notch, clamped to 0.45..2.40, so 2.35 plus a notch gives
     * 2.40. The first matching region wins.
     */
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                  final double horizontalScroll, final double delta) {
        if (EditorChoiceMenu.wheel(this, delta)) return true;
        final double x = mouseX / renderScale(), y = mouseY / renderScale();
        if (assist != null) {
            // While the assist is open, only its own label regions scroll. Every other wheel event
            // is swallowed.
            for (LabelRegion region : labelRegions) if (region.id.startsWith("assist_") && region.clip.contains(x, y)) {
                scrollLabelRegion(region, -(int) Math.round(delta * 24.0)); return true;
            }
            return true;
        }
        // The simulation window zooms only when no flyout, picker or command editor is above it
        // and the cursor is inside its bounds.
        if (simulation.open && !graphOpen && !loadOpen && !saveAsOpen && picker == null && commandEditor == null
                && simulation.bounds(editorWidth(), editorHeight()).contains(x, y)) {
            simulationZoom = clamp(simulationZoom + Math.signum(delta) * 0.12, 0.45, 2.40); return true;
        }
        for (CommandFieldStyle field : commandFields) if (inside(x, y, field.x, field.y, field.width, field.height)) {
            // The wheel is forwarded to the command box by method name through invoke. Only an
            // explicit TRUE reply counts as handled.
            return Boolean.TRUE.equals(invoke(field.box, "mouseScrolled", "mouseScrolled",
                    new Class<?>[] {double.class, double.class, double.class}, x, y, delta));
        }
        // Label layout is refreshed before the wheel so hit-testing uses current bounds.
        if (commandEditor != null) { layoutCommandLabels(); commandLabels.wheel(x, y, delta); return true; }
        if (picker != null) {
            EditorFlyoutUi.LoadLayout fly = pickerLayout();
            if (inside(x, y, fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight())) {
                // The picker scrolls only over its list area but swallows wheel input anywhere
                // while open.
                picker.scroll = pickerRows().clampScroll(picker.scroll - (int) Math.round(delta * 24.0), fly.listHeight());
            }
            return true;
        }
        if (loadOpen) { layoutLoadLabels(); loadLabels.wheel(x, y, delta); return true; }
        if (!saveAsOpen && (footerLabel.wheel(x, y, delta) || subtitleLabel.wheel(x, y, delta))) return true;
        BattleworkEditorLayout editorLayout = layout();
        if (graphOpen) {
            BattleworkEditorLayout.Rect canvas = graphFlyoutCanvas(graphFlyoutBounds());
            // Graph scroll is clamped between 0 and the pattern canvas maximum for the current
            // document.
            if (canvas.contains(x, y)) graphScroll = clamp(graphScroll - (int) Math.round(delta * 24.0),
                    0, BattleworkPatternCanvas.maxScroll(document, canvas));
            return true;
        }
        if (!loadOpen && !saveAsOpen) for (LabelRegion region : labelRegions) if (region.clip.contains(x, y)) {
            scrollLabelRegion(region, -(int) Math.round(delta * 24.0)); return true;
        }
        if (!loadOpen && !saveAsOpen && tab == 3 && particles.scroll(editorLayout, x, y, delta)) { rebuild(); return true; }
        if (!loadOpen && !saveAsOpen && tab == 1 && !editorLayout.sceneCollapsed && !panels.clipsCollapsed
                && sceneLayout(editorLayout.canvas).clips.contains(x, y)) {
            BattleworkChoicePicker catalog = sceneCatalog();
            // Catalog rows scroll by one per notch, up to filtered size minus visible rows. For
            // example, 30 entries with 10 visible gives a maximum of 20, and 5 entries gives 0.
            catalog.scroll = clamp(catalog.scroll - (int) Math.signum(delta), 0,
                    Math.max(0, catalog.filtered().size() - sceneLayout(editorLayout.canvas).visibleRows()));
            return true;
        }
        if (!loadOpen && !saveAsOpen && tab == 1 && !editorLayout.sceneCollapsed && hitboxPreviewScene(editorLayout.canvas).contains(x, y)) {
            hitboxPreviewZoom = clamp(hitboxPreviewZoom + Math.signum(delta) * 0.12, 0.45, 2.40);
            return true;
        }
        if (!loadOpen && !saveAsOpen && trackHint.wheel(x, y, delta)) return true;
        // On tab 1 a collapsed timeline ignores the wheel. On other tabs the timeline always
        // scrolls.
        if (!loadOpen && !saveAsOpen && (tab != 1 || !editorLayout.timelineCollapsed)
                && editorLayout.timeline.contains(x, y) && timelinePattern() != null) {
            int max = BattleworkActionTimeline.maxScroll(BattleworkActionTimeline.rows(timelinePattern()),
                    editorLayout.timeline);
            trackScroll = clamp(trackScroll - (int) Math.round(delta * 24.0), 0, max); return true;
        }
        if (!loadOpen && !saveAsOpen && !editorLayout.listCollapsed && editorLayout.list.contains(x, y)) {
            // The list moves one row per notch. Only the lower bound 0 is enforced here.
            listScroll = Math.max(0, listScroll - (int) Math.signum(delta)); rebuild(); return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Key codes follow GLFW: 256 Escape, 257 Enter, 335 keypad Enter, 258 Tab, 264/265
        // Down/Up, 90 Z, 89 Y. Modifier bit 2 is Control and bit 1 is Shift.
        if (EditorChoiceMenu.key(this, keyCode)) return true;
        // Ctrl+Z undoes, Ctrl+Y or Ctrl+Shift+Z redoes
        if ((modifiers & 2) != 0 && (keyCode == 90 || keyCode == 89)
                && assist == null && !graphOpen && !loadOpen && !saveAsOpen
                && picker == null && commandEditor == null) {
            // Y, or Z with Shift held, selects redo. Plain Ctrl+Z undoes.
            restoreEdit(keyCode == 89 || (modifiers & 1) != 0);
            return true;
        }
        if (assist != null) {
            // Escape closes the assist and drops any pending confirmation. Other keys go to the
            // widgets but are always reported as handled, so nothing behind the assist reacts.
            if (keyCode == 256) { assist = null; assistConfirm = false; rebuild(); return true; }
            super.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (!graphOpen && !loadOpen && !saveAsOpen && picker == null && commandEditor == null) {
            // Speed controls get the key first, but only for the visible preview: simulation,
            // particle tab 3 or hitbox tab 1.
            if (simulation.open && simulationSpeed.key(keyCode, scanCode, modifiers)) return true;
            if (tab == 3 && particles.speedControl.key(keyCode, scanCode, modifiers)) return true;
            if (tab == 1 && hitboxSpeed.key(keyCode, scanCode, modifiers)) return true;
        }
        if (keyCode == 256 && simulation.open && !graphOpen && !loadOpen && !saveAsOpen
                && picker == null && commandEditor == null) { closeSimulation(); return true; }
        if (keyCode == 257 || keyCode == 335) {
            // Enter in a focused command field is consumed here so it cannot confirm a suggestion
            // or reach other widgets.
            for (CommandFieldStyle field : commandFields) if (Boolean.TRUE.equals(invoke(field.box, "isFocused", "isFocused", new Class<?>[0]))) return true;
        }
        if (commandEditor != null) {
            if (keyCode == 256) { commandEditor.cancel(); commandEditor = null; rebuild(); return true; }
            if (keyCode == 264 || keyCode == 265) {
                // Up and Down move the suggestion cursor, clamped to the list. For example, with 3
                // suggestions and index 2, Down stays at 2. The labels are laid out again so
                // reveal can scroll to the row.
                commandEditor.selected = clamp(commandEditor.selected + (keyCode == 264 ? 1 : -1), 0,
                        Math.max(0, commandEditor.suggestions.size() - 1)); layoutCommandLabels();
                commandLabels.reveal(commandEditor.selected); return true;
            }
            // Tab or Enter accepts the highlighted suggestion unless the editor only shows a guide
            // or has no suggestions.
            if ((keyCode == 258 || keyCode == 257) && !commandEditor.guideOnly && !commandEditor.suggestions.isEmpty()) {
                acceptCommandSuggestion(commandEditor.selected); return true;
            }
        }
        if (keyCode == 256 && (graphOpen || loadOpen || saveAsOpen || picker != null)) {
            // Escape unwinds the picker one step at a time: back to parent entries, then close the
            // filter, and only then close every flyout together.
            if (picker != null && picker.backToParents()) { rebuild(); return true; }
            if (picker != null && picker.filterOpen) { picker.toggleFilter(); rebuild(); return true; }
            picker = null;
            graphOpen = false;
            loadOpen = false;
            loadScrollbarDragging = false;
            saveAsOpen = false;
            rebuild();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(final char character, final int modifiers) {
        if (EditorChoiceMenu.character(this)) return true;
        if (assist != null) return true;
        if (!graphOpen && !loadOpen && !saveAsOpen && picker == null && commandEditor == null) {
            if (simulation.open && simulationSpeed.character(character, modifiers)) return true;
            if (tab == 3 && particles.speedControl.character(character, modifiers)) return true;
            if (tab == 1 && hitboxSpeed.character(character, modifiers)) return true;
        }
        // Children are copied first because a child's handler may rebuild and replace the widget
        // list during iteration.
        for (final var child : List.copyOf(super.children())) {
            if (DrmInput.charTyped(child, character, modifiers)) return true;
        }
        return false;
    }

    @Override
    public void removed() {
        EditorChoiceMenu.close(this);
        particles.close();
        soundPreview.stop();
        if (commandEditor != null) commandEditor.cancel();
        hitboxPreviewDragButton = -1;
        patternTimingDrag = null;
        BattleworkPreviewAnimationController.stop(previewEntity());
        closeSimulation();
        hitboxPreview.clear();
        previewActor.clear();
        simulationActor.clear();
        super.removed();
    }

    /**
     * A null list is treated as empty. Entries are sorted case-insensitively. A leading "!" marks
     * the status as a failure, as in the other status messages here.
     */
    public void receiveJsonList(final List<String> entries) {
        jsonEntries.clear();
        if (entries != null) jsonEntries.addAll(entries);
        jsonEntries.sort(String.CASE_INSENSITIVE_ORDER);
        if (jsonEntries.isEmpty()) status = "!" + t("status.no_files");
    }

    /**
     * Blank or null JSON leaves the current document untouched. A successful load replaces the
     * document, resets first-attack practice flags, build-assist access and selection, and closes
     * the load flyout.
     */
    public void receiveJson(final String path, final String json) {
        if (particleMode) return;
        if (json == null || json.isBlank()) { status = "!" + t("status.load_failed"); return; }
        document = BattleworkDocument.fromJson(json);
        // A null path is stored as an empty string so loadedPath is never null after a load.
        loadedPath = path == null ? "" : path;
        firstAttackPractice = false;
        firstAttackPreviewed = false;
        buildAssistAccess.loadedOrReset();
        loadOpen = false;
        loadScrollbarDragging = false;
        resetSelection();
        status = t("status.loaded");
        rebuild();
    }

    /**
     * Any RuntimeException from parsing or applying particle data becomes a failure status instead
     * of escaping.
     */
    public void receiveParticle(String operation, String path, String json) {
        try {
            if ("particle_list".equals(operation)) {
                List<String> entries = new ArrayList<>();
                for (JsonElement entry : JsonParser.parseString(json).getAsJsonArray()) entries.add(entry.getAsString());
                // In particle mode the list feeds the load flyout. Otherwise it answers a pending
                // choose-file request, with each path used as both value and label.
                if (particleMode) receiveJsonList(entries);
                else if (pendingParticleSelection != null) {
                    Consumer<String> selected = pendingParticleSelection; pendingParticleSelection = null;
                    openPicker(t("particle_maker.choose_file"), entries.stream()
                            .map(p -> new BattleworkChoicePicker.Choice(p, p)).toList(), selected);
                }
            } else if (particleMode && !requestedParticlePath.isBlank() && requestedParticlePath.equals(path)) {
                ParticleDocument doc = ParticleDocument.parse(json);
                // The pending path is cleared and the effect is wrapped in a new empty document,
                // so particle mode edits exactly one effect.
                requestedParticlePath = ""; document = BattleworkDocument.empty();
                document.particleEffects.add(doc.effect); loadedPath = path; loadOpen = false; loadScrollbarDragging = false;
                particles.open(document, doc.effect.id); status = t("particle_maker.loaded"); rebuild();
            }
        } catch (RuntimeException e) { status = "!" + e.getMessage(); }
    }

    /**
     * The id gets a unique form built from the base "pattern" against existing ids. The new
     * pattern is appended, so its index is size minus one when it is selected.
     */
    private void addPattern() {
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.id = BattleworkEditorIdPolicy.uniquePatternId(document, "pattern");
        pattern.name = t("defaults.pattern");
        document.patterns.add(pattern);
        selectPattern(document.patterns.size() - 1);
    }

    private String assistError = "";

    /**
     * Does nothing when build assist access is disabled. Speed fields lose focus and simulation
     * drags are released so they cannot keep input once the modal assist opens.
     */
    private void showBuildAssist(BattleworkPatternBuildAssist draft) {
        if (!buildAssistAccess.enabled()) return;
        simulationSpeed.blur(); hitboxSpeed.blur(); simulation.release();
        assist = draft; assistConfirm = false; assistError = ""; rebuild();
    }
}
