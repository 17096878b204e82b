/*
 * Builds the Battlework editor screen by adding its controls: a top toolbar with document, history
 * and assist actions, a tab row, a pattern list sidebar, timeline track controls and an inspector
 * with paged forms. Click handlers change the document or the selection fields held on the screen
 * and then call rebuild(), and each build method reads those fields to decide which controls to
 * add and where. A single instance's fields (selected pattern, stage, event, inspector page and
 * section, simple or advanced mode) carry the editor's state between rebuilds. The undo and redo
 * buttons take their enabled state from the edit history, compared against a capture of the
 * current edit.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFx;
import net.lorvifen.cnpcirons.foundation.api.client.EditorResizeBarUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorNavigationButtons;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

public final class BattleworkEditorScreen extends DrmScreen {
    /**
     * Tab indexes match the tab field; index 3 ("particles") never becomes the active tab here,
     * because selectTab opens the particle editor for it instead.
     */
    private static final String[] TABS = {"patterns", "hitboxes", "manager", "particles"};
    /**
     * Indexed by patternInspectorPage; pages 0 to 3 have a matching detail array below, and page 4
     * ("combo") gets an empty array, so no sub-section selector is drawn for it.
     */
    private static final String[] PATTERN_PAGES = {"core", "score", "stage", "event", "combo"};
    /**
     * Order matches patternCoreSection in buildPatternCore: 0 identity, 1 eligibility, 2
     * timing_flags (the else branch), 3 trigger, 4 pattern_conditions.
     */
    private static final String[] PATTERN_CORE_TOOLS = {"identity", "eligibility", "timing_flags", "trigger", "pattern_conditions"};
    private static final String[] PATTERN_SCORE_TOOLS = {"score_distance", "score_health", "score_range", "score_flow"};
    private static final String[] PATTERN_STAGE_TOOLS = {"stage_timing", "stage_movement", "stage_segment_timing",
        "stage_segment_motion", "stage_animation_hitbox", "stage_telegraph"};
    /**
     * Event sub-sections are drawn as a row of tabs rather than the dropdown that the other pages
     * use.
     */
    private static final String[] PATTERN_EVENT_TOOLS = {"event_timing", "event_action",
        "event_modifiers", "event_conditions"};
    /**
     * Undo is enabled through canUndo(captureEdit()), so it depends on the current state as well
     * as on stored entries.
     */
    private final BattleworkEditHistory editHistory = new BattleworkEditHistory();
    private Button undoButton;
    private Button redoButton;
    private boolean particleMode;
    private BattleworkDocument document;
    private String loadedPath;
    private final BattleworkBuildAssistAccess buildAssistAccess;
    private int tab;
    /**
     * Names the divider being dragged; drawPanelDivider compares it with each layout divider so
     * that only the one in use is drawn as dragging.
     */
    private BattleworkPanelState.Divider panelDrag = BattleworkPanelState.Divider.NONE;
    private int selectedPattern;
    private int selectedStage;
    /**
     * -1 means no event is selected; the selection methods reset it to -1.
     */
    private int selectedEvent = -1;
    private int patternInspectorPage;
    private int patternCoreSection;
    private int patternScoreSection;
    private int patternStageSection;
    private int patternEventSection;
    /**
     * 0 shape, 1 transform, 2 effect, 3 points, matching the pages array in buildPatternEditor.
     */
    private int hitboxInspectorPage;
    private int listScroll;
    /**
     * Cleared whenever simple and advanced editing are swapped, because the set of labelled fields
     * changes.
     */
    private final Map<String, Integer> labelScroll = new HashMap<>();
    private String status = "";
    /**
     * Cleared by selectTab whenever a tab other than patterns (0) is chosen.
     */
    private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;
    private boolean graphOpen;
    private int selectedAction;
    private int trackScroll;
    private boolean patternHitboxInspector;
    private boolean firstAttackPractice;
    private boolean firstAttackPreviewed;
    private BattleworkPatternBuildAssist assist;

    /**
     * Starts in simple mode; clicking a stage tab in the track controls switches to advanced mode.
     */
    private boolean simpleEditing = true;
    /**
     * Cleared each time a different pattern is selected.
     */
    private String quickHitbox = "";

    /**
     * Works out whether this divider is being dragged by comparing its bounds with the divider
     * rectangle of the current layout for the panelDrag value; CLIPS uses the divider of the scene
     * layout inside the canvas, and NONE always gives false.
     */
    private void drawPanelDivider(GuiGraphicsExtractor graphics, BattleworkEditorLayout.Rect bounds, boolean horizontal, boolean active) {
        BattleworkEditorLayout l = layout();
        boolean dragging = switch (panelDrag) {
            case LIST -> bounds.equals(l.listDivider);
            case INSPECTOR -> bounds.equals(l.inspectorDivider);
            case SCENE -> bounds.equals(l.sceneDivider);
            case CLIPS -> bounds.equals(sceneLayout(l.canvas).divider);
            default -> false;
        };
        EditorResizeBarUi.draw(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(), horizontal, active, dragging);
    }

    /**
     * Fixed toolbar buttons sit 26 px apart starting from x 68, after the navigation buttons.
     * Create new clears loadedPath and calls createdNew, while reset loads the defaults, keeps
     * loadedPath and calls loadedOrReset.
     */
    private void buildTopbar() {
        // The navigation button placed at x 16 gets the BACK icon, and any other x gets FORWARD.
        EditorNavigationButtons.add(this, (x, y, w, label, action) -> addToolbar(x, x == 16
            ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD, label, action), () -> {});
        addToolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, t("toolbar.editors"), b -> openEditors());
        addToolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, t("toolbar.create_new"), b -> {
            document = BattleworkDocument.empty();
            loadedPath = "";
            buildAssistAccess.createdNew();
            // Both first-attack flags are cleared so that tutorial state from the previous
            // document does not carry over.
            firstAttackPractice = false;
            firstAttackPreviewed = false;
            if (particleMode) resetParticleDocument(false);
            resetSelection();
            status = t("status.created");
            rebuild();
        });
        addToolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, t("toolbar.load"), b -> openLoad());
        addToolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, t("toolbar.save"), b -> save());
        addToolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, t("toolbar.save_as"), b -> openSaveAs());
        addToolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, t("toolbar.reset"), b -> {
            document = BattleworkDocument.defaults();
            buildAssistAccess.loadedOrReset();
            firstAttackPractice = false;
            firstAttackPreviewed = false;
            if (particleMode) resetParticleDocument(true);
            resetSelection();
            status = t("status.reset");
            rebuild();
        });
        // Buttons sized from their labels start at x 228, and each helper returns the x for the
        // next button.
        int x = 228;
        x = topbarAction(x, t("toolbar.close"), b -> onClose());
        if (!particleMode) {
            // The assist button is its label width plus 16, capped at 180 px; it is added only
            // outside particle mode, and it is disabled when build assist access is off.
            int w = Math.min(180, font.width(t("assist.title")) + 16);
            Button assist = addButton(x, 16, w, t("assist.title"),
                b -> showBuildAssist(new BattleworkPatternBuildAssist()));
            assist.active = buildAssistAccess.enabled();
            x += w + 6;
        }
        x = topbarAction(x, t("tutorial.open"), b -> BattleworkTutorials.open(this, particleMode));
        int w = font.width(t("history.undo")) + 16;
        undoButton = addButton(x, 16, w, t("history.undo"), b -> restoreEdit(false));
        x += w + 6;
        w = font.width(t("history.redo")) + 16;
        redoButton = addButton(x, 16, w, t("history.redo"), b -> restoreEdit(true));
        // Undo and redo states are set only at the end, once both buttons exist.
        undoButton.active = editHistory.canUndo(captureEdit());
        redoButton.active = editHistory.canRedo();
    }

    /**
     * Width is the label width plus 16, clamped to 24..180, and the return value leaves a 6 px
     * gap. For example, a 40 px label gives a 56 px button, and x 228 becomes 290.
     */
    private int topbarAction(int x, String label, Button.OnPress press) {
        int width = Math.max(24, Math.min(180, font.width(label) + 16));
        addButton(x, 16, width, label, press);
        return x + width + 6;
    }

    /**
     * Particle mode shows no tab row. Each tab is at least 112 px wide, with 6 px between tabs.
     */
    private void buildTabs(BattleworkEditorLayout l) {
        if (particleMode) return;
        int x = l.tabs.x();
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            int w = Math.max(112, font.width(t("tab." + TABS[i])) + 18);
            addTab(x, l.tabs.y(), w, t("tab." + TABS[i]), tab == i, button -> selectTab(index));
            x += w + 6;
        }
    }

    /**
     * Hitbox playback is reset only when the tab actually changes. The track scroll and list
     * scroll always return to 0, and the timing drag is dropped when leaving the patterns tab.
     */
    private void selectTab(int index) {
        if (index == 3 && !particleMode) {
            openParticleEditor("", null, null);
            return;
        }
        if (tab != index) resetHitboxPlayback();
        trackScroll = 0;
        if (index != 0) patternTimingDrag = null;
        tab = index;
        listScroll = 0;
        rebuild();
    }

    /**
     * True only on the patterns tab, with no patterns and a blank loaded path, so a loaded or
     * saved empty document does not offer the first-attack start.
     */
    private boolean showFirstAttackStart() {
        return tab == 0 && document.patterns.isEmpty() && loadedPath.isBlank();
    }

    private record SidebarAction(String label, Button.OnPress press) {}

    /**
     * Lays buttons out left to right and wraps to a new 24 px row when the next one would pass the
     * right edge. Example: with 100 px available and buttons 40 px wide, the first two fit (0..40
     * and 44..84), the third would end at 128 and wraps. The return value is the y just below the
     * last row.
     */
    private int addSidebarActions(BattleworkEditorLayout.Rect panel, int y, SidebarAction... actions) {
        int left = panel.x() + 8;
        int available = panel.width() - 16;
        int x = left;
        for (SidebarAction action : actions) {
            int width = compactButtonWidth(available, action.label());
            if (x + width > left + available) {
                x = left;
                y += 24;
            }
            addButton(x, y, width, action.label(), action.press());
            x += width + 4;
        }
        return y + 24;
    }

    private void buildPatternEditor(BattleworkEditorLayout l) {
        if (!l.listCollapsed) {
            label(l.list.x() + 10, l.list.y() + 9, t("patterns.title"), BattleworkEditorUi.secondary());
            addButton(l.list.x() + 8, l.list.y() + 28, l.list.width() - 16, EditorControlStyle.findLabel(t("workbench.find_pattern")), button -> openPicker(t("patterns.title"),
                document.patterns.stream().map(p -> new BattleworkChoicePicker.Choice(p.id, p.name)).toList(), id -> {
                    // Every pattern whose id matches is selected in turn, so with duplicate ids
                    // the last match is the one left selected.
                    for (int i = 0; i < document.patterns.size(); i++) {
                        if (document.patterns.get(i).id.equals(id)) selectPattern(i);
                    }
                }));
            int libraryY = addSidebarActions(l.list, l.list.y() + 52,
                new SidebarAction(t("add"), b -> addPattern()),
                new SidebarAction(t("clone"), b -> choosePatternCopy()),
                new SidebarAction(t("delete"), b -> deletePattern()),
                new SidebarAction(t("recipe.title"), b -> openRecipes()));
            // The save-to-library action appears only when at least one pattern exists.
            int listY = document.patterns.isEmpty()
                ? addSidebarActions(l.list, libraryY, new SidebarAction(t("library.title"), b -> openPatternLibrary()))
                : addSidebarActions(l.list, libraryY, new SidebarAction(t("library.title"), b -> openPatternLibrary()),
                new SidebarAction(t("library.save"), b -> savePatternLibrary()));
            for (int index = 0; index < document.patterns.size(); index++) {
                final int selected = index;
                BattleworkDocument.Pattern pattern = document.patterns.get(index);
                // List rows are 22 px apart and start below the sidebar actions; passive-triggered
                // patterns get a badge before their name.
                addListChoice(l.list.x() + 8, listY + index * 22, l.list.width() - 16,
                    (pattern.trigger.passive() ? t("passive.badge") + " " : "") + pattern.name,
                    selectedPattern == index, button -> selectPattern(selected));
            }
        }

        // An empty document returns here, before selectedPattern is used to read from the list.
        if (document.patterns.isEmpty()) {
            if (showFirstAttackStart()) {
                addButton(
                    l.timeline.x() + 12, l.timeline.y() + 36, l.timeline.width() - 24,
                    t("first_attack.start"), button -> BattleworkTutorials.openFirstAttack(this));
            }
            return;
        }
        // Relies on selectedPattern staying within the pattern list; selectPattern and the list
        // rows only set indexes that exist.
        BattleworkDocument.Pattern pattern = document.patterns.get(selectedPattern);
        buildTrackControls(l, pattern);
        if (l.inspectorCollapsed) return;
        labelLimited(l.inspector.x() + 10, l.inspector.y() + 9, l.inspector.width() - 42,
            pattern.name + " / " + BattleworkTrackRenderer.stageName(selectedStage), BattleworkEditorUi.primary());

        int y = l.inspector.y() + 30;
        // Splits the inspector into two equal tabs with a 4 px gap and 12 px side margins. For
        // example, a width of 228 gives w = 100, with the tabs at x+12 and x+116.
        int w = (l.inspector.width() - 28) / 2;
        addTab(l.inspector.x() + 12, y, w, t("simple.title"), simpleEditing, b -> {
            simpleEditing = true;
            labelScroll.clear();
            rebuild();
        });
        addTab(l.inspector.x() + 16 + w, y, w, t("simple.advanced"), !simpleEditing, b -> {
            simpleEditing = false;
            labelScroll.clear();
            rebuild();
        });
        y += 24;
        if (simpleEditing) {
            buildSimplePattern(l, pattern, y);
            return;
        }
        // When the hitbox inspector is active, the page chooser shows the hitbox label instead of
        // a page name.
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
            patternHitboxInspector ? t("inspector.hitbox") : t("page." + PATTERN_PAGES[patternInspectorPage]),
            b -> openPatternPagePicker());
        y += 24;
        // The hitbox pages appear only while a pattern hitbox is selected. Otherwise the code
        // falls through, and the flag is cleared below so the normal pages are shown.
        if (patternHitboxInspector && selectedPatternHitbox() != null) {
            String[] pages = {"shape", "transform", "effect", "points"};
            addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("page." + pages[hitboxInspectorPage]),
                b -> chooseKeys("workbench.properties", pages, "page.", value -> hitboxInspectorPage = value));
            BattleworkEditorLayout.Form form = l.inspectorForm();
            y += 28;
            BattleworkDocument.Hitbox h = selectedPatternHitbox();
            if (hitboxInspectorPage == 0) buildHitboxShape(l, h, form.controlX(), y, form.controlWidth());
            else if (hitboxInspectorPage == 1) buildHitboxTransform(l, h, form.controlX(), y, form.controlWidth());
            else if (hitboxInspectorPage == 2) buildHitboxEffect(l, h, form.controlX(), y, form.controlWidth());
            else buildHitboxPoints(l, h, form.controlX(), y, form.controlWidth());
            return;
        }
        patternHitboxInspector = false;
        // The combo page (4), or any other value, gets no detail list.
        String[] details = patternInspectorPage == 0 ? PATTERN_CORE_TOOLS
            : patternInspectorPage == 1 ? PATTERN_SCORE_TOOLS
            : patternInspectorPage == 2 ? PATTERN_STAGE_TOOLS
            : patternInspectorPage == 3 ? PATTERN_EVENT_TOOLS : new String[0];
        int detail = patternInspectorPage == 0 ? patternCoreSection
            : patternInspectorPage == 1 ? patternScoreSection
            : patternInspectorPage == 2 ? patternStageSection : patternEventSection;
        if (patternInspectorPage == 3) {
            // Tab width shares the inspector width minus 12 and the 4 px gaps. For example, a
            // width of 228 with four tabs gives (228 - 12 - 12) / 4 = 51.
            int tabWidth = (l.inspector.width() - 12 - 4 * (details.length - 1)) / details.length;
            for (int i = 0; i < details.length; i++) {
                final int index = i;
                addTab(
                    l.inspector.x() + 12 + i * (tabWidth + 4), y, tabWidth,
                    t("subpage." + details[i]), detail == i, button -> {
                        patternEventSection = index;
                        rebuild();
                    });
            }
        } else if (details.length > 0) {
            addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("subpage." + details[detail]), b -> chooseKeys("workbench.properties",
                details, "subpage.", value -> {
                    // The chosen index is stored in the section field of whichever page is open
                    // when the picker returns.
                    if (patternInspectorPage == 0) patternCoreSection = value;
                    else if (patternInspectorPage == 1) patternScoreSection = value;
                    else if (patternInspectorPage == 2) patternStageSection = value;
                    else patternEventSection = value;
                }));
        }
        y += 26;
        BattleworkEditorLayout.Form form = l.inspectorForm();
        int x = form.controlX();
        w = form.controlWidth();
        if (patternInspectorPage == 0) buildPatternCore(l, pattern, x, y, w);
        else if (patternInspectorPage == 1) buildPatternScore(l, pattern, x, y, w);
        else if (patternInspectorPage == 2) buildPatternStage(l, pattern, x, y, w);
        else if (patternInspectorPage == 3) buildPatternEvent(l, pattern, x, y, w);
        else buildPatternCombo(l, pattern, x, y, w);
    }

    /**
     * Switching patterns resets the stage, event, action, track scroll and inspector page, so that
     * indexes from the old pattern are not reused on the new one.
     */
    private void selectPattern(int index) {
        quickHitbox = "";
        resetHitboxPlayback();
        selectedPattern = index;
        selectedStage = 0;
        selectedEvent = -1;
        selectedAction = 0;
        trackScroll = 0;
        patternHitboxInspector = false;
        patternInspectorPage = 0;
        rebuild();
    }

    /**
     * Choice ids are page indexes as strings, plus "hitbox" and "graph". Choosing "graph" only
     * opens the graph and leaves the current page as it is; any other id is parsed back into an
     * index.
     */
    private void openPatternPagePicker() {
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        for (int i = 0; i < PATTERN_PAGES.length; i++)
            choices.add(describedChoice(Integer.toString(i), t("page." + PATTERN_PAGES[i]), PATTERN_PAGES[i]));
        if (selectedPatternHitbox() != null)
            choices.add(new BattleworkChoicePicker.Choice("hitbox", t("inspector.hitbox")));
        choices.add(describedChoice("graph", t("graph.open"), "graph"));
        openDropdownPicker(t("workbench.properties"), choices, id -> {
            if ("graph".equals(id)) graphOpen = true;
            else {
                patternHitboxInspector = "hitbox".equals(id);
                if (!patternHitboxInspector) patternInspectorPage = Integer.parseInt(id);
            }
        });
    }

    /**
     * The order must match the cells indexes in buildTrackControls: 0 to 2 are the stages, 3 add
     * action, 4 skill, 5 effect, 6 simulation. Some buttons keep a 48 px minimum.
     */
    private int[] trackControlWidths() {
        return new int[] {
            font.width(BattleworkTrackRenderer.stageName(0)) + 20,
            font.width(BattleworkTrackRenderer.stageName(1)) + 20,
            font.width(BattleworkTrackRenderer.stageName(2)) + 20,
            Math.max(48, font.width(t("workbench.add_action")) + 20),
            Math.max(48, font.width(t("event.skill")) + 20),
            font.width(t("fx.add")) + 32,
            Math.max(48, font.width(t("simulation.open")) + 20)
        };
    }

    private void buildTrackControls(BattleworkEditorLayout l, BattleworkDocument.Pattern pattern) {
        BattleworkEditorLayout.Rect[] cells = new BattleworkTrackControlsLayout(l.timeline, trackControlWidths()).controls;
        // Clicking a stage switches to advanced mode on the stage page (2), clears the event and
        // action selection and reveals the track.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            BattleworkEditorLayout.Rect cell = cells[i];
            addTab(cell.x(), cell.y(), cell.width(), BattleworkTrackRenderer.stageName(i), selectedStage == i, button -> {
                selectedStage = index;
                selectedEvent = -1;
                selectedAction = 0;
                simpleEditing = false;
                patternInspectorPage = 2;
                patternHitboxInspector = false;
                revealTrack();
                rebuild();
            });
        }
        BattleworkEditorLayout.Rect action = cells[3];
        addButton(action.x(), action.y(), action.width(), t("workbench.add_action"), button -> chooseActionType(false));
        BattleworkEditorLayout.Rect skill = cells[4];
        addButton(skill.x(), skill.y(), skill.width(), t("event.skill"), button -> addEvent(true));
        BattleworkEditorLayout.Rect fx = cells[5];
        // The effect dropdown lists every BattleworkFx type and adds an action of the chosen type.
        addChoice(fx.x(), fx.y(), fx.width(), t("fx.add"), button -> openDropdownPicker(t("fx.choose"),
            BattleworkFx.TYPES.stream()
                .map(type -> new BattleworkChoicePicker.Choice(type, BattleworkTrackRenderer.actionName(type))).toList(),
            type -> addAction(type, false)));
        BattleworkEditorLayout.Rect simulation = cells[6];
        addButton(simulation.x(), simulation.y(), simulation.width(), t("simulation.open"), button -> openSimulation());
    }

    /**
     * Shows one section chosen by patternCoreSection. Each field helper returns the y for the next
     * row, which is how the rows stack.
     */
    private void buildPatternCore(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        if (patternCoreSection == 0) {
            y = section(l, y, "identity"); y = field("pattern_name", t("field.name"), x, y, w,
                p.name, 96, value -> p.name = value);
            y = field("pattern_role", t("field.role"), x, y, w, p.role, 48,
                value -> p.role = value);
            addSwitch(
                l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("field.enabled"), p.enabled, button -> {
                    p.enabled = !p.enabled;
                    rebuild();
                });
            // The trigger summary button jumps straight to the trigger section (3).
            addButton(l.inspector.x() + 12, y + 26, l.inspector.width() - 24,
                t("passive.trigger") + ": " + t("passive.type." + p.trigger.type), button -> {
                    patternCoreSection = 3;
                    rebuild();
                });
        } else if (patternCoreSection == 4) {
            buildConditions(l, p.conditions, x, y, w);
        } else if (patternCoreSection == 3) {
            buildPatternTrigger(l, p, x, y, w);
        } else if (patternCoreSection == 1) {
            y = section(l, y, "eligibility"); y = intField("priority", t("field.priority"), x, y, w, p.priority,
                value -> p.priority = value);
            y = intField(
                "min_phase", t("field.min_phase"), x, y, w,
                p.minPhase, value -> p.minPhase = value);
            y = intField("max_phase", t("field.max_phase"), x, y, w, p.maxPhase,
                value -> p.maxPhase = value);
            y = numberField("min_range", t("field.min_range"), x, y, w, p.minDistance,
                value -> p.minDistance = value);
            y = numberField("max_range", t("field.max_range"), x, y, w, p.maxDistance,
                value -> p.maxDistance = value);
            y = numberField("max_vertical", t("field.max_vertical"), x, y, w, p.maxVertical,
                value -> p.maxVertical = value);
            // Health bounds are stored as fractions but edited as percentages. For example, a
            // stored 0.5 is shown as 50, and entering 75 stores 0.75.
            y = numberField(
                "min_boss_health", t("simple.min_boss_health"), x, y, w,
                p.minBossHealth * 100, value -> p.minBossHealth = value / 100);
            y = numberField(
                "max_boss_health", t("simple.max_boss_health"), x, y, w,
                p.maxBossHealth * 100, value -> p.maxBossHealth = value / 100);
            y = numberField(
                "min_target_health", t("simple.min_target_health"), x, y, w,
                p.minTargetHealth * 100, value -> p.minTargetHealth = value / 100);
            y = numberField(
                "max_target_health", t("simple.max_target_health"), x, y, w,
                p.maxTargetHealth * 100, value -> p.maxTargetHealth = value / 100);
            // The line-of-sight toggle flips the flag and rebuilds so the switch shows the new
            // state.
            compactSwitch(
                l.inspector, y, t("simple.line_of_sight"), p.requiresLineOfSight,
                button -> {
                    p.requiresLineOfSight = !p.requiresLineOfSight;
                    rebuild();
                });
        } else {
            y = section(l, y, "timing_flags");
            y = timeField("cooldown", t("field.cooldown"), x, y, w, p.cooldownTicks,
                value -> p.cooldownTicks = value);
            y = timeField("recovery_ticks", t("field.recovery_ticks"), x, y, w,
                p.recoveryTicks, value -> p.recoveryTicks = value);
            // The switches are placed at y and y + 24 because addSwitch does not return a next y.
            addSwitch(
                l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("field.mobility"), p.mobility, button -> {
                    p.mobility = !p.mobility;
                    rebuild();
                });
            addSwitch(
                l.inspector.x() + 12, y + 24, l.inspector.width() - 24,
                t("field.parryable"), p.parryable, button -> {
                    p.parryable = !p.parryable;
                    rebuild();
                });
        }
    }

}
