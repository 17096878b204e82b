/*
 * Edits a Battlework document in a client screen with four tabs: patterns, hitboxes, manager and
 * particles. Every init discards all widgets, clamps the document and selections, records an
 * edit-history snapshot and builds the widgets again. When an overlay (assist, command editor,
 * picker, load, save-as or graph) is open, the editor underneath is still built once so its
 * controls can be captured as obscured, and then it is replaced by the overlay. The particle
 * workspace calls back into this screen through a Host adapter for buttons, fields, pickers and
 * status. Panel changes all go through panelLayoutChanged, which cancels drags, saves the config
 * and rebuilds.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;

public final class BattleworkEditorScreen extends DrmScreen {

    /**
     * When non-null, init treats this as the highest-priority overlay and builds the assist view
     * in place of the editor.
     */
    private BattleworkPatternBuildAssist assist;

    /**
     * Skin category stored with each styled button; panel collapse arrows always use ARROW.
     */
    private enum ButtonVisual {
        ARROW,
        TOPBAR,
        NORMAL,
        CHOICE,
        TAB,
        LIST,
        LIST_ACTION,
        SWITCH,
        INDEX
    }

    /**
     * Keeps a button together with its geometry, label, visual, active flag and icon so drawing
     * can use them; the icon may be null, as addPanelArrow passes.
     */
    private record StyledButton(
            Button button, int x, int y, int width, int height, String label, ButtonVisual visual,
            boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {
    }

    private record FieldStyle(
            EditBox box, int x, int y, int width, int height) {
    }

    private record CommandFieldStyle(
            BattleworkCommandTextBox box, int x, int y, int width, int height) {
    }

    /**
     * Position, size and text of a field, held in obscuredFields while an overlay covers the
     * editor.
     */
    private record FieldSnapshot(
            int x, int y, int width, int height, String value) {
    }

    private record Label(
            int x, int y, int maxWidth, String text, int color, String key) {
        /**
         * Shorter form for labels that need no key; the key becomes an empty string.
         */
        Label(int x, int y, int maxWidth, String text, int color) {
            this(x, y, maxWidth, text, color, "");
        }
    }

    private record SectionRule(
            int x, int y, int width) {
    }

    private final BattleworksPathBar loadPathBar = new BattleworksPathBar();
    private static final int GOOD = -5767312;
    private static final int BAD = -36752;
    private static final int ROW_H = 22;

    /**
     * The array order matches the tab index: 0 patterns, 1 hitboxes, 2 manager, 3 particles.
     * buildEditorWidgets branches on these indices, and particleEditor opens index 3.
     */
    private static final String[] TABS = {
        "patterns", "hitboxes", "manager", "particles"
    };

    private final BattleworkParticleWorkspace particles = new BattleworkParticleWorkspace();
    /**
     * Routes each request from the particle workspace to this screen's own helpers. Click
     * callbacks ignore the Button argument and just run the supplied Runnable.
     */
    private final BattleworkParticleWorkspace.Host particleHost = new BattleworkParticleWorkspace.Host() {
        @Override
        public void button(int x, int y, int w, String title, Runnable click) {
            addButton(x, y, w, title, b -> click.run());
        }

        @Override
        public int width(int max, String title) {
            return compactButtonWidth(max, title);
        }

        // True only for screens made through particleEditor, the sole place that sets
        // particleMode.
        @Override
        public boolean singleEffect() {
            return particleMode;
        }

        @Override
        public void label(int x, int y, int w, String title) {
            labelLimited(x, y, w, title, BattleworkEditorUi.secondary());
        }

        @Override
        public int text(String id, String title, int x, int y, int w, String value, Consumer<String> changed) {
            // Text fields always pass the fixed value 160 as field's seventh argument.
            return field(id, title, x, y, w, value, 160, changed);
        }

        @Override
        public int number(String id, String title, int x, int y, int w, double value, DoubleConsumer changed) {
            return numberField(id, title, x, y, w, value, changed::accept);
        }

        @Override
        public void rebuild() {
            BattleworkEditorScreen.this.rebuild();
        }

        // The message gets a leading "!", the same prefix used for the no-valid-options help text
        // below.
        @Override
        public void status(String message) {
            status = "!" + message;
        }

        // Lists every registered particle type id, sorted by its full string id, with the path and
        // namespace as the other choice parts. The picker flags are set after openPicker, so
        // openPicker must already have assigned the picker field for these writes to reach the new
        // picker.
        @Override
        public void particles(Consumer<String> selected) {
            openPicker(t("particle_maker.choose_particle"), BuiltInRegistries.PARTICLE_TYPE.keySet().stream()
                    .map(id -> new BattleworkChoicePicker.Choice(id.toString(), id.getPath(), id.getNamespace(), ""))
                    .sorted(Comparator.comparing(BattleworkChoicePicker.Choice::id))
                    .toList(), selected);
            picker.hierarchy = true;
            picker.showDescriptions = false;
            // The identity function keeps the namespace text unchanged as the group title.
            picker.groupName = namespace -> namespace;
        }

        @Override
        public void particleOptions(String particleId, String current, Consumer<String> selected) {
            List<BattleworkChoicePicker.Choice> choices = particleOptionChoices(particleId, current);

            // With no valid options, no empty picker is opened: the help text goes to status and
            // the screen rebuilds so the message shows.
            if (choices.isEmpty()) {
                status = "!" + t("particle_maker.no_valid_options_help");
                rebuild();
                return;
            }

            openPicker(t("particle_maker.choose_options"), choices, selected);

            // Only these four particle ids get grouped hierarchical option lists; a null id keeps
            // the flat default.
            if (particleId != null
                    && (particleId.equals("minecraft:block")
                    || particleId.equals("minecraft:block_marker")
                    || particleId.equals("minecraft:falling_dust")
                    || particleId.equals("minecraft:item"))) {
                picker.hierarchy = true;
                picker.groupName = namespace -> namespace;
            }
        }

        @Override
        public void choices(
                String title,
                List<BattleworkChoicePicker.Choice> choices,
                Consumer<String> selected
        ) {
            openDropdownPicker(title, choices, selected);
        }

        // Returns whatever compactSwitch returns, so the workspace can place its next row from
        // that value.
        @Override
        public int toggle(BattleworkEditorLayout.Rect bounds, int y, String title, boolean active, Runnable click) {
            return compactSwitch(bounds, y, title, active, b -> click.run());
        }
    };

    private static final String[] PATTERN_PAGES = {
        "core", "score", "stage", "event", "combo"
    };

    private static final String[] PATTERN_CORE_TOOLS = {
        "identity",
        "eligibility",
        "timing_flags",
        "trigger",
        "pattern_conditions"
    };

    private static final String[] PATTERN_SCORE_TOOLS = {
        "score_distance",
        "score_health",
        "score_range",
        "score_flow"
    };

    private static final String[] PATTERN_STAGE_TOOLS = {
        "stage_timing",
        "stage_movement",
        "stage_segment_timing",
        "stage_segment_motion",
        "stage_animation_hitbox",
        "stage_telegraph"
    };

    private static final String[] PATTERN_EVENT_TOOLS = {
        "event_timing",
        "event_action",
        "event_modifiers",
        "event_conditions"
    };

    private static final String[] MOVEMENTS = {
        "none",
        "hold",
        "walk",
        "impulse_dash",
        "teleport",
        "toward",
        "away",
        "left",
        "right",
        "dash",
        "orbit",
        "zigzag",
        "jump",
        "timed"
    };

    private static final String[] SHAPES = {
        "box",
        "sphere",
        "cylinder",
        "capsule",
        "sweep",
        "polygon"
    };

    /**
     * Screens not tied to an entity use -1, as particleEditor, firstAttackExample and
     * tutorialExample all pass.
     */
    private final int entityId;
    /**
     * Gets a snapshot from the constructor and again on every init.
     */
    private final BattleworkEditHistory editHistory = new BattleworkEditHistory();
    private Button undoButton;
    private Button redoButton;
    /**
     * lastHistoryCheckedAt.
     */
    private long lastHistoryCheckedAt;
    private Consumer<String> pendingTemplateSelection;
    private BattleworkChoicePicker templatePicker;
    private BattleworkDocument templatePreviewDocument;
    private String templatePreviewReference = "";
    private long templatePreviewRequestedAt;
    private final BattleworkPreviewActor templatePreviewActor = new BattleworkPreviewActor();
    private boolean particleMode;
    /**
     * onClose switches back to this screen. It stays null for screens opened through the public
     * constructors, so closing them calls setScreen(null).
     */
    private Screen particleParent;
    private Consumer<String> particleCommit;
    private Consumer<String> pendingParticleSelection;
    private String requestedParticlePath = "";
    private String pendingParticleSave = "";
    /**
     * Starts as a copy of the constructor argument or as an empty document; resetParticleDocument
     * replaces it entirely.
     */
    private BattleworkDocument document;
    private String loadedPath;
    private final BattleworkBuildAssistAccess buildAssistAccess;
    private int tab;
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    private BattleworkPanelState.Divider panelDrag = BattleworkPanelState.Divider.NONE;
    private double panelDragOffset;
    /**
     * init clamps the pattern, hitbox and phase indices into range on every rebuild.
     */
    private int selectedPattern;
    private int selectedHitbox;
    private int selectedPhase;
    private int selectedStage;
    /**
     * Event selections start at -1, unlike the other indices, which start at 0.
     */
    private int selectedEvent = -1;
    private int selectedDeathEvent = -1;
    private int selectedCombo;
    private int selectedPoint;
    private int selectedMotionSegment;
    private int selectedCondition;
    private int patternInspectorPage;
    private int patternCoreSection;
    private int patternScoreSection;
    private int patternStageSection;
    private int patternEventSection;
    private int hitboxInspectorPage;
    private boolean hitboxAnimationPage;
    private int hitboxTransformSection;
    private int managerInspectorPage;
    private int selectedHitRegion;
    private int listScroll;
    private final java.util.Map<String, Integer> labelHeaderExtra = new java.util.HashMap<>();
    private int graphScroll;
    private int graphGrab;
    private int pickerGrab;
    private boolean graphDragging;
    private LabelRegion draggingLabelRegion;
    private int labelGrab;
    private final EditorLabelList loadLabels = new EditorLabelList();
    private final EditorLabelDocument footerLabel = new EditorLabelDocument();
    private final EditorLabelDocument subtitleLabel = new EditorLabelDocument();
    private final java.util.Map<String, Integer> labelScroll = new java.util.HashMap<>();
    /**
     * Identity-keyed, so distinct objects that are equal still get separate regions; cleared at
     * the start of every init together with labelRegions.
     */
    private final java.util.Map<Object, LabelRegion> labelClips = new java.util.IdentityHashMap<>();
    private final java.util.List<LabelRegion> labelRegions = new java.util.ArrayList<>();

    /**
     * Left empty, so the default screen background is not drawn.
     */
    @Override
    public void renderBackground(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Scrollable label area. The id and clip are fixed at creation; total and scroll change as
     * content is laid out and scrolled.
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

    private final EditorHoverTextController controlHelp =
            new EditorHoverTextController();

    private String status = "";
    private GuiEventListener pointerCapture;
    /**
     * Default preview angles; tutorialExample replaces the yaw with 214.
     */
    private float hitboxPreviewYaw = 180.0F;
    private float hitboxPreviewPitch = -18.0F;
    private double hitboxPreviewZoom = 1.0D;
    /**
     * -1 means no mouse button is dragging the preview; panelLayoutChanged sets it back to this
     * value.
     */
    private int hitboxPreviewDragButton = -1;
    private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;
    private final BattleworkPreviewPlayback hitboxPatternPlayback =
            new BattleworkPreviewPlayback();
    private int selectedHitboxReference;
    private String hitboxPlaybackHitboxId = "";
    private BattleworkChoicePicker sceneClips;
    private String sceneSourceKey = "";
    private final BattleworkDocument.Animation standaloneAnimation =
            new BattleworkDocument.Animation();
    private boolean standalonePlaying;
    private boolean sceneScrollbarDrag;
    private static final int STANDALONE_PREVIEW_TICKS = 200;
    private BattleworkEditorLayout.Form activeForm;

    /**
     * These style lists mirror the widgets of one build and are cleared at every init, and again
     * before an overlay is built.
     */
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<SectionRule> sectionRules = new ArrayList<>();
    /**
     * Snapshots of editor controls hidden under an overlay. They are cleared whenever init runs
     * with no overlay open.
     */
    private final List<StyledButton> obscuredButtons = new ArrayList<>();
    private final List<FieldSnapshot> obscuredFields = new ArrayList<>();
    private final List<Label> obscuredLabels = new ArrayList<>();
    private final List<String> jsonEntries = new ArrayList<>();

    private boolean loadOpen;
    /**
     * Keeps the file list from being requested on every rebuild while the load overlay stays open.
     */
    private boolean loadRequested;
    private String loadSearch = "";
    private String loadFolder = "";
    private boolean loadAncestors;
    private String loadSelected = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private int loadScrollbarGrabOffset;
    private boolean saveAsOpen;
    private String saveAsPath = "";
    private boolean graphOpen;
    private BattleworkChoicePicker picker;
    private BattleworkCommandEditor commandEditor;
    private final EditorLabelList commandLabels = new EditorLabelList();
    private EditBox commandBox;
    private final BattleworkSoundCatalog soundPreview = new BattleworkSoundCatalog();
    private int selectedAction;
    private int trackScroll;
    private final EditorLabelDocument trackHint = new EditorLabelDocument();
    private boolean trackScrollbarDrag;
    private int trackScrollbarGrab;
    private boolean patternHitboxInspector;
    private boolean firstAttackPractice;
    private boolean firstAttackPreviewed;
    private EditorFlyoutUi.LoadLayout choiceLayout;
    private List<BattleworkChoicePicker.Choice> measuredChoices;
    private LabelFlowLayout.Rows measuredChoiceRows;
    private boolean playheadDragging;

    public BattleworkEditorScreen(
            int entityId,
            BattleworkDocument document
    ) {
        // Opens the editor with no loaded path, the load overlay closed and build assist disabled.
        this(entityId, document, "", false, false);
    }

    public BattleworkEditorScreen(
            int entityId,
            BattleworkDocument document,
            String loadedPath,
            boolean openLoad
    ) {
        this(entityId, document, loadedPath, openLoad, false);
    }

    /**
     * Main constructor. It stores document.copy() rather than the caller's object, turns a null
     * document into an empty one and a null path into "", and records the first history snapshot
     * before any init runs.
     */
    BattleworkEditorScreen(
            int entityId,
            BattleworkDocument document,
            String loadedPath,
            boolean openLoad,
            boolean buildAssistEnabled
    ) {
        super(net.lorvifen.cnpcirons.CnpcIronsText.literal("Battleworks"));
        this.entityId = entityId;
        this.document = document == null ? BattleworkDocument.empty() : document.copy();
        this.loadedPath = loadedPath == null ? "" : loadedPath;
        this.editHistory.record(captureEdit());
        this.loadOpen = openLoad;
        this.buildAssistAccess = new BattleworkBuildAssistAccess(buildAssistEnabled);
    }

    /**
     * Wraps one particle effect in an otherwise empty document with entity -1 and build assist
     * off. It then enables particle mode, remembers the parent and the save callback, and starts
     * on tab 3.
     */
    static BattleworkEditorScreen particleEditor(
            Screen parent,
            ParticleDocument doc,
            String path,
            boolean load,
            Consumer<String> saved
    ) {
        BattleworkDocument holder = BattleworkDocument.empty();

        // The effect object is added directly, without a copy; the constructor's copy() then
        // decides what the screen edits.
        holder.particleEffects.add(doc.effect);

        BattleworkEditorScreen screen = new BattleworkEditorScreen(
                -1,
                holder,
                path,
                load,
                false
        );

        screen.particleMode = true;
        screen.particleParent = parent;
        screen.particleCommit = saved;
        screen.tab = 3;

        return screen;
    }

    /**
     * Changes the caller's document before the constructor copies it, so both objects get the new
     * names. The document must have at least one pattern, or get(0) throws
     * IndexOutOfBoundsException.
     */
    static BattleworkEditorScreen firstAttackExample(
            Screen parent,
            BattleworkDocument document
    ) {
        document.displayName = t("first_attack.start");
        document.patterns.get(0).name = document.displayName;
        BattleworkEditorScreen screen = new BattleworkEditorScreen(-1, document);
        screen.particleParent = parent;
        screen.firstAttackPractice = true;
        return screen;
    }

    /**
     * Opens on the hitboxes tab with a turned preview camera and returns to the parent when
     * closed.
     */
    static BattleworkEditorScreen tutorialExample(
            Screen parent,
            BattleworkDocument document
    ) {
        BattleworkEditorScreen screen = new BattleworkEditorScreen(-1, document);
        screen.particleParent = parent;
        screen.tab = 1;
        screen.hitboxPreviewYaw = 214.0F;
        screen.hitboxPreviewPitch = -18.0F;
        return screen;
    }

    /**
     * Opens a particle editor whose parent is this screen, so closing it returns here. A null
     * legacy effect starts from the example particle document.
     */
    private void openParticleEditor(
            String path,
            BattleworkParticleEffect legacy,
            Consumer<String> saved
    ) {
        BattleworkEditorScreen editor = particleEditor(
                this,
                legacy == null
                        ? ParticleDocument.example()
                        : ParticleDocument.of(legacy),
                path,
                false,
                saved
        );

        // The editor is shown first, then the file is requested on the new editor, so the
        // requested path and the loading status are set on it rather than on this screen.
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(editor);

        if (!path.isBlank()) {
            editor.requestParticleFile(path);
        }
    }

    /**
     * Drops the whole document, including any patterns or hitboxes, for one that holds a single
     * effect, then reopens the workspace with an empty path.
     */
    private void resetParticleDocument(boolean example) {
        requestedParticlePath = "";
        document = BattleworkDocument.empty();
        document.particleEffects.add(
                (example ? ParticleDocument.example() : new ParticleDocument()).effect
        );
        particles.open(document, "");
    }

    private void requestParticleFile(String path) {
        // The path is normalized through ParticleFiles.reference before it is stored and sent, so
        // the stored value matches the request.
        requestedParticlePath = ParticleFiles.reference(path);
        status = t("status.loading");
        BattleworkNetwork.requestParticle(requestedParticlePath);
    }

    @Override
    public void onClose() {
        // Returns to particleParent instead of simply closing the screen.
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(particleParent);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    protected void init() {
        labelClips.clear();
        labelRegions.clear();
        clearEditorWidgets();
        buttons.clear();
        fields.clear();
        commandFields.clear();
        labels.clear();
        sectionRules.clear();
        controlHelp.clearRegions();
        // Clamping before the history record means the snapshot holds the corrected values.
        document.clamp();
        editHistory.record(captureEdit());
        // Math.max keeps the upper bound at 0 for an empty list. For example, with no patterns,
        // selectedPattern becomes 0; with three patterns and a selection of 5, it becomes 2.
        selectedPattern = clamp(selectedPattern, 0, Math.max(0, document.patterns.size() - 1));
        selectedHitbox = clamp(selectedHitbox, 0, Math.max(0, document.hitboxes.size() - 1));
        selectedPhase = clamp(selectedPhase, 0, Math.max(0, document.phases.size() - 1));

        BattleworkEditorLayout layout = layout();
        // Any of these states replaces the editor view with an overlay.
        boolean overlayOpen = loadOpen
                || saveAsOpen
                || graphOpen
                || picker != null
                || commandEditor != null
                || assist != null;

        if (!overlayOpen) {
            obscuredButtons.clear();
            obscuredFields.clear();
            obscuredLabels.clear();
            buildEditorWidgets(layout);
            return;
        }

        // Build the editor underneath once so the overlay can show its controls as obscured.
        buildEditorWidgets(layout);
        captureObscuredControls();
        // After the capture, the real editor widgets are removed so only the overlay's widgets
        // take input.
        clearEditorWidgets();
        buttons.clear();
        fields.clear();
        commandFields.clear();
        labels.clear();
        sectionRules.clear();

        // Priority goes assist, then command editor, picker, load and save-as. The graph flyout is
        // the fallback, since graphOpen is the only condition left.
        if (assist != null) {
            buildAssist();
        } else if (commandEditor != null) {
            buildCommandEditor();
        } else if (picker != null) {
            buildPicker();
        } else if (loadOpen) {
            buildLoad(layout);

            // Sends the file list request the first time the load overlay is built and sets the
            // flag first, so later rebuilds do not repeat it.
            if (!loadRequested) {
                loadRequested = true;
                requestFileList();
            }
        } else if (saveAsOpen) {
            buildSaveAs(layout);
        } else {
            buildGraphFlyout();
        }
    }

    /**
     * Builds the top bar and tabs, sets activeForm for the current tab, then builds that tab's
     * content. Patterns and manager use derived views of the layout, while hitboxes and particles
     * use the layout directly. Any tab value other than 0, 1 or 3 falls through to the manager
     * editor. Panel controls and label flow come last, after all content exists.
     */
    private void buildEditorWidgets(BattleworkEditorLayout layout) {
        buildTopbar();
        buildTabs(layout);

        if (tab == 0) {
            BattleworkEditorLayout patternView = layout.patternEditorView();
            activeForm = patternView.inspectorForm();
            buildPatternEditor(patternView);
        } else if (tab == 1) {
            activeForm = layout.inspectorForm();
            buildHitboxEditor(layout);
        } else if (tab == 3) {
            activeForm = layout.inspectorForm();
            particles.build(particleHost, document, layout);
        } else {
            BattleworkEditorLayout managerView = layout.managerEditorView();
            activeForm = managerView.inspectorForm();
            buildManagerEditor(managerView);
        }
        buildPanelControls(layout);
        completeLabelFlow(layout);
    }

    private void buildPanelControls(BattleworkEditorLayout l) {
        // The list collapse arrow is never shown in particle mode.
        if (!particleMode) {
            addPanelArrow(l.list.right() - 22, l.list.y() + 2, 20,
                    l.listCollapsed ? ">" : "<", b -> {
                        panels.listCollapsed = !panels.listCollapsed;
                        panelLayoutChanged();
                    });
        }

        // The manager tab has no inspector arrow, which matches renderPanelDividers skipping that
        // divider on tab 2.
        if (tab != 2) {
            addPanelArrow(l.inspector.right() - 22, l.inspector.y() + 2, 20,
                    l.inspectorCollapsed ? "<" : ">", b -> {
                        panels.inspectorCollapsed = !panels.inspectorCollapsed;
                        panelLayoutChanged();
                    });
        }

        // Scene and timeline arrows appear only on the hitboxes and particles tabs. Each arrow
        // glyph reflects the current collapsed state.
        if (tab == 1 || tab == 3) {
            addPanelArrow(l.canvas.right() - 22, l.canvas.y() + 2, 20,
                    l.sceneCollapsed ? "v" : "^", b -> {
                        // After the scene is toggled, playback is sought to its current tick
                        // within the pattern's total ticks, when a timeline pattern exists. The
                        // hitbox animation is then stopped before the rebuild.
                        panels.toggleScene();
                        var pattern = timelinePattern();
                        if (pattern != null) {
                            hitboxPatternPlayback.seek(
                                    hitboxPatternPlayback.current(pattern.totalTicks()),
                                    pattern.totalTicks()
                            );
                        }
                        stopHitboxAnimation();
                        panelLayoutChanged();
                    });

            addPanelArrow(l.timeline.right() - 22, l.timeline.y() + 2, 20,
                    l.timelineCollapsed ? "^" : "v", b -> {
                        panels.toggleTimeline();
                        panelLayoutChanged();
                    });
        }

        // Placed at a fixed offset of 112 from the right edge of the editor width, at y 16.
        addButton(editorWidth() - 112, 16, 96, t("panels.reset"), b -> {
            panels.reset();
            panelLayoutChanged();
        });
    }

    /**
     * Every panel arrow is a styled ARROW button with no icon.
     */
    private void addPanelArrow(int x, int y, int width, String direction, Button.OnPress press) {
        addStyled(x, y, width, direction, ButtonVisual.ARROW, false, null, press);
    }

    /**
     * Clears every divider, timing, preview and scrollbar drag so none carries over into the
     * rebuilt layout. It then saves the panel state to the client config and rebuilds.
     */
    private void panelLayoutChanged() {
        panelDrag = BattleworkPanelState.Divider.NONE;
        patternTimingDrag = null;
        hitboxPreviewDragButton = -1;
        trackScrollbarDrag = false;
        BattleworksClientConfig.save();
        rebuild();
    }

    /**
     * Each divider is highlighted while it is being dragged or is under the cursor. The list
     * divider is drawn unless the list is collapsed, and the inspector divider on every tab except
     * manager. The clips divider appears only on the hitboxes tab when the scene and clips are
     * open, and the scene divider only on that tab when both the scene and the timeline are open.
     */
    private void renderPanelDividers(GuiGraphicsExtractor graphics, BattleworkEditorLayout l, int x, int y) {
        if (!l.listCollapsed) {
            drawPanelDivider(graphics, l.listDivider, false,
                    panelDrag == BattleworkPanelState.Divider.LIST || l.listDivider.contains(x, y));
        }

        if (tab != 2 && !l.inspectorCollapsed) {
            drawPanelDivider(graphics, l.inspectorDivider, false,
                    panelDrag == BattleworkPanelState.Divider.INSPECTOR || l.inspectorDivider.contains(x, y));
        }

        if (tab == 1 && !l.sceneCollapsed && !panels.clipsCollapsed) {
            // The clips divider comes from the scene layout of the canvas, not from the editor
            // layout.
            BattleworkEditorLayout.Rect clips = sceneLayout(l.canvas).divider;
            drawPanelDivider(graphics, clips, false,
                    panelDrag == BattleworkPanelState.Divider.CLIPS || clips.contains(x, y));
        }

        if (tab == 1 && !l.sceneCollapsed && !l.timelineCollapsed) {
            // Only the scene divider passes true as the third argument.
            drawPanelDivider(graphics, l.sceneDivider, true,
                    panelDrag == BattleworkPanelState.Divider.SCENE || l.sceneDivider.contains(x, y));
        }
    }
}
