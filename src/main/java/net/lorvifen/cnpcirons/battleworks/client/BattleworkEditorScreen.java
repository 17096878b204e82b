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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.IntStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkArenaRules;
import net.lorvifen.cnpcirons.battleworks.BattleworkBgm;
import net.lorvifen.cnpcirons.battleworks.BattleworkCastAnimation;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFx;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.BattleworkPatternBundle;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillDamage;
import net.lorvifen.cnpcirons.battleworks.BattleworkTargetMovement;
import net.lorvifen.cnpcirons.battleworks.BattleworkValidation;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.lorvifen.cnpcirons.battleworks.ParticleTypes;
import net.lorvifen.cnpcirons.client.BattleworksFileRows;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.DrmUiFeedback;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.client.HitboxScenePreviewRenderer;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorResizeBarUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorAccess;
import net.lorvifen.cnpcirons.foundation.client.EditorNavigationButtons;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.lorvifen.cnpcirons.foundation.layout.EditorViewport;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleworkEditorScreen extends DrmScreen {

    /**
     * When non-null, init treats this as the highest-priority overlay and builds the assist view
     * in place of the editor.
     *
     * Non-null only while the assistant is open; the close button and a successful confirm both
     * set it back to null.
     */
    private BattleworkPatternBuildAssist assist;

    /**
     * Skin category stored with each styled button; panel collapse arrows always use ARROW.
     *
     * TOPBAR buttons never show the full-label hover hint, even when their label is truncated.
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
     *
     * button may be null; drawButton then treats the control as enabled, and drawButtons never
     * hides it as a switch.
     */
    private record StyledButton(
            Button button, int x, int y, int width, int height, String label, ButtonVisual visual,
            boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {
    }

    private record FieldStyle(
            EditBox box, int x, int y, int width, int height) {
    }

    /**
     * Screen rectangle of a command text box, used to hit-test wheel input against that box.
     */
    private record CommandFieldStyle(
            BattleworkCommandTextBox box, int x, int y, int width, int height) {
    }

    /**
     * Position, size and text of a field, held in obscuredFields while an overlay covers the
     * editor.
     *
     * Captures a field's bounds and text so it can be drawn without its live text box.
     */
    private record FieldSnapshot(
            int x, int y, int width, int height, String value) {
    }

    /**
     * The five-argument constructor fills key with the empty string.
     *
     * The five-argument constructor leaves key as an empty string.
     *
     * The short constructor fills key with an empty string.
     *
     * The short constructor leaves key empty; label() passes Integer.MAX_VALUE as maxWidth, and
     * flowLabelRegion later clamps it to the region width.
     *
     * The five-argument constructor gives an empty key, so timeField never rewrites that label.
     */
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
     *
     * Tab indexes match the tab field; index 3 ("particles") never becomes the active tab here,
     * because selectTab opens the particle editor for it instead.
     */
    private static final String[] TABS = {
        "patterns", "hitboxes", "manager", "particles"
    };

    /**
     * Particle editing state used by tab 3 and by particle mode. Its capture and scene-drag flags
     * are checked before most other drags.
     *
     * Used only in particle mode: its effect for the current document gives the id behind the
     * default save-as file name.
     *
     * Source of the effect that saveParticle builds from the current document.
     */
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

    /**
     * Indexed by patternInspectorPage; pages 0 to 3 have a matching detail array below, and page 4
     * ("combo") gets an empty array, so no sub-section selector is drawn for it.
     */
    private static final String[] PATTERN_PAGES = {
        "core", "score", "stage", "event", "combo"
    };

    /**
     * Order matches patternCoreSection in buildPatternCore: 0 identity, 1 eligibility, 2
     * timing_flags (the else branch), 3 trigger, 4 pattern_conditions.
     */
    private static final String[] PATTERN_CORE_TOOLS = {
        "identity",
        "eligibility",
        "timing_flags",
        "trigger",
        "pattern_conditions"
    };

    /**
     * patternScoreSection indexes this array for the section title, and buildPatternScore's
     * branches follow the same order (0 distance, 1 health, 2 range, anything else flow), so the
     * index must stay within 0..3 or the lookup throws.
     */
    private static final String[] PATTERN_SCORE_TOOLS = {
        "score_distance",
        "score_health",
        "score_range",
        "score_flow"
    };

    /**
     * patternStageSection indexes this array the same way. Branches 0 to 4 follow this order, and
     * every other value falls through to the telegraph panel, so the index must stay within 0..5.
     */
    private static final String[] PATTERN_STAGE_TOOLS = {
        "stage_timing",
        "stage_movement",
        "stage_segment_timing",
        "stage_segment_motion",
        "stage_animation_hitbox",
        "stage_telegraph"
    };

    /**
     * Event sub-sections are drawn as a row of tabs rather than the dropdown that the other pages
     * use.
     */
    private static final String[] PATTERN_EVENT_TOOLS = {
        "event_timing",
        "event_action",
        "event_modifiers",
        "event_conditions"
    };

    /**
     * Movement ids offered by chooseMovement. Ids also in BattleworkMotion.TYPES are edited
     * through buildMovementFields; the rest get the inline fields below. Segment editing drops
     * "timed" from this list.
     */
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

    /**
     * Shape ids cycled by the chooser in buildHitboxShape. Any shape not matched there by name,
     * such as polygon, falls through to the height-only branch.
     */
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
     *
     * particleMode changes the title, the subtitle and which request the load flyout sends; a
     * blank loadedPath means an unsaved document. In this code, tab 1 shows the scene speed
     * control and clip hints, and tab 2 shows the phase help hint.
     *
     * A value of zero or more makes save send the document to that entity; a negative value means
     * file mode, where a JSON path is needed.
     *
     * Replies carrying a different non-negative targetId are ignored.
     */
    private final int entityId;
    /**
     * Gets a snapshot from the constructor and again on every init.
     *
     * Undo is enabled through canUndo(captureEdit()), so it depends on the current state as well
     * as on stored entries.
     *
     * Holds strings produced by captureEdit, so each history entry carries both the document JSON
     * and the loaded path.
     */
    private final BattleworkEditHistory editHistory = new BattleworkEditHistory();
    private Button undoButton;
    private Button redoButton;
    /**
     * lastHistoryCheckedAt.
     *
     * A System.nanoTime reading from the last time tick refreshed the undo and redo buttons.
     */
    private long lastHistoryCheckedAt;
    /**
     * The callback openTemplatePicker stores for when templates arrive; a second call replaces an
     * earlier callback that is still waiting.
     *
     * One-shot callback for the next "templates" reply. When it is null, no request is waiting, so
     * a reply that arrives is ignored.
     */
    private Consumer<String> pendingTemplateSelection;
    private BattleworkChoicePicker templatePicker;
    private BattleworkDocument templatePreviewDocument;
    /**
     * Id of the template last requested for preview. It starts blank, so the first row is
     * requested automatically as soon as the template picker is drawn.
     *
     * Reference of the template whose preview is wanted. A preview reply is stored only when its
     * "reference" matches this value. It is reset to "" whenever the template picker opens.
     */
    private String templatePreviewReference = "";
    /**
     * System.nanoTime() value of the last preview request. It starts at zero, so the first request
     * is never held back by the throttle.
     */
    private long templatePreviewRequestedAt;
    private final BattleworkPreviewActor templatePreviewActor = new BattleworkPreviewActor();
    /**
     * When true, incoming battlework JSON is ignored and file lists feed the particle load flyout.
     *
     * Decides whether receiveTransferResult handles document replies or particle replies.
     */
    private boolean particleMode;
    /**
     * onClose switches back to this screen. It stays null for screens opened through the public
     * constructors, so closing them calls setScreen(null).
     */
    private Screen particleParent;
    /**
     * Receives the saved particle path after a matching save succeeds; it may be null.
     */
    private Consumer<String> particleCommit;
    /**
     * One-shot callback waiting for the next particle_list reply. It is cleared before the picker
     * opens, so one reply serves one request.
     *
     * Callback holding what to do with a chosen particle file path; the particle-file button sets
     * it before sending the request, and nothing in the code shown runs it.
     */
    private Consumer<String> pendingParticleSelection;
    /**
     * Path of the particle file last asked for. Only a reply with this exact path is applied, and
     * a blank value means nothing is pending.
     *
     * Non-blank while a particle load is outstanding; saveParticle refuses to save in that state.
     * A failed particle_data reply for this same path clears it.
     */
    private String requestedParticlePath = "";
    /**
     * Reference of the last particle save that was sent. Save replies for any other path are
     * ignored, and a matching reply resets it to empty.
     */
    private String pendingParticleSave = "";
    /**
     * Starts as a copy of the constructor argument or as an empty document; resetParticleDocument
     * replaces it entirely.
     *
     * Document being edited; every page reads its values from here and every control callback
     * writes back into it directly.
     *
     * Edited in place: the handlers below append to and remove from its patterns, hitboxes and
     * phases lists directly.
     *
     * Document being edited; its particleEffects list resolves legacy effect ids, and its patterns
     * are scanned when the projectile group picker is built.
     */
    private BattleworkDocument document;
    /**
     * Blank means no file has been chosen yet, so save falls back to the save-as prompt.
     */
    private String loadedPath;
    private final BattleworkBuildAssistAccess buildAssistAccess;
    /**
     * 0 selects the pattern tab and 1 the hitbox tab; timelinePattern returns null for any other
     * value.
     *
     * Tab 3 is particles and tabs 0 and 1 show the hitbox preview and timeline; tab 0 previews the
     * selected pattern's hitbox, while tab 1 uses selectedHitbox to index document.hitboxes.
     *
     * Index of the active tab: 0 selects patterns, 1 hitboxes and 3 the particle workspace; any
     * other value shows phases in the empty-state check.
     *
     * Set to 0 after the assistant creates a pattern, so the editor returns to that tab.
     *
     * In completeLabelFlow, 0 selects the pattern editor view, 2 selects the manager view, and any
     * other value uses the full layout.
     */
    private int tab;
    /**
     * Holds the clip panel width and collapse flag that sceneLayout reads, and the clip arrow
     * button toggles.
     *
     * Divider positions and collapse flags shared with the client config, which is saved when a
     * divider drag ends.
     */
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    /**
     * Names the divider being dragged; drawPanelDivider compares it with each layout divider so
     * that only the one in use is drawn as dragging.
     *
     * NONE means no divider is being dragged; mouseClicked sets a divider together with
     * panelDragOffset, the pointer's distance from that divider's edge.
     */
    private BattleworkPanelState.Divider panelDrag = BattleworkPanelState.Divider.NONE;
    /**
     * Distance between the cursor and the divider at grab time. It is subtracted so the divider
     * does not jump to the cursor.
     */
    private double panelDragOffset;
    /**
     * init clamps the pattern, hitbox and phase indices into range on every rebuild.
     *
     * selectedStage 0 picks windup, 1 picks action, and any other value picks recovery (see
     * stage).
     *
     * Index into document.patterns. Callers that read it first check that the list is not empty.
     */
    private int selectedPattern;
    private int selectedHitbox;
    /**
     * Index into document.phases of the phase shown on the phase page.
     */
    private int selectedPhase;
    private int selectedStage;
    /**
     * Event selections start at -1, unlike the other indices, which start at 0.
     *
     * -1 means no event is selected; the selection methods reset it to -1.
     *
     * Starts at -1; buildPatternEvent maps any negative value to 0 before clamping, so the first
     * event is selected on first display.
     *
     * -1 means no event is selected; changing the target stage resets it to -1, because event
     * indices only make sense inside one stage.
     *
     * -1 means no event is selected; selectedTimelineEvent returns null for any index outside the
     * current stage's event list.
     *
     * -1 means no event is selected, which makes selectedPatternReference return null.
     *
     * Starts at -1 rather than 0 like the other selections; here it is only passed through to the
     * track renderer.
     *
     * -1 means no timeline event is selected; deleteEvent also returns it to -1 when it removes
     * the whole event.
     *
     * -1 means no event is selected, so appendAction always starts a new event even when asked to
     * reuse one.
     *
     * -1 means no event is selected; resetSelection restores -1 here and for the death event
     * rather than 0.
     */
    private int selectedEvent = -1;
    /**
     * Index of the death event being edited; -1 means none is chosen, and buildDeathPage treats
     * any negative value as the first event.
     */
    private int selectedDeathEvent = -1;
    private int selectedCombo;
    private int selectedPoint;
    private int selectedMotionSegment;
    private int selectedCondition;
    /**
     * selectTrackRow sets this to 2 for a stage row and 3 for an event row.
     *
     * appendAction sets this to 3 and patternEventSection to 1, so a new action opens on the event
     * page.
     */
    private int patternInspectorPage;
    private int patternCoreSection;
    private int patternScoreSection;
    private int patternStageSection;
    /**
     * 0 shows timing fields, 1 shows the action type, chance and reference, 3 shows conditions,
     * and any other value (e.g. 2) shows the type-specific modifier fields.
     */
    private int patternEventSection;
    /**
     * 0 shape, 1 transform, 2 effect, 3 points, matching the pages array in buildPatternEditor.
     *
     * Index into the four-entry pages array of buildHitboxEditor: 0 shape, 1 transform, 2 effect,
     * any other value points.
     */
    private int hitboxInspectorPage;
    private boolean hitboxAnimationPage;
    /**
     * Clamped on every transform build, because only sweep hitboxes have a third section.
     */
    private int hitboxTransformSection;
    private int managerInspectorPage;
    /**
     * Index of the hit region being edited; buildHitRegionsPage clamps it into range before
     * reading, and adding a region points it at the new entry.
     */
    private int selectedHitRegion;
    private int listScroll;
    /**
     * Extra vertical offset per panel name, added to the divider position; a missing key counts as
     * 0, so only panels that register an entry are shifted.
     *
     * The pixel height each region id keeps above its clip, as last passed to flowLabelRegion.
     */
    private final java.util.Map<String, Integer> labelHeaderExtra = new java.util.HashMap<>();
    /**
     * graphScroll is kept within 0..maxScroll by dragGraph; graphGrab is the pointer's offset
     * inside the scrollbar thumb, subtracted while dragging so the thumb does not jump to the
     * pointer.
     */
    private int graphScroll;
    private int graphGrab;
    /**
     * Pointer offset inside the scrollbar thumb, subtracted from the pointer y in
     * dragPickerScrollbar so the thumb keeps its grip point while dragged.
     */
    private int pickerGrab;
    private boolean graphDragging;
    /**
     * Label region whose scrollbar thumb is being dragged; labelGrab holds the pointer's offset
     * inside the thumb.
     *
     * Non-null only while a scrollbar thumb is being dragged; labelGrab is where the cursor sits
     * inside the thumb, in pixels from its top.
     */
    private LabelRegion draggingLabelRegion;
    private int labelGrab;
    private final EditorLabelList loadLabels = new EditorLabelList();
    private final EditorLabelDocument footerLabel = new EditorLabelDocument();
    private final EditorLabelDocument subtitleLabel = new EditorLabelDocument();
    /**
     * Cleared whenever simple and advanced editing are swapped, because the set of labelled fields
     * changes.
     *
     * Regions are rebuilt on every flow, so scroll offsets live here by id to survive rebuilds.
     */
    private final java.util.Map<String, Integer> labelScroll = new java.util.HashMap<>();
    /**
     * Identity-keyed, so distinct objects that are equal still get separate regions; cleared at
     * the start of every init together with labelRegions.
     *
     * Keyed by identity, so equal record values such as two identical FieldSnapshots still map to
     * their own clip regions.
     *
     * Identity keys matter because records compare by value: two equal labels would share one
     * entry under equals. Both the wrapper record and its widget are mapped, so either can be
     * looked up.
     *
     * Identity keys are used because Label is a record. Two labels with equal fields would be
     * equal under equals, but each instance still needs its own clip entry, and timeField moves an
     * entry from the replaced label to the new one.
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
     *
     * A scrollable label area: total is the content height and scroll is the offset into it, both
     * in the clip's units; a scrollbar is offered only when total exceeds the clip height.
     *
     * Scrollable clip area for label text, matched by id. Ids starting with "assist_" are the only
     * regions that still scroll while the build assist is open.
     *
     * clip is the visible area below the header, total is the laid-out content height measured
     * from the clip top, and scroll stays within 0..max(0, total - clip height).
     *
     * Clip rectangle for a widget or label inside a scrolled area. dispatchClick ignores clicks on
     * a registered widget that fall outside this rectangle.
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

    /**
     * Status text; the skill damage field writes a message prefixed with "!" here when the new
     * value is rejected.
     *
     * hitboxPatternPlayback holds the timeline playhead that seekPlayhead moves and the scene
     * speed control reads and writes.
     *
     * An empty status shows the panel hint; a leading "!" is stripped and selects a different text
     * colour in renderStatus.
     */
    private String status = "";
    private GuiEventListener pointerCapture;
    /**
     * Default preview angles; tutorialExample replaces the yaw with 214.
     *
     * Starting view matches the front preset's yaw of 180; setHitboxView overwrites both angles
     * and resets zoom to 1.0.
     *
     * Initial preview camera: yaw 180, pitch -18 and zoom 1, used for the model render and the
     * particle overlay alike.
     */
    private float hitboxPreviewYaw = 180.0F;
    private float hitboxPreviewPitch = -18.0F;
    private double hitboxPreviewZoom = 1.0D;
    /**
     * -1 means no mouse button is dragging the preview; panelLayoutChanged sets it back to this
     * value.
     *
     * Mouse button that started a drag in the hitbox preview scene, or -1 when no such drag is
     * active.
     *
     * Mouse button rotating the hitbox preview, or -1 when no rotation drag is active.
     */
    private int hitboxPreviewDragButton = -1;
    /**
     * Cleared by selectTab whenever a tab other than patterns (0) is chosen.
     *
     * Set when a click lands on a repeat marker of a row, so later drags know which timing marker
     * is held.
     *
     * Event being dragged on the pattern timeline, or null.
     */
    private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;
    /**
     * Plays the whole working pattern for the stage preview button. Every animation edit stops it
     * so a running preview does not keep showing the old clip or speed.
     *
     * Playhead in ticks for the scene animation and the hitbox usage preview; stopScenePlayback
     * and playSceneAnimation both seek it.
     *
     * Shared playhead for the timeline and the hitbox animation; every seek passes the tick
     * together with the pattern's total ticks.
     *
     * Single clock read by renderPanels each frame; its current tick drives the scene preview,
     * active-state checks and the timeline cursor.
     *
     * Its current(totalTicks) position is the global playhead used to time new events.
     */
    private final BattleworkPreviewPlayback hitboxPatternPlayback =
            new BattleworkPreviewPlayback();
    /**
     * Index into the pattern references of the hitbox being played back.
     *
     * Index into the references for the selected hitbox, not a reference object;
     * ensureHitboxPlaybackContext clamps it to the list size before it is used.
     */
    private int selectedHitboxReference;
    /**
     * The hitbox whose reference list {@link #selectedHitboxReference} indexes.
     *
     * Key of the form "index:id" for the hitbox whose playback was last set up; the empty string
     * forces the next ensureHitboxPlaybackContext call to reinitialise.
     */
    private String hitboxPlaybackHitboxId = "";
    /**
     * Cached clip picker, replaced by sceneCatalog whenever sceneSourceKey no longer matches the
     * current actor and provider.
     */
    private BattleworkChoicePicker sceneClips;
    private String sceneSourceKey = "";
    /**
     * Target of clip binding and playback when no timeline pattern exists; it is not part of the
     * document.
     */
    private final BattleworkDocument.Animation standaloneAnimation =
            new BattleworkDocument.Animation();
    /**
     * When no pattern drives the preview, the scene clip is animated only while this is true;
     * stopHitboxAnimation clears it.
     */
    private boolean standalonePlaying;
    private boolean sceneScrollbarDrag;
    private static final int STANDALONE_PREVIEW_TICKS = 200;
    /**
     * Set by activateForm; field falls back to the inspector form while this is null.
     */
    private BattleworkEditorLayout.Form activeForm;

    /**
     * These style lists mirror the widgets of one build and are cleared at every init, and again
     * before an overlay is built.
     *
     * While a modal is open, renderScreen draws obscuredLabels in place of labels, but the hover
     * hint always checks labels.
     *
     * Each record holds the geometry and visual state of a widget added through addStyled, kept
     * apart from the Button itself.
     */
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();
    /**
     * Text collected during the build step and drawn by renderAssist, each entry clipped to its
     * region.
     *
     * Text drawn beside controls. Entries that carry a non-empty key can be rewritten in place by
     * timeField after an edit.
     */
    private final List<Label> labels = new ArrayList<>();
    private final List<SectionRule> sectionRules = new ArrayList<>();
    /**
     * Snapshots of editor controls hidden under an overlay. They are cleared whenever init runs
     * with no overlay open.
     *
     * The obscured lists are copies made by captureObscuredControls, so they keep drawing the
     * editor's controls while an overlay replaces the live lists.
     */
    private final List<StyledButton> obscuredButtons = new ArrayList<>();
    private final List<FieldSnapshot> obscuredFields = new ArrayList<>();
    private final List<Label> obscuredLabels = new ArrayList<>();
    private final List<String> jsonEntries = new ArrayList<>();

    /**
     * Editing the load search clears loadAncestors, the selection and the scroll, so a selection
     * hidden by the new filter can't be opened.
     *
     * Load flyout state; openLoad resets all of these together before it asks for the file list.
     */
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
    /**
     * Active choice picker; openPicker and the BGM sound button assign it and then call rebuild().
     *
     * The open picker, or null when no flyout is shown; the picker methods below assume it is
     * non-null.
     *
     * The currently open choice picker; each open* method below replaces it and then calls
     * rebuild.
     */
    private BattleworkChoicePicker picker;
    /**
     * Non-null only while the command flyout is open; the build and render methods below read it
     * without a null check.
     */
    private BattleworkCommandEditor commandEditor;
    private final EditorLabelList commandLabels = new EditorLabelList();
    private EditBox commandBox;
    /**
     * Plays and stops BGM previews for the Play and Stop buttons on the BGM page.
     */
    private final BattleworkSoundCatalog soundPreview = new BattleworkSoundCatalog();
    private int selectedAction;
    /** Timeline scroll offset. */
    private int trackScroll;
    private final EditorLabelDocument trackHint = new EditorLabelDocument();
    private boolean trackScrollbarDrag;
    /**
     * Vertical offset of the cursor inside the scrollbar thumb when the drag began, so the thumb
     * does not jump under the cursor.
     */
    private int trackScrollbarGrab;
    private boolean patternHitboxInspector;
    /**
     * Flags for the first-attack tutorial. practice limits the simple inspector to a damage-first
     * flow, and previewed reveals the next-lesson button.
     */
    private boolean firstAttackPractice;
    private boolean firstAttackPreviewed;
    /**
     * Set by buildPicker and read through pickerLayout, so buildPicker must run before any render
     * or scroll method uses the flyout.
     */
    private EditorFlyoutUi.LoadLayout choiceLayout;
    /**
     * Cache key for measuredChoiceRows, compared by reference and not by contents.
     */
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

    /**
     * Starts in simple mode; clicking a stage tab in the track controls switches to advanced mode.
     *
     * Starts true; opening a pattern from a hitbox usage switches it to false.
     *
     * Cleared by selectTrackRow as soon as a timeline row is picked.
     *
     * Cleared whenever appendAction adds an action.
     */
    private boolean simpleEditing = true;
    /**
     * Cleared each time a different pattern is selected.
     *
     * Id of the hitbox edited in the simple inspector. An empty string means no hitbox has been
     * chosen yet.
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
        EditorNavigationButtons.add(this, (x, y, w, label, action) -> addToolbar(x, x == BattleworkTopbarLayout.BACK_X
            ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD, label, action), () -> {});
        addToolbar(BattleworkTopbarLayout.EDITORS_X, DrmUiSkinRenderer.ToolbarIcon.EDITORS, t("toolbar.editors"), b -> openEditors());
        addToolbar(BattleworkTopbarLayout.CREATE_NEW_X, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, t("toolbar.create_new"), b -> {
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
        addToolbar(BattleworkTopbarLayout.LOAD_X, DrmUiSkinRenderer.ToolbarIcon.LOAD, t("toolbar.load"), b -> openLoad());
        addToolbar(BattleworkTopbarLayout.SAVE_X, DrmUiSkinRenderer.ToolbarIcon.SAVE, t("toolbar.save"), b -> save());
        addToolbar(BattleworkTopbarLayout.SAVE_AS_X, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, t("toolbar.save_as"), b -> openSaveAs());
        addToolbar(BattleworkTopbarLayout.RESET_X, DrmUiSkinRenderer.ToolbarIcon.RESET, t("toolbar.reset"), b -> {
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
        int x = BattleworkTopbarLayout.ACTION_X;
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

    /**
     * Pairs a button label with its press handler; buildHitboxEditor passes these as varargs to
     * addSidebarActions to make the list's add and delete buttons.
     *
     * Pairs a button label with its press handler, for addSidebarActions to lay out as one row of
     * actions.
     */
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

    /*
     * Builds the inspector panels that edit one battle pattern of a BattleworkDocument: its trigger,
     * its score weights, and the selected stage's timing, movement, timed motion segments,
     * animation-to-hitbox mapping and telegraph. Each build method lays widgets out from top to
     * bottom, passing y through helpers that return the next free row, and binds lambdas that write
     * straight into the document objects. The fields tab, selectedStage, selectedMotionSegment,
     * patternScoreSection and patternStageSection decide which panel and item are shown. Selection
     * indices are clamped before use, and edits that change which widgets exist call rebuild.
     */

    /**
     * Every trigger type gets the type chooser. The numeric and policy rows appear only when
     * trig.passive() is true.
     */
    private void buildPatternTrigger(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        var trig = p.trigger; y = section(l, y, "trigger");
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("passive.trigger") + ": " + t("passive.type." + trig.type),
                v -> openDropdownPicker(t("passive.trigger"), BattleworkDocument.PatternTrigger.TYPES.stream()
                        .map(id -> new BattleworkChoicePicker.Choice(id, t("passive.type." + id))).toList(), id -> {
                            // Picking a type overwrites the once-per-combat switch: it becomes
                            // true for health_below and false for any other type, discarding the
                            // user's earlier setting.
                            trig.type = id; trig.oncePerCombat = "health_below".equals(id);
                        }));
        // addChoice does not return a row position, so y is advanced by hand; non-passive triggers
        // end here with only the type row.
        y += 26; if (!trig.passive()) return;
        // The health threshold is stored as a fraction but edited as a percent, so 0.25 shows as
        // 25, and entering 40 stores 0.4.
        if ("health_below".equals(trig.type)) y = numberField("passive_health", t("passive.health"), x, y, w,
                trig.healthRatio * 100, v -> trig.healthRatio = v / 100);
        else y = numberField("passive_damage", t("passive.minimum_damage"), x, y, w,
                trig.minimumDamage, v -> trig.minimumDamage = v);
        // The options are the ids of document.combat.hitRegions; while no region is chosen the
        // button shows the select prompt instead of a blank label.
        if ("hit_region".equals(trig.type)) { addChoice(x, y, w, trig.hitRegion.isBlank() ? t("hit_region.select") : trig.hitRegion,
                v -> openDropdownPicker(t("hit_region.select"), document.combat.hitRegions.stream()
                        .map(r -> new BattleworkChoicePicker.Choice(r.id, r.id)).toList(), trig.hitRegion, region -> trig.hitRegion = region))
                .setMessage(LorvifenGameEditorText.literal(t("hit_region.select"))); y += 24; }
        y = numberField("passive_chance", t("passive.chance"), x, y, w, trig.chancePercent, v -> trig.chancePercent = v);
        // Cooldown and queue ticks use timeField, while chance is a plain number read as a
        // percent.
        y = timeField("passive_cooldown", t("passive.cooldown"), x, y, w, trig.cooldownTicks, v -> trig.cooldownTicks = v);
        y = timeField("passive_queue", t("passive.queue_ticks"), x, y, w, trig.queueTicks, v -> trig.queueTicks = v);
        // The busy policy can only be set to "queue" or "skip" through this chooser.
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("passive.busy") + ": " + t("passive.policy." + trig.busyPolicy),
                v -> openDropdownPicker(t("passive.busy"), List.of(
                        new BattleworkChoicePicker.Choice("queue", t("passive.policy.queue")),
                        new BattleworkChoicePicker.Choice("skip", t("passive.policy.skip"))), policy -> trig.busyPolicy = policy));
        // Placed 26 below the policy chooser because that chooser did not advance y. The handler
        // flips the stored flag itself and ignores v, then rebuilds so the switch shows the new
        // value.
        addSwitch(l.inspector.x() + 12, y + 26, l.inspector.width() - 24, t("passive.once"),
                trig.oncePerCombat, v -> { trig.oncePerCombat = !trig.oncePerCombat; rebuild(); });
    }
    /**
     * Only the group chosen by patternScoreSection is shown. The last field of each branch does
     * not store the returned y because nothing is laid out after it.
     */
    private void buildPatternScore(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        var s = p.score; y = section(l, y, PATTERN_SCORE_TOOLS[patternScoreSection]);
        if (patternScoreSection == 0) { y = numberField("score_base", t("field.score"), x, y, w, s.base, v -> s.base = v);
            y = numberField("ideal_distance", t("field.ideal_distance"), x, y, w, s.idealDistance, v -> s.idealDistance = v);
            numberField("distance_peak", t("field.distance_peak"), x, y, w, s.distancePeak, v -> s.distancePeak = v); }
        else if (patternScoreSection == 1) { y = numberField("phase2_bonus", t("field.phase2_bonus"), x, y, w, s.phase2Bonus, v -> s.phase2Bonus = v);
            y = numberField("phase3_bonus", t("field.phase3_bonus"), x, y, w, s.phase3Bonus, v -> s.phase3Bonus = v);
            y = numberField("missing_health", t("field.missing_health"), x, y, w, s.missingBossHealth, v -> s.missingBossHealth = v);
            y = numberField("low_target_at", t("field.low_target_at"), x, y, w, s.lowTargetAt, v -> s.lowTargetAt = v);
            numberField("low_target_bonus", t("field.low_target_bonus"), x, y, w, s.lowTargetBonus, v -> s.lowTargetBonus = v); }
        else if (patternScoreSection == 2) { y = numberField("close_at", t("field.close_at"), x, y, w, s.closeAt, v -> s.closeAt = v);
            y = numberField("close_bonus", t("field.close_bonus"), x, y, w, s.closeBonus, v -> s.closeBonus = v);
            y = numberField("far_at", t("field.far_at"), x, y, w, s.farAt, v -> s.farAt = v);
            numberField("far_bonus", t("field.far_bonus"), x, y, w, s.farBonus, v -> s.farBonus = v); }
        else { y = numberField("mobility_age", t("field.mobility_age"), x, y, w, s.mobilityAgeRate, v -> s.mobilityAgeRate = v);
            numberField("stationary_rate", t("field.stationary_rate"), x, y, w, s.stationaryStreakRate, v -> s.stationaryStreakRate = v); }
    }
    /**
     * Edits the stage that stage(p) returns; patternStageSection picks which aspect of it is
     * shown.
     */
    private void buildPatternStage(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        y = section(l, y, PATTERN_STAGE_TOOLS[patternStageSection]);
        var s = stage(p);
        // The two switches sit at y and y + 24, and both toggle their flag and rebuild like the
        // trigger switch.
        if (patternStageSection == 0) { y = timeField("stage_ticks", t("field.ticks"), x, y, w, s.ticks, v -> s.ticks = v);
            addSwitch(l.inspector.x() + 12, y, l.inspector.width() - 24, t("field.face_target"),
                    s.faceTarget, v -> { s.faceTarget = !s.faceTarget; rebuild(); });
            addSwitch(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("field.stop_horizontal"),
                    s.stopHorizontal, v -> { s.stopHorizontal = !s.stopHorizontal; rebuild(); }); }
        else if (patternStageSection == 1) {
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24,
                    t("field.movement") + ": " + t("movement." + s.movement.type),
                    v -> chooseMovement(Arrays.asList(MOVEMENTS), id -> {
                        // Choosing a motion type resets speed to 1, direction to "forward" and
                        // vertical power to .35, so a new motion does not inherit leftover values.
                        // Other types keep their previous numbers.
                        s.movement.type = id; if (BattleworkMotion.TYPES.contains(id)) { s.movement.speed = 1; s.movement.direction = "forward"; s.movement.verticalPower = .35; }
                    }));
            // Motion types hand their fields to buildMovementFields with a no-op callback, because
            // edits already land in s.movement directly.
            y += 24; if (BattleworkMotion.TYPES.contains(s.movement.type)) { buildMovementFields(l, s.movement, x, y, w, () -> {}); return; }
            // "none" and "hold" take no parameters, so nothing follows the chooser.
            if ("none".equals(s.movement.type) || "hold".equals(s.movement.type)) return;
            // Speed applies to every remaining inline type; radius, lead ticks, switch ticks and
            // vertical power are added only for the type that uses them.
            y = numberField("move_speed", t("field.speed"), x, y, w, s.movement.speed, v -> s.movement.speed = v);
            if ("orbit".equals(s.movement.type))
                y = numberField("move_radius", t("field.orbit_radius"), x, y, w, s.movement.radius, v -> s.movement.radius = v);
            if ("dash".equals(s.movement.type)) y = intField("lead_ticks", t("field.lead_ticks"), x, y, w, s.movement.leadTicks, v -> s.movement.leadTicks = v);
            // For "timed" only speed is edited here, because its segments are edited in the
            // segment timing and segment motion sections.
            if ("timed".equals(s.movement.type)) return;
            if ("zigzag".equals(s.movement.type)) y = intField("switch_ticks", t("field.switch_ticks"), x, y, w, s.movement.switchTicks, v -> s.movement.switchTicks = v);
            if ("jump".equals(s.movement.type)) numberField("vertical_power", t("field.vertical_power"), x, y, w, s.movement.verticalPower, v -> s.movement.verticalPower = v);
        } else if (patternStageSection == 2) {
            buildMotionSegmentTiming(l, s.movement, x, y, w);
        } else if (patternStageSection == 3) {
            buildMotionSegmentMotion(l, s.movement, x, y, w);
        } else if (patternStageSection == 4) {
            buildAnimationHitboxMapping(l, s, x, y, w);
        } else { y = field("particle", t("field.telegraph"), x, y, w, s.telegraph.particle, 160, v -> s.telegraph.particle = v);
            y = intField("particle_interval", t("field.interval"), x, y, w, s.telegraph.interval, v -> s.telegraph.interval = v);
            y = compactSwitch(l.inspector, y, t("telegraph.link"), s.telegraph.linkHitbox, v -> { s.telegraph.linkHitbox = !s.telegraph.linkHitbox; rebuild(); });
            // The first choice has the empty id and means automatic; then every document hitbox is
            // listed by id with its name as the label.
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("telegraph.choose"), v -> {
                var choices = new ArrayList<BattleworkChoicePicker.Choice>();
                choices.add(new BattleworkChoicePicker.Choice("", t("telegraph.automatic")));
                for (var h : document.hitboxes) choices.add(new BattleworkChoicePicker.Choice(h.id, h.name));
                openPicker(t("telegraph.choose"), choices, id -> s.telegraph.hitboxId = id);
            }); compactSwitch(l.inspector, y + 24, t("telegraph.progressive"), s.telegraph.progressive, v -> { s.telegraph.progressive = !s.telegraph.progressive; rebuild(); }); }
    }
    /**
     * The tab decides the bottom button: tab 1 previews the stage, and any other tab opens the
     * stage hitbox editor.
     */
    private void buildAnimationHitboxMapping(BattleworkEditorLayout l, BattleworkDocument.Stage stage, int x, int y, int w) {
        var animation = stage.animation;
        y = animationSourceLabel(l, y);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.choose_clip"), v -> chooseAnimationClip(animation));
        y += 24;
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, animationSummary(animation), BattleworkEditorUi.primary());
        y += 20;
        // Typing an id rebinds the clip through BattleworkAnimationCatalog, using the source
        // provider of the current preview entity, so the same id can resolve against that entity's
        // animations.
        y = field("animation", t("field.animation_id"), x, y, w, animation.id, 160, value -> {
            BattleworkAnimationCatalog.bind(animation, BattleworkAnimationCatalog.sourceProvider(previewEntity()), value);
            stopHitboxAnimation();
        });
        y = numberField("animation_speed", t("field.animation_speed"), x, y, w, animation.speed, value -> {
            animation.speed = value;
            stopHitboxAnimation();
        });
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, t("animation.one_shot_policy"), BattleworkEditorUi.secondary());
        y += 20;
        addButton(l.inspector.x() + 12, y, 142, t("animation.clear_clip"), v -> {
            // Clearing binds provider "none" with an empty id, then rebuilds so the summary label
            // and fields show the cleared clip.
            BattleworkAnimationCatalog.bind(animation, "none", "");
            stopHitboxAnimation();
            rebuild();
        });
        if (tab == 1) addButton(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("animation.preview_stage"), v -> {
            var working = timelinePattern();
            // Nothing is previewed when there is no working pattern.
            if (working == null) return;
            stopHitboxAnimation();
            // Start tick of the selected stage within the whole pattern
            int offset = selectedStage == 0 ? 0 : working.windup.ticks + (selectedStage == 2 ? working.action.ticks : 0);
            // Seek first so playback starts from the selected stage and not from wherever it
            // stopped; both calls take the pattern's total length as the bound.
            hitboxPatternPlayback.seek(offset, working.totalTicks());
            hitboxPatternPlayback.playOrPause(working.totalTicks());
            rebuild();
        });
        else addButton(l.inspector.x() + 12, y + 24, l.inspector.width() - 24, t("workbench.edit_hitbox"), v -> openStageHitbox());
    }
    /**
     * Shows which animation source the preview entity provides and returns the row below the
     * label.
     */
    private int animationSourceLabel(BattleworkEditorLayout l, int y) {
        String provider = BattleworkAnimationCatalog.sourceProvider(previewEntity());
        labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24,
                t("animation.source." + provider), BattleworkEditorUi.secondary());
        return y + 20;
    }
    private void buildMotionSegmentTiming(BattleworkEditorLayout l, BattleworkDocument.Movement movement,
                                          int x, int y, int w) {
        // Segments only exist for "timed" movement; other types get a hint label and no controls.
        if (!"timed".equals(movement.type)) { labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24,
                t("motion.timed_only"), BattleworkEditorUi.secondary()); return; }
        // Two side-by-side buttons share the inspector width minus 12 px margins and a 4 px gap.
        // For a width of 200, half is 86, so Add spans 12 to 98 and Delete starts at 102.
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x()+12, y, half, t("motion.add"), v -> {
            // A new default segment is appended and selected at once, so its fields are shown
            // straight after the rebuild.
            movement.segments.add(new BattleworkDocument.MotionSegment()); selectedMotionSegment = movement.segments.size()-1; rebuild(); });
        addButton(l.inspector.x()+16+half, y, half, t("motion.delete"), v -> {
            // The index is clamped so a stale selection still deletes a real segment. Selection
            // then returns to the first one, and on an empty list only the reset happens.
            if (!movement.segments.isEmpty()) movement.segments.remove(clamp(selectedMotionSegment, 0, movement.segments.size()-1));
            selectedMotionSegment = 0; rebuild(); }); y += 24;
        if (movement.segments.isEmpty()) { label(l.inspector.x()+12, y + 8, t("motion.empty"), BattleworkEditorUi.secondary()); return; }
        // The selection can be past the end after a delete or after switching to a movement with
        // fewer segments, so it is clamped before get.
        selectedMotionSegment = clamp(selectedMotionSegment, 0, movement.segments.size()-1);
        // The label counts from 1 for display. Previous and next clamp at the ends and do not wrap
        // around.
        y = navigationRow(l, y, t("motion.index", selectedMotionSegment + 1, movement.segments.size()),
                v -> { selectedMotionSegment = clamp(selectedMotionSegment - 1, 0, movement.segments.size() - 1); rebuild(); },
                v -> { selectedMotionSegment = clamp(selectedMotionSegment + 1, 0, movement.segments.size() - 1); rebuild(); });
        var segment = movement.segments.get(selectedMotionSegment);
        y = intField("motion_start", t("field.start"), x, y, w, segment.start, v -> segment.start = v);
        // Start and end are stored as entered, with no check here that start is before end.
        intField("motion_end", t("field.end"), x, y, w, segment.end, v -> segment.end = v);
    }
    /**
     * Shares selectedMotionSegment with the timing panel, so both panels edit the same segment.
     */
    private void buildMotionSegmentMotion(BattleworkEditorLayout l, BattleworkDocument.Movement movement,
                                          int x, int y, int w) {
        if (!"timed".equals(movement.type)) { labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24,
                t("motion.timed_only"), BattleworkEditorUi.secondary()); return; }
        if (movement.segments.isEmpty()) { label(l.inspector.x()+12, y + 8, t("motion.empty"), BattleworkEditorUi.secondary()); return; }
        selectedMotionSegment = clamp(selectedMotionSegment, 0, movement.segments.size()-1);
        y = navigationRow(l, y, t("motion.index", selectedMotionSegment + 1, movement.segments.size()),
                v -> { selectedMotionSegment = clamp(selectedMotionSegment - 1, 0, movement.segments.size() - 1); rebuild(); },
                v -> { selectedMotionSegment = clamp(selectedMotionSegment + 1, 0, movement.segments.size() - 1); rebuild(); });
        var segment = movement.segments.get(selectedMotionSegment);
        addButton(l.inspector.x()+10, y, l.inspector.width()-20,
                t("field.movement") + ": " + t("movement." + segment.type),
                v -> chooseMovement(Arrays.stream(MOVEMENTS).filter(id -> !"timed".equals(id)).toList(), id -> {
                    segment.type = id;
                    // As with whole movements, picking a motion type resets speed to 1 and
                    // direction to "forward".
                    if (BattleworkMotion.TYPES.contains(id)) { segment.speed = 1; segment.direction = "forward"; }
                })); y += 24;
        if (BattleworkMotion.TYPES.contains(segment.type)) {
            // Edit through a temporary movement and copy the values back into the segment
            var m = new BattleworkDocument.Movement(); m.type = segment.type;
            m.direction = segment.direction; m.speed = segment.speed; m.distance = segment.distance;
            m.verticalPower = segment.verticalPower; m.durationTicks = segment.durationTicks;
            buildMovementFields(l, m, x, y, w, () -> { segment.direction = m.direction; segment.speed = m.speed;
                segment.distance = m.distance; segment.verticalPower = m.verticalPower; segment.durationTicks = m.durationTicks; });
        } else {
            // Non-motion segment types keep a numeric speed and a free-text direction limited by
            // the 32 argument.
            y = numberField("motion_speed", t("field.speed"), x, y, w, segment.speed, v -> segment.speed = v);
            field("motion_direction", t("field.direction"), x, y, w, segment.direction, 32, v -> segment.direction = v);
        }
    }

    /*
     * Builds the widgets of a battle-pattern editor from a mutable BattleworkDocument. The widgets
     * select a hitbox, timeline event, action, combo or condition by index and lay out labelled fields
     * whose callbacks write straight back into the document objects. Selection and page state live in
     * int fields that persist between builds, and each builder clamps its index against the current
     * list size before reading from the list. Layout runs top to bottom: most field helpers return the
     * next y, and that value is threaded through successive calls. Buttons that change selection, page
     * or a toggled value call rebuild() after changing state.
     */

    /**
     * Lays out the inspector for the selected event of the pattern's current stage; which fields
     * appear depends on patternEventSection and on the selected action's type string.
     */
    private void buildPatternEvent(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        // An empty stage gets only a label, and the method returns before any index is read.
        BattleworkDocument.Stage s = stage(p); if (s.events.isEmpty()) { label(l.inspector.x() + 12, y + 8, t("event.empty"), BattleworkEditorUi.secondary()); return; }
        // Worked example: with 3 events, -1 becomes 0 and a stale 5 becomes 2.
        selectedEvent = clamp(selectedEvent < 0 ? 0 : selectedEvent, 0, s.events.size() - 1);
        BattleworkDocument.TimelineEvent e = s.events.get(selectedEvent);
        // Conditions are handled before the action lookup, so they stay editable on an event that
        // has no actions.
        if (patternEventSection == 3) {
            buildEventConditions(l, e, x, y, w);
            return;
        }
        // Math.max keeps the upper bound at 0 for an empty list; the empty check below then
        // returns before get() is reached.
        selectedAction = clamp(selectedAction, 0, Math.max(0, e.actions.size() - 1));
        if (e.actions.isEmpty()) {
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("workbench.add_action"), b -> chooseActionType(true));
            return;
        }
        BattleworkDocument.Action a = e.actions.get(selectedAction);
        if (patternEventSection == 0) {
            // Each intField returns the next row's y. The chance field is last in its section, so
            // its result is not kept.
            y = intField("event_at", t("field.event_at"), x, y, w, e.at, value -> e.at = value);
            y = intField("event_interval", t("field.interval"), x, y, w, e.interval, value -> e.interval = value);
            y = intField("event_count", t("field.count"), x, y, w, e.count, value -> e.count = value);
            numberField("event_chance", t("field.chance"), x, y, w, e.chancePercent, value -> e.chancePercent = value);
        } else if (patternEventSection == 1) {
            // The type picker sets the type, then lets BattleworkActionCatalog.initialize prepare
            // the action's params, and only then fills animation defaults with putIfAbsent, so
            // values already present are kept. Target-movement setup runs last for every chosen
            // type.
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 144, BattleworkTrackRenderer.actionName(a.type), b -> openActionTypePicker(t("field.action"), type -> {
                a.type = type;
                BattleworkActionCatalog.initialize(a);
                if ("lorvifen_battleworks:animation".equals(type)) {
                    a.params.putIfAbsent("provider", BattleworkAnimationCatalog.sourceProvider(previewEntity()));
                    a.params.putIfAbsent("animation", "");
                }
                initializeTargetMovementAction(a, type);
            })); addButton(l.inspector.right() - 128, y, 54, t("add"), b -> chooseActionType(true)); addButton(l.inspector.right() - 70, y, 58, t("delete"), b -> deleteEvent());
            y += 24;
            // A blank entry resets the chance to 100. Unparsable or non-finite text leaves the old
            // value. Finite values are clamped to 0–100, e.g. "150" stores 100.0 and "-5" stores
            // 0.0.
            y = field("action_chance", t("field.action_chance"), x, y, w, compact(a.chancePercent), 16, value -> {
                if (value.isBlank()) { a.chancePercent = 100.0; return; }
                try { double chance = Double.parseDouble(value.trim()); if (Double.isFinite(chance)) a.chancePercent = Math.max(0.0, Math.min(100.0, chance)); } catch (NumberFormatException ignored) {}
            });
            // Type dispatch order: FX types, movement, target movement, extended actions,
            // animation, then the reference-based types.
            if (BattleworkFx.TYPES.contains(a.type)) {
                buildFxFields(l, a, x, y, w);
            } else if ("lorvifen_battleworks:movement".equals(a.type)) {
                buildMovementAction(l, a, x, y, w);
            } else if (targetMovementAction(a.type)) {
                buildTargetMovementAction(l, a, x, y, w);
            } else if (extendedAction(a.type)) {
                buildExtendedActionFields(l, a, x, y, w, false);
            } else if ("lorvifen_battleworks:animation".equals(a.type)) {
                y = animationSourceLabel(l, y);
                // A clip chosen in the picker sets provider, clip and one-shot playback together,
                // then stops any running hitbox animation preview.
                addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.choose_clip"), b -> openNpcAnimationPicker((provider, clip) -> {
                    a.params.put("provider", provider);
                    a.params.put("animation", clip);
                    a.params.put("playback", "once");
                    stopHitboxAnimation();
                }));
                y += 24;
                // A typed animation id gets its provider from the preview entity's source provider
                // combined with the typed value, so the provider and the id are set together.
                field("event_ref", t("field.animation_id"), x, y, w, a.text("animation", ""), 160, value -> {
                    a.params.put("provider", BattleworkAnimationCatalog.selectionProvider(
                        BattleworkAnimationCatalog.sourceProvider(previewEntity()), value));
                    a.params.put("animation", value);
                    stopHitboxAnimation();
                });
            } else {
                // skill maps to skillId, hitbox and hitbox_at_position map to hitboxId, and other
                // types get a blank key, which the isBlank check treats as having no reference.
                String refKey = "lorvifen_battleworks:skill".equals(a.type) ? "skillId"
                    : "lorvifen_battleworks:hitbox".equals(a.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(a.type) ? "hitboxId" : "";
                if (!refKey.isBlank()) {
                    y = field("event_ref", t("field.reference"), x, y, w, a.text(refKey, ""), 160, value -> a.params.put(refKey, value));
                    // Placed on the row after the reference field, because field returned the
                    // advanced y.
                    addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, EditorControlStyle.findLabel(t("workbench.browse")),
                        b -> openReferencePicker(a, refKey));
                    if ("lorvifen_battleworks:hitbox".equals(a.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(a.type)) {
                        y += 24;
                        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("workbench.edit_hitbox"), b -> openStageHitbox());
                    }
                    // y is advanced here rather than after the hitbox button, so that button, when
                    // present, adds its own row first.
                    y += 24;
                    y = buildActionDamage(l, a, x, y, w);
                    if ("lorvifen_battleworks:hitbox_at_position".equals(a.type)) {
                        field("action_position_id", t("action_field.position_id"), x, y, w,
                            a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
                    }
                    // Only skill actions get cast-animation fields, drawn at the y returned by
                    // buildActionDamage.
                    if ("lorvifen_battleworks:skill".equals(a.type)) buildCastAnimation(l, a, x, y, w);
                } else labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_reference"), BattleworkEditorUi.secondary());
            }
        } else if (BattleworkFx.TYPES.contains(a.type)) {
            // Sections other than 0, 1 and 3 reach this chain; extended actions get their fields
            // with the flag true here, unlike the false used in section 1.
            buildFxFields(l, a, x, y, w);
        } else if ("lorvifen_battleworks:movement".equals(a.type)) {
            buildMovementAction(l, a, x, y, w);
        } else if (targetMovementAction(a.type)) {
            buildTargetMovementAction(l, a, x, y, w);
        } else if (extendedAction(a.type)) {
            buildExtendedActionFields(l, a, x, y, w, true);
        } else {
            boolean skill = "lorvifen_battleworks:skill".equals(a.type);
            if ("lorvifen_battleworks:animation".equals(a.type)) {
                // Displaying this section writes one-shot playback into the params, so viewing an
                // animation action sets its playback to "once".
                a.params.put("playback", "once");
                labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24,
                    t("animation.one_shot_policy"), BattleworkEditorUi.secondary());
                y += 20;
                // Speed defaults to 1.0 and duration to 20 ticks when the params lack them.
                y = numberField("event_animation_speed", t("field.animation_speed"), x, y, w,
                    a.decimal("speed", 1.0), value -> a.params.put("speed", value));
                intField("event_animation_duration", t("field.duration"), x, y, w,
                    a.integer("durationTicks", 20), value -> a.params.put("durationTicks", value));
            } else {
                boolean damage = "lorvifen_battleworks:hitbox".equals(a.type) || "lorvifen_battleworks:hitbox_at_position".equals(a.type);
                if (skill) {
                    y = buildActionDamage(l, a, x, y, w);
                    y = field("event_options", t("skill.options"), x, y, w,
                        BattleworkSkillActions.optionsText(a), 2048,
                        value -> a.params.put("options", value));
                } else if (damage) {
                    y = buildActionDamage(l, a, x, y, w);
                    // The target cooldown field appears only for the cooldown policy and defaults
                    // to 10 ticks.
                    y = actionOption(l, a, "hitPolicy", "unlimited", new String[] { "unlimited", "once_per_pattern", "once_per_repeat", "cooldown" }, y);
                    if ("cooldown".equals(a.text("hitPolicy", "unlimited"))) intField("hit_target_cooldown", t("action_field.target_cooldown"), x, y, w, a.integer("targetCooldownTicks", 10), value -> a.params.put("targetCooldownTicks", value));
                } else labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_modifiers"), BattleworkEditorUi.secondary());
            }
        }
    }
    /**
     * Edits the pattern's follow-up combos one at a time and, below them, the pattern's tag list.
     */
    private void buildPatternCombo(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        // The inspector width minus a 12-pixel margin on each side and a 4-pixel gap, halved:
        // width 200 gives 86, so the second button starts at x+102 and ends at x+188.
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x() + 12, y, half, t("combo.add"), b -> {
            // A new combo points at the pattern's own id with a 25% chance and no delay, and
            // becomes the selected combo.
            p.combos.add(new BattleworkDocument.Combo(p.id, 25.0, 0));
            selectedCombo = p.combos.size() - 1;
            rebuild();
        });
        addButton(l.inspector.x() + 16 + half, y, half, t("combo.delete"), b -> {
            // Removing from an empty list is skipped; after any delete the selection returns to
            // the first combo.
            if (!p.combos.isEmpty()) p.combos.remove(clamp(selectedCombo, 0, p.combos.size() - 1));
            selectedCombo = 0;
            rebuild();
        });
        y += 24;
        if (!p.combos.isEmpty()) {
            selectedCombo = clamp(selectedCombo, 0, p.combos.size() - 1);
            BattleworkDocument.Combo c = p.combos.get(selectedCombo);
            // Prev and next clamp rather than wrap: prev on the first combo and next on the last
            // leave the selection unchanged.
            y = navigationRow(l, y, t("combo.index", selectedCombo + 1, p.combos.size()),
                b -> {
                    selectedCombo = clamp(selectedCombo - 1, 0, p.combos.size() - 1);
                    rebuild();
                },
                b -> {
                    selectedCombo = clamp(selectedCombo + 1, 0, p.combos.size() - 1);
                    rebuild();
                });
            y = field("combo_pattern", t("field.pattern_id"), x, y, w, c.patternId, 64, value -> c.patternId = value);
            y = numberField("combo_chance", t("field.chance"), x, y, w, c.chancePercent, value -> c.chancePercent = value);
            y = intField("combo_delay", t("field.delay"), x, y, w, c.delayTicks, value -> c.delayTicks = value);
        }
        // The tags field is shown whether or not combos exist. Text is split on commas, trimmed
        // and stripped of blanks, so "a, ,b" stores [a, b]. The list is displayed joined with ",
        // ", so an unedited value parses back to the same list.
        field("pattern_tags", t("field.tags"), x, y, w, String.join(", ", p.tags), 256,
            value -> p.tags = new ArrayList<>(List.of(value.split(","))).stream()
                .map(String::trim).filter(text -> !text.isBlank()).toList());
    }
    /**
     * Event conditions use the shared condition editor, which changes the event's list in place.
     */
    private void buildEventConditions(BattleworkEditorLayout l, BattleworkDocument.TimelineEvent event, int x, int y, int w) {
        buildConditions(l, event.conditions, x, y, w);
    }

    /**
     * Edits one condition of the given list at a time. The list is changed in place, and
     * selectedCondition is shared by every caller.
     */
    private void buildConditions(BattleworkEditorLayout l, List<BattleworkDocument.Condition> conditions, int x, int y, int w) {
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x() + 12, y, half, t("condition.add"), button -> {
            conditions.add(new BattleworkDocument.Condition());
            selectedCondition = conditions.size() - 1;
            rebuild();
        });
        addButton(l.inspector.x() + 16 + half, y, half, t("condition.delete"), button -> {
            if (!conditions.isEmpty()) conditions.remove(clamp(selectedCondition, 0, conditions.size() - 1));
            // After a delete the selection steps back one, e.g. deleting index 2 selects index 1;
            // at 0 it stays 0.
            selectedCondition = Math.max(0, selectedCondition - 1);
            rebuild();
        });
        y += 24;
        if (conditions.isEmpty()) {
            labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("condition.empty"),
                BattleworkEditorUi.secondary());
            return;
        }
        // Clamping also covers a selection carried over from a longer list.
        selectedCondition = clamp(selectedCondition, 0, conditions.size() - 1);
        BattleworkDocument.Condition condition = conditions.get(selectedCondition);
        y = navigationRow(l, y, t("condition.index", selectedCondition + 1, conditions.size()),
            button -> {
                selectedCondition = clamp(selectedCondition - 1, 0, conditions.size() - 1);
                rebuild();
            },
            button -> {
                selectedCondition = clamp(selectedCondition + 1, 0, conditions.size() - 1);
                rebuild();
            });
        // Types offered by the cycle chooser; each is shown through a translation key with the
        // "condition.type." prefix.
        String[] types = new String[] { "state", "action_succeeded", "action_failed",
            "skill_available", "phase", "on_ground", "boss_health", "target_health",
            "missing_boss_health", "summon_count", "projectile_count",
            "position_exists", "target_distance", "target_vertical", "random" };
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
            t("condition.type") + ": " + t("condition.type." + condition.type),
            button -> chooseCycle(types, condition.type, "condition.type.", id -> {
                condition.type = id;
                rebuild();
            }));
        y += 24;
        // Keyed types need an identifier. state, summon_count and projectile_count also get the
        // operator and value fields below.
        boolean keyed = Set.of("state", "action_succeeded", "action_failed", "skill_available",
            "summon_count", "projectile_count", "position_exists").contains(condition.type);
        if (keyed) y = field("condition_key", t("condition.key"), x, y, w, condition.key, 192,
            value -> condition.key = value);
        // phase uses a min–max range. The pass/fail types in the next set get no comparison. All
        // remaining types compare against a number with an operator.
        if ("phase".equals(condition.type)) {
            y = intField("condition_min_phase", t("condition.min_phase"), x, y, w, condition.minPhase,
                value -> condition.minPhase = value);
            y = intField("condition_max_phase", t("condition.max_phase"), x, y, w, condition.maxPhase,
                value -> condition.maxPhase = value);
        } else if (!Set.of("action_succeeded", "action_failed", "skill_available",
            "on_ground", "position_exists").contains(condition.type)) {
            // The current operator is captured so the cycle chooser starts from it.
            String current = condition.operator;
            addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("condition.operator") + ": " + t("condition.operator." + current),
                button -> chooseCycle(new String[] { "eq", "neq", "gt", "gte", "lt", "lte" },
                    current, "condition.operator.", id -> {
                        condition.operator = id;
                        rebuild();
                    }));
            y += 24;
            y = numberField("condition_value", t("condition.value"), x, y, w, condition.value,
                value -> condition.value = value);
        }
        // The negate toggle appears for every condition type.
        compactSwitch(l.inspector, y, t("condition.negate"), condition.negate, button -> {
            condition.negate = !condition.negate;
            rebuild();
        });
    }
    /**
     * Builds the hitbox list, preview controls, playback timeline and inspector, skipping each
     * panel whose layout flag marks it collapsed.
     */
    private void buildHitboxEditor(BattleworkEditorLayout l) {
        if (!l.listCollapsed) {
        label(l.list.x() + 10, l.list.y() + 9, t("hitboxes.title"), BattleworkEditorUi.secondary()); int listY = addSidebarActions(l.list, l.list.y() + 28, new SidebarAction(t("add"), b -> addHitbox()), new SidebarAction(t("delete"), b -> deleteHitbox()));
        // Rows are 22 pixels apart starting below the sidebar actions; the index is copied to a
        // final local so each handler selects its own row.
        for (int index = 0; index < document.hitboxes.size(); index++) { int selected = index; BattleworkDocument.Hitbox value = document.hitboxes.get(index); addListChoice(l.list.x() + 8, listY + index * 22, l.list.width() - 16, value.name, selectedHitbox == index, b -> selectHitbox(selected)); }
        }
        // With no hitboxes only the preview controls are added, and the method returns before any
        // hitbox is read.
        if (document.hitboxes.isEmpty()) { if (!l.sceneCollapsed) addHitboxPreviewControls(l); return; } BattleworkDocument.Hitbox hitbox = document.hitboxes.get(selectedHitbox);
        // Called whenever a hitbox exists, whichever panels are collapsed; its references feed the
        // timeline controls.
        List<BattleworkHitboxPatternPreview.Reference> references = ensureHitboxPlaybackContext(hitbox);
        if (!l.sceneCollapsed) addHitboxPreviewControls(l);
        if (!l.timelineCollapsed) {
            buildHitboxPlaybackControls(l, references);
        }
        // The inspector is built last, so collapsing it leaves the list, preview and timeline
        // intact.
        if (l.inspectorCollapsed) return;
        labelLimited(l.inspector.x() + 10, l.inspector.y() + 9, l.inspector.width() - 42,
            t("inspector.hitbox"), BattleworkEditorUi.secondary());
        int half = (l.inspector.width() - 28) / 2;
        addTab(l.inspector.x() + 12, l.inspector.y() + 30, half, t("animation.geometry"), !hitboxAnimationPage,
            b -> {
                hitboxAnimationPage = false;
                rebuild();
            });
        addTab(l.inspector.x() + 16 + half, l.inspector.y() + 30, half, t("animation.title"), hitboxAnimationPage,
            b -> {
                hitboxAnimationPage = true;
                rebuild();
            });
        // Content starts 60 pixels below the inspector's top, under the title at 9 and the tab row
        // at 30.
        BattleworkEditorLayout.Form form = l.inspectorForm(); int x = form.controlX(); int w = form.controlWidth(), y = l.inspector.y() + 60;
        if (hitboxAnimationPage) {
            buildHitboxAnimation(l, hitbox, x, y, w);
            return;
        }
        String[] pages = new String[] { "shape", "transform", "effect", "points" };
        // The page chooser stores the picked index into hitboxInspectorPage, which selects one of
        // the four builders below.
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24, t("page." + pages[hitboxInspectorPage]),
            b -> chooseKeys("workbench.properties", pages, "page.", value -> hitboxInspectorPage = value));
        y += 26;
        if (hitboxInspectorPage == 0) buildHitboxShape(l, hitbox, x, y, w);
        else if (hitboxInspectorPage == 1) buildHitboxTransform(l, hitbox, x, y, w);
        else if (hitboxInspectorPage == 2) buildHitboxEffect(l, hitbox, x, y, w);
        else buildHitboxPoints(l, hitbox, x, y, w);
    }
    /**
     * Lays out identity, shape, damage and the dimension fields that apply to the current shape.
     */
    private void buildHitboxShape(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        y = section(l, y, "hitbox_definition");
        y = field("hitbox_id", t("field.id"), x, y, w, h.id, 64, value -> h.id = value);
        y = field("hitbox_name", t("field.name"), x, y, w, h.name, 96, value -> h.name = value);
        BattleworkEditorLayout.Form shapeForm = l.inspectorForm();
        labelLimited(shapeForm.labelX(), y + 5, shapeForm.labelTextWidth(), t("field.hitbox_shape"), BattleworkEditorUi.primary());
        // Shape ids appear raw, with an empty label prefix; choosing one calls rebuild() so the
        // dimension fields match the new shape.
        addChoice(x, y, w, h.shape, b -> chooseCycle(SHAPES, h.shape, "", id -> { h.shape = id; rebuild(); }));
        y += 24;
        y = numberField("damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
        y = section(l, y + 2, "hitbox_dimensions");
        // sphere needs only a radius, cylinder a radius and height, capsule a thickness and
        // height, and sweep a radius (shown as reach) and thickness; any other shape gets height
        // only.
        if ("box".equals(h.shape)) {
            y = numberField("width", t("field.width"), x, y, w, h.width, value -> h.width = value);
            y = numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
            numberField("depth", t("field.depth"), x, y, w, h.depth, value -> h.depth = value);
        } else if ("sphere".equals(h.shape)) numberField("radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
        else if ("cylinder".equals(h.shape)) {
            y = numberField("radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
            numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
        } else if ("capsule".equals(h.shape)) {
            y = numberField("thickness", t("field.thickness"), x, y, w, h.thickness, value -> h.thickness = value);
            numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
        } else if ("sweep".equals(h.shape)) {
            y = numberField("radius", t("field.reach"), x, y, w, h.radius, value -> h.radius = value);
            numberField("thickness", t("field.thickness"), x, y, w, h.thickness, value -> h.thickness = value);
        } else numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
    }
    /**
     * Splits transform editing into sub-pages; sweep hitboxes get an extra page for the sweep arc.
     */
    private void buildHitboxTransform(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        boolean sweep = "sweep".equals(h.shape);
        String[] sections = sweep
            ? new String[] { "hitbox_position", "hitbox_rotation", "hitbox_sweep" }
            : new String[] { "hitbox_position", "hitbox_rotation" };
        // Worked example: section 2 left over from a sweep hitbox becomes 1 when a box hitbox is
        // shown.
        hitboxTransformSection = clamp(hitboxTransformSection, 0, sections.length - 1);
        y = subPageButtons(l, y, sections, hitboxTransformSection,
            value -> hitboxTransformSection = value);
        y = section(l, y, sections[hitboxTransformSection]);
        if (hitboxTransformSection == 0) {
            y = numberField("offset_x", t("field.offset_x"), x, y, w, h.offsetX, value -> h.offsetX = value);
            y = numberField("offset_y", t("field.offset_y"), x, y, w, h.offsetY, value -> h.offsetY = value);
            y = numberField("offset_z", t("field.offset_z"), x, y, w, h.offsetZ, value -> h.offsetZ = value);
            // The locked-target-only toggle sits on the position page and calls rebuild() after
            // flipping the flag.
            addSwitch(l.inspector.x() + 12, y, l.inspector.width() - 24, t("field.locked_only"), h.lockedTargetOnly, b -> { h.lockedTargetOnly = !h.lockedTargetOnly; rebuild(); });
        } else if (hitboxTransformSection == 1) {
            y = numberField("yaw", t("field.yaw"), x, y, w, h.yaw, value -> h.yaw = value);
            numberField("pitch", t("field.pitch"), x, y, w, h.pitch, value -> h.pitch = value);
        } else {
            // The sweep page sets the step count and the arc's start and end yaw and pitch.
            y = intField("sweep_steps", t("field.sweep_steps"), x, y, w, h.sweepSteps, value -> h.sweepSteps = value);
            y = numberField("arc_start_yaw", t("field.arc_start_yaw"), x, y, w, h.arcStartYaw, value -> h.arcStartYaw = value);
            y = numberField("arc_end_yaw", t("field.arc_end_yaw"), x, y, w, h.arcEndYaw, value -> h.arcEndYaw = value);
            y = numberField("arc_start_pitch", t("field.arc_start_pitch"), x, y, w, h.arcStartPitch, value -> h.arcStartPitch = value);
            numberField("arc_end_pitch", t("field.arc_end_pitch"), x, y, w, h.arcEndPitch, value -> h.arcEndPitch = value);
        }
    }

    /*
     * Builds and draws the editing UI for a BattleworkDocument: hitbox effect and polygon-point
     * fields, a scene preview with an animation clip list and play/stop transport, a list of hitbox
     * usages, and a paged manager inspector with a phase list. Each widget is created with a lambda
     * that writes straight into a document object or a selection field and usually calls rebuild(),
     * which regenerates the widgets from the current state. Selection indices are clamped again on
     * every build, because edits can shrink the lists they point into. One playback object drives both
     * the scene animation preview and the hitbox usage preview.
     */

    private void buildHitboxEffect(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        // Each field helper returns the y for the next row, so the calls must stay chained in this
        // order.
        y = field("effect_id", t("field.effect_id"), x, y, w, h.effectId, 160, v -> h.effectId = v);
        y = intField("effect_amp", t("field.effect_amplifier"), x, y, w, h.effectAmplifier, v -> h.effectAmplifier = v);
        y = intField("effect_duration", t("field.effect_duration"), x, y, w, h.effectDurationTicks, v -> h.effectDurationTicks = v);
        // The switch ignores its button argument and flips the flag itself, then rebuilds so the
        // switch shows the new value; only this first switch advances y, because nothing follows
        // the second.
        addSwitch(l.inspector.x() + 10, y, l.inspector.width() - 20, t("field.show_particles"),
                h.effectShowParticles, b -> {
                    h.effectShowParticles = !h.effectShowParticles; rebuild();
                }); y += 24;
        addSwitch(l.inspector.x() + 10, y, l.inspector.width() - 20, t("field.ambient"),
                h.effectAmbient, b -> {
                    h.effectAmbient = !h.effectAmbient; rebuild();
                });
    }

    private void buildHitboxPoints(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        // The literal goes first in equals, so a null shape is treated as non-polygon and only
        // shows the hint.
        if (!"polygon".equals(h.shape)) {
            y = section(l, y, "hitbox_points");
            labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("point.polygon_only"), BattleworkEditorUi.secondary());
            return;
        }
        y = section(l, y, "hitbox_points");
        // Splits the inspector width, less 12 px margins on each side and a 4 px gap, into two
        // buttons; e.g. width 200 gives 86 px buttons, the second at x + 102.
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x() + 12, y, half, t("point.add"), b -> {
            // A new point is appended and selected at once, so the navigation row lands on it
            // after the rebuild.
            h.points.add(new BattleworkDocument.Point()); selectedPoint = h.points.size() - 1; rebuild();
        });
        addButton(l.inspector.x() + 16 + half, y, half, t("point.delete"), b -> {
            // Clamping keeps a stale selection from indexing past the end; the selection then
            // returns to the first point.
            if (!h.points.isEmpty()) h.points.remove(clamp(selectedPoint, 0, h.points.size() - 1));
            selectedPoint = 0; rebuild();
        }); y += 24;
        if (h.points.isEmpty()) {
            label(l.inspector.x() + 12, y + 8, t("point.empty"), BattleworkEditorUi.secondary());
            return;
        }
        // The list may have shrunk since the last build, so the index is clamped before get().
        selectedPoint = clamp(selectedPoint, 0, h.points.size() - 1);
        BattleworkDocument.Point point = h.points.get(selectedPoint);
        // The label shows a 1-based position; both arrows clamp, so they stop at the ends instead
        // of wrapping.
        y = navigationRow(l, y, t("point.index", selectedPoint + 1, h.points.size()), b -> {
            selectedPoint = clamp(selectedPoint - 1, 0, h.points.size() - 1); rebuild();
        }, b -> {
            selectedPoint = clamp(selectedPoint + 1, 0, h.points.size() - 1); rebuild();
        });
        y = numberField("point_x", t("field.point_x"), x, y, w, point.x, v -> point.x = v);
        y = numberField("point_y", t("field.point_y"), x, y, w, point.y, v -> point.y = v);
        numberField("point_z", t("field.point_z"), x, y, w, point.z, v -> point.z = v);
    }

    private BattleworkSceneLayout sceneLayout(BattleworkEditorLayout.Rect canvas) {
        // The source label's wrapped height plus 4 px is passed in, so build and render get the
        // same geometry for the same label.
        return new BattleworkSceneLayout(canvas, panels.clipWidth, panels.clipsCollapsed, width ->
                EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(sceneSourceLabel()), width) + 4);
    }

    private String sceneSourceLabel() {
        return t("animation.source." + BattleworkAnimationCatalog.sourceProvider(previewEntity()));
    }

    private BattleworkChoicePicker sceneCatalog() {
        LivingEntity actor = previewEntity();
        String provider = BattleworkAnimationCatalog.sourceProvider(actor);
        // Builds a cache key from the actor id (-1 with no actor), provider and source
        // description; any change drops the old picker, along with its query and scroll.
        String key = (actor == null ? -1 : actor.getId()) + ":" + provider + ":"
                + BattleworkAnimationCatalog.sourceDescription(actor);
        if (sceneClips == null || !key.equals(sceneSourceKey)) {
            sceneSourceKey = key;
            // The clip list is a supplier that re-reads the preview entity each time, but the
            // provider is captured when the picker is made; the key check above is what keeps that
            // provider current.
            sceneClips = new BattleworkChoicePicker(t("animation.clips"),
                    () -> BattleworkAnimationCatalog.available(previewEntity(), provider).stream()
                            .map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(),
                    this::selectSceneClip);
        }
        return sceneClips;
    }

    private BattleworkDocument.Animation sceneAnimation() {
        BattleworkDocument.Pattern pattern = timelinePattern();
        // With a timeline pattern the clip is bound to the selected stage's animation; otherwise
        // it goes to the standalone one.
        return pattern == null ? standaloneAnimation : stageAt(pattern, selectedStage).animation;
    }

    private void selectSceneClip(String clip) {
        // Playback is stopped before the new clip is bound, so a running preview does not keep
        // playing the old clip.
        stopScenePlayback();
        BattleworkAnimationCatalog.bind(sceneAnimation(),
                BattleworkAnimationCatalog.sourceProvider(previewEntity()), clip);
        rebuild();
    }

    private void stopScenePlayback() {
        BattleworkDocument.Pattern pattern = timelinePattern();
        // 200 ticks is the same length used for standalone playback. Seeking to the current
        // position before stopping leaves the playhead where it was.
        int duration = pattern == null ? STANDALONE_PREVIEW_TICKS : pattern.totalTicks();
        hitboxPatternPlayback.seek(hitboxPatternPlayback.current(duration), duration);
        stopHitboxAnimation();
    }

    private void playSceneAnimation() {
        stopScenePlayback();
        LivingEntity actor = previewEntity();
        BattleworkDocument.Animation animation = sceneAnimation();
        BattleworkPreviewAnimationController.PreviewSpec spec =
                BattleworkPreviewAnimationController.resolve(actor, animation);
        BattleworkDocument.Pattern pattern = timelinePattern();
        // Only standalone playback needs a playable spec and an available provider up front; with
        // a pattern, the stage offset is played without this check.
        if (pattern == null && (!spec.playable()
                || !BattleworkAnimationCatalog.providerAvailable(spec.provider()))) {
            status = "!" + t("animation.select_before_play");
            return;
        }
        if (pattern == null) {
            // play reports whether it started; on failure the playhead is not restarted and a
            // warning status is shown.
            standalonePlaying = BattleworkPreviewAnimationController.play(actor, spec, STANDALONE_PREVIEW_TICKS);
            if (!standalonePlaying) {
                status = "!" + t("workbench.animation_unavailable");
                return;
            }
            hitboxPatternPlayback.restart(STANDALONE_PREVIEW_TICKS, true);
        } else {
            // Offset of the selected stage within the pattern: windup starts at 0, action at
            // windup.ticks, recovery at windup.ticks + action.ticks; e.g. windup 10 and action 6
            // put recovery at tick 16.
            int offset = selectedStage == 0 ? 0 : pattern.windup.ticks
                    + (selectedStage == 2 ? pattern.action.ticks : 0);
            hitboxPatternPlayback.seek(offset, pattern.totalTicks());
            hitboxPatternPlayback.playOrPause(pattern.totalTicks());
        }
        // A successful start clears any earlier warning.
        status = "";
        rebuild();
    }

    private void addHitboxPreviewControls(BattleworkEditorLayout l) {
        int y = l.canvas.y() + 28, x = l.canvas.x() + 8;
        addButton(x, y, 42, t("view.front"), b -> setHitboxView(180F, -8F));
        addButton(x + 46, y, 42, t("view.iso"), b -> setHitboxView(214F, -18F));
        addButton(x + 92, y, 42, t("view.side"), b -> setHitboxView(270F, -8F));
        // Zoom moves in 0.15 steps within 0.45 to 2.4; unlike the view presets, these buttons do
        // not call rebuild().
        addButton(x + 138, y, 28, "-", b -> hitboxPreviewZoom = clamp(hitboxPreviewZoom - 0.15, 0.45, 2.4));
        addButton(x + 170, y, 28, "+", b -> hitboxPreviewZoom = clamp(hitboxPreviewZoom + 0.15, 0.45, 2.4));
        // The stage chooser appears only when a timeline pattern exists; picking a stage stops
        // playback and clears the event selection.
        if (timelinePattern() != null) {
            addChoice(x + 204, y, l.canvas.width() - 220, BattleworkTrackRenderer.stageName(selectedStage),
                    b -> chooseKeys("animation.target_stage",
                            new String[]{"windup", "action", "recovery"}, "stage.", index -> {
                                stopScenePlayback(); selectedStage = index; selectedEvent = -1; }));
        }
        BattleworkSceneLayout scene = sceneLayout(l.canvas);
        addPanelArrow(scene.clips.right() - 22, scene.clips.y(), 20,
                panels.clipsCollapsed ? "<" : ">", b -> {
                    panels.clipsCollapsed = !panels.clipsCollapsed; panelLayoutChanged();
                });
        if (!panels.clipsCollapsed) {
            BattleworkChoicePicker catalog = sceneCatalog();
            // Every search edit resets scroll to 0, so the filtered list is shown from its first
            // match.
            addField("scene_animation_search", scene.clips.x(), scene.searchY,
                    scene.clips.width() - 28, catalog.query, 160, value -> {
                        sceneCatalog().query = value; sceneCatalog().scroll = 0; });
            addStyled(scene.clips.right() - 24, scene.searchY, 24, t("load.refresh"),
                    ButtonVisual.TOPBAR, false, DrmUiSkinRenderer.ToolbarIcon.RESET, b -> {
                        // The catalog is reloaded for the current entity before the picker
                        // re-reads its choices.
                        BattleworkAnimationCatalog.reload(previewEntity());
                        sceneCatalog().refresh(); });
        }
        int width = 48;
        addButton(scene.model.x(), scene.transportY,
                width, t("animation.play"), b -> playSceneAnimation());
        addButton(scene.model.x() + width + 4, scene.transportY, 48,
                t("animation.stop"), b -> { stopScenePlayback(); rebuild(); });
    }

    private void renderSceneClips(GuiGraphicsExtractor g, BattleworkEditorLayout.Rect canvas, int mx, int my) {
        // A collapsed clip panel draws nothing, not even the count or source label.
        if (panels.clipsCollapsed) return;
        BattleworkSceneLayout scene = sceneLayout(canvas);
        BattleworkChoicePicker catalog = sceneCatalog();
        List<BattleworkChoicePicker.Choice> choices = catalog.filtered();
        int visible = scene.visibleRows();
        // Scroll is clamped to 0 to count minus visible; e.g. 30 matches with 8 visible rows
        // allows 0 to 22, and fewer matches than rows forces 0.
        catalog.scroll = clamp(catalog.scroll, 0, Math.max(0, choices.size() - visible));
        // The count shows all clips, not just those matching the query.
        BattleworkEditorUi.text(g, font, t("animation.clip_count",
                Integer.valueOf(catalog.choices.size())), scene.clips.x(),
                scene.clips.y() + 2, scene.clips.width() - 24, 18, BattleworkEditorUi.primary(), false);
        BattleworkEditorUi.text(g, font, sceneSourceLabel(), scene.clips.x(), scene.clips.y() + 24,
                scene.clips.width(), scene.sourceHeight, BattleworkEditorUi.secondary(), false);
        if (visible == 0) return;
        String selected = sceneAnimation().id;
        for (int row = 0; row < visible && catalog.scroll + row < choices.size(); row++) {
            BattleworkChoicePicker.Choice choice = choices.get(catalog.scroll + row);
            int y = scene.rows.y() + row * 24;
            boolean hover = inside(mx, my, scene.rows.x(), y, scene.rows.width() - 8, 22);
            // A row is highlighted when its id equals the clip bound to the current scene
            // animation.
            boolean active = choice.id().equals(selected);
            // When the skin renderer does not draw the card, a plain fill is used, with colours
            // for active, hovered and idle rows.
            if (!DrmUiSkinRenderer.drawClientListCard(g, scene.rows.x(), y, scene.rows.width() - 8,
                    22, active, hover)) {
                g.fill(scene.rows.x(), y, scene.rows.right() - 8, y + 22,
                        active ? 0xFF294664 : hover ? 0xFF344759 : 0xFF171E27);
            }
            BattleworkEditorUi.singleLineText(g, font, choice.label(), scene.rows.x() + 4,
                    y + 1, scene.rows.width() - 16, 20, BattleworkEditorUi.primary(), false);
        }
        if (choices.isEmpty()) {
            // A blank query shows the source-specific empty hint; a non-blank query shows the
            // no-matches text.
            BattleworkEditorUi.text(g, font, t(catalog.query.isBlank()
                            ? BattleworkAnimationCatalog.emptyHint(previewEntity()) : "animation.no_matches"),
                    scene.rows.x() + 3, scene.rows.y() + 2, scene.rows.width() - 6,
                    Math.min(42, scene.rows.height() - 4), BattleworkEditorUi.secondary(), false);
        }
        if (choices.size() > visible) {
            // Thumb height is proportional to the visible share, at least 12 px; e.g. a 192 px
            // track, 8 visible and 32 matches gives 48 px, and scroll 12 puts it (192 - 48) * 12 /
            // 24 = 72 px down.
            int thumb = Math.max(12, scene.rows.height() * visible / choices.size());
            int top = scene.rows.y() + (scene.rows.height() - thumb) * catalog.scroll / (choices.size() - visible);
            g.fill(scene.rows.right() - 5, scene.rows.y(), scene.rows.right() - 1, scene.rows.bottom(), 0x88344252);
            g.fill(scene.rows.right() - 5, top, scene.rows.right() - 1, top + thumb, 0xFF92A8BC);
        }
    }

    /**
     * Inverse of the thumb placement in renderSceneClips: centres the thumb on the pointer and
     * maps the position back to a scroll offset.
     */
    private void dragSceneScrollbar(double y) {
        BattleworkSceneLayout scene = sceneLayout(layout().canvas);
        BattleworkChoicePicker catalog = sceneCatalog();
        int count = catalog.filtered().size();
        int visible = scene.visibleRows();
        int thumb = Math.max(12, scene.rows.height() * visible / Math.max(1, count));
        // The Math.max(1, ...) guards cover no matches and a thumb that fills the track; e.g. a
        // 192 px track, 48 px thumb and 32 matches with 8 visible maps a pointer 96 px down to (96
        // - 24) / 144 * 24 = 12.
        catalog.scroll = clamp((int) Math.round((y - scene.rows.y() - thumb / 2.0)
                / Math.max(1, scene.rows.height() - thumb) * Math.max(0, count - visible)), 0, Math.max(0, count - visible));
    }

    private void buildHitboxPlaybackControls(BattleworkEditorLayout l,
                                             List<BattleworkHitboxPatternPreview.Reference> references) {
        // With no usages nothing is added to the timeline area.
        if (references.isEmpty()) return;
        selectedHitboxReference = clamp(selectedHitboxReference, 0, references.size() - 1);
        BattleworkHitboxPatternPreview.Reference reference = references.get(selectedHitboxReference);
        // Building the controls also moves selectedPattern to the referenced pattern, so the
        // selection follows the chosen usage.
        selectedPattern = reference.patternIndex();
        int x = l.timeline.x() + 8, y = l.timeline.y() + 28;
        addButton(x, y, Math.max(90, l.timeline.width() - 114),
                t("workbench.usage_button", reference.pattern().name), b -> {
                    // Each choice id is the usage's list index as a string, parsed back when a
                    // choice is picked.
                    openPicker(t("workbench.usages"), IntStream.range(0, references.size()).mapToObj(i -> {
                        BattleworkHitboxPatternPreview.Reference r = references.get(i);
                        return new BattleworkChoicePicker.Choice(Integer.toString(i), t("workbench.usage_row",
                                r.pattern().name, BattleworkTrackRenderer.stageName(r.stageIndex()),
                                Integer.valueOf(r.primaryTick()), r.event().id));
                    }).toList(), id -> {
                        // The lambda indexes the references list captured at build time.
                        selectedHitboxReference = Integer.parseInt(id);
                        BattleworkHitboxPatternPreview.Reference r = references.get(selectedHitboxReference);
                        selectHitboxReference(r);
                        revealTrack();
                    });
                    picker.context = () -> t("workbench.usage_hint");
                });
        // Jumps from the usage preview into detailed editing of that pattern: copies every index
        // from the reference, rewinds the playhead and opens inspector page 3 on tab 0.
        addButton(l.timeline.right() - 100, y, 92, t("workbench.open_pattern"), b -> {
            selectedPattern = reference.patternIndex();
            selectedStage = reference.stageIndex();
            selectedEvent = reference.eventIndex();
            selectedAction = reference.actionIndex();
            stopHitboxAnimation();
            hitboxPatternPlayback.seek(0.0, reference.totalTicks());
            simpleEditing = false;
            patternInspectorPage = 3;
            patternHitboxInspector = false;
            tab = 0;
            revealTrack();
            rebuild();
        });
    }

    /**
     * Every preset resets zoom to 1.0, as well as setting the angles.
     */
    private void setHitboxView(float yaw, float pitch) {
        hitboxPreviewYaw = yaw; hitboxPreviewPitch = pitch; hitboxPreviewZoom = 1.0; rebuild();
    }

    private void buildManagerEditor(BattleworkEditorLayout l) {
        // The phase list and its add/delete actions are built only while the list panel is
        // expanded.
        if (!l.listCollapsed) {
            label(l.list.x() + 10, l.list.y() + 9, t("phases.title"), BattleworkEditorUi.secondary());
            int listY = addSidebarActions(l.list, l.list.y() + 28,
                    new SidebarAction(t("add"), b -> addPhase()),
                    new SidebarAction(t("delete"), b -> deletePhase()));
            for (int index = 0; index < document.phases.size(); index++) {
                // Copied into a final local because the lambda cannot capture the changing loop
                // counter.
                int selected = index;
                BattleworkDocument.Phase value = document.phases.get(index);
                // Rows are 22 px apart, starting below the sidebar actions at the y that
                // addSidebarActions returned.
                addListChoice(l.list.x() + 8, listY + index * 22,
                        l.list.width() - 16, t("phase.list_entry", value.index, value.name), selectedPhase == index, b ->
                        { selectedPhase = selected; rebuild(); });
            }
        }
        label(l.inspector.x() + 10, l.inspector.y() + 9, t("inspector.manager"), BattleworkEditorUi.secondary());
        // The page index is a position in this array; any value from 7 up falls through to the hit
        // regions page.
        String[] pages = {"manager", "combat", "parry", "phase", "death", "bgm", "arena", "hit_regions"};
        pageButtons(l, pages, managerInspectorPage, value -> managerInspectorPage = value);
        BattleworkEditorLayout.ManagerColumns columns = l.managerColumns();
        if (managerInspectorPage == 0) buildManagerPage(columns);
        else if (managerInspectorPage == 1) buildCombatPage(columns);
        else if (managerInspectorPage == 2) buildParryPage(columns);
        else if (managerInspectorPage == 3) buildPhasePage(columns);
        else if (managerInspectorPage == 4) buildDeathPage(columns);
        else if (managerInspectorPage == 5) buildBgmPage(columns);
        else if (managerInspectorPage == 6) buildArenaPage(columns);
        else buildHitRegionsPage(columns);
    }

    private void buildManagerPage(BattleworkEditorLayout.ManagerColumns columns) {
        BattleworkDocument.PatternManager m = document.manager;
        // activateForm is called before each column's fields, and each column section returns the
        // first row's y.
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "manager_selection");
        y = intField("global_cd", t("field.global_cooldown"), left.controlX(), y, left.controlWidth(),
                m.globalCooldownTicks, v -> m.globalCooldownTicks = v);
        y = intField("max_combo", t("field.max_combo"), left.controlX(), y, left.controlWidth(),
                m.maxCombo, v -> m.maxCombo = v);
        y = numberField("selection_floor", t("field.selection_floor"), left.controlX(), y, left.controlWidth(),
                m.selectionFloor, v -> m.selectionFloor = v);
        y = numberField("random_factor", t("field.random_factor"), left.controlX(), y, left.controlWidth(),
                m.randomFactor, v -> m.randomFactor = v);
        // The 4 px added before the next section separates the groups within a column.
        y = columnSection(columns.left(), y + 4, "manager_repetition");
        y = numberField("same_pattern", t("field.same_pattern_penalty"), left.controlX(), y, left.controlWidth(),
                m.samePatternPenalty, v -> m.samePatternPenalty = v);
        y = numberField("recent_penalty", t("field.recent_penalty"), left.controlX(), y, left.controlWidth(),
                m.recentPatternPenalty, v -> m.recentPatternPenalty = v);
        numberField("role_penalty", t("field.role_penalty"), left.controlX(), y, left.controlWidth(),
                m.sameRolePenalty, v -> m.sameRolePenalty = v);

        // The right column starts again from its own top y rather than continuing the left
        // column's y.
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "manager_mobility");
        y = intField("mobility_urgency", t("field.mobility_urgency"), right.controlX(), y, right.controlWidth(),
                m.mobilityUrgencyTicks, v -> m.mobilityUrgencyTicks = v);
        y = numberField("mobility_bonus", t("field.mobility_bonus"), right.controlX(), y, right.controlWidth(),
                m.mobilityBonus, v -> m.mobilityBonus = v);
        y = intField("stationary_streak", t("field.max_stationary"), right.controlX(), y, right.controlWidth(),
                m.maxStationaryStreak, v -> m.maxStationaryStreak = v);
        y = numberField("stationary_penalty", t("field.stationary_penalty"), right.controlX(), y, right.controlWidth(),
                m.stationaryChainPenalty, v -> m.stationaryChainPenalty = v);
        y = columnSection(columns.right(), y + 4, "manager_recovery");
        y = intField("recovery_min", t("field.recovery_min"), right.controlX(), y, right.controlWidth(),
                m.recoveryMin, v -> m.recoveryMin = v);
        intField("recovery_max", t("field.recovery_max"), right.controlX(), y, right.controlWidth(),
                m.recoveryMax, v -> m.recoveryMax = v);
    }

    /*
     * Builds the editing pages of a battle editor screen that change a BattleworkDocument in place:
     * combat targeting and engagement, hit regions, mob BGM, parry, the selected phase, and the death
     * sequence. Each build method lays out rows from top to bottom by passing a running y through
     * layout helpers, each of which returns the y of the next row. Edits are written straight into the
     * document through callbacks. Toggles, list changes and pickers call rebuild() after they change
     * state. Selection indices for phases, death events and hit regions are kept in fields, and the
     * hit-region and death-event indices are clamped before use because their lists can shrink between
     * builds.
     */

    /**
     * Left column edits targeting and right column edits engagement timing; switch handlers flip
     * their boolean and rebuild, while number fields only store the new value.
     */
    private void buildCombatPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.CombatRules c = document.combat;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        
        // Starts at the section header; every following helper returns the y where the next row
        // goes.
        int y = columnSection(columns.left(), columns.left().y(), "combat_targeting");
        y = compactSwitch(columns.left(), y, t("field.scan_no_target"), c.targeting.scanWhenNoTarget, b -> {
            c.targeting.scanWhenNoTarget = !c.targeting.scanWhenNoTarget;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.require_los"), c.targeting.requireLineOfSight, b -> {
            c.targeting.requireLineOfSight = !c.targeting.requireLineOfSight;
            rebuild();
        });
        y = numberField("scan_range", t("field.scan_range"), left.controlX(), y, left.controlWidth(), c.targeting.scanRange,
                value -> c.targeting.scanRange = value);
        y = numberField("fov", t("field.fov"), left.controlX(), y, left.controlWidth(), c.targeting.fovDegrees,
                value -> c.targeting.fovDegrees = value);
        y = compactSwitch(columns.left(), y, t("field.chase_target"), c.targeting.chaseTarget, b -> {
            c.targeting.chaseTarget = !c.targeting.chaseTarget;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.face_idle_target"), c.targeting.faceTarget, b -> {
            c.targeting.faceTarget = !c.targeting.faceTarget;
            rebuild();
        });
        y = numberField("chase_speed", t("field.chase_speed"), left.controlX(), y, left.controlWidth(), c.targeting.chaseSpeed,
                value -> c.targeting.chaseSpeed = value);
        // Return value is dropped because nothing else follows in the left column.
        numberField("preferred_distance", t("field.preferred_distance"), left.controlX(), y, left.controlWidth(),
                c.targeting.preferredDistance, value -> c.targeting.preferredDistance = value);
        
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        // Right column starts again from the top of its own rectangle rather than continuing the
        // left column's y.
        y = columnSection(columns.right(), columns.right().y(), "combat_engagement");
        y = compactSwitch(columns.right(), y, t("field.suppress_native"), c.suppressNativeAttacks, b -> {
            c.suppressNativeAttacks = !c.suppressNativeAttacks;
            rebuild();
        });
        y = intField("engage_min", t("field.engage_min"), right.controlX(), y, right.controlWidth(), c.engageDelayMin,
                value -> c.engageDelayMin = value);
        y = intField("engage_max", t("field.engage_max"), right.controlX(), y, right.controlWidth(), c.engageDelayMax,
                value -> c.engageDelayMax = value);
        y = intField("combat_reset", t("field.combat_reset"), right.controlX(), y, right.controlWidth(),
                c.combatResetDelayTicks, value -> c.combatResetDelayTicks = value);
        intField("retry_delay", t("field.retry_delay"), right.controlX(), y, right.controlWidth(), c.retryDelayTicks,
                value -> c.retryDelayTicks = value);
    }

    /**
     * Always shows the detection mode choice; the region list, the selected region's fields and
     * its response settings appear only when advanced detection is on.
     */
    private void buildHitRegionsPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.CombatRules combat = document.combat;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "hit_regions");
        labelLimited(left.labelX(), y + 6, left.labelTextWidth(), t("hit_region.mode"), BattleworkEditorUi.primary());
        // The label key is the prefix plus the current id, for example "hit_region.mode.advanced",
        // and chooseCycle moves between the two ids shown here.
        addChoice(left.controlX(), y, left.controlWidth(), t("hit_region.mode." + combat.hitDetectionType), b ->
                chooseCycle(new String[] { "disabled", "advanced" }, combat.hitDetectionType, "hit_region.mode.", id -> {
                    combat.hitDetectionType = id;
                    rebuild();
                }));
        // When combat.advancedHitDetection() is false, the page stops after the mode row.
        if (!combat.advancedHitDetection()) return;
        y += left.rowHeight();
        // Add is offered only while there are fewer than 16 regions; once there are 16, the row
        // holds Delete alone.
        if (combat.hitRegions.size() < 16)
        {
            y = addSidebarActions(columns.left(), y, new SidebarAction(t("add"), b -> {
                BattleworkDocument.HitRegion newRegion = new BattleworkDocument.HitRegion();
                java.util.Set<String> ids = new java.util.HashSet<>();
                combat.hitRegions.forEach(region -> ids.add(region.id));
                // Pick the first free "part_N" id
                int number = 1;
                while (ids.contains("part_" + number)) number++;
                // With existing ids part_1 and part_3, the loop skips 1, stops at 2 and names the
                // new region part_2.
                newRegion.id = "part_" + number;
                // Size read before the add equals the new region's index, so the new region
                // becomes the selection.
                selectedHitRegion = combat.hitRegions.size();
                combat.hitRegions.add(newRegion);
                rebuild();
            }), new SidebarAction(t("delete"), b -> deleteHitRegion()));
        }
        else y = addSidebarActions(columns.left(), y, new SidebarAction(t("delete"), b -> deleteHitRegion()));
        // With no regions, the page ends after the action row, so the clamp below never sees size
        // 0.
        if (combat.hitRegions.isEmpty()) return;
        // Keeps the selection valid after deletions; for example, with 2 regions left and
        // selection 2, it becomes 1.
        selectedHitRegion = Math.max(0, Math.min(selectedHitRegion, combat.hitRegions.size() - 1));
        BattleworkDocument.HitRegion region = combat.hitRegions.get(selectedHitRegion);
        // Region selector: choice ids are list indices as strings, which the callback parses back
        // into selectedHitRegion.
        addChoice(left.labelX(), y, columns.left().width() - 8, region.id, b -> {
            java.util.ArrayList<BattleworkChoicePicker.Choice> options = new java.util.ArrayList<>();
            for (int i = 0; i < combat.hitRegions.size(); i++)
            {
                options.add(new BattleworkChoicePicker.Choice(Integer.toString(i), combat.hitRegions.get(i).id));
            }
            openDropdownPicker(t("hit_region.select"), options,
                    Integer.toString(selectedHitRegion), id -> selectedHitRegion = Integer.parseInt(id));
        });
        y += left.rowHeight();
        // A rename is silently dropped unless it is one or more lowercase letters, digits,
        // underscores or hyphens and no other region already uses it, so an empty id is never
        // accepted.
        y = field("region_id", t("hit_region.id"), left.controlX(), y, left.controlWidth(), region.id, 48,
                value -> {
                    // Old id is captured before the assignment so patterns triggered by it can be
                    // moved to the new name.
                    String old = region.id;
                    if (!value.matches("[a-z0-9_-]+")) return;
                    // Compares by identity so the region being renamed does not count as a
                    // duplicate of itself.
                    if (combat.hitRegions.stream().anyMatch(other -> other != region && other.id.equals(value))) return;
                    region.id = value;
                    // Keep pattern triggers pointing at the renamed region
                    document.patterns.stream().filter(pattern -> pattern.trigger.hitRegion.equals(old))
                            .forEach(pattern -> pattern.trigger.hitRegion = value);
                });
        y = numberField("region_x", t("hit_region.x"), left.controlX(), y, left.controlWidth(), region.x,
                value -> region.x = value);
        y = numberField("region_y", t("hit_region.y"), left.controlX(), y, left.controlWidth(), region.y,
                value -> region.y = value);
        y = numberField("region_z", t("hit_region.z"), left.controlX(), y, left.controlWidth(), region.z,
                value -> region.z = value);
        // Replacement settings continue the left column under the position fields, with 4 extra
        // pixels of spacing.
        y = columnSection(columns.left(), y + 4, "hit_region_replacement");
        y = field("region_replacement_model", t("hit_region.replacement_model"), left.controlX(), y,
                left.controlWidth(), region.replacementModel, 512, value -> region.replacementModel = value);
        field("region_replacement_animation", t("hit_region.replacement_animation"), left.controlX(), y,
                left.controlWidth(), region.replacementAnimation, 512, value -> region.replacementAnimation = value);
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        // Right column holds the region's size, bone, break threshold and the animations played on
        // hit and on break.
        y = columnSection(columns.right(), columns.right().y(), "hit_region_response");
        y = numberField("region_width", t("hit_region.width"), right.controlX(), y, right.controlWidth(), region.width,
                value -> region.width = value);
        y = numberField("region_height", t("hit_region.height"), right.controlX(), y, right.controlWidth(),
                region.height, value -> region.height = value);
        y = numberField("region_depth", t("hit_region.depth"), right.controlX(), y, right.controlWidth(), region.depth,
                value -> region.depth = value);
        y = field("region_bone", t("hit_region.bone"), right.controlX(), y, right.controlWidth(), region.bone, 96,
                value -> region.bone = value);
        y = numberField("region_break_damage", t("hit_region.break_damage"), right.controlX(), y,
                right.controlWidth(), region.breakDamage, value -> region.breakDamage = value);
        y = field("region_hit_animation", t("hit_region.hit_animation"), right.controlX(), y,
                right.controlWidth(), region.hitAnimation, 160, value -> region.hitAnimation = value);
        y = field("region_break_animation", t("hit_region.break_animation"), right.controlX(), y,
                right.controlWidth(), region.breakAnimation, 160, value -> region.breakAnimation = value);
        timeField("region_animation_time", t("hit_region.animation_time"), right.controlX(), y, right.controlWidth(),
                region.animationTicks, value -> region.animationTicks = value);
    }

    /**
     * Removes the selected hit region and clears any pattern trigger that named it; an
     * out-of-range selection does nothing and skips the rebuild.
     */
    private void deleteHitRegion()
    {
        java.util.List<BattleworkDocument.HitRegion> regions = document.combat.hitRegions;
        if (selectedHitRegion < 0 || selectedHitRegion >= regions.size()) return;
        // The index is left unchanged, and the next page build clamps it; deleting index 2 of 3
        // leaves 2, which becomes 1.
        String removed = regions.remove(selectedHitRegion).id;
        // Clear pattern triggers that referenced the removed region
        document.patterns.stream().filter(pattern -> pattern.trigger.hitRegion.equals(removed))
                .forEach(pattern -> pattern.trigger.hitRegion = "");
        rebuild();
    }

    /**
     * Lays out one form across both columns so the sound id row has room for its three buttons.
     */
    private void buildBgmPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkBgm.Config bgm = document.combat.bgm;
        // Bounds run from the left column's x to the right column's right edge, using the left
        // column's height.
        BattleworkEditorLayout.Rect bounds = new BattleworkEditorLayout.Rect(columns.left().x(), columns.left().y(),
                columns.right().right() - columns.left().x(), columns.left().height());
        BattleworkEditorLayout.Form form = activateForm(bounds);
        int y = columnSection(bounds, bounds.y(), "mob_bgm");
        y = compactSwitch(bounds, y, t("bgm.enabled"), bgm.enabled, b -> {
            bgm.enabled = !bgm.enabled;
            rebuild();
        });
        // 164 reserves the 8-pixel gap plus buttons at x (60 wide), x+64 and x+112 (44 wide each),
        // which end 156 pixels after x; the field is never wider than 240.
        int soundWidth = Math.min(240, bounds.right() - form.controlX() - 164);
        field("bgm_sound", t("fx.sound_id"), form.controlX(), y, soundWidth, bgm.soundId, 160, value -> bgm.soundId = value);
        int x = form.controlX() + soundWidth + 8;
        // Opens a sound picker fed by BattleworkSoundCatalog::choices with mod filtering on and
        // entries grouped by mod name; the choice is written to bgm.soundId.
        addButton(x, y, 60, t("sound.select"), b -> {
            picker = new BattleworkChoicePicker(t("fx.sound_choose"), BattleworkSoundCatalog::choices,
                    id -> bgm.soundId = id);
            picker.modFilter = true;
            picker.groupName = BattleworkSoundCatalog::modName;
            rebuild();
        });
        // Previews with the stored volume and pitch, so edits to those fields are heard on the
        // next press.
        addButton(x + 64, y, 44, t("fx.play"), b -> soundPreview.play(bgm.soundId, bgm.volume, bgm.pitch));
        addButton(x + 112, y, 44, t("fx.stop"), b -> soundPreview.stop());
        // These rows sit at fixed offsets below the sound row; volume is clamped to 0–1, so an
        // entry of 1.5 is stored as 1.0.
        numberField("bgm_volume", t("fx.volume"), form.controlX(), y + 24, form.controlWidth(), bgm.volume,
                value -> bgm.volume = Math.max(0.0D, Math.min(1.0D, value)));
        // Pitch is clamped to 0.5–2.0, so an entry of 0.2 is stored as 0.5.
        numberField("bgm_pitch", t("fx.pitch"), form.controlX(), y + 46, form.controlWidth(), bgm.pitch,
                value -> bgm.pitch = Math.max(0.5D, Math.min(2.0D, value)));
    }

    /**
     * Left column edits which parry modes are on and the input window; right column edits stagger,
     * riposte and posture.
     */
    private void buildParryPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.Parry p = document.combat.parry;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "parry_modes");
        y = compactSwitch(columns.left(), y, t("field.magic_parry"), p.magicProjectileDeflect, b -> {
            p.magicProjectileDeflect = !p.magicProjectileDeflect;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.melee_parry"), p.betterCombatMelee, b -> {
            p.betterCombatMelee = !p.betterCombatMelee;
            rebuild();
        });
        // Section headers after the first add 4 pixels of spacing to the running y.
        y = columnSection(columns.left(), y + 4, "parry_window");
        y = intField("parry_window", t("field.parry_window"), left.controlX(), y, left.controlWidth(),
                p.inputWindowTicks, value -> p.inputWindowTicks = value);
        y = intField("parry_cooldown", t("field.cooldown"), left.controlX(), y, left.controlWidth(), p.cooldownTicks,
                value -> p.cooldownTicks = value);
        y = numberField("front_angle", t("field.front_angle"), left.controlX(), y, left.controlWidth(),
                p.frontAngleDegrees, value -> p.frontAngleDegrees = value);
        numberField("parry_distance", t("field.max_range"), left.controlX(), y, left.controlWidth(),
                p.maxDistance, value -> p.maxDistance = value);
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "parry_counter");
        y = intField("stagger_ticks", t("field.stagger_ticks"), right.controlX(), y, right.controlWidth(),
                p.staggerTicks, value -> p.staggerTicks = value);
        y = intField("riposte_window", t("field.riposte_window"), right.controlX(), y, right.controlWidth(),
                p.riposteWindowTicks, value -> p.riposteWindowTicks = value);
        y = numberField("riposte_multiplier", t("field.riposte_multiplier"), right.controlX(), y,
                right.controlWidth(), p.riposteDamageMultiplier, value -> p.riposteDamageMultiplier = value);
        y = columnSection(columns.right(), y + 4, "parry_posture");
        y = compactSwitch(columns.right(), y, t("field.use_posture"), p.usePosture, b -> {
            p.usePosture = !p.usePosture;
            rebuild();
        });
        numberField("max_posture", t("field.max_posture"), right.controlX(), y, right.controlWidth(),
                p.maxPosture, value -> p.maxPosture = value);
    }

    /**
     * Edits only the phase at selectedPhase; an empty phase list shows a message and adds no
     * controls.
     */
    private void buildPhasePage(BattleworkEditorLayout.ManagerColumns columns)
    {
        int y = columns.left().y();
        if (document.phases.isEmpty())
        {
            label(columns.left().x(), y + 8, t("phase.empty"), BattleworkEditorUi.secondary());
            return;
        }
        BattleworkDocument.Phase p = document.phases.get(selectedPhase);
        BattleworkEditorLayout.Form form = activateForm(columns.left());
        y = columnSection(columns.left(), y, "phase_definition");
        y = field("phase_name", t("field.phase_name"), form.controlX(), y, form.controlWidth(), p.name, 64,
                value -> p.name = value);
        // Health threshold is edited as a percentage but stored as a ratio
        y = numberField("phase_health", t("field.phase_health_percent"), form.controlX(), y, form.controlWidth(),
                p.enterAtHealthRatio * 100.0D, value ->
                p.enterAtHealthRatio = Math.max(0.0D, Math.min(100.0D, value)) / 100.0D);
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), t("field.transition_pattern"),
                BattleworkEditorUi.primary());
        // The button shows the name of the pattern whose id matches; if none matches, it shows
        // "choice.none" for a blank id and "choice.missing" for an id that no longer names a
        // pattern.
        String transition = document.patterns.stream().filter(pattern -> pattern.id.equals(p.transitionPatternId))
                .map(pattern -> pattern.name).findFirst().orElse(t(p.transitionPatternId.isBlank() ? "choice.none" : "choice.missing"));
        addButton(form.controlX(), y, form.controlWidth(), transition, b -> {
            List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
            // The empty-id entry comes first so the transition can be cleared, which makes the
            // label read as none.
            choices.add(new BattleworkChoicePicker.Choice("", t("choice.none")));
            for (BattleworkDocument.Pattern pattern : document.patterns)
            {
                choices.add(new BattleworkChoicePicker.Choice(pattern.id, pattern.name));
            }
            openPicker(t("field.transition_pattern"), choices, id -> p.transitionPatternId = id);
        });
        // Fixed 24-pixel step, because addButton's result is not used to advance y.
        y += 24;
        compactSwitch(columns.left(), y, t("field.enabled"), p.enabled, b -> {
            p.enabled = !p.enabled;
            rebuild();
        });
    }

    /**
     * Left column holds the sequence switches, duration and Add/Delete buttons; right column edits
     * one selected timeline event and its first action.
     */
    private void buildDeathPage(BattleworkEditorLayout.ManagerColumns columns)
    {
        BattleworkDocument.DeathSequence death = document.death;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "death_setup");
        y = compactSwitch(columns.left(), y, t("field.enabled"), death.enabled, b -> {
            death.enabled = !death.enabled;
            rebuild();
        });
        y = compactSwitch(columns.left(), y, t("field.lock_corpse"), death.lockCorpse, b -> {
            death.lockCorpse = !death.lockCorpse;
            rebuild();
        });
        y = intField("death_duration", t("field.duration"), left.controlX(), y, left.controlWidth(),
                death.durationTicks, value -> death.durationTicks = value);
        int actionGap = 4;
        // Each button gets half the column, capped at 280, minus the gap, with a floor of 68; a
        // 400-wide column gives (280-4)/2 = 138, and a 100-wide one gives 68.
        int actionWidth = Math.max(68, (Math.min(280, columns.left().width()) - actionGap) / 2);
        addButton(columns.left().x(), y, actionWidth, t("death.add_event"), b -> addDeathEvent(death));
        addButton(columns.left().x() + actionWidth + actionGap, y, actionWidth, t("death.delete_event"),
                b -> deleteDeathEvent(death));
        
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "death_timing");
        if (death.events.isEmpty())
        {
            label(columns.right().x(), y + 8, t("death.empty"), BattleworkEditorUi.secondary());
            return;
        }
        // A negative selection becomes 0, then the index is clamped to the list, so a list that
        // shrank after the last build is handled.
        selectedDeathEvent = clamp(selectedDeathEvent < 0 ? 0 : selectedDeathEvent, 0, death.events.size() - 1);
        // The label is 1-based; Previous and Next clamp, so pressing Previous on the first event
        // keeps it at 0.
        y = columnNavigationRow(columns.right(), y, t("death.index", selectedDeathEvent + 1, death.events.size()),
                b -> { selectedDeathEvent = clamp(selectedDeathEvent - 1, 0, death.events.size() - 1); rebuild(); },
                b -> { selectedDeathEvent = clamp(selectedDeathEvent + 1, 0, death.events.size() - 1); rebuild(); });
        BattleworkDocument.TimelineEvent event = death.events.get(selectedDeathEvent);
        y = intField("death_at", t("field.event_at"), right.controlX(), y, right.controlWidth(), event.at,
                value -> event.at = value);
        y = intField("death_interval", t("field.interval"), right.controlX(), y, right.controlWidth(), event.interval,
                value -> event.interval = value);
        y = intField("death_count", t("field.count"), right.controlX(), y, right.controlWidth(), event.count,
                value -> event.count = value);
        y = numberField("death_chance", t("field.chance"), right.controlX(), y, right.controlWidth(),
                event.chancePercent, value -> event.chancePercent = value);
        y = columnSection(columns.right(), y + 4, "death_action");
        // Gives the event an action if it has none, so the first action can always be edited; this
        // changes the document while the page is laid out.
        if (event.actions.isEmpty()) event.actions.add(new BattleworkDocument.Action());
        // Only the first action of an event can be edited here.
        BattleworkDocument.Action action = event.actions.get(0);
        String[] types = { "lorvifen_battleworks:animation", "lorvifen_battleworks:skill", "lorvifen_battleworks:hitbox",
                "lorvifen_battleworks:hold" };
        addChoice(columns.right().x(), y, Math.min(280, columns.right().width()),
                t("field.action") + ": " + shortAction(action.type), b ->
                chooseCycle(types, action.type, "action.", id -> {
                    action.type = id;
                    rebuild();
                }));
        y += 24;
        // Chooses the params key for the action's reference: skillId for skill, hitboxId for
        // hitbox, and animation otherwise.
        String refKey = "lorvifen_battleworks:skill".equals(action.type) ? "skillId"
                : "lorvifen_battleworks:hitbox".equals(action.type) ? "hitboxId" : "animation";
        // Hold actions have no reference, so they get no picker button.
        if (!"lorvifen_battleworks:hold".equals(action.type))
        {
            String ref = action.text(refKey, "");
            // Hitbox references show the matching hitbox's name, or "choice.missing" if no hitbox
            // has that id; other types show the raw id, and a blank one shows as none.
            String display = "lorvifen_battleworks:hitbox".equals(action.type)
                    ? document.hitboxes.stream().filter(h -> h.id.equals(ref)).map(h -> h.name)
                            .findFirst().orElse(t("choice.missing")) : ref;
            addButton(columns.right().x(), y, Math.min(240, columns.right().width()), display.isBlank() ? t("choice.none") : display, b -> {
                if ("lorvifen_battleworks:skill".equals(action.type))
                    openSkillPicker(id -> action.params.put(refKey, id));
                else if ("lorvifen_battleworks:hitbox".equals(action.type))
                    openPicker(t("hitboxes.title"), document.hitboxes.stream()
                            .map(h -> new BattleworkChoicePicker.Choice(h.id, h.name)).toList(),
                            id -> action.params.put(refKey, id));
                else
                    openPicker(t("field.animation"), BattleworkAnimationCatalog.available(previewEntity(),
                            BattleworkAnimationCatalog.sourceProvider(previewEntity())).stream()
                            .map(clip -> new BattleworkChoicePicker.Choice(clip, clip)).toList(),
                            id -> {
                                // Animation choices also record a provider, derived from the
                                // preview entity's source provider and the chosen clip.
                                action.params.put("provider", BattleworkAnimationCatalog.selectionProvider(BattleworkAnimationCatalog.sourceProvider(previewEntity()), id));
                                action.params.put(refKey, id);
                            });
            });
        }
    }
    
    /**
     * Appends an event at tick 0 holding one animation action that plays "death", selects it and
     * rebuilds.
     */
    private void addDeathEvent(BattleworkDocument.DeathSequence death)
    {
        BattleworkDocument.TimelineEvent event = new BattleworkDocument.TimelineEvent();
        event.id = "death_event";
        event.at = 0;
        BattleworkDocument.Action action = new BattleworkDocument.Action();
        action.type = "lorvifen_battleworks:animation";
        action.params.put("animation", "death");
        event.actions.add(action);
        death.events.add(event);
        selectedDeathEvent = death.events.size() - 1;
        rebuild();
    }

    /**
     * Removes the selected event, with a negative selection treated as the first, then resets the
     * selection to -1, which the next build turns into 0; on an empty list it only resets and
     * rebuilds.
     */
    private void deleteDeathEvent(BattleworkDocument.DeathSequence death)
    {
        if (!death.events.isEmpty())
        {
            death.events.remove(clamp(selectedDeathEvent < 0 ? 0 : selectedDeathEvent, 0, death.events.size() - 1));
        }
        selectedDeathEvent = -1;
        rebuild();
    }

    // Choices with a namespaced id and no description get the id's path as their help text
    private void openPicker(String title, List<BattleworkChoicePicker.Choice> choices, java.util.function.Consumer<String> selected)
    { picker = new BattleworkChoicePicker(title, choices.stream().map(choice -> choice.description().isBlank() && choice.id().startsWith("lorvifen_battleworks:")
                    ? describedChoice(choice.id(), choice.label(), choice.id().substring("lorvifen_battleworks:".length())) : choice).toList(), selected); rebuild();
    }

    /**
     * Each string serves as both the id and the label; EditorChoiceMenu.open returns whether the
     * menu opened, and true ends the method here.
     */
    private void openStringPicker(String title, List<String> choices, Consumer<String> selected)
    {
        // Prefer the shared choice menu and fall back to the picker when it does not open
        if (EditorChoiceMenu.open(this, font,
                choices.stream().map(id -> new EditorChoiceMenu.Option(id, id)).toList(),
                "", editorWidth(), editorHeight(), renderScale(), selected)) return;
        openPicker(title, choices.stream().map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(), selected);
    }

    /*
     * An editor screen for battlework documents that routes many choices through one flyout picker,
     * held in the picker field and drawn over the editor. Openers such as chooseKeys,
     * openActionPicker, openReferencePicker and openSkillPicker fill a BattleworkChoicePicker with
     * choices and a callback. buildPicker then computes and caches the flyout layout and adds its
     * buttons and search field, and renderPicker draws the rows, scrollbar and empty state from that
     * cached layout. Row heights are measured once per choice list and reused for drawing, hit testing
     * and scrolling. When the template picker is open, the hovered template is requested from the
     * server at most every 300 ms and drawn in a side pane.
     *
     * Identity comparisons of picker against templatePicker and libraryPicker choose the layout
     * variant, minimum height and footer buttons for the open flyout.
     */

    private BattleworkChoicePicker libraryPicker;
    /**
     * Id of the highlighted library row; while it is blank the Load button is inactive and its
     * handler does nothing.
     */
    private String librarySelected = "";

    /**
     * Each key's array index becomes the choice id and is parsed back on selection. With keys
     * {"a","b"}, picking the second row gives id "1", so selected.accept(1) is called.
     */
    private void chooseKeys(String title, String[] keys, String prefix, Consumer<Integer> selected) {
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        for (int index = 0; index < keys.length; index++) {
            choices.add(this.describedChoice(Integer.toString(index), t(prefix + keys[index]), keys[index]));
        }
        this.openDropdownPicker(t(title), choices, id -> selected.accept(Integer.parseInt(id)));
    }

    /**
     * When the description lookup returns exactly the full help key, the lookup is treated as
     * having no text and the description is left blank.
     */
    private BattleworkChoicePicker.Choice describedChoice(String id, String name, String help) {
        String key = "editor.lorvifen_battleworks.choice.help." + help;
        String description = t("choice.help." + help);
        return new BattleworkChoicePicker.Choice(id, name, "", description.equals(key) ? "" : description);
    }

    /**
     * Tells the width helper whether a description column or a template preview pane shares the
     * flyout. Text, cards and hover areas then use the same list width as the layout. The null
     * checks let this run with no picker open.
     */
    private int pickerListWidth() {
        return BattleworkChoiceLayout.listWidth(
            this.pickerLayout().listWidth(),
            this.picker != null && this.pickerShowsDescriptions(),
            this.picker != null && this.picker == this.templatePicker
        );
    }

    private EditorFlyoutUi.LoadLayout pickerLayout() {
        return this.choiceLayout;
    }

    /**
     * A hierarchical picker whose parent is blank is showing its top category level; rows there
     * are categories, marked with ">" and drawn without descriptions.
     */
    private boolean pickerCategoryRoot() {
        return this.picker.hierarchy && this.picker.parent.isBlank();
    }

    private boolean pickerShowsDescriptions() {
        return this.picker.showDescriptions && !this.pickerCategoryRoot();
    }

    /**
     * Height is the sum of row heights plus 3 px gaps, with a minimum of 27 px per row less the
     * trailing gap. For example, two 24 px rows give 54 px. In the template picker the minimum is
     * 5*27-3 = 132, so the flyout body is max(132, 51) = 132. The extension strip is reserved for
     * a back button, filter button or context line, and the footer for reload, filter, or library
     * buttons.
     */
    private EditorFlyoutUi.LoadLayout createPickerLayout() {
        int availableWidth = BattleworkChoiceLayout.width(this.editorWidth()) - 24;
        int listWidth = BattleworkChoiceLayout.listWidth(
            availableWidth,
            this.pickerShowsDescriptions(),
            this.picker == this.templatePicker
        );
        // Hierarchy and mod-filter pickers are measured on their filtered view; other pickers are
        // measured on their full choice list.
        List<BattleworkChoicePicker.Choice> choices = this.picker.hierarchy || this.picker.modFilter
            ? this.picker.filtered() : this.picker.choices;
        int contentHeight = 0;
        for (BattleworkChoicePicker.Choice choice : choices) {
            contentHeight += this.pickerRowHeight(choice, listWidth, availableWidth) + 3;
            // Measuring stops once 360 px is reached, since a taller list only needs scrolling and
            // further rows cannot change the flyout size.
            if (contentHeight >= 360) {
                break;
            }
        }
        // The template and library pickers keep a taller body (5 and 4 rows) so their preview pane
        // and footer have room even with few choices.
        int minimumRows = this.picker == this.templatePicker ? 5 : this.picker == this.libraryPicker ? 4 : 1;
        return BattleworkChoiceLayout.of(
            this.editorWidth(), this.editorHeight(), Math.max(minimumRows * 27 - 3, contentHeight - 3),
            this.picker.hierarchy && !this.pickerCategoryRoot() || this.picker.modFilter
                || this.picker.context != null,
            this.picker.reload != null || this.picker.filterOpen || this.picker == this.libraryPicker
        );
    }

    private String pickerFilterApplyLabel(BattleworkChoicePicker current) {
        return current.applyGroupsLabel.isBlank() ? t("skill.apply") : current.applyGroupsLabel;
    }

    /**
     * Buttons are right-aligned in the footer. When nextLabel is given, the width of that later
     * button plus a 4 px gap is reserved to its right, so a pair is added left button first. For
     * example, Load is placed with "cancel" as nextLabel, then Cancel fills the right edge.
     */
    private Button addFooterAction(EditorFlyoutUi.LoadLayout fly, String label, String nextLabel, Button.OnPress press) {
        int right = fly.listX() + fly.listWidth();
        if (!nextLabel.isBlank()) {
            right -= this.compactButtonWidth(fly.listWidth() / 2, nextLabel) + 4;
        }
        return this.addRightAction(right, fly.footerY(), fly.listWidth() / 2, label, press);
    }

    /**
     * The button is compacted to at most the available width and its right edge is placed at
     * right.
     */
    private Button addRightAction(int right, int y, int available, String label, Button.OnPress press) {
        int width = this.compactButtonWidth(available, label);
        return this.addButton(right - width, y, width, label, press);
    }

    /**
     * The layout is recomputed and the row cache dropped first, because list and description
     * widths may have changed since the last build.
     */
    private void buildPicker() {
        this.choiceLayout = this.createPickerLayout();
        this.measuredChoices = null;
        this.measuredChoiceRows = null;
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        BattleworkChoicePicker current = this.picker;
        // Inside a category, a back button and the category name take the extension strip; the
        // name gets the strip width left over after the button and a 4 px gap.
        if (current.hierarchy && !this.pickerCategoryRoot()) {
            String back = t("action_category.back");
            int width = this.compactButtonWidth(fly.searchWidth() / 2, back);
            this.addButton(fly.extensionX(), fly.extensionY(), width, back, b -> {
                current.backToParents();
                this.rebuild();
            });
            this.labelLimited(
                fly.extensionX() + width + 4, fly.extensionY() + 6, fly.searchWidth() - width - 4,
                current.groupName.apply(current.parent), BattleworkEditorUi.secondary()
            );
        }
        // The toggle reads "back" while the filter list is open; otherwise it shows the picker's
        // own filter label, or the default mod-filter text when that label is blank.
        if (current.modFilter) {
            this.addButton(fly.extensionX(), fly.extensionY(), 150,
                current.filterLabel.isBlank() ? t(current.filterOpen ? "skill.back" : "skill.mod_filter")
                    : current.filterOpen ? t("skill.back") : current.filterLabel, b -> {
                    current.toggleFilter();
                    this.rebuild();
                });
            // While the filter list is open, "all" clears the chosen groups and resets scroll, and
            // the footer apply button closes the filter list.
            if (current.filterOpen) {
                this.addButton(fly.extensionX() + 158, fly.extensionY(), 100,
                    current.allGroupsLabel.isBlank() ? t("skill.all_mods") : current.allGroupsLabel, b -> {
                        current.groups.clear();
                        current.scroll = 0;
                        this.rebuild();
                    });
                this.addFooterAction(fly, this.pickerFilterApplyLabel(current), "", b -> {
                    current.toggleFilter();
                    this.rebuild();
                });
            }
        }
        // Every edit resets scroll to 0 so the narrowed list starts at its top.
        this.addField(
            "picker_search", fly.searchX(), fly.searchY(), fly.searchWidth(), current.query,
            160, value -> {
                current.query = value;
                current.scroll = 0;
            }
        );
        if (current == this.libraryPicker) {
            String cancel = t("load.cancel");
            // The id is captured and both picker fields are cleared before the callback runs, so
            // the flyout is already closed when the selection is applied and rebuilt.
            Button load = this.addFooterAction(fly, t("library.load"), cancel, b -> {
                if (this.librarySelected.isBlank()) {
                    return;
                }
                String id = this.librarySelected;
                this.picker = null;
                this.libraryPicker = null;
                current.selected.accept(id);
                this.rebuild();
            });
            // The button is greyed out when nothing is selected, and its handler checks the
            // selection again.
            load.active = !this.librarySelected.isBlank();
            this.addFooterAction(fly, cancel, "", b -> {
                this.picker = null;
                this.libraryPicker = null;
                this.rebuild();
            });
        }
        if (current.reload != null) {
            // With the filter list open, the apply button sits to the right of refresh, so its
            // label is passed as nextLabel to reserve that space. Reload runs before refresh so
            // the choice list is rebuilt from reloaded data.
            this.addFooterAction(fly, t("load.refresh"), current.filterOpen ? this.pickerFilterApplyLabel(current) : "", b -> {
                current.reload.run();
                current.refresh();
                this.rebuild();
            });
        }
        // The close button sits 32 px in from the flyout's right edge and 12 px below its top.
        this.addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> {
            this.picker = null;
            this.rebuild();
        });
    }

    private void renderPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        EditorFlyoutUi.drawPanel(graphics, fly.x(), fly.y(), fly.width(), fly.height());
        BattleworkEditorUi.text(
            graphics, this.font, this.picker.title, fly.titleX(), fly.titleY(),
            BattleworkEditorUi.primary(), BattleworkEditorUi.shadow()
        );
        if (!this.picker.modFilter && this.picker.context != null && fly.extensionHeight() > 0) {
            BattleworkEditorUi.text(
                graphics, this.font, this.picker.context.get(), fly.extensionX(), fly.extensionY() + 1,
                fly.searchWidth(), 20, BattleworkEditorUi.secondary(), false
            );
        }
        // The clamped scroll is written back, so a scroll left over from a longer list is
        // corrected after filtering shrinks it.
        List<BattleworkChoicePicker.Choice> choices = this.picker.filtered();
        LabelFlowLayout.Rows metrics = this.pickerRows(choices);
        int scroll = metrics.clampScroll(this.picker.scroll, fly.listHeight());
        this.picker.scroll = scroll;
        GuiPoseScissor.push(graphics, fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight());
        try {
            // Drawing starts at the first row that reaches the scrolled viewport and stops at the
            // first row whose top lies below the list.
            for (int index = metrics.firstIntersecting(scroll); index < choices.size(); index++) {
                BattleworkChoicePicker.Choice choice = choices.get(index);
                int y = fly.listY() + metrics.top(index) - scroll;
                int h = metrics.height(index);
                if (y >= fly.listY() + fly.listHeight()) {
                    break;
                }
                // The hover area is clipped to the visible part of the row. A 30 px row starting
                // 10 px above the list is hoverable only over its lower 20 px, so the hidden part
                // cannot be hovered.
                boolean hover = inside(
                    mouseX, mouseY, fly.listX(), Math.max(y, fly.listY()), this.pickerListWidth() - 8,
                    Math.min(y + h, fly.listY() + fly.listHeight()) - Math.max(y, fly.listY())
                );
                DrmUiSkinRenderer.drawClientListCard(
                    graphics, fly.listX(), y, this.pickerListWidth() - 8, h, this.picker == this.libraryPicker && choice.id().equals(this.librarySelected), hover
                );
                // Text starts 8 px in, or 28 px when a 14 px checkbox is drawn at 6 px for the
                // filter list.
                int inset = 8;
                if (this.picker.filterOpen) {
                    DrmUiSkinRenderer.drawClientCheckbox(
                        graphics, fly.listX() + 6, y + (h - 14) / 2, 14, 14, this.picker.isChecked(choice.id())
                    );
                    inset = 28;
                }
                // Label width leaves 16 px of padding plus 16 more at the category root, where the
                // ">" marker occupies the right side.
                BattleworkEditorUi.text(
                    graphics, this.font, choice.label(), fly.listX() + inset, y + 4,
                    this.pickerListWidth() - inset - 16 - (this.pickerCategoryRoot() ? 16 : 0),
                    h - 8, BattleworkEditorUi.primary(), false
                );
                // Descriptions fill the column between the list width plus 12 px and the flyout
                // list's right edge.
                if (this.pickerShowsDescriptions()) {
                    BattleworkEditorUi.text(
                        graphics, this.font, this.pickerHelp(choice), fly.listX() + this.pickerListWidth() + 12,
                        y + 4, fly.listWidth() - this.pickerListWidth() - 16, h - 8,
                        BattleworkEditorUi.secondary(), false
                    );
                }
                if (this.pickerCategoryRoot()) {
                    BattleworkEditorUi.text(
                        graphics, this.font, ">", fly.listX() + this.pickerListWidth() - 24, y + 4,
                        12, h - 8, BattleworkEditorUi.secondary(), false
                    );
                }
            }
        } finally {
            // These run in finally so the scissor set by GuiPoseScissor.push is removed even if
            // drawing a row throws.
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // The preview is drawn after the list scissor is removed, because it lies outside the
        // list's clip area.
        if (this.picker == this.templatePicker) {
            this.renderTemplatePreview(graphics, mouseX, mouseY);
        }
        if (choices.isEmpty()) {
            BattleworkEditorUi.centeredEmpty(
                graphics, this.font,
                new BattleworkEditorLayout.Rect(fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight()),
                t("workbench.no_results"),
                this.picker.emptyHint == null ? t("workbench.manual_id") : this.picker.emptyHint.get()
            );
        }
        // The scrollbar is drawn only when the rows are taller than the visible list.
        if (metrics.totalHeight() > fly.listHeight()) {
            EditorFlyoutUi.Scrollbar bar = this.pickerBar();
            DrmUiSkinRenderer.drawClientScrollbar(
                graphics, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(), bar.thumbHeight(), true,
                this.picker.draggingScrollbar
            );
        }
    }

    private void renderTemplatePreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        List<BattleworkChoicePicker.Choice> choices = this.picker.filtered();
        // The hovered row comes from the pointer's offset into the scrolled content; outside the
        // rows the index is out of range and nothing is requested.
        int row = this.pickerRows(choices).at(mouseY - fly.listY() + this.picker.scroll);
        // When no filtered choice matches the last requested template, including the first time
        // and after filtering removes it, row 0 is previewed without hovering.
        boolean firstTemplate = !choices.isEmpty()
            && choices.stream().noneMatch(choice -> choice.id().equals(this.templatePreviewReference));
        if (firstTemplate) {
            row = 0;
        }
        // Preview requests are throttled to one every 300 ms.
        if ((firstTemplate || inside(mouseX, mouseY, fly.listX(), fly.listY(), this.pickerListWidth() - 8, fly.listHeight()))
            && row >= 0 && row < choices.size()
            && !choices.get(row).id().equals(this.templatePreviewReference)
            && System.nanoTime() - this.templatePreviewRequestedAt > 300_000_000L) {
            this.templatePreviewReference = choices.get(row).id();
            // The old preview and actor are cleared immediately, so the pane shows the unavailable
            // text until a new document is set.
            this.templatePreviewDocument = null;
            this.templatePreviewActor.clear();
            this.templatePreviewRequestedAt = System.nanoTime();
            JsonObject request = new JsonObject();
            request.addProperty("template", this.templatePreviewReference);
            BattleworkNetwork.requestTools(this.entityId, "preview_template", request.toString());
        }
        // The preview pane takes the flyout width to the right of the list column and a 12 px gap,
        // at full list height.
        BattleworkEditorLayout.Rect bounds = new BattleworkEditorLayout.Rect(
            fly.listX() + this.pickerListWidth() + 12, fly.listY(),
            fly.listWidth() - this.pickerListWidth() - 12, fly.listHeight()
        );
        if (this.templatePreviewDocument == null) {
            BattleworkEditorUi.text(graphics, this.font, t("preview.model_unavailable"), bounds.x() + 8, bounds.y() + 8, bounds.width() - 16, bounds.height() - 16, BattleworkEditorUi.secondary(), false);
            return;
        }
        this.enableEditorScissor(graphics, bounds);
        try {
            HitboxScenePreviewRenderer.render(
                graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                this.templatePreviewActor.resolve(-1, this.templatePreviewDocument), null, 180f, -12f, 1.0, true, false
            );
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * The fallback order is the choice's own description, then filter-list help, then a generic
     * select help when the choice has no group, else the group's display name.
     */
    private String pickerHelp(BattleworkChoicePicker.Choice choice) {
        String help = choice.description();
        return !help.isBlank() ? help : this.picker.filterOpen ? t("choice.help.mod")
            : choice.group().isBlank() ? t("choice.help.select", choice.label())
            : this.picker.groupName.apply(choice.group());
    }

    /**
     * Rows are at least 24 px and otherwise 8 px taller than the taller of label and description.
     * The widths match renderPicker, so a one-line label with no description gives max(24, line
     * height + 8) = 24.
     */
    private int pickerRowHeight(BattleworkChoicePicker.Choice choice, int listWidth, int availableWidth) {
        int inset = this.picker.filterOpen ? 28 : 8;
        return Math.max(
            24,
            Math.max(
                BattleworkEditorUi.height(this.font, choice.label(), listWidth - inset - 16 - (this.pickerCategoryRoot() ? 16 : 0)),
                this.pickerShowsDescriptions() ? BattleworkEditorUi.height(this.font, this.pickerHelp(choice), availableWidth - listWidth - 16) : 0
            ) + 8
        );
    }

    private LabelFlowLayout.Rows pickerRows() {
        return this.pickerRows(this.picker.filtered());
    }

    /**
     * Rows are remeasured only when a different list instance arrives; the same instance reuses
     * the cached rows with a 3 px gap. buildPicker clears the cache so widths are remeasured after
     * a layout change.
     */
    private LabelFlowLayout.Rows pickerRows(List<BattleworkChoicePicker.Choice> choices) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        if (choices != this.measuredChoices) {
            int listWidth = this.pickerListWidth();
            this.measuredChoiceRows = new LabelFlowLayout.Rows(choices.stream().map(
                choice -> this.pickerRowHeight(choice, listWidth, fly.listWidth())
            ).toList(), 3);
            this.measuredChoices = choices;
        }
        return this.measuredChoiceRows;
    }

    /**
     * The thumb height is h*h/total, clamped to between 12 px and h. For h = 200 and total = 800
     * the thumb is 50 px, and at scroll = max it sits at the bottom. Math.max(1, …) avoids
     * division by zero for empty or unscrollable lists.
     */
    private EditorFlyoutUi.Scrollbar pickerBar() {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        LabelFlowLayout.Rows rows = this.pickerRows();
        int h = fly.listHeight();
        int max = rows.maxScroll(h);
        int thumb = Math.min(h, Math.max(12, h * h / Math.max(1, rows.totalHeight())));
        return new EditorFlyoutUi.Scrollbar(
            fly.listX() + this.pickerListWidth() - 6, fly.listY(), 4, h,
            fly.listY() + (h - thumb) * this.picker.scroll / Math.max(1, max), thumb, max > 0
        );
    }

    /**
     * Reverses pickerBar's mapping: the thumb travel of height minus thumb height spans scroll
     * 0..max. The result is rounded and clamped into that range.
     */
    private void dragPickerScrollbar(double y) {
        EditorFlyoutUi.Scrollbar bar = this.pickerBar();
        int max = this.pickerRows().maxScroll(bar.height());
        this.picker.scroll = clamp(
            (int) Math.round((y - bar.y() - this.pickerGrab) * max / Math.max(1, bar.height() - bar.thumbHeight())),
            0, max
        );
    }

    /**
     * Ids are indexes into the full timeline row list, stage rows included, so parsing the id maps
     * straight back to rows. The "append" entry is handled separately and opens the action type
     * chooser.
     */
    private void openActionPicker() {
        BattleworkDocument.Pattern pattern = this.document.patterns.get(this.selectedPattern);
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        List<BattleworkActionTimeline.Row> rows = BattleworkActionTimeline.rows(pattern);
        for (int index = 0; index < rows.size(); index++) {
            BattleworkActionTimeline.Row row = rows.get(index);
            if (row.stageRow()) {
                continue;
            }
            // Labels read stage name, action name, then the row's tick with a "t" suffix.
            choices.add(new BattleworkChoicePicker.Choice(
                Integer.toString(index),
                BattleworkTrackRenderer.stageName(row.stageIndex()) + " · "
                    + this.actionDisplayName(row.action()) + " · " + row.tick(0) + "t"
            ));
        }
        choices.add(new BattleworkChoicePicker.Choice("append", t("workbench.append_action")));
        this.openPicker(
            t("workbench.actions"),
            choices,
            id -> {
                if ("append".equals(id)) {
                    this.chooseActionType(true);
                    return;
                }
                this.selectTrackRow(rows.get(Integer.parseInt(id)), false);
                this.revealTrack();
            }
        );
    }

    private void openReferencePicker(BattleworkDocument.Action action, String key) {
        if ("skillId".equals(key)) {
            // The selected event is looked up again when a skill is chosen, and nothing changes if
            // the action is no longer part of it.
            this.openSkillPicker(id -> {
                BattleworkDocument.TimelineEvent event = this.selectedTimelineEvent();
                if (event == null || !event.actions.contains(action)) {
                    return;
                }
                BattleworkSkillSelection.replace(event, action, id);
                this.stopHitboxAnimation();
            });
            return;
        }
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        // Only hitbox references produce choices. Other keys open an empty picker that shows the
        // no-results hint.
        if ("hitboxId".equals(key)) {
            for (BattleworkDocument.Hitbox hitbox : this.document.hitboxes) {
                choices.add(new BattleworkChoicePicker.Choice(hitbox.id, hitbox.name));
            }
            choices.add(new BattleworkChoicePicker.Choice("+new", t("workbench.new_hitbox")));
        }
        this.openPicker(t("field.reference"), choices, id -> {
            // The new id uses the smallest n from 1 whose "hitbox_n" is unused; with hitbox_1 and
            // hitbox_3 present it becomes hitbox_2. The created hitbox is added before its id is
            // stored in the action.
            if ("+new".equals(id)) {
                BattleworkDocument.Hitbox created = new BattleworkDocument.Hitbox();
                int n = 1;
                Set<String> ids = new HashSet<>();
                for (BattleworkDocument.Hitbox h : this.document.hitboxes) {
                    ids.add(h.id);
                }
                while (ids.contains("hitbox_" + n)) {
                    n++;
                }
                created.id = "hitbox_" + n;
                created.name = t("defaults.hitbox") + " " + n;
                this.document.hitboxes.add(created);
                id = created.id;
            }
            action.params.put(key, id);
            this.stopHitboxAnimation();
        });
    }

    /**
     * Adds damage fields for the action below y and returns the y for the next field. Non-finite
     * input is ignored and negative values are raised to 0.
     */
    private int buildActionDamage(BattleworkEditorLayout l, BattleworkDocument.Action action, int x, int y, int w) {
        if ("lorvifen_battleworks:hitbox".equals(action.type)
            || "lorvifen_battleworks:hitbox_at_position".equals(action.type)) {
            // This field edits the shared Hitbox object, so the value applies to every action that
            // references the same hitbox id.
            BattleworkDocument.Hitbox hitbox = this.document.findHitbox(action.text("hitboxId", ""));
            if (hitbox != null) {
                y = this.numberField(
                    "action_base_damage", t("field.shared_hitbox_damage"), x, y, w, hitbox.damage,
                    value -> {
                        if (Double.isFinite(value)) {
                            hitbox.damage = Math.max(0.0, value.doubleValue());
                        }
                    }
                );
            }
            // The multiplier is stored on the action itself and defaults to 1.0 when missing.
            return this.numberField(
                "damage_multiplier", t("field.damage_multiplier"), x, y, w,
                action.decimal("damageMultiplier", 1.0), value -> {
                    if (Double.isFinite(value)) {
                        action.params.put("damageMultiplier", Math.max(0.0, value.doubleValue()));
                    }
                }
            );
        }
        if ("lorvifen_battleworks:skill".equals(action.type)) {
            String id = action.text("skillId", "");
            // Fallback skill ids get no level field; any level entered is stored as at least 1.
            if (!BattleworkSkillActions.FALLBACK_IDS.contains(id)) {
                y = this.intField(
                    "event_level", t("field.level"), x, y, w, action.integer("level", 1),
                    value -> action.params.put("level", Math.max(1, value.intValue()))
                );
            }
            String hint = "skill.damage_unavailable";
            // Reading the damage can throw for invalid options, which swaps the hint for an
            // options message. A failing write sets the status instead, since it happens later
            // inside the field callback.
            if (BattleworkSkillDamage.supported(id)) {
                try {
                    double damage = BattleworkSkillDamage.value(action);
                    return this.numberField("skill_damage", t("field.damage"), x, y, w, damage, value -> {
                        try {
                            BattleworkSkillDamage.set(action, value);
                        } catch (IllegalArgumentException exception) {
                            this.status = "!" + t("skill.options_invalid");
                        }
                    });
                } catch (IllegalArgumentException exception) {
                    hint = "skill.options_invalid";
                }
            }
            this.labelLimited(
                l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t(hint),
                BattleworkEditorUi.secondary()
            );
            return y + 24;
        }
        return y;
    }

    private void openSkillPicker(Consumer<String> selected) {
        // The skill picker uses the mod filter with choices grouped by provider name, and shows a
        // skill-unavailable hint when the list is empty.
        this.picker = new BattleworkChoicePicker(t("skill.choose"), BattleworkSkillCatalog::choices, selected);
        this.picker.modFilter = true;
        this.picker.groupName = BattleworkSkillCatalog::providerName;
        this.picker.emptyHint = () -> t("skill.unavailable");
        this.rebuild();
    }

    /**
     * Returns null when the document has no patterns or selectedEvent is outside the stage's
     * events; selectedPattern itself must index an existing pattern.
     */
    private BattleworkDocument.TimelineEvent selectedTimelineEvent() {
        if (this.document.patterns.isEmpty()) {
            return null;
        }
        List<BattleworkDocument.TimelineEvent> events = this.stage(this.document.patterns.get(this.selectedPattern)).events;
        return this.selectedEvent >= 0 && this.selectedEvent < events.size() ? events.get(this.selectedEvent) : null;
    }

    /**
     * A hitbox action whose hitbox id is missing falls through to the generic action type name.
     * Movement actions default to the walk label.
     */
    private String actionDisplayName(BattleworkDocument.Action action) {
        if (action == null) {
            return t("workbench.empty_action");
        }
        if ("lorvifen_battleworks:movement".equals(action.type)) {
            return t("movement." + action.text("movementType", "walk"));
        }
        if ("lorvifen_battleworks:skill".equals(action.type)) {
            return BattleworkSkillCatalog.displayName(action.text("skillId", ""));
        }
        if ("lorvifen_battleworks:hitbox".equals(action.type)) {
            BattleworkDocument.Hitbox hitbox = this.document.findHitbox(action.text("hitboxId", ""));
            if (hitbox != null) {
                return hitbox.name;
            }
        }
        if ("lorvifen_battleworks:animation".equals(action.type)) {
            return action.text("animation", t("workbench.action.animation"));
        }
        return BattleworkTrackRenderer.actionName(action.type);
    }

	/*
	 * Drives a battlework document editor with a pattern tab (tab 0), a hitbox tab (tab 1), a
	 * scrollable action timeline and a floating simulation panel. Selection lives in shared index
	 * fields (pattern, stage, event, action). Track clicks, picker callbacks and hitbox-reference
	 * jumps write those fields, and selectedPatternReference and timelinePattern read them back. The
	 * hitbox tab plays one pattern reference at a time through hitboxPatternPlayback, while the
	 * simulation keeps its own actor, playback and pattern snapshot. Most handlers finish with
	 * rebuild() so the widgets show the new state.
	 */

	/**
	 * True while the review step is shown instead of the options for one question.
	 */
	private boolean assistConfirm;

	/**
	 * The provider is resolved once from the preview entity when the picker opens, while the clip
	 * list is fetched lazily each time the picker asks. The callback receives the catalog's
	 * selection provider together with the raw clip id.
	 */
	private void openNpcAnimationPicker(BiConsumer<String, String> selected) {
		LivingEntity actor = previewEntity();
		String provider = BattleworkAnimationCatalog.sourceProvider(actor);
		picker = new BattleworkChoicePicker(t("animation.choose_clip"), () -> BattleworkAnimationCatalog
				.available(actor, provider).stream()
				.map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(), id -> selected.accept(
				BattleworkAnimationCatalog.selectionProvider(provider, id), id));
		picker.emptyHint = () -> t(BattleworkAnimationCatalog.emptyHint(actor));
		picker.context = () -> t("animation.asset_source",
				BattleworkAnimationCatalog.sourceDescription(actor));
		picker.reload = () -> BattleworkAnimationCatalog.reload(actor);
		// Rebuild so the newly assigned picker appears among the widgets.
		rebuild();
	}

	/** Open the clip picker; binding a clip stops the running hitbox animation. */
	private void chooseAnimationClip(BattleworkDocument.Animation animation) {
		openNpcAnimationPicker((provider, clip) -> {
			BattleworkAnimationCatalog.bind(animation, provider, clip);
			stopHitboxAnimation();
		});
	}

	/**
	 * Switch to the hitbox tab for the hitbox bound at the selected stage and select that binding.
	 */
	private void openStageHitbox() {
		// Uses the current selection when it already points at a hitbox action.
		var reference = selectedPatternReference();
		// Fallback scans hitboxes in document order and takes the first reference at the selected
		// pattern and stage, whatever its event or action.
		if (reference == null && !document.patterns.isEmpty()) {
			for (BattleworkDocument.Hitbox hitbox : document.hitboxes) {
				for (var candidate : BattleworkHitboxPatternPreview.references(document,
						hitbox.id)) {
					if (candidate.patternIndex() == selectedPattern
							&& candidate.stageIndex() == selectedStage) {
						reference = candidate;
						break;
					}
				}
				if (reference != null) {
					break;
				}
			}
		}
		if (reference == null) {
			status = "!" + t("animation.no_stage_hitbox");
			return;
		}
		var target = reference;
		// Finds the hitbox index by the action's hitboxId; if no hitbox matches, the method
		// returns without a status message and changes nothing.
		for (int i = 0; i < document.hitboxes.size(); i++) {
			if (document.hitboxes.get(i).id.equals(target.action().text("hitboxId", ""))) {
				// Playback is reset before selectedHitbox changes and before
				// ensureHitboxPlaybackContext loads the new hitbox's references.
				resetHitboxPlayback();
				selectedHitbox = i;
				tab = 1;
				hitboxAnimationPage = true;
				var refs = ensureHitboxPlaybackContext(document.hitboxes.get(i));
				// Matches on all four indices; if none match, selectedHitboxReference keeps
				// whatever the context call left there.
				for (int n = 0; n < refs.size(); n++) {
					var r = refs.get(n);
					if (r.patternIndex() == target.patternIndex()
							&& r.stageIndex() == target.stageIndex()
							&& r.eventIndex() == target.eventIndex()
							&& r.actionIndex() == target.actionIndex()) {
						selectedHitboxReference = n;
						selectHitboxReference(r);
						break;
					}
				}
				// Runs after tab is set to 1, so timelinePattern already resolves through the
				// hitbox references when scrolling.
				revealTrack();
				rebuild();
				return;
			}
		}
	}

	/**
	 * Copies the reference's indices into the selection and seeks to its primary tick within the
	 * pattern's full length.
	 */
	private void selectHitboxReference(BattleworkHitboxPatternPreview.Reference r) {
		selectedPattern = r.patternIndex();
		selectedStage = r.stageIndex();
		selectedEvent = r.eventIndex();
		selectedAction = r.actionIndex();
		hitboxPatternPlayback.seek(r.primaryTick(), r.totalTicks());
		stopHitboxAnimation();
	}

	/**
	 * With no pattern references, offers a picker that attaches this hitbox to a new or existing
	 * pattern. Otherwise, shows three stage tabs and the clip mapping for the selected stage.
	 */
	private void buildHitboxAnimation(BattleworkEditorLayout l, BattleworkDocument.Hitbox hitbox, int x,
			int y, int w) {
		List<BattleworkHitboxPatternPreview.Reference> refs = ensureHitboxPlaybackContext(hitbox);
		if (refs.isEmpty()) {
			labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24,
					t("animation.needs_pattern"), BattleworkEditorUi.secondary());
			addButton(l.inspector.x() + 12, y + 24, l.inspector.width() - 24,
					t("animation.attach_pattern"), b -> {
						List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
						// The "+" choice adds a new pattern instead of selecting an existing one.
						choices.add(new BattleworkChoicePicker.Choice("+", t("add")));
						for (BattleworkDocument.Pattern p : document.patterns) {
							choices.add(new BattleworkChoicePicker.Choice(p.id, p.name));
						}
						openPicker(t("patterns.title"), choices, id -> {
							if ("+".equals(id)) {
								addPattern();
							} else {
								// No break, so if ids repeat, the last matching pattern wins.
								for (int i = 0; i < document.patterns.size(); i++) {
									if (document.patterns.get(i).id.equals(id)) {
										selectedPattern = i;
									}
								}
							}
							// The hitbox action is added with stage 1 selected and no event
							// selected.
							selectedStage = 1;
							selectedEvent = -1;
							addAction("lorvifen_battleworks:hitbox", false);
							// Clearing the id means the stored reference index no longer belongs
							// to any hitbox before openStageHitbox rebuilds the context.
							hitboxPlaybackHitboxId = "";
							openStageHitbox();
						});
					});
			return;
		}
		int bx = l.inspector.x() + 12;
		// Splits the padded width into three tabs with 4 px gaps. For example, a width of 200
		// gives (200-32)/3 = 56, with tabs at bx, bx+60 and bx+120, the last ending at bx+176.
		int stageWidth = (l.inspector.width() - 32) / 3;
		for (int i = 0; i < 3; i++) {
			int index = i;
			addTab(bx + i * (stageWidth + 4), y, stageWidth,
					BattleworkTrackRenderer.stageName(i), selectedStage == i, b -> {
						selectedStage = index;
						selectedEvent = -1;
						stopHitboxAnimation();
						revealTrack();
						rebuild();
					});
		}
		// Takes the pattern from the playback reference, not from selectedPattern.
		var pattern = refs.get(selectedHitboxReference).pattern();
		buildAnimationHitboxMapping(l, stageAt(pattern, selectedStage), x, y + 26, w);
	}

	/**
	 * Resolves the selected hitbox action's hitboxId to a document hitbox, or returns null when
	 * there is no such action or id.
	 */
	private BattleworkDocument.Hitbox selectedPatternHitbox() {
		var ref = selectedPatternReference();
		if (ref == null) {
			return null;
		}
		String id = ref.action().text("hitboxId", "");
		for (BattleworkDocument.Hitbox hitbox : document.hitboxes) {
			if (hitbox.id.equals(id)) {
				return hitbox;
			}
		}
		return null;
	}

	/**
	 * Returns null unless pattern, event and action indices are all valid and the action is a
	 * hitbox action.
	 */
	private BattleworkHitboxPatternPreview.Reference selectedPatternReference() {
		if (document.patterns.isEmpty()) {
			return null;
		}
		var pattern = document.patterns.get(selectedPattern);
		var stage = stage(pattern);
		if (selectedEvent < 0 || selectedEvent >= stage.events.size()) {
			return null;
		}
		var event = stage.events.get(selectedEvent);
		if (selectedAction < 0 || selectedAction >= event.actions.size()) {
			return null;
		}
		var action = event.actions.get(selectedAction);
		if (!"lorvifen_battleworks:hitbox".equals(action.type)) {
			return null;
		}
		// Start tick of the selected stage. With windup 10 and action 6, stage 0 starts at 0,
		// stage 1 at 10 and stage 2 at 16.
		int offset = selectedStage == 0 ? 0
				: pattern.windup.ticks + (selectedStage == 2 ? pattern.action.ticks : 0);
		return new BattleworkHitboxPatternPreview.Reference(selectedPattern, selectedStage,
				selectedEvent, selectedAction, offset, pattern, stage, event, action);
	}

	/** Pattern whose own event rows the timeline shows on the current tab. */
	private BattleworkDocument.Pattern timelinePattern() {
		if (tab == 0) {
			return document.patterns.isEmpty() ? null : document.patterns.get(selectedPattern);
		}
		if (tab != 1) {
			return null;
		}
		// With no hitboxes, the hitbox tab falls back to the selected pattern.
		if (document.hitboxes.isEmpty()) {
			return document.patterns.isEmpty() ? null : document.patterns.get(selectedPattern);
		}
		var refs = ensureHitboxPlaybackContext(document.hitboxes.get(selectedHitbox));
		return refs.isEmpty() ? null : refs.get(selectedHitboxReference).pattern();
	}

	/**
	 * Stage rows can report a negative actionIndex, which is clamped to 0.
	 */
	private void selectTrackRow(BattleworkActionTimeline.Row row, boolean seek) {
		simpleEditing = false;
		selectedStage = row.stageIndex();
		selectedEvent = row.eventIndex();
		selectedAction = Math.max(0, row.actionIndex());
		patternHitboxInspector = false;
		patternInspectorPage = row.stageRow() ? 2 : 3;
		if (!row.stageRow()) {
			patternEventSection = 1;
		}
		// Seeks to the row's first tick only when requested and a pattern is shown.
		if (seek && timelinePattern() != null) {
			hitboxPatternPlayback.seek(row.tick(0), timelinePattern().totalTicks());
			stopHitboxAnimation();
		}
	}

	/** Keep the selected row inside the clipped scroll window. */
	private void revealTrack() {
		var pattern = timelinePattern();
		if (pattern == null) {
			return;
		}
		var rows = BattleworkActionTimeline.rows(pattern);
		for (int i = 0; i < rows.size(); i++) {
			var row = rows.get(i);
			// A stage row matches on stage and event alone, while an action row must also match
			// the selected action.
			if (row.stageIndex() == selectedStage && row.eventIndex() == selectedEvent
					&& (row.stageRow() || row.actionIndex() == selectedAction)) {
				trackScroll = BattleworkActionTimeline.reveal(rows, layout().timeline, trackScroll, i);
				return;
			}
		}
	}

	/**
	 * Hit testing runs in order: the hint label, the scrollbar strip, the rows, then empty lane
	 * space. Only the left button selects or scrolls.
	 */
	private boolean clickTrack(double x, double y, int button) {
		if (tab == 1 && panels.timelineCollapsed) {
			return false;
		}
		if (trackHint.mouseClicked(x, y, button)) {
			return true;
		}
		var pattern = timelinePattern();
		if (pattern == null || button != 0) {
			return false;
		}
		var panel = layout().timeline;
		var view = BattleworkActionTimeline.viewport(panel);
		var rows = BattleworkActionTimeline.rows(pattern);
		// The rightmost 8 px of the viewport act as the scrollbar.
		if (x >= view.right() - 8 && view.contains(x, y)) {
			LabelFlowLayout.Rows metrics = BattleworkActionTimeline.metrics(rows, panel);
			int max = metrics.maxScroll(view.height());
			if (max <= 0) {
				return false;
			}
			// Thumb height is proportional to the visible share. A view of 100 over 400 total
			// gives 25; over 2000 total it gives 5, which is raised to the 12 px minimum.
			int thumb = Math.min(view.height(), Math.max(12, view.height() * view.height()
					/ Math.max(1, metrics.totalHeight())));
			int top = view.y() + (view.height() - thumb) * trackScroll / max;
			// Inside the thumb the grab offset is kept; outside it, the thumb centres on the
			// cursor.
			trackScrollbarGrab = y >= top && y < top + thumb ? (int) y - top : thumb / 2;
			trackScrollbarDrag = true;
			dragTrackScrollbar(y);
			return true;
		}
		var row = BattleworkActionTimeline.rowAt(rows, panel, trackScroll, x, y);
		var lane = BattleworkActionTimeline.lane(panel);
		if (row == null) {
			// A miss in the lane, or on the tick ruler above it, moves the playhead; the ruler
			// moves down with wrapped track buttons.
			if (x >= lane.x() && x < lane.right() && y >= panel.y() + 52 + BattleworkActionTimeline.toolbarExtraHeight(panel) && y < lane.bottom()) {
				playheadDragging = true;
				seekPlayhead(x);
				return true;
			}
			return false;
		}
		// Index of the repeat marker under x, or negative when none is hit.
		int repeat = BattleworkActionTimeline.repeatAt(row, lane, x, pattern.totalTicks());
		selectTrackRow(row, false);
		if (repeat >= 0) {
			patternTimingDrag = row.marker(repeat);
			hitboxPatternPlayback.seek(row.tick(repeat), pattern.totalTicks());
			stopHitboxAnimation();
		} else if (lane.contains(x, y)) {
			playheadDragging = true;
			seekPlayhead(x);
		}
		// Keeps selectedPattern aligned with the pattern the hitbox timeline shows; indexOf gives
		// -1 if that pattern is not in the document.
		if (tab == 1) {
			selectedPattern = document.patterns.indexOf(pattern);
		}
		rebuild();
		return true;
	}

	/**
	 * Inverts the thumb mapping. With view height 100, thumb 25, max 300 and grab 10, a cursor
	 * 47.5 px below the view top gives 37.5*300/75 = 150.
	 */
	private void dragTrackScrollbar(double y) {
		var pattern = timelinePattern();
		if (pattern == null) {
			return;
		}
		var panel = layout().timeline;
		var view = BattleworkActionTimeline.viewport(panel);
		int max = BattleworkActionTimeline.maxScroll(BattleworkActionTimeline.rows(pattern), panel);
		LabelFlowLayout.Rows metrics = BattleworkActionTimeline.metrics(BattleworkActionTimeline.rows(pattern), panel);
		int thumb = Math.min(view.height(), Math.max(12, view.height() * view.height()
				/ Math.max(1, metrics.totalHeight())));
		trackScroll = clamp((int) Math
				.round((y - view.y() - trackScrollbarGrab) * max / Math.max(1, view.height() - thumb)),
				0, max);
	}

	/**
	 * The hitbox preview and the simulation each own their own actor, scene, playback and speed
	 * control, so neither disturbs the other.
	 */
	private final BattleworkPreviewActor previewActor = new BattleworkPreviewActor();
	private final BattleworkPreviewActor simulationActor = new BattleworkPreviewActor();
	private final BattleworkScenePreview hitboxPreview = new BattleworkScenePreview();
	private final BattleworkScenePreview simulationPreview = new BattleworkScenePreview();
	/**
	 * Both fields alias parts of hitboxPreview, so resetting hitboxAnimation or setting the skills
	 * caster changes the state that hitboxPreview itself uses.
	 */
	private final BattleworkSimulationAnimation hitboxAnimation = hitboxPreview.animation;
	private final BattleworkSimulationPanel simulation = new BattleworkSimulationPanel();
	private final BattleworkPreviewPlayback simulationPlayback = new BattleworkPreviewPlayback();
	private final PreviewSpeedControl simulationSpeed = new PreviewSpeedControl();
	private final PreviewSpeedControl hitboxSpeed = new PreviewSpeedControl();
	private final BattleworkSimulationAnimation simulationAnimation =
			simulationPreview.animation;
	private final BattleworkSkillPreview hitboxSkills = hitboxPreview.skills;
	private final BattleworkSkillPreview simulationSkills = simulationPreview.skills;
	/**
	 * Snapshot taken when the simulation opens; it stays set after closing.
	 */
	private BattleworkDocument.Pattern simulationPattern;
	/**
	 * Starting camera for the simulation overlay; zoom is later divided by the framing factor from
	 * renderSimulation.
	 */
	private float simulationYaw = 214F;
	private float simulationPitch = -18F;
	private double simulationZoom = 1D;

	/**
	 * Does nothing on an empty document. Otherwise it resets the animation and restarts playback
	 * from the selected pattern.
	 */
	private void openSimulation() {
		if (document.patterns.isEmpty()) return;
		simulationPattern = document.patterns.get(selectedPattern);
		simulation.open = true;
		simulation.bounds(editorWidth(), editorHeight());
		simulationAnimation.reset();
		simulationPlayback.restart(simulationPattern.totalTicks(), true);
	}

	private void closeSimulation() {
		simulationSpeed.blur();
		simulation.close();
		simulationPreview.clear();
		// Rewinds to tick 0 but keeps the pattern snapshot.
		if (simulationPattern != null) simulationPlayback.seek(0D, simulationPattern.totalTicks());
	}

	/**
	 * Leaves 28 px at the top for the title bar and 66 px at the bottom for the seek bar and
	 * buttons.
	 */
	private BattleworkEditorLayout.Rect simulationScene(BattleworkEditorLayout.Rect panel) {
		return new BattleworkEditorLayout.Rect(panel.x() + 8, panel.y() + 28,
				panel.width() - 16, panel.height() - 94);
	}

	private BattleworkEditorLayout.Rect simulationSeek(BattleworkEditorLayout.Rect panel) {
		return new BattleworkEditorLayout.Rect(panel.x() + 12, panel.bottom() - 58,
				panel.width() - 24, 12);
	}

	/**
	 * Maps x to a fraction of the bar. For a bar at x 12 with width 201, a click at 112 gives
	 * 100/200 = 0.5, which is tick 20 of a 40-tick pattern.
	 */
	private void seekSimulation(double x) {
		if (simulationPattern == null) return;
		var bar = simulationSeek(simulation.bounds(editorWidth(), editorHeight()));
		simulationPlayback.seek(
				(x - bar.x()) / Math.max(1, bar.width() - 1) * simulationPattern.totalTicks(),
				simulationPattern.totalTicks());
	}

	private boolean clickSimulation(double x, double y, int button) {
		// Any click inside the open panel is consumed, even when it hits no control.
		if (!simulation.open || simulationPattern == null) return false;
		var panel = simulation.bounds(editorWidth(), editorHeight());
		if (!panel.contains(x, y)) return false;
		if (simulationSpeed.click(x, y, button)) return true;
		if (button == 0) {
			// Tests run in order: resize handle, close box, title-bar drag, seek bar, play/pause,
			// restart, then scene rotation. The right button only rotates.
			if (simulation.resizeHit(x, y, editorWidth(), editorHeight()))
				simulation.beginResize(x, y, editorWidth(), editorHeight());
			else if (inside(x, y, panel.right() - 28, panel.y() + 4, 22, 20)) closeSimulation();
			else if (y < panel.y() + 26) simulation.beginDrag(x, y);
			else if (simulationSeek(panel).contains(x, y)) {
				simulation.seeking = true;
				seekSimulation(x);
			}
			else if (inside(x, y, panel.x() + 12, panel.bottom() - 36, 58, 20))
				simulationPlayback.playOrPause(simulationPattern.totalTicks());
			else if (inside(x, y, panel.x() + 76, panel.bottom() - 36, 58, 20)) {
				simulationAnimation.reset();
				simulationPlayback.restart(simulationPattern.totalTicks(), true);
			} else if (simulationScene(panel).contains(x, y)) simulation.rotating = true;
		} else if (button == 1 && simulationScene(panel).contains(x, y)) simulation.rotating = true;
		return true;
	}

	private void simulationButton(GuiGraphicsExtractor graphics,
			int x, int y, int width, String text, int mouseX, int mouseY) {
		boolean hover = inside(mouseX, mouseY, x, y, width, 20);
		// Draws a plain filled and outlined box when the skin renderer reports it drew nothing.
		if (!DrmUiSkinRenderer.drawClientButton(graphics,
				x, y, width, 20, true, hover)) {
			graphics.fill(x, y, x + width, y + 20, 0xFF202832);
			graphics.outline(x, y, width, 20, 0xFF3A3F4A);
		}
		BattleworkEditorUi.text(graphics, font, text, x + 3, y + 1, width - 6, 18,
				BattleworkEditorUi.primary(), true);
	}

	/*
	 * Drives a full-screen editor for battlework documents, or for particle files when particleMode is
	 * set. The render entry point scales the mouse into editor space, draws the shell and panels, and
	 * then draws one of two things: the single open modal flyout, or the normal fields, buttons and
	 * scene speed control with the simulation overlay and hover hint on top. The flyout builders
	 * register fields and buttons whose callbacks change the load, save-as and graph flags and call
	 * rebuild. The buttons and labels lists hold the controls for the current build, and the render
	 * and hint passes both read them.
	 */

	/**
	 * The overlay draws nothing unless it is open with a pattern. Effect actors from addTarget and
	 * skills.draw must be gathered before the scene render, because that render takes them as a
	 * list.
	 */
	private void renderSimulation(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (!simulation.open || simulationPattern == null) return;
		// If the pattern was deleted from the document, the overlay closes instead of drawing a
		// pattern that no longer exists.
		if (!document.patterns.contains(simulationPattern)) { closeSimulation(); return; }
		BattleworkEditorLayout.Rect panel = simulation.bounds(editorWidth(), editorHeight()), scene = simulationScene(panel);
		double tick = simulationPlayback.current(simulationPattern.totalTicks());
		LivingEntity actor = simulationActor.resolve(entityId, document);
		simulationAnimation.playbackRate(simulationPlayback.speed());
		// A false result adds the animation-unavailable warning over the scene further down.
		boolean animated = simulationAnimation.update(actor, simulationPattern, tick);
		simulationPreview.document(document);
		BattleworkMotion.Point position = simulationPreview.position(simulationPattern, tick);
		ArrayList<CombatPreviewStage.Actor> effectActors = new ArrayList<>();
		simulationPreview.addTarget(simulationPattern, tick, effectActors, true);
		simulationSkills.caster(actor);
		simulationSkills.draw(simulationPattern, tick, effectActors, true);
		// A new stratum makes the overlay draw above the editor already drawn this frame; the
		// finally block always pops the matrix.
		graphics.pose().pushMatrix(); graphics.nextStratum();
		try {
			DrmUiSkinRenderer.drawClientMainPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height(),
					-15328222, BattleworkEditorUi.MAIN_BORDER);
			String previewTitle = t("simulation.open") + ": " + simulationPattern.name;
			// In first-attack practice, the title shows the hitbox damage only when the pattern
			// uses exactly one hitbox id and the document resolves that id; otherwise it keeps the
			// normal title.
			if (firstAttackPractice) {
				Set<String> hitboxIds = BattleworkPatternBundle.hitboxes(simulationPattern);
				if (hitboxIds.size() == 1) {
					BattleworkDocument.Hitbox hitbox = document.findHitbox(hitboxIds.iterator().next());
					if (hitbox != null) previewTitle = t("first_attack.preview_damage", compact(hitbox.damage));
				}
			}
			BattleworkEditorUi.header(graphics, font, panel, previewTitle);
			simulationButton(graphics, panel.right() - 28, panel.y() + 4, 22, "X", mouseX, mouseY);
			graphics.fill(scene.x(), scene.y(), scene.right(), scene.bottom(), -15262686);
			// The scissor limits the model and particles to the scene rectangle and is disabled in
			// finally even if rendering throws.
			enableEditorScissor(graphics, scene); boolean rendered;
			try {
				// Framing pulls the camera back for far-off motion. At position (6, 0, 8) the
				// horizontal distance is 10, so framing is about 3.33 and zoom 1 becomes about
				// 0.3. Anything within 3 blocks keeps framing at 1.
				double framing = Math.max(1, Math.hypot(position.x(), position.z()) / 3);
				rendered = HitboxScenePreviewRenderer.render(graphics, scene.x(), scene.y(), scene.width(), scene.height(), actor, null,
						simulationYaw, simulationPitch, simulationZoom / framing, true, true, true, tick, Float.NaN,
						BattleworkHitboxPreviewAdapter.activeAt(document, simulationPattern, tick),
						new Vec3(position.x(), position.y(), position.z()), effectActors);
				simulationPreview.renderParticles(graphics, scene, document, simulationPattern, tick,
						simulationYaw, simulationPitch, simulationZoom / framing, true);
			} finally { graphics.disableScissor(); }
			if (!rendered) BattleworkEditorUi.centeredEmpty(graphics, font, scene, t("preview.model_unavailable"),
					t("preview.model_unavailable_hint"));
			if (!animated) BattleworkEditorUi.text(graphics, font, t("workbench.animation_unavailable"), scene.x() + 6, scene.y() + 4, scene.width() - 12, 20, BAD, false);
			// The three warnings stack at 4, 24 and 44 pixels below the scene top so that they
			// don't overlap.
			if (!simulationPreview.particleError().isBlank()) BattleworkEditorUi.text(graphics, font, I18n.get(simulationPreview.particleError()), scene.x() + 6, scene.y() + 44, scene.width() - 12, 20, BAD, false);
			if (!simulationSkills.error().isBlank()) BattleworkEditorUi.text(graphics, font, I18n.get(simulationSkills.error(), simulationSkills.errorDetail()), scene.x() + 6, scene.y() + 24, scene.width() - 12, 20, BAD, false);
			BattleworkEditorLayout.Rect bar = simulationSeek(panel); graphics.fill(bar.x(), bar.y() + 4, bar.right(), bar.y() + 8, -13089969);
			// The playhead is placed by its share of the pattern length. With a bar width of 201,
			// tick 30 of 60 gives x + 100. The max(1, …) keeps a zero-tick pattern from dividing
			// by zero.
			int playhead = bar.x() + (int) ((bar.width() - 1) * tick / Math.max(1, simulationPattern.totalTicks()));
			graphics.fill(bar.x(), bar.y() + 4, playhead, bar.y() + 8, GOOD);
			graphics.fill(playhead - 2, bar.y(), playhead + 2, bar.bottom(), -1);
			simulationButton(graphics, panel.x() + 12, panel.bottom() - 36, 58, simulationPlayback.playing() ? t("simulation.pause") : t("simulation.play"), mouseX, mouseY);
			simulationButton(graphics, panel.x() + 76, panel.bottom() - 36, 58, t("simulation.restart"), mouseX, mouseY);
			BattleworkHitboxPatternPreview.Cursor cursor = BattleworkHitboxPatternPreview.cursor(simulationPattern, tick);
			// The width leaves room at the right for the speed label and its 90-pixel control.
			BattleworkEditorUi.text(graphics, font, BattleworkTrackRenderer.stageName(cursor.stageIndex()) + "  " + (int) tick + " / " + simulationPattern.totalTicks() + "t", panel.x() + 144, panel.bottom() - 36, panel.width() - 204 - 90, 20, BattleworkEditorUi.primary(), false);
			// The speed control is right-aligned with a 12-pixel margin, and its 36-pixel label
			// sits 38 pixels to its left.
			int speedX = panel.right() - 12 - 90;
			BattleworkEditorUi.text(graphics, font, t("preview.speed"), speedX - 38, panel.bottom() - 32, 36, 14, BattleworkEditorUi.primary(), false);
			// The playback's speed getter and setter are passed so that the control can read and
			// change the overlay's rate.
			simulationSpeed.render(graphics, font, speedX, panel.bottom() - 36, mouseX, mouseY,
					simulationPlayback::speed, simulationPlayback::speed);
			// resize grip in the bottom-right corner
			for (int i = 0; i < 3; i++) graphics.fill(panel.right() - 5 - i * 4, panel.bottom() - 4 - i * 4,
					panel.right() - 3, panel.bottom() - 3 - i * 4, BattleworkEditorUi.secondary());
		} finally { graphics.pose().popMatrix(); }
	}

	/**
	 * Maps a mouse x on the timeline lane to a tick. With a lane at x 100 and 101 wide on a
	 * 50-tick pattern, x 150 gives 50 / 100 × 50 = 25. The hitbox animation is stopped after the
	 * seek.
	 */
	private void seekPlayhead(double x) { BattleworkDocument.Pattern pattern = timelinePattern(); if (pattern == null) return;
		BattleworkEditorLayout.Rect lane = BattleworkActionTimeline.lane(layout().timeline);
		hitboxPatternPlayback.seek((x - lane.x()) / Math.max(1, lane.width() - 1) * pattern.totalTicks(), pattern.totalTicks()); stopHitboxAnimation(); }

	/**
	 * The load flyout gets path controls, a search field, a refresh button, an open action and a
	 * close button.
	 */
	private void buildLoad(BattleworkEditorLayout layout) {
		EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
		addLoadPathControls(fly);
		addField("load_search", fly.searchX(), fly.searchY(), fly.searchWidth() - 28, loadSearch, 96,
				value -> { loadSearch = value; loadAncestors = false; loadSelected = ""; loadScroll = 0;
					loadLabels.reset(); });
		// Refresh sets loadRequested before asking for the file list again.
		addStyled(fly.searchX() + fly.searchWidth() - 20, fly.searchY(), 20, t("load.refresh"), ButtonVisual.TOPBAR, false,
				DrmUiSkinRenderer.ToolbarIcon.RESET, b -> { loadRequested = true; requestFileList(); });
		// Open does nothing unless the selection is still in the filtered list; it then sends a
		// particle-file request or a network JSON request, depending on the mode.
		addFooterAction(fly, t("load.open"), "", b -> { if (!loadSelected.isBlank() && filteredJson().contains(loadSelected)) { status = t("status.loading");
			if (particleMode) requestParticleFile(loadSelected); else BattleworkNetwork.requestJson(loadSelected); } });
		// Closing also ends any scrollbar drag, so a drag can't continue into the rebuilt screen.
		addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> { loadOpen = false; loadScrollbarDragging = false; rebuild(); });
	}

	private void buildSaveAs(BattleworkEditorLayout layout) {
		EditorFlyoutUi.SaveAsLayout fly = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
		// The save-as path field takes up to 160 characters; saveAsCommit uses whatever value it
		// holds.
		addField("save_as", fly.nameX(), fly.nameY(), fly.nameWidth(), saveAsPath, 160, value -> saveAsPath = value);
		addRightAction(fly.x() + fly.width() - 18, fly.footerY(), fly.width() / 2, t("save_as.save"),
				b -> saveAsCommit());
		addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> { saveAsOpen = false; rebuild(); });
	}

	private void buildGraphFlyout() {
		// The graph flyout registers only its close button.
		BattleworkEditorLayout.Rect panel = graphFlyoutBounds();
		addButton(panel.right() - 32, panel.y() + 12, 20, "X", b -> { graphOpen = false; rebuild(); });
	}

	@Override public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		renderScaled(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * The mouse is divided by the scale so that hit tests work in unscaled editor space: at scale
	 * 2, mouse (300, 200) becomes (150, 100). Near scale 1 the pose push is skipped. The choice
	 * menu is drawn after the screen so that it stays on top.
	 */
	private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		int x = (int) Math.round(mouseX / scale), y = (int) Math.round(mouseY / scale);
		if (Math.abs(scale - 1) < .0001) { renderScreen(graphics, x, y, partialTick); EditorChoiceMenu.render(this, graphics); return; }
		graphics.pose().pushMatrix(); graphics.pose().scale((float) scale, (float) scale);
		renderScreen(graphics, x, y, partialTick); EditorChoiceMenu.render(this, graphics); graphics.pose().popMatrix();
	}

	private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Layers are drawn back to front: backdrop, shell, divider, title and subtitle, panels,
		// then either the modal or the normal controls.
		BattleworkEditorLayout l = layout(); graphics.fill(0, 0, editorWidth(), editorHeight(), BattleworkEditorUi.BACKGROUND);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, l.shell.x(), l.shell.y(), l.shell.width(), l.shell.height(), BattleworkEditorUi.MAIN_FILL, BattleworkEditorUi.MAIN_BORDER);
		BattleworkTopbarLayout.drawDivider(graphics, editorWidth());
		BattleworkEditorUi.text(graphics, font, t(particleMode ? "particle_maker.title" : "editor.title"), BattleworkEditorLayout.TITLE_X, BattleworkEditorLayout.TITLE_Y, BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
		// In particle mode a loaded path is shown with a particles/ prefix; in editor mode it goes
		// through a translated template. Blank paths use the matching new-document subtitle.
		String subtitle = particleMode ? (loadedPath.isBlank() ? t("particle_maker.subtitle_new")
				: "particles/" + loadedPath) : (loadedPath.isBlank() ? t("editor.subtitle_new") : t("editor.subtitle_path", loadedPath));
		subtitleLabel.text(List.of(Component.literal(subtitle)));
		subtitleLabel.bounds(font, BattleworkEditorLayout.TITLE_X, BattleworkEditorLayout.SUBTITLE_Y, editorWidth() - 72, 12);
		subtitleLabel.draw(graphics, font, BattleworkEditorUi.secondary(), BattleworkEditorUi.shadow(), false);
		// While any modal is open, the panels get an off-screen mouse (-10000), so nothing beneath
		// shows hover.
		boolean modalOpen = loadOpen || saveAsOpen || graphOpen || picker != null || commandEditor != null || assist != null; List<Label> visibleLabels = modalOpen ? obscuredLabels : labels;
		renderPanels(graphics, l, modalOpen ? -10000 : mouseX, modalOpen ? -10000 : mouseY, visibleLabels);
		if (modalOpen) {
			renderObscuredControls(graphics, -10000, -10000); renderStatus(graphics);
			EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight()); try {
				// Only one modal is drawn, in this priority order: assist, command editor, picker,
				// load, save-as, and the graph flyout as the fallback.
				if (assist != null) renderAssist(graphics);
				else if (commandEditor != null) renderCommandEditor(graphics, mouseX, mouseY);
				else if (picker != null) renderPicker(graphics, mouseX, mouseY);
				else if (loadOpen) renderLoad(graphics, mouseX, mouseY); else if (saveAsOpen) renderSaveAs(graphics);
				else renderGraphFlyout(graphics, mouseX, mouseY);
				// Fields and buttons are drawn inside the flyout pass and after its content, so
				// the modal's controls appear on top.
				renderFields(graphics, mouseX, mouseY, partialTick);
				drawButtons(graphics, mouseX, mouseY, buttons);
			} finally { EditorFlyoutUi.end(graphics); }
			return;
		}
		renderFields(graphics, mouseX, mouseY, partialTick); drawButtons(graphics, mouseX, mouseY, buttons);
		// The speed control is drawn only on tab 1 with the scene expanded.
		if (tab == 1 && !l.sceneCollapsed) {
			BattleworkSceneLayout scene = sceneLayout(l.canvas);
			BattleworkEditorUi.text(graphics, font, t("preview.speed"), scene.speedX, scene.speedY + 4, 36, 14,
					BattleworkEditorUi.primary(), false);
			// Hover is suppressed when the simulation overlay covers the pointer, so the speed
			// control underneath doesn't highlight.
			boolean covered = simulation.open && simulation.bounds(editorWidth(), editorHeight()).contains(mouseX, mouseY);
			hitboxSpeed.render(graphics, font, scene.speedX + 38, scene.speedY, covered ? -10000 : mouseX,
					covered ? -10000 : mouseY, hitboxPatternPlayback::speed, hitboxPatternPlayback::speed);
		}
		// The simulation overlay comes after the status line, and the hint is drawn last so that
		// it stays above both.
		renderStatus(graphics); renderSimulation(graphics, mouseX, mouseY); renderFullLabelHint(graphics, mouseX, mouseY);
	}

	/**
	 * Shows the full text of a truncated control under the pointer. It skips the hint whenever a
	 * modal or choice menu is open, or the pointer is on a find button. Control help takes
	 * precedence. After that, later matches overwrite earlier ones: buttons, then labels, then
	 * tab-specific hints.
	 */
	private void renderFullLabelHint(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (loadOpen || saveAsOpen || graphOpen || picker != null || commandEditor != null || assist != null
				|| EditorChoiceMenu.active(this)) return;
		for (StyledButton button : buttons) if (EditorControlStyle.isFind(button.label) && inside(mouseX, mouseY, button.x, button.y, button.width, button.height)) return;
		if (controlHelp.render(graphics, font, mouseX, mouseY, editorWidth(),
				editorHeight(), simulation.open)) return;
		if (simulation.open && simulation.bounds(editorWidth(), editorHeight()).contains(mouseX, mouseY)) return;
		String hint = "";
		// A button label counts as truncated when its readable width exceeds the button width
		// minus 12 pixels of padding.
		for (StyledButton button : buttons) if (!EditorControlStyle.isFind(button.label) && inside(mouseX, mouseY, button.x, button.y, button.width, button.height)
				&& button.visual != ButtonVisual.TOPBAR
				&& BattleworkEditorUi.readableWidth(graphics, font, button.label) > button.width - 12) hint = button.label;
		for (Label label : labels) if (BattleworkEditorUi.readableWidth(graphics, font, label.text) > label.maxWidth
				&& inside(mouseX, mouseY, label.x, label.y - 3, label.maxWidth, 16)) hint = label.text;
		BattleworkEditorLayout l = layout();
		if (tab == 2) {
			for (StyledButton button : buttons)
				if (button.label.equals(t("page.phase")) && inside(mouseX, mouseY, button.x, button.y, button.width, button.height)) hint = t("phase.help");
			BattleworkEditorLayout.Rect phases = l.managerColumns().left();
			// Inspector page 3 also shows the phase help over the 20-pixel header strip of the
			// left manager column.
			if (managerInspectorPage == 3 && inside(mouseX, mouseY, phases.x(), phases.y(), phases.width(), 20)) hint = t("phase.help");
		}
		if (tab == 1 && !l.sceneCollapsed && !panels.clipsCollapsed) {
			BattleworkSceneLayout scene = sceneLayout(l.canvas);
			if (scene.rows.contains(mouseX, mouseY)) { BattleworkChoicePicker catalog = sceneCatalog(); List<BattleworkChoicePicker.Choice> choices = catalog.filtered();
				// Rows are 24 pixels tall. A pointer 50 pixels into the list is row 2, so it
				// points at catalog entry scroll + 2, if that row is visible and exists.
				int row = (mouseY - scene.rows.y()) / 24, index = catalog.scroll + row;
				if (row < scene.visibleRows() && index >= 0 && index < choices.size()) hint = choices.get(index).label();
				else if (choices.isEmpty()) hint = t(BattleworkAnimationCatalog.emptyHint(previewEntity())); }
			else if (inside(mouseX, mouseY, scene.clips.x(), scene.clips.y(), scene.clips.width() - 24, scene.searchY - scene.clips.y()))
				hint = t("animation.asset_source", BattleworkAnimationCatalog.sourceDescription(previewEntity())); }
		if (hint.isBlank()) return;
		EditorHoverTextUi.draw(graphics, font, hint, mouseX, mouseY, editorWidth(),
				editorHeight());
	}

    /*
     * Draws the Battleworks combat editor: the list, the inspector, the hitbox scene preview and the
     * track timeline chosen by the active tab, plus the load, save-as and pattern-graph flyouts.
     * renderPanels dispatches on tab. Tab 3 gives the inspector to the particle workspace, tabs 0 and
     * 1 draw the inspector, preview and timeline, and any other tab draws the manager editor. One
     * playback clock supplies the current tick to both the 3D preview and the track renderer, so the
     * two stay in step. On the hitbox tab, playback is keyed on the hitbox's index and id, so changing
     * the selection resets the chosen reference, the clock and the cached animation before the next
     * frame.
     *
     * Holds selection, scroll and preview-camera state for one editor session; entityId is handed to
     * the preview actor together with the document to resolve the living entity shown in the scene.
     */

    /**
     * Draws the panel backgrounds and content for the current tab, then section rules and labels
     * on top of them; visibleLabels must already be filtered by the caller.
     */
    private void renderPanels(GuiGraphicsExtractor graphics, BattleworkEditorLayout l, int mouseX, int mouseY, List<Label> visibleLabels) {
        BattleworkEditorUi.innerPanel(graphics, l.list);
        // The list divider is skipped when the list is collapsed, leaving only the bare panel.
        if (!l.listCollapsed) DrmUiSkinRenderer.drawClientDivider(
                graphics, l.list.x() + 8, l.list.y() + 24, l.list.width() - 16, -12959926);
        if (tab == 3) {
            BattleworkEditorUi.innerPanel(graphics, l.inspector);
            particles.render(graphics, font, document, l);
        }
        else if (tab == 0 || tab == 1) {
            if (!l.inspectorCollapsed) renderInspectorPanel(graphics, l);
            else BattleworkEditorUi.innerPanel(graphics, l.inspector);
            // This local shadows the index field of the same name: the field is a list position
            // and this is the resolved reference, or null.
            BattleworkHitboxPatternPreview.Reference selectedHitboxReference =
                    null;
            // The hitbox tab resolves the reference by index; tab 0, and tab 1 with no hitboxes,
            // fall back to the selected pattern's reference.
            if (tab == 1 && !document.hitboxes.isEmpty()) {
                List<BattleworkHitboxPatternPreview.Reference> refs =
                        ensureHitboxPlaybackContext(
                                document.hitboxes.get(selectedHitbox));
                if (!refs.isEmpty()) {
                    selectedHitboxReference = refs.get(this.selectedHitboxReference);
                }
            } else {
                selectedHitboxReference = selectedPatternReference();
            }
            BattleworkDocument.Pattern patternForTick =
                    timelinePattern();
            // Without a pattern the clock runs over a fixed 200-tick span; a pattern with
            // totalTicks 60 gives a span of 60.
            double playbackTick = patternForTick == null ? STANDALONE_PREVIEW_TICKS
                    : patternForTick.totalTicks();
            double currentPreviewTick = hitboxPatternPlayback
                    .current(playbackTick);
            // Only tab 1 draws the scene here, either the full preview or just a titled panel when
            // collapsed; tab 0 gets no scene preview from this method.
            if (tab == 1) {
            if (!l.sceneCollapsed) {
            renderHitboxPreview(graphics, l.canvas,
                    selectedHitboxReference, currentPreviewTick);
            renderSceneClips(graphics, l.canvas, mouseX, mouseY);
            } else {
                BattleworkEditorUi.innerPanel(graphics, l.canvas);
                BattleworkEditorUi.header(graphics, font, l.canvas,
                        t("preview.hitbox"));
            }
            }
            // The timeline shows only its header when collapsed on tab 1 or when
            // showFirstAttackStart is true; otherwise it renders the tracks or the help text.
            if (tab == 1 && l.timelineCollapsed) {
                BattleworkEditorUi.innerPanel(graphics, l.timeline);
                BattleworkEditorUi.header(graphics, font, l.timeline,
                        t("workbench.timeline"));
            } else if (showFirstAttackStart()) {
                BattleworkEditorUi.innerPanel(graphics, l.timeline);
                BattleworkEditorUi.header(graphics, font, l.timeline,
                        t("workbench.timeline"));
            } else {
            BattleworkDocument.Pattern selectedPattern = patternForTick;
            if (selectedPattern == null) renderReferenceHelp(graphics, l.timeline, t("help.hitbox_title"), t("help.hitbox"));
            else {
                BattleworkActionTimeline.rows(selectedPattern).size();
                // Clamped every frame against the current row count, so removing rows never leaves
                // the scroll past the new end before rendering.
                trackScroll = clamp(trackScroll, 0, BattleworkActionTimeline.maxScroll(BattleworkActionTimeline.rows(selectedPattern), l.timeline));
                BattleworkTrackRenderer.render(graphics, font, selectedPattern,
                        l.timeline, trackScroll, this.selectedStage,
                        selectedEvent, selectedAction,
                        currentPreviewTick, mouseX, mouseY, trackHint);
            }
            }
        } else {
            // Tabs other than 0, 1 and 3 draw the manager editor with two fixed dividers, 24 and
            // 54 pixels below its top.
            BattleworkEditorUi.innerPanel(graphics, l.managerEditor);
            DrmUiSkinRenderer.drawClientDivider(
                    graphics, l.managerEditor.x() + 8,
                    l.managerEditor.y() + 24,
                    l.managerEditor.width() - 16, -12959926);
            DrmUiSkinRenderer.drawClientDivider(
                    graphics, l.managerEditor.x() + 8,
                    l.managerEditor.y() + 54,
                    l.managerEditor.width() - 16, -12959926);
        }
        renderEmptyStates(graphics, l);
        renderPanelDividers(graphics, l, mouseX, mouseY);
        // Rules and labels are drawn after all panels so they sit on top; the scissor is disabled
        // only when clipLabel reports that it enabled one.
        for (SectionRule rule : sectionRules) {
            boolean scissor = clipLabel(graphics, rule);
            DrmUiSkinRenderer.drawClientDivider(
                    graphics, rule.x, rule.y, rule.width,
                    -12959926);
            if (scissor) graphics.disableScissor();
        }
        for (Label label : visibleLabels) {
            boolean scissor = clipLabel(graphics, label);
            // Width is maxWidth capped by the space left before a 20-pixel right margin, never
            // below 1; editorWidth 800, x 700, maxWidth 200 gives min(200, 80) = 80. Text is drawn
            // 3 pixels above the label's y.
            BattleworkEditorUi.text(graphics, font, label.text, label.x,
                    label.y - 3, Math.max(1, Math.min(
                            label.maxWidth, editorWidth() - label.x - 20)),
                    BattleworkEditorUi.height(font, label.text,
                            Math.max(1, Math.min(label.maxWidth,
                                    editorWidth() - label.x - 20))),
                    label.color, false);
            if (scissor) graphics.disableScissor();
        }
    }
    private void renderInspectorPanel(GuiGraphicsExtractor graphics,
                                      BattleworkEditorLayout l) {
        BattleworkEditorUi.innerPanel(graphics, l.inspector);
        // The divider sits 24 pixels below the inspector top plus any registered extra; an
        // "inspector" entry of 10 moves it to 34.
        DrmUiSkinRenderer.drawClientDivider(graphics,
                l.inspector.x() + 8,
                l.inspector.y() + 24 + labelHeaderExtra.getOrDefault("inspector", 0),
                l.inspector.width() - 16, -12959926);
    }

    /**
     * Renders the 3D hitbox scene at playbackTick: it advances the actor animation, collects
     * target and skill effect actors, draws the model, hitbox and particles inside a scissor, then
     * overlays error lines and a caption.
     */
    private void renderHitboxPreview(
            GuiGraphicsExtractor graphics,
            BattleworkEditorLayout.Rect bounds,
            BattleworkHitboxPatternPreview.Reference
                    reference,
            double playbackTick) {
        BattleworkEditorUi.innerPanel(graphics, bounds);
        BattleworkEditorUi.header(graphics, font, bounds,
                t("preview.hitbox"));
        // A null hitbox still renders the model and switches the caption to "model only".
        BattleworkDocument.Hitbox h = tab == 0
                ? selectedPatternHitbox()
                : document.hitboxes.isEmpty()
                        ? null
                        : document.hitboxes.get(selectedHitbox);
        LivingEntity actor = previewEntity();
        BattleworkDocument.Pattern previewPattern = timelinePattern();
        hitboxAnimation.playbackRate(hitboxPatternPlayback.speed());
        // With a pattern, the animation follows its stages; without one, the clip plays only while
        // standalonePlaying is set; when neither applies it counts as animated, so no warning is
        // shown.
        boolean animated = previewPattern != null
                ? hitboxAnimation.update(actor, previewPattern,
                        playbackTick)
                : standalonePlaying
                        ? hitboxAnimation.updateClip(actor,
                                sceneAnimation(), playbackTick)
                        : true;
        java.util.ArrayList<CombatPreviewStage.Actor> effectActors =
                new java.util.ArrayList<>();
        // The document is set first, ahead of the target and skill calls that append their actors
        // to effectActors, which the renderer then receives.
        hitboxPreview.document(document);
        hitboxPreview.addTarget(previewPattern, playbackTick,
                effectActors, false);
        hitboxSkills.caster(actor);
        hitboxSkills.draw(previewPattern, playbackTick,
                effectActors, false);
        // A null reference, meaning nothing ties the hitbox to a pattern window, is treated as
        // always active.
        boolean active = reference == null
                || reference.activeAt(playbackTick);
        double animationTick = playbackTick;
        // NaN is passed as the attack progress, and the animation tick equals the playback tick.
        float attackProgress = Float.NaN;
        BattleworkEditorLayout.Rect scene =
                hitboxPreviewScene(bounds);
        graphics.fill(scene.x(), scene.y(), scene.right(),
                scene.bottom(), 0xFF171C22);
        graphics.outline(scene.x(), scene.y(), scene.width(),
                scene.height(), -12959926);
        // The scissor is always disabled in finally, so an exception from the renderer cannot
        // leave clipping on for the rest of the frame.
        enableEditorScissor(graphics, scene);
        boolean rendered;
        try {
            rendered = HitboxScenePreviewRenderer.render(graphics,
                    scene.x(), scene.y(), scene.width(), scene.height(),
                    actor,
                    h == null ? null
                        : BattleworkHitboxPreviewAdapter.toSpec(h),
                    hitboxPreviewYaw, hitboxPreviewPitch,
                    hitboxPreviewZoom,
                    true,
                    true, active, animationTick, attackProgress,
                    BattleworkHitboxPreviewAdapter.activeAt(document,
                            previewPattern, playbackTick),
                    new Vec3(0, 0, 0), effectActors);
            hitboxPreview.renderParticles(graphics, scene, document,
                    previewPattern, playbackTick, hitboxPreviewYaw,
                    hitboxPreviewPitch, hitboxPreviewZoom, false);
        } finally {
            graphics.disableScissor();
        }
        if (!rendered) {
            BattleworkEditorUi.centeredEmpty(graphics, font, scene,
                    t("preview.model_unavailable"),
                    t("preview.model_unavailable_hint"));
        }
        if (!animated) {
            BattleworkEditorUi.text(graphics, font,
                    t("workbench.animation_unavailable"),
                    scene.x() + 6, scene.y() + 4, scene.width() - 12, 20,
                    0xFFFF7070, false);
        }
        // Error lines sit at offsets 4, 24 and 44 inside the scene, so animation, skill and
        // particle messages can all show at once.
        if (!hitboxPreview.particleError().isBlank()) {
            BattleworkEditorUi.text(graphics, font,
                    I18n.get(hitboxPreview.particleError()),
                    scene.x() + 6, scene.y() + 44,
                    scene.width() - 12, 20, 0xFFFF7070, false);
        }
        if (!hitboxSkills.error().isBlank()) {
            BattleworkEditorUi.text(graphics, font,
                    I18n.get(hitboxSkills.error(),
                            hitboxSkills.errorDetail()),
                    scene.x() + 6, scene.y() + 24,
                    scene.width() - 12, 20, 0xFFFF7070, false);
        }
        if (previewPattern != null) {
            BattleworkDocument.Stage currentStage =
                    BattleworkHitboxPatternPreview.cursor(previewPattern, playbackTick).stage();
            // Warns only when the current stage has an animation configured and either the actor
            // cannot play it or its provider is not available.
            if (currentStage != null
                    && BattleworkAnimationPolicy.isConfigured(currentStage.animation)
                    && (!BattleworkPreviewAnimationController.resolve(
                            actor, currentStage.animation).playable()
                    || !BattleworkAnimationCatalog.providerAvailable(
                            currentStage.animation.provider))) {
                BattleworkEditorUi.text(graphics, font,
                        t("workbench.animation_unavailable"),
                        scene.x() + 6, scene.y() + 6, scene.width() - 12,
                        BattleworkEditorUi.height(font,
                                t("workbench.animation_unavailable"),
                                scene.width() - 12),
                        0xFFFF7070, false);
            }
        }
        // Caption order: no hitbox gives "model only", no reference gives shape and damage, and
        // otherwise shape, damage and an active or inactive flag for the current tick.
        BattleworkEditorUi.text(graphics, font,
                h == null ? t("workbench.model_only")
                        : reference == null
                                ? t("preview.hitbox_meta",
                                        h.shape, compact(h.damage))
                : t("preview.hitbox_meta_playback",
                        h.shape, compact(h.damage),
                        active ? t("playback.active")
                                : t("playback.inactive")),
                scene.x(), bounds.bottom() - 19, scene.width(), 16,
                BattleworkEditorUi.primary(), false);
    }

    private BattleworkEditorLayout.Rect hitboxPreviewScene(
            BattleworkEditorLayout.Rect bounds) {
        return sceneLayout(bounds).model;
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics,
                                     BattleworkEditorLayout.Rect bounds) {
        renderScale();
        graphics.enableScissor(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
    }

    private LivingEntity previewEntity() {
        return previewActor.resolve(entityId, document);
    }

    /**
     * Returns the pattern references that use this hitbox and keeps the reference index valid. The
     * key includes the list index as well as the id, so index 2 with id "slash" gives "2:slash"
     * and a null id gives "2:".
     */
    private List<BattleworkHitboxPatternPreview.Reference>
            ensureHitboxPlaybackContext(
                    BattleworkDocument.Hitbox hitbox) {
        if (hitbox == null) return List.of();
        List<BattleworkHitboxPatternPreview.Reference> references =
                BattleworkHitboxPatternPreview.references(document,
                        hitbox.id);
        String key = selectedHitbox + ":" + (hitbox.id == null
                ? "" : hitbox.id);
        // On a new key the index restarts at 0 and the clock is either restarted or aligned to the
        // first reference, then the cached animation is reset.
        if (!key.equals(hitboxPlaybackHitboxId)) {
            hitboxPlaybackHitboxId = key;
            selectedHitboxReference = 0;
            if (references.isEmpty()) hitboxPatternPlayback
                    .restart(1.0D, false);
            else {
                BattleworkHitboxPatternPreview.Reference reference =
                        references.get(0);
                selectHitboxReference(reference);
            }
            invalidateHitboxAnimation();
        }
        // Clamped on every call, because the reference list can shrink while the same hitbox stays
        // selected.
        if (references.isEmpty()) selectedHitboxReference = 0;
        else selectedHitboxReference = clamp(
                selectedHitboxReference, 0, references.size() - 1);
        return references;
    }

    /**
     * Clamps into 0..size-1; Math.max keeps the upper bound at 0 for an empty list, so
     * selectedHitbox becomes 0 rather than -1.
     */
    private void selectHitbox(int index) {
        selectedHitbox = clamp(index, 0,
                Math.max(0, document.hitboxes.size() - 1));
        resetHitboxPlayback();
        rebuild();
    }

    /**
     * Clearing the key makes the next render run the full reinitialisation in
     * ensureHitboxPlaybackContext.
     */
    private void resetHitboxPlayback() {
        stopHitboxAnimation();
        hitboxPlaybackHitboxId = "";
        selectedHitboxReference = 0;
        hitboxPatternPlayback.restart(1.0D, false);
        invalidateHitboxAnimation();
    }

    private void invalidateHitboxAnimation() {
        hitboxAnimation.reset();
    }

    private void stopHitboxAnimation() {
        standalonePlaying = false;
        // Stops whatever the controller is playing on the preview entity, not just the standalone
        // clip.
        BattleworkPreviewAnimationController.stop(previewEntity());
        invalidateHitboxAnimation();
    }

    /**
     * Index 0 or below is windup, 1 is action and anything higher is recovery, so -1 gives windup
     * and 5 gives recovery.
     */
    private BattleworkDocument.Stage stageAt(BattleworkDocument.Pattern pattern, int index) {
        return index <= 0 ? pattern.windup : index == 1 ? pattern.action : pattern.recovery;
    }

    private void renderReferenceHelp(GuiGraphicsExtractor graphics, BattleworkEditorLayout.Rect bounds, String title, String text) {
        BattleworkEditorUi.innerPanel(graphics, bounds);
        BattleworkEditorUi.header(graphics, font, bounds, title);
        BattleworkEditorUi.wrapped(graphics, font, text, bounds.x() + 12, bounds.y() + 36, bounds.width() - 24, 5, BattleworkEditorUi.secondary());
    }
    /**
     * Draws the JSON load flyout. The labels are laid out before drawing, so each cell's index
     * refers to the same filtered list; a selection missing from that list passes -1.
     */
    private void renderLoad(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, fly.x(), fly.y(), fly.width(), fly.height());
        loadPathBar.draw(graphics, mouseX, mouseY);
        BattleworkEditorUi.text(graphics, font, t(particleMode ? "particle_maker.load_title" : "load.title"), fly.titleX(), fly.titleY(), BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
        List<String> entries = filteredJson();
        layoutLoadLabels();
        loadLabels.draw(graphics, font, entries.indexOf(loadSelected),
                mouseX, mouseY);
        graphics.enableScissor(fly.listX(), fly.listY(), fly.listX() + fly.listWidth(), fly.listY() + fly.listHeight());
        try {
            // File rows are clipped to the list area; an entry ending in "/" is drawn as a folder
            // row.
            for (LabelFlowLayout.Cell cell : loadLabels.visibleRows()) {
                BattleworksFileRows.draw(graphics::fill, cell.x() + 7,
                        cell.y() + (cell.height() - 11) / 2,
                        cell.x() + cell.width(),
                        entries.get(cell.index()).endsWith("/"));
            }
        } finally {
            graphics.disableScissor();
        }
        if (entries.isEmpty()) BattleworkEditorUi.centeredEmpty(graphics, font,
                new BattleworkEditorLayout.Rect(fly.listX(), fly.listY(),
                        fly.listWidth(), fly.listHeight()),
                t("load.empty"),
                t(particleMode ? "particle_maker.folder_hint"
                        : "load.empty_hint"));
    }
    /**
     * Rebuilds the label entries from the filtered paths and fits them to the flyout's list
     * bounds, with 19 pixels of padding on each side.
     */
    private void layoutLoadLabels() {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(
                editorWidth(), editorHeight());
        loadLabels.padding(19, 19).entries(filteredJson().stream()
                        .map(path -> List.of(Component.literal(loadFileLabel(path)))).toList());
        loadLabels.bounds(font, fly.listX(), fly.listY(),
                fly.listWidth(), fly.listHeight());
    }
    /**
     * Draws only the save-as panel, title, path label and hint; particleMode swaps the title and
     * hint keys.
     */
    private void renderSaveAs(GuiGraphicsExtractor graphics) {
        EditorFlyoutUi.SaveAsLayout fly = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, fly.x(), fly.y(), fly.width(), fly.height());
        BattleworkEditorUi.text(graphics, font, t(particleMode ? "particle_maker.save_title" : "save_as.title"), fly.titleX(), fly.titleY(), BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
        BattleworkEditorUi.text(graphics, font, t("save_as.path"), fly.nameLabelX(), fly.nameLabelY(), BattleworkEditorUi.secondary(), BattleworkEditorUi.shadow());
        BattleworkEditorUi.text(graphics, font, t(particleMode ? "particle_maker.folder_hint" : "save_as.hint"), fly.pathLabelX(), fly.pathLabelY(), BattleworkEditorUi.secondary(), BattleworkEditorUi.shadow());
    }
    /**
     * The scrollbar is drawn only when visible, and drawn as pressed while a drag is in progress.
     */
    private void renderGraphFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        BattleworkEditorLayout.Rect panel = graphFlyoutBounds();
        EditorFlyoutUi.drawPanel(graphics, panel.x(), panel.y(), panel.width(), panel.height());
        BattleworkPatternCanvas.render(graphics, font, document, graphFlyoutCanvas(panel), selectedPattern, mouseX, mouseY, graphScroll);
        EditorFlyoutUi.Scrollbar bar = BattleworkPatternCanvas.scrollbar(document, graphFlyoutCanvas(panel), graphScroll);
        if (bar.visible()) {
            DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(), bar.thumbHeight(), true, graphDragging);
        }
    }
    /**
     * Maps the thumb position to a scroll offset. With bar y 100, grab 10, pointer y 160,
     * maxScroll 400, bar height 300 and thumb 100: (160-100-10)*400/200 = 100. Math.max avoids
     * division by zero when the thumb fills the bar.
     */
    private void dragGraph(double y) {
        BattleworkEditorLayout.Rect canvas = graphFlyoutCanvas(graphFlyoutBounds());
        EditorFlyoutUi.Scrollbar bar = BattleworkPatternCanvas.scrollbar(document, canvas, graphScroll);
        graphScroll = clamp((int) Math.round((y - bar.y() - graphGrab) * BattleworkPatternCanvas.maxScroll(document, canvas) / Math.max(1, bar.height() - bar.thumbHeight())), 0, BattleworkPatternCanvas.maxScroll(document, canvas));
    }
    /**
     * Centred panel capped at 1400 by 760, otherwise leaving 80 and 90 pixels of margin; a 1000 by
     * 600 editor gives 920 by 510 at (40, 45).
     */
    private BattleworkEditorLayout.Rect graphFlyoutBounds() {
        int width = Math.min(1400, editorWidth() - 80);
        int height = Math.min(760, editorHeight() - 90);
        return new BattleworkEditorLayout.Rect((editorWidth() - width) / 2,
                (editorHeight() - height) / 2, width, height);
    }
    private BattleworkEditorLayout.Rect graphFlyoutCanvas(BattleworkEditorLayout.Rect panel) {
        // A 12-pixel inset on three sides; taking 50 off the height leaves 38 pixels under the
        // canvas.
        return new BattleworkEditorLayout.Rect(panel.x() + 12, panel.y() + 12, panel.width() - 24, panel.height() - 50);
    }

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

    /*
     * Hosts the battlework editor screen and routes raw mouse, wheel, key and character input through
     * a fixed priority order: the shared choice menu first, then any drag already in progress, then
     * open overlays (build assist, picker, command editor, load and save-as flyouts, graph), and
     * finally the active tab's widgets. Mouse coordinates are divided by renderScale() so every
     * handler works in editor space. Most handlers end by calling rebuild() after changing state. It
     * also receives file lists, battlework JSON and particle JSON, swapping the edited document and
     * resetting selection. When the screen is removed it stops previews, sounds and animations.
     */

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

    /**
     * An empty string means no error; a non-empty message reserves room above the footer in both
     * build and render.
     */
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

    /*
     * Drives the battlework editor's guided pattern assistant and the list and inspector edits that
     * act directly on the shared BattleworkDocument. The assistant walks a question list, then a
     * review step, then compiles the answers into one new hitbox and pattern. Other handlers add,
     * clone or delete patterns, hitboxes, phases and timeline actions, and keep the selection indices
     * within the shrunken lists. Each handler changes fields such as assist, assistConfirm,
     * assistError or a selection index, then calls rebuild() so the widgets are laid out again. Labels
     * gathered while building are drawn later in renderAssist.
     */

    /**
     * Lays out the assistant in two columns: the question list on the left, 44 pixels per row, and
     * on the right either the options of the current question or a review summary with an apply
     * button.
     */
    private void buildAssist() {
        BattleworkBuildAssistLayout layout = new BattleworkBuildAssistLayout(editorWidth(), editorHeight());
        List<BattleworkPatternBuildAssist.Question> questions = assist.questions();
        // Next can push step one past the end, so it is clamped before questions.get(assist.step)
        // is used below; with 4 questions a step of 4 becomes 3.
        assist.step = clamp(assist.step, 0, questions.size() - 1);
        addButton(layout.panel.right() - 32, layout.panel.y() + 12, 20, "X", b -> {
            assist = null;
            rebuild();
        });
        for (int i = 0; i < questions.size(); i++) {
            int index = i;
            BattleworkPatternBuildAssist.Question question = questions.get(i);
            // A question with no stored answer shows a placeholder instead of an option name.
            String answer = assist.answers.containsKey(question.id())
                    ? t("assist.option." + assist.answer(question.id()))
                    : t("assist.unanswered");
            addListChoice(layout.questions.x(), layout.questions.y() + i * 44, layout.questions.width(),
                    i + 1 + ". " + t("assist.question." + question.id()), !assistConfirm && assist.step == i, b -> {
                        assist.step = index;
                        assistConfirm = false;
                        assistError = "";
                        rebuild();
                    });
            labelLimited(layout.questions.x() + 8, layout.questions.y() + i * 44 + 27, layout.questions.width() - 16,
                    answer, BattleworkEditorUi.secondary());
        }
        String answerTitle = assistConfirm ? t("assist.confirm_question")
                : t("assist.question." + questions.get(assist.step).id());
        labelLimited(layout.answers.x(), layout.answers.y() + 3, layout.answers.width(), answerTitle,
                BattleworkEditorUi.primary());
        if (assistConfirm) {
            // The review lists every question with its chosen answer, one row every 32 pixels
            // starting 40 below the answers area.
            for (int i = 0; i < questions.size(); i++) {
                BattleworkPatternBuildAssist.Question q = questions.get(i);
                labelLimited(layout.answers.x() + 8, layout.answers.y() + 40 + i * 32,
                        layout.answers.width() - 16,
                        t("assist.question." + q.id()) + ": " + t("assist.option." + assist.answer(q.id())),
                        BattleworkEditorUi.primary());
            }
        }
        if (assistConfirm) {
            addStyled(layout.answers.x(), layout.footerY, 20, t("assist.back"), ButtonVisual.TOPBAR, false,
                    DrmUiSkinRenderer.ToolbarIcon.BACK, b -> {
                        assistConfirm = false;
                        rebuild();
                    });
            int applyWidth = compactButtonWidth(96, t("assist.confirm_yes"));
            addButton(layout.answers.right() - applyWidth, layout.footerY, applyWidth,
                    t("assist.confirm_yes"), b -> confirmBuildAssist());
        } else {
            BattleworkPatternBuildAssist.Question question = questions.get(assist.step);
            // Every option tab takes the widest compact width of all options so they line up; a
            // question with no options falls back to 80.
            int optionWidth = question.options().stream()
                    .mapToInt(option -> compactButtonWidth(layout.answers.width(), t("assist.option." + option)))
                    .max()
                    .orElse(80);
            for (int i = 0; i < question.options().size(); i++) {
                String option = question.options().get(i);
                // Each option takes 64 pixels: the tab, then its help text 32 pixels lower.
                int y = layout.answers.y() + 36 + i * 64;
                addTab(layout.answers.x(), y, optionWidth, t("assist.option." + option),
                        option.equals(assist.answers.get(question.id())), b -> {
                            // Choosing an option can jump straight to the review when
                            // readyForReview reports true.
                            assist.choose(option);
                            assistConfirm = assist.readyForReview();
                            assistError = "";
                            rebuild();
                        });
                labelLimited(layout.answers.x() + 8, y + 32, layout.answers.width() - 16,
                        t("assist.help." + option), BattleworkEditorUi.secondary());
            }
            // Back appears only after the first question, so step never goes below 0 from here.
            if (assist.step > 0) {
                addStyled(layout.answers.x(), layout.footerY, 20, t("assist.back"), ButtonVisual.TOPBAR, false,
                        DrmUiSkinRenderer.ToolbarIcon.BACK, b -> {
                            assist.step--;
                            assistError = "";
                            rebuild();
                        });
            }
            addStyled(layout.answers.x() + 28, layout.footerY, 20, t("assist.next"), ButtonVisual.TOPBAR, false,
                    DrmUiSkinRenderer.ToolbarIcon.FORWARD, b -> {
                        // last is read before the increment. If Next is pressed on the final
                        // question while answers are still missing, the error appears. For
                        // example, with 4 questions, step 3 and question 1 unanswered, step
                        // becomes 4, the review stays closed, and the next build clamps step back
                        // to 3.
                        boolean last = assist.step == assist.questions().size() - 1;
                        assist.step++;
                        assistConfirm = assist.readyForReview();
                        assistError = last && !assistConfirm ? t("assist.answer_all") : "";
                        rebuild();
                    });
        }
        flowLabelRegion("assist_questions", layout.questions, 0);
        // With an error, the answers region shrinks by the error text height plus 12, but never
        // below 40 pixels; otherwise only 8 is reserved.
        int reserved = assistError.isEmpty() ? 8
                : BattleworkEditorUi.height(font, assistError, layout.answers.width()) + 12;
        flowLabelRegion("assist_answers", new BattleworkEditorLayout.Rect(layout.answers.x(), layout.answers.y(),
                layout.answers.width(), Math.max(40, layout.footerY - layout.answers.y() - reserved)), 0);
    }

    /**
     * Draws the panel, the title, a one-pixel divider right of the questions, then the labels,
     * scrollbars and any error.
     */
    private void renderAssist(GuiGraphicsExtractor graphics) {
        BattleworkBuildAssistLayout layout = new BattleworkBuildAssistLayout(editorWidth(), editorHeight());
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.panel.x(), layout.panel.y(), layout.panel.width(),
                layout.panel.height(), 0xFF15191D, 0xFF3A3F4A);
        BattleworkEditorUi.text(graphics, font, t("assist.title"), layout.panel.x() + 12, layout.panel.y() + 12,
                layout.panel.width() - 56, 20, BattleworkEditorUi.primary(), false);
        graphics.fill(layout.questions.right() + 8, layout.questions.y(), layout.questions.right() + 9,
                layout.questions.bottom(), 0xFF3A3F4A);
        for (Label label : labels) {
            // The scissor is disabled only when clipLabel reports that it set one.
            boolean clipped = clipLabel(graphics, label);
            BattleworkEditorUi.text(graphics, font, label.text, label.x, label.y - 3, label.maxWidth,
                    BattleworkEditorUi.height(font, label.text, label.maxWidth), label.color, false);
            if (clipped) { graphics.nextStratum(); graphics.disableScissor(); }
        }
        drawLabelScrollbars(graphics);
        // Draws the error 8 pixels above the footer, inside the space buildAssist kept free.
        if (!assistError.isEmpty()) {
            int h = BattleworkEditorUi.height(font, assistError, layout.answers.width());
            BattleworkEditorUi.text(graphics, font, assistError, layout.answers.x(), layout.footerY - h - 8,
                    layout.answers.width(), h, BAD, false);
        }
    }

    /**
     * Does nothing unless assist access is enabled, the assistant is open, the review is showing
     * and every answer is complete.
     */
    private void confirmBuildAssist() {
        if (!buildAssistAccess.enabled() || assist == null || !assistConfirm || !assist.complete()) return;
        try {
            // compile receives the localized label of the chosen shape option. If it throws,
            // nothing has been added yet, so the document is unchanged and only the capacity
            // message is shown.
            BattleworkPatternBuildAssist.Build build = assist.compile(document,
                    t("assist.option." + assist.answer("shape")));
            document.hitboxes.add(build.hitbox());
            document.patterns.add(build.pattern());
            document.clamp();
            assist = null;
            assistConfirm = false;
            tab = 0;
            // The new pattern was appended, so the last index selects it.
            selectPattern(document.patterns.size() - 1);
            status = t("assist.created");
        } catch (IllegalStateException exception) {
            assistError = t("assist.capacity");
            rebuild();
        }
    }

    /**
     * The JSON round trip builds a separate copy, so changes to the clone do not reach the
     * original pattern. With no patterns, a fresh pattern is added instead.
     */
    private void clonePattern() {
        if (document.patterns.isEmpty()) { addPattern(); return; }
        BattleworkDocument copyDoc = BattleworkDocument.fromJson(document.toJson());
        BattleworkDocument.Pattern clone = copyDoc.patterns.get(selectedPattern);
        // The id gets a _copy suffix made unique within the document, and the canvas position
        // moves 28 pixels so the clone is not drawn over its source.
        clone.id = BattleworkEditorIdPolicy.uniquePatternId(document, clone.id + "_copy");
        clone.name = clone.name + " " + t("copy");
        clone.canvasX += 28;
        clone.canvasY += 28;
        document.patterns.add(clone);
        document.clamp();
        selectPattern(document.patterns.size() - 1);
    }

    private void deletePattern() {
        // After the removal the selection is clamped to the new last index, or 0 when the list is
        // empty. For example, deleting index 2 of 3 patterns selects 1. Event selection and track
        // scroll are reset because they belonged to the removed pattern.
        if (!document.patterns.isEmpty()) { resetHitboxPlayback(); trackScroll = 0; document.patterns.remove(selectedPattern); selectedPattern = clamp(selectedPattern,0,Math.max(0,document.patterns.size()-1)); selectedEvent=-1; rebuild(); }
    }

    /**
     * The id number comes from the list size, so a document with 2 hitboxes gets hitbox_3. The new
     * hitbox becomes selected.
     */
    private void addHitbox() { var value = new BattleworkDocument.Hitbox(); value.id = "hitbox_" + (document.hitboxes.size()+1); value.name = t("defaults.hitbox"); document.hitboxes.add(value); selectedHitbox = document.hitboxes.size()-1; resetHitboxPlayback(); rebuild(); }

    /**
     * Clamps the selection the same way as deletePattern and resets playback for the removed
     * hitbox.
     */
    private void deleteHitbox() { if (!document.hitboxes.isEmpty()) { document.hitboxes.remove(selectedHitbox); selectedHitbox = clamp(selectedHitbox,0,Math.max(0,document.hitboxes.size()-1)); resetHitboxPlayback(); rebuild(); } }

    /**
     * The fourth argument drops by 0.25 per phase and stops at 0: phase 1 gets 1.0, phase 2 gets
     * 0.75, and phase 5 and later get 0.
     */
    private void addPhase() { int index = document.phases.size()+1; document.phases.add(new BattleworkDocument.Phase(index,"phase_"+index,t("defaults.phase")+" "+index,Math.max(0,1-(index-1)*.25),"")); selectedPhase=document.phases.size()-1; rebuild(); }

    private void deletePhase() { if (!document.phases.isEmpty()) { document.phases.remove(selectedPhase); selectedPhase=clamp(selectedPhase,0,Math.max(0,document.phases.size()-1)); rebuild(); } }

    /**
     * The flag chooses the skill or the hitbox action type; both go through addAction.
     */
    private void addEvent(boolean skill) { addAction(skill ? "lorvifen_battleworks:skill" : "lorvifen_battleworks:hitbox", false); }

    /**
     * Removes the selected action from the selected event, and removes the event too once it has
     * no actions left. If selectedAction is out of range, no action is removed, but an already
     * empty event is still dropped.
     */
    private void deleteEvent() {
        if (document.patterns.isEmpty()) {
            return;
        }
        BattleworkDocument.Stage stage = stage(document.patterns.get(selectedPattern));
        if (selectedEvent >= 0 && selectedEvent < stage.events.size()) {
            BattleworkDocument.TimelineEvent event = stage.events.get(selectedEvent);
            if (selectedAction >= 0 && selectedAction < event.actions.size()) event.actions.remove(selectedAction);
            if (event.actions.isEmpty()) { stage.events.remove(selectedEvent); selectedEvent=-1; }
            selectedAction=0;
        }
        stopHitboxAnimation();
        rebuild();
    }

    /**
     * Chooses the fields by action type: sound, title, or a command for every other type. Each
     * field helper returns the next y, which the following row uses.
     */
    private void buildFxFields(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        if ("lorvifen_battleworks:sound".equals(a.type)) {
            y = field("fx_sound", t("fx.sound_id"), x, y, w, a.text("soundId", "minecraft:block.note_block.pling"), 160, v -> a.params.put("soundId", v));
            int left = l.inspector.x()+12;
            // The picker writes the chosen sound id into the action's soundId param, and its
            // entries are grouped by mod name.
            addButton(left,y,60,t("sound.select"), b -> { picker = new BattleworkChoicePicker(t("fx.sound_choose"), BattleworkSoundCatalog::choices, id -> a.params.put("soundId", id)); picker.modFilter = true; picker.groupName = BattleworkSoundCatalog::modName; rebuild(); });
            // The preview reads the current params at click time, with volume and pitch defaulting
            // to 1.
            addButton(left+64,y,44,t("fx.play"), b -> soundPreview.play(a.text("soundId",""), a.decimal("volume",1), a.decimal("pitch",1)));
            addButton(left+112,y,44,t("fx.stop"), b -> soundPreview.stop()); y += 24;
            y = numberField("fx_volume", t("fx.volume"), x, y, w, a.decimal("volume",1), v -> a.params.put("volume",v));
            numberField("fx_pitch", t("fx.pitch"), x, y, w, a.decimal("pitch",1), v -> a.params.put("pitch",v));
        } else if ("lorvifen_battleworks:title".equals(a.type)) {
            y = field("fx_title", t("fx.title"), x, y, w, a.text("title",""), 256, v -> a.params.put("title",v));
            y = field("fx_subtitle", t("fx.subtitle"), x, y, w, a.text("subtitle",""), 256, v -> a.params.put("subtitle",v));
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.audience."+a.text("audience","target")), b -> openPicker(t("fx.audience"), List.of(new BattleworkChoicePicker.Choice("target",t("fx.audience.target")),new BattleworkChoicePicker.Choice("nearby",t("fx.audience.nearby"))), v -> a.params.put("audience",v))); y+=24;
            // The radius field appears only for the nearby audience and defaults to 32.
            if ("nearby".equals(a.text("audience","target"))) y = numberField("fx_radius", t("fx.radius"), x, y, w, a.decimal("radius",32), v -> a.params.put("radius",v));
            // Fade in, stay and fade out default to 5, 40 and 5.
            y = intField("fx_fade_in", t("fx.fade_in"), x, y, w, a.integer("fadeIn",5), v -> a.params.put("fadeIn",v));
            y = intField("fx_stay", t("fx.stay"), x, y, w, a.integer("stay",40), v -> a.params.put("stay",v));
            intField("fx_fade_out", t("fx.fade_out"), x, y, w, a.integer("fadeOut",5), v -> a.params.put("fadeOut",v));
        } else {
            // Opens the command editor with the current command and the preview entity's UUID, or
            // an empty string when there is no preview entity. It then runs update with the
            // editor's own query after the rebuild.
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.command_edit"), b -> { LivingEntity actor=previewEntity(); commandEditor=new BattleworkCommandEditor(a.text("command", ""), actor==null?"":actor.getUUID().toString(), v -> a.params.put("command", v)); rebuild(); commandEditor.update(commandEditor.query); }); y+=24;
            int commandX = l.inspector.x() + 12, commandWidth = l.inspector.width() - 24;
            labelLimited(commandX, y + 2, commandWidth, t("fx.command"), BattleworkEditorUi.primary()); y += 16;
            // The height fills the space left in the inspector minus 40, kept between 60 and 140
            // pixels.
            int commandHeight = Math.max(60, Math.min(140, l.inspector.y() + l.inspector.height() - y - 40));
            addCommandField(commandX, y, commandWidth, commandHeight, a.text("command", ""),
                    value -> a.params.put("command", value.replace('\r', ' ').replace('\n', ' '))); y += commandHeight + 6;
            // The executor defaults to npc when no value has been set.
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.executor."+a.text("executor","npc")), b -> openPicker(t("fx.executor"), List.of(new BattleworkChoicePicker.Choice("npc",t("fx.executor.npc")),new BattleworkChoicePicker.Choice("target",t("fx.executor.target"))), v -> a.params.put("executor",v)));
        }
    }

    /**
     * Checks membership in a fixed set of extended action type ids; Set.of builds a new set on
     * every call.
     */
    private static boolean extendedAction(String type) {
        return Set.of("lorvifen_battleworks:heal","lorvifen_battleworks:apply_effect","lorvifen_battleworks:set_state","lorvifen_battleworks:launch_target","lorvifen_battleworks:tether_target","lorvifen_battleworks:cancel_skill","lorvifen_battleworks:cancel_tether","lorvifen_battleworks:ignite","lorvifen_battleworks:shield_punish","lorvifen_battleworks:spawn_projectile","lorvifen_battleworks:release_projectiles","lorvifen_battleworks:remove_projectiles","lorvifen_battleworks:summon_clone","lorvifen_battleworks:dismiss_summons","lorvifen_battleworks:save_position","lorvifen_battleworks:clear_position","lorvifen_battleworks:move_to_position","lorvifen_battleworks:particle_shape").contains(type);
    }

    /*
     * Builds the action-specific parts of the battlework editor's inspector and opens the pickers
     * those fields use. The action's type string selects the fields to show. Each field writes its
     * edits straight into the action's params map. A boolean splits every action's fields between a
     * primary panel and a modifiers panel. Picker buttons store a BattleworkChoicePicker in the shared
     * picker field and then call rebuild. Particle-file selection instead parks a callback in
     * pendingParticleSelection and sends a network request.
     *
     * Editor screen for battlework documents; the methods shown all read or write the three fields
     * below and add widgets through helpers such as field, numberField, intField, actionOption and
     * actionToggle.
     */

    /**
     * Adds the fields for one action, starting at row y and threading the returned y through each
     * helper so rows stack. Each field starts from the stored param or a default and writes back
     * through a lambda on a.params. The last call in a branch drops its return value because
     * nothing follows it. When modifiers is false the primary fields are built, and when true the
     * secondary ones; types with no split show the same fields in both panels. An unknown type
     * only shows the no-modifiers label.
     */
    private void buildExtendedActionFields(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w, boolean modifiers) {
        if ("lorvifen_battleworks:heal".equals(a.type)) {
            // Heal defaults to an amount of 4.0 and a health ratio of 0.0 until the user edits
            // either field.
            y = this.numberField("action_heal_amount", t("action_field.amount"), x, y, w, a.decimal("amount", 4.0), value -> a.params.put("amount", value));
            this.numberField("action_heal_ratio", t("action_field.health_ratio"), x, y, w, a.decimal("ratio", 0.0), value -> a.params.put("ratio", value));
        } else if ("lorvifen_battleworks:apply_effect".equals(a.type)) {
            // apply_effect targets the target unless recipient is switched to self; the effect id
            // field is limited to 160 characters.
            y = this.actionOption(l, a, "recipient", "target", new String[]{"target", "self"}, y);
            y = this.field("action_effect_id", t("action_field.effect_id"), x, y, w, a.text("effectId", "minecraft:slowness"), 160, value -> a.params.put("effectId", value));
            y = this.intField("action_effect_duration", t("action_field.duration"), x, y, w, a.integer("durationTicks", 100), value -> a.params.put("durationTicks", value));
            y = this.intField("action_effect_amplifier", t("action_field.amplifier"), x, y, w, a.integer("amplifier", 0), value -> a.params.put("amplifier", value));
            this.actionToggle(l, a, "showParticles", true, y);
        } else if ("lorvifen_battleworks:set_state".equals(a.type)) {
            y = this.field("action_state_key", t("action_field.state_key"), x, y, w, a.text("key", "state"), 96, value -> a.params.put("key", value));
            y = this.actionOption(l, a, "operation", "set", new String[]{"set", "add", "multiply", "random"}, y);
            y = this.numberField("action_state_value", t("action_field.value"), x, y, w, a.decimal("value", 1.0), value -> a.params.put("value", value));
            // The min and max rows appear only for the random operation; the value row stays
            // visible for every operation.
            if ("random".equals(a.text("operation", "set"))) {
                y = this.numberField("action_state_min", t("action_field.minimum"), x, y, w, a.decimal("min", 0.0), value -> a.params.put("min", value));
                this.numberField("action_state_max", t("action_field.maximum"), x, y, w, a.decimal("max", 1.0), value -> a.params.put("max", value));
            }
        } else if ("lorvifen_battleworks:launch_target".equals(a.type)) {
            // Launch direction is away or toward; the defaults are a strength of 1.0 and a
            // vertical push of 0.4.
            y = this.actionOption(l, a, "direction", "away", new String[]{"away", "toward"}, y);
            y = this.numberField("action_launch_strength", t("action_field.strength"), x, y, w, a.decimal("strength", 1.0), value -> a.params.put("strength", value));
            this.numberField("action_launch_vertical", t("action_field.vertical"), x, y, w, a.decimal("vertical", 0.4), value -> a.params.put("vertical", value));
        } else if ("lorvifen_battleworks:tether_target".equals(a.type)) {
            y = this.numberField("action_tether_distance", t("action_field.front_distance"), x, y, w, a.decimal("frontDistance", 2.0), value -> a.params.put("frontDistance", value));
            y = this.numberField("action_tether_strength", t("action_field.strength"), x, y, w, a.decimal("strength", 0.22), value -> a.params.put("strength", value));
            y = this.numberField("action_tether_speed", t("action_field.max_speed"), x, y, w, a.decimal("maxSpeed", 2.6), value -> a.params.put("maxSpeed", value));
            this.intField("action_tether_duration", t("action_field.duration"), x, y, w, a.integer("durationTicks", 20), value -> a.params.put("durationTicks", value));
        } else if ("lorvifen_battleworks:ignite".equals(a.type)) {
            this.intField("action_ignite_seconds", t("action_field.seconds"), x, y, w, a.integer("seconds", 3), value -> a.params.put("seconds", value));
        } else if ("lorvifen_battleworks:shield_punish".equals(a.type)) {
            // Edited as a percentage, stored as a fraction.
            y = this.numberField("action_shield_break", t("action_field.break_chance"), x, y, w, a.decimal("breakChance", 0.0) * 100.0, value -> a.params.put("breakChance", value / 100.0));
            // The cooldown is stored in ticks and defaults to 100, unlike the percentage
            // conversion used for the break chance above.
            this.intField("action_shield_cooldown", t("action_field.cooldown"), x, y, w, a.integer("cooldownTicks", 100), value -> a.params.put("cooldownTicks", value));
        } else if ("lorvifen_battleworks:spawn_projectile".equals(a.type)) {
            // The impact mode is read once from the current params, defaulting to legacy, and this
            // snapshot controls which fields appear in both panels. For example, with native there
            // is no item id field in the primary panel and no damage field in the modifiers panel.
            String impact = a.text("projectileImpactMode", "legacy");
            if (!modifiers) {
                y = this.projectileIdField("action_projectile_entity", "action_field.entity_id", "projectile.find_entity", x, y, w, a.text("entityId", "minecraft:snowball"), 160, value -> a.params.put("entityId", value), this::openProjectileEntityPicker);
                if (!"native".equals(impact)) {
                    // The item picker receives the current item id; on selection it passes the
                    // value to the field's responder and then rebuilds the screen.
                    y = this.projectileIdField("action_projectile_item", "action_field.item_id", "projectile.find_item", x, y, w, a.text("itemId", ""), 160, value -> a.params.put("itemId", value), selected -> BattleworkProjectileItemPicker.open(this, a.text("itemId", ""), value -> {
                        selected.accept(value);
                        rebuild();
                    }));
                }
                y = this.projectileGroupField(a, x, y, w);
                y = this.actionOption(l, a, "spawnAt", "caster", new String[]{"caster", "target", "position"}, y);
                // The position id row is shown only when spawnAt is position; caster and target
                // need no saved position.
                if ("position".equals(a.text("spawnAt", "caster"))) {
                    y = this.field("action_projectile_position", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
                }
                y = this.projectileNumberField(a, "offsetX", "field.offset_x", "0", x, y, w);
                y = this.projectileNumberField(a, "offsetY", "field.offset_y", "0", x, y, w);
                y = this.projectileNumberField(a, "offsetZ", "field.offset_z", "0", x, y, w);
                y = this.actionOption(l, a, "direction", "target", new String[]{"target", "facing", "velocity"}, y);
                // Yaw and pitch rows appear only for the velocity direction. Yaw has an empty
                // default, while pitch defaults to "0".
                if ("velocity".equals(a.text("direction", "target"))) {
                    y = this.projectileNumberField(a, "yaw", "action_field.projectile_yaw", "", x, y, w);
                    y = this.projectileNumberField(a, "pitch", "field.pitch", "0", x, y, w);
                }
                y = this.actionOption(l, a, "pattern", "fan", new String[]{"fan", "radial"}, y);
                y = this.actionOption(l, a, "placement", "point", new String[]{"point", "line", "ring", "arc", "grid"}, y);
                this.intField("action_projectile_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
            } else {
                y = this.numberField("action_projectile_speed", t("action_field.speed"), x, y, w, a.decimal("speed", 1.0), value -> a.params.put("speed", value));
                y = this.numberField("action_projectile_spread", t("action_field.spread_yaw"), x, y, w, a.decimal("spreadYaw", 0.0), value -> a.params.put("spreadYaw", value));
                y = this.intField("action_projectile_hold", t("action_field.hold_ticks"), x, y, w, a.integer("holdTicks", 0), value -> a.params.put("holdTicks", value));
                y = this.intField("action_projectile_lifetime", t("action_field.lifetime"), x, y, w, a.integer("lifetimeTicks", 100), value -> a.params.put("lifetimeTicks", value));
                y = this.actionOption(l, a, "projectileImpactMode", "legacy", new String[]{"legacy", "impact", "native"}, y);
                // Damage is hidden for native impact and shown for both legacy and impact.
                if (!"native".equals(impact)) {
                    y = this.numberField("action_projectile_damage", t("action_field.damage"), x, y, w, a.decimal("damage", 0.0), value -> a.params.put("damage", value));
                }
                // Legacy impact only needs a hit radius, defaulting to 0.35; impact and native
                // hand off to buildProjectileCollisionFields, which returns the next row.
                if ("legacy".equals(impact)) {
                    y = this.numberField("action_projectile_radius", t("action_field.hit_radius"), x, y, w, a.decimal("hitRadius", 0.35), value -> a.params.put("hitRadius", value));
                } else {
                    y = this.buildProjectileCollisionFields(l, a, impact, x, y, w);
                }
                y = this.field("action_projectile_trail", t("action_field.trail_particle"), x, y, w, a.text("trailParticle", ""), 160, value -> a.params.put("trailParticle", value));
                y = this.projectileTextField(a, "trailParticleData", "action_field.trail_particle_data", 512, x, y, w);
                y = this.projectileNumberField(a, "trailIntervalTicks", "action_field.trail_interval", "1", x, y, w);
                this.projectileNumberField(a, "trailSpeed", "action_field.trail_speed", "0", x, y, w);
            }
        } else if ("lorvifen_battleworks:release_projectiles".equals(a.type) || "lorvifen_battleworks:remove_projectiles".equals(a.type) || "lorvifen_battleworks:dismiss_summons".equals(a.type)) {
            // Summons are dismissed by a plain group id text field, while the two projectile
            // actions get the group field with a picker button.
            if ("lorvifen_battleworks:dismiss_summons".equals(a.type)) {
                y = this.field("action_group", t("action_field.group_id"), x, y, w, a.text("groupId", "main"), 96, value -> a.params.put("groupId", value));
            } else {
                y = this.projectileGroupField(a, x, y, w);
            }
            // Only remove_projectiles and dismiss_summons get the all toggle; release_projectiles
            // shows just the group.
            if (!"lorvifen_battleworks:release_projectiles".equals(a.type)) {
                this.actionToggle(l, a, "all", false, y);
            }
        } else if ("lorvifen_battleworks:summon_clone".equals(a.type)) {
            if (!modifiers) {
                // The template field is narrowed by 28 pixels, with a floor of 48, to leave room
                // for the 24-wide choose button at the row's right edge. For example, w = 200
                // gives a 172-wide field and a button at x + 176. Because the field's return value
                // is dropped here, y is advanced by a fixed 26 below.
                this.field("action_template", t("action_field.template"), x, y, Math.max(48, w - 28), a.text("template", ""), 256, value -> a.params.put("template", value));
                // The template picker writes the chosen id into the template param; this callback
                // does not rebuild the screen.
                this.addButton(x + w - 24, y, 24, EditorControlStyle.findLabel(t("template.choose")), b -> this.openTemplatePicker(id -> a.params.put("template", id)));
                y += 26;
                y = this.field("action_summon_group", t("action_field.group_id"), x, y, w, a.text("groupId", "main"), 96, value -> a.params.put("groupId", value));
                y = this.intField("action_summon_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
                y = this.actionOption(l, a, "spawnAt", "caster", new String[]{"caster", "target", "position"}, y);
                this.field("action_summon_file", t("action_field.battlework_file"), x, y, w, a.text("battleworkFile", ""), 256, value -> a.params.put("battleworkFile", value));
            } else {
                y = this.numberField("action_summon_radius", t("action_field.radius"), x, y, w, a.decimal("radius", 0.0), value -> a.params.put("radius", value));
                y = this.intField("action_summon_lifetime", t("action_field.lifetime"), x, y, w, a.integer("lifetimeTicks", 0), value -> a.params.put("lifetimeTicks", value));
                y = this.numberField("action_summon_health", t("action_field.max_health"), x, y, w, a.decimal("maxHealth", 0.0), value -> a.params.put("maxHealth", value));
                y = this.numberField("action_summon_speed", t("action_field.movement_speed"), x, y, w, a.decimal("movementSpeed", 0.0), value -> a.params.put("movementSpeed", value));
                this.actionToggle(l, a, "inheritTarget", true, y);
            }
        } else if ("lorvifen_battleworks:save_position".equals(a.type)) {
            // These three rows are built in both panels, because they sit outside the modifiers
            // check.
            y = this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            y = this.actionOption(l, a, "source", "target", new String[]{"caster", "target"}, y);
            y = this.actionOption(l, a, "mode", "exact", new String[]{"exact", "random_ring", "random_box"}, y);
            if (modifiers) {
                // The world-bounds toggle exists only in random_box mode; when it is on, explicit
                // X and Z bounds are shown.
                if ("random_box".equals(a.text("mode", "exact"))) {
                    y = this.actionToggle(l, a, "useWorldBounds", false, y);
                    if (a.bool("useWorldBounds", false)) {
                        y = this.numberField("action_position_min_x", t("action_field.min_x"), x, y, w, a.decimal("minX", 0.0), value -> a.params.put("minX", value));
                        y = this.numberField("action_position_max_x", t("action_field.max_x"), x, y, w, a.decimal("maxX", 0.0), value -> a.params.put("maxX", value));
                        y = this.numberField("action_position_min_z", t("action_field.min_z"), x, y, w, a.decimal("minZ", 0.0), value -> a.params.put("minZ", value));
                        y = this.numberField("action_position_max_z", t("action_field.max_z"), x, y, w, a.decimal("maxZ", 0.0), value -> a.params.put("maxZ", value));
                    }
                }
                // The radius rows are shown whenever useWorldBounds is false, defaulting to a
                // range of 0.0 to 6.0.
                if (!a.bool("useWorldBounds", false)) {
                    y = this.numberField("action_position_min_radius", t("action_field.min_radius"), x, y, w, a.decimal("minRadius", 0.0), value -> a.params.put("minRadius", value));
                    y = this.numberField("action_position_max_radius", t("action_field.max_radius"), x, y, w, a.decimal("maxRadius", 6.0), value -> a.params.put("maxRadius", value));
                }
                y = this.intField("action_position_vertical", t("action_field.vertical_search"), x, y, w, a.integer("verticalSearch", 4), value -> a.params.put("verticalSearch", value));
                this.actionToggle(l, a, "safe", false, y);
            }
        } else if ("lorvifen_battleworks:clear_position".equals(a.type) || "lorvifen_battleworks:move_to_position".equals(a.type)) {
            y = this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            // The same position id row serves both types; clear_position adds an all toggle and
            // move_to_position adds the recipient choice.
            if ("lorvifen_battleworks:clear_position".equals(a.type)) {
                this.actionToggle(l, a, "all", false, y);
            } else {
                this.actionOption(l, a, "recipient", "caster", new String[]{"caster", "target"}, y);
            }
        } else if ("lorvifen_battleworks:particle_shape".equals(a.type)) {
            if (!modifiers) {
                // The particle file path is captured when the panel is built; the edit button
                // below opens the editor with this value even if params change later.
                final String current = a.text("particleFile", "");
                this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.choose_file"), b -> {
                    // The callback is stored before the request is sent. It sets particleFile,
                    // removes effectId so only one particle source remains, and rebuilds.
                    this.pendingParticleSelection = path -> { a.params.put("particleFile", path); a.params.remove("effectId"); this.rebuild(); };
                    BattleworkNetwork.requestParticles();
                }); y += 24;
                this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.edit_effect"), b -> {
                    // Looks up the legacy effect whose id matches effectId; the result is null
                    // when none matches or no effectId is set.
                    BattleworkParticleEffect legacy = this.document.particleEffects.stream().filter(e -> e.id.equals(a.text("effectId", ""))).findFirst().orElse(null);
                    // Saving from the particle editor also replaces effectId with the file path,
                    // but this callback does not call rebuild, unlike the file chooser's.
                    this.openParticleEditor(current, legacy, path -> { a.params.put("particleFile", path); a.params.remove("effectId"); });
                }); y += 24;
                // With a particle file set, the panel shows its path, the origin and an optional
                // position id. It adds a button that removes the file, then returns early so the
                // inline particle fields below are never built.
                if (!current.isBlank()) {
                    this.labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24, current, BattleworkEditorUi.primary());
                    y += 24;
                    y = this.actionOption(l, a, "origin", "caster", new String[]{"caster","target","position"}, y);
                    if ("position".equals(a.text("origin", "caster"))) y = this.field("particle_anchor", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, v -> a.params.put("positionId", v));
                    this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.single"), b -> { a.params.remove("particleFile"); this.rebuild(); });
                    return;
                }
                String legacyId = a.text("effectId", "");
                // A legacy effectId shows the matching effect's name, or the missing-choice text
                // if no effect in the document has that id. The button removes the id and
                // rebuilds, which brings back the inline fields.
                if (!legacyId.isBlank()) {
                    this.labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, this.document.particleEffects.stream().filter(e -> e.id.equals(legacyId)).map(e -> e.name).findFirst().orElse(t("choice.missing")), BattleworkEditorUi.primary());
                    y += 24;
                    this.addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("particle_maker.single"), b -> { a.params.remove("effectId"); this.rebuild(); });
                    return;
                }
                // Inline particle fields are used only when neither a particle file nor a legacy
                // effect id is set.
                y = this.field("action_particle_id", t("action_field.particle_id"), x, y, w, a.text("particleId", "minecraft:end_rod"), 160, value -> a.params.put("particleId", value));
                y = this.actionOption(l, a, "shape", "point", new String[]{"point", "line", "ring", "arc", "sector", "pillar"}, y);
                y = this.actionOption(l, a, "origin", "caster", new String[]{"caster", "target", "position"}, y);
                // In inline mode the position id row is always shown, whatever the origin.
                this.field("action_position_id", t("action_field.position_id"), x, y, w, a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
            } else {
                // These modifier rows appear whether or not a particle file or legacy effect is
                // set, since this branch checks neither. The default arc runs from -60 to 60
                // degrees.
                y = this.intField("action_particle_samples", t("action_field.samples"), x, y, w, a.integer("samples", 24), value -> a.params.put("samples", value));
                y = this.intField("action_particle_count", t("action_field.count"), x, y, w, a.integer("count", 1), value -> a.params.put("count", value));
                y = this.numberField("action_particle_radius", t("action_field.radius"), x, y, w, a.decimal("radius", 2.0), value -> a.params.put("radius", value));
                y = this.numberField("action_particle_height", t("action_field.height"), x, y, w, a.decimal("height", 3.0), value -> a.params.put("height", value));
                y = this.numberField("action_particle_start", t("action_field.start_angle"), x, y, w, a.decimal("startAngle", -60.0), value -> a.params.put("startAngle", value));
                this.numberField("action_particle_end", t("action_field.end_angle"), x, y, w, a.decimal("endAngle", 60.0), value -> a.params.put("endAngle", value));
            }
        } else {
            this.labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_modifiers"), BattleworkEditorUi.secondary());
        }
    }

    /**
     * Lays out a text field followed by a 24-wide find button, separated by a 4-pixel gap. This is
     * why 28 is taken from the width before boundedFieldWidth caps it by maxLength. The button
     * passes the field's own responder to the picker, so a pick updates the same param the field
     * writes. Returns the field's next row.
     */
    private int projectileIdField(String key, String labelKey, String buttonKey, int x, int y, int width, String value, int maxLength, Consumer<String> responder, Consumer<Consumer<String>> picker) {
        int fieldWidth = BattleworkEditorLayout.boundedFieldWidth(width - 28, maxLength);
        int next = this.field(key, t(labelKey), x, y, fieldWidth, value, maxLength, responder);
        String buttonLabel = EditorControlStyle.findLabel(t(buttonKey));
        this.addButton(x + fieldWidth + 4, y, 24, buttonLabel, button -> picker.accept(responder));
        return next;
    }

    private int projectileGroupField(BattleworkDocument.Action action, int x, int y, int width) {
        // Shared by spawn, release and remove projectile actions; the group id defaults to main,
        // is limited to 96 characters and uses the group picker.
        return this.projectileIdField("action_projectile_group", "action_field.group_id", "projectile.find_group", x, y, width, action.text("groupId", "main"), 96, value -> action.params.put("groupId", value), this::openProjectileGroupPicker);
    }

    /**
     * Lists every built-in entity type, sorted by its full id string, so the picker order does not
     * depend on registry order.
     */
    private void openProjectileEntityPicker(Consumer<String> selected) {
        List<BattleworkChoicePicker.Choice> choices = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(id -> {
                    // Builds a translation key from the id, turning path slashes into dots; for
                    // example, minecraft:snowball gives entity.minecraft.snowball.
                    String key = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
                    String translated = LorvifenGameEditorText.translate(key);
                    // If the translated text still starts with the entity. prefix, the raw id is
                    // used as the display name instead.
                    String displayName = translated.startsWith("entity.") ? id.toString() : translated;
                    return new BattleworkChoicePicker.Choice(id.toString(), displayName, id.getNamespace(), id.toString());
                })
                .toList();
        this.picker = new BattleworkChoicePicker(t("projectile.find_entity"), choices, selected);
        // Turns on the picker's mod filter, using the namespace passed as the third Choice
        // argument.
        this.picker.modFilter = true;
        this.rebuild();
    }

    private void openProjectileDamageTypePicker(Consumer<String> selected) {
        ClientLevel level = Minecraft.getInstance().level;
        // Damage types are read from the client level's registry access rather than a built-in
        // registry. With no level loaded the list is empty, and lookupOrThrow throws if the level
        // has no damage type registry.
        Set<Identifier> ids = level == null ? Set.of() : level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).keySet();
        this.openProjectileRegistryPicker("projectile.find_damage_type", ids, "", selected);
    }

    private void openProjectileStatusEffectPicker(Consumer<String> selected) {
        // Mob effects come from the built-in registry and get names from keys under the effect.
        // prefix.
        this.openProjectileRegistryPicker("projectile.find_status_effect", BuiltInRegistries.MOB_EFFECT.keySet(), "effect.", selected);
    }

    /**
     * Builds a sorted choice list from registry ids and opens it as the current picker. The label
     * is the raw id unless a non-empty prefix is given and translating the built key returns
     * something other than the key.
     */
    private void openProjectileRegistryPicker(String titleKey, Set<Identifier> ids, String translationPrefix, Consumer<String> selected) {
        List<BattleworkChoicePicker.Choice> choices = ids.stream().sorted(Comparator.comparing(Object::toString)).map(id -> {
            String value = id.toString();
            String namespace = id.getNamespace();
            String label = value;
            if (!translationPrefix.isEmpty()) {
                // For example, the prefix effect. and minecraft:speed give the key
                // effect.minecraft.speed; damage types pass an empty prefix and so always show raw
                // ids.
                String key = translationPrefix + namespace + "." + id.getPath().replace('/', '.');
                String translated = LorvifenGameEditorText.translate(key);
                if (!translated.equals(key)) label = translated;
            }
            return new BattleworkChoicePicker.Choice(value, label, namespace, value);
        }).toList();
        this.picker = new BattleworkChoicePicker(t(titleKey), choices, selected);
        this.picker.modFilter = true;
        this.rebuild();
    }

    private void openProjectileGroupPicker(Consumer<String> selected) {
        // The TreeSet sorts and removes duplicates, and seeding it with main means the picker
        // always offers main even when no action uses a group.
        TreeSet<String> groups = new TreeSet<>();
        groups.add("main");
        // Collects group ids from spawn_projectile actions across the windup, action and recovery
        // stages of every pattern. Other action types, including release and remove, add nothing.
        for (BattleworkDocument.Pattern pattern : this.document.patterns) for (BattleworkDocument.Stage stage : List.of(pattern.windup,pattern.action,pattern.recovery)) for (BattleworkDocument.TimelineEvent event : stage.events) for (BattleworkDocument.Action action : event.actions) if ("lorvifen_battleworks:spawn_projectile".equals(action.type)) groups.add(action.text("groupId", "main"));
        // Group choices use the id as both value and label, and descriptions are turned off
        // because there is nothing beyond the id to show.
        this.picker = new BattleworkChoicePicker(t("projectile.find_group"), groups.stream().map(id -> new BattleworkChoicePicker.Choice(id, id)).toList(), selected);
        this.picker.showDescriptions = false;
        this.rebuild();
    }

    /*
     * Builds the inspector and flyout controls of the battlework editor, and adds, saves and loads the
     * document it edits. Inspector builders bind each field, switch or picker to a key in an action's
     * params map, write edits back through callbacks, and call rebuild() when a change must show at
     * once. Adding an action goes through a picker, then addAction, then appendAction, which finds or
     * creates a timeline event in the selected stage at the preview playhead. Saving clamps and
     * validates the document first, then sends it to the bound entity or to a JSON path, and opens the
     * save-as prompt when no path is known.
     */

    /**
     * Stacks collision fields from top to bottom, each helper returning the next y, and writes
     * each edit straight into a.params. Damage type and stick ticks appear only in "impact" mode,
     * so any other mode shows the shared fields alone.
     */
    private int buildProjectileCollisionFields(BattleworkEditorLayout layout, BattleworkDocument.Action a,
            String mode, int x, int y, int width) {
        if ("impact".equals(mode)) {
            y = projectileIdField(t("action_field.impact_damage_type"), "action_field.impact_damage_type",
                    "projectile.find_damage_type", x, y, width, a.text("impactDamageType", ""), 160,
                    value -> a.params.put("impactDamageType", value), this::openProjectileDamageTypePicker);
        }
        y = projectileTextField(a, "impactHitRegion", "action_field.impact_hit_region", 96, x, y, width);
        y = projectileNumberField(a, "impactBurnTicks", "action_field.impact_burn_ticks", "0", x, y, width);
        y = projectileNumberField(a, "impactHunger", "action_field.impact_hunger", "0", x, y, width);
        y = projectileIdField(t("action_field.impact_effect"), "action_field.impact_effect",
                "projectile.find_status_effect", x, y, width, a.text("effectId", ""), 160,
                value -> a.params.put("effectId", value), this::openProjectileStatusEffectPicker);
        y = projectileNumberField(a, "effectDurationTicks", "action_field.impact_effect_ticks", "0", x, y, width);
        y = projectileNumberField(a, "effectAmplifier", "action_field.impact_effect_level", "0", x, y, width);
        y = projectileNumberField(a, "entityExplosionPower", "action_field.entity_explosion", "0", x, y, width);
        y = projectileNumberField(a, "blockExplosionPower", "action_field.block_explosion", "0", x, y, width);
        // Toggles take their position and width from layout.inspector and not from x and width, so
        // they span the inspector whatever column the fields use.
        y = actionToggle(layout, a, "impactBreakBlocks", false, y);
        y = actionToggle(layout, a, "impactExplosionFire", false, y);
        y = actionToggle(layout, a, "impactIgniteBlocks", false, y);
        if ("impact".equals(mode)) {
            y = projectileNumberField(a, "impactStickTicks",
                    "action_field.impact_stick_ticks", "0", x, y, width);
        }
        return y;
    }

    private int projectileTextField(BattleworkDocument.Action action, String parameter, String labelKey,
            int max, int x, int y, int width) {
        String label = t(labelKey);
        return field(label, label, x, y, width, action.text(parameter, ""), max,
                value -> action.params.put(parameter, value));
    }

    /**
     * A blank entry removes the key, so the action falls back to its default. Other text is
     * trimmed and parsed: " 2.5 " stores 2.5 as a Double. Text that does not parse, and "NaN" or
     * "Infinity" (which parse but are not finite), leave the previous value unchanged.
     */
    private int projectileNumberField(BattleworkDocument.Action action, String parameter, String labelKey,
            String defaultText, int x, int y, int width) {
        String label = t(labelKey);
        return field(label, label, x, y, width, action.text(parameter, defaultText), 24, text -> {
            if (text.isBlank()) {
                action.params.remove(parameter);
                return;
            }
            try {
                double value = Double.parseDouble(text.trim());
                if (Double.isFinite(value)) {
                    action.params.put(parameter, value);
                }
            } catch (NumberFormatException ignored) {}
        });
    }

    /**
     * The label key is the parameter name in lowercase, and the current value is read once when
     * the control is built. The chosen id is stored, then rebuild() refreshes the label. Rows are
     * a fixed 24 pixels tall.
     */
    private int actionOption(BattleworkEditorLayout l, BattleworkDocument.Action action, String key,
            String fallback, String[] values, int y) {
        String current = action.text(key, fallback);
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("action_field." + key.toLowerCase(Locale.ROOT)) + ": "
                        + t("action_value." + current),
                button -> chooseCycle(values, current, "action_value.", id -> {
                    action.params.put(key, id);
                    rebuild();
                }));
        return y + 24;
    }

    /**
     * The lambda holds the value read when the control was built, so rebuild() must follow each
     * click; without it, a second click would store the same negation again and not toggle back.
     */
    private int actionToggle(BattleworkEditorLayout l, BattleworkDocument.Action action, String key,
            boolean fallback, int y) {
        boolean value = action.bool(key, fallback);
        return compactSwitch(l.inspector, y,
                t("action_field." + key.toLowerCase(Locale.ROOT)), value,
                button -> { action.params.put(key, !value); rebuild(); });
    }

    /**
     * Reads the cast animation from the action into a copy that the picker callback changes and
     * writes back with BattleworkCastAnimation.write. The speed field and the clear button show
     * only once a clip is configured, and clearing removes the whole "castAnimation" parameter.
     */
    private void buildCastAnimation(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        BattleworkDocument.Animation animation = BattleworkCastAnimation.read(a);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("fx.cast_motion"),
                b -> openNpcAnimationPicker((provider, clip) -> {
                    animation.provider = provider;
                    animation.id = clip;
                    animation.explicitSelection = true;
                    BattleworkCastAnimation.write(a, animation);
                }));
        // The picker button takes 24 pixels and the clip name line below it takes 18.
        y += 24;
        labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24,
                animation.id.isBlank() ? t("movement.none") : animation.id,
                BattleworkEditorUi.secondary());
        y += 18;
        if (BattleworkAnimationPolicy.isConfigured(animation)) {
            y = numberField("cast_motion_speed", t("field.animation_speed"), x, y, w, animation.speed, v -> {
                animation.speed = v;
                BattleworkCastAnimation.write(a, animation);
            });
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.clear_clip"), b -> {
                a.params.remove("castAnimation");
                rebuild();
            });
        }
    }

    /**
     * Lays out the command flyout: token buttons, the draft box, Apply and close. Tokens go into
     * commandBox through the reflective invoke helper, and focus then goes back to the box so
     * typing carries on after the click.
     */
    private void buildCommandEditor() {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        String[] tokens = { "@npc", "{player}", "{uuid}" };
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Buttons are 104 wide on a 110 step, which leaves a 6 pixel gap between them.
            addButton(fly.extensionX() + i * 110, fly.extensionY(), 104, token, b -> {
                invoke(commandBox, "insertText", "insertText",
                        new Class<?>[]{String.class}, token);
                invoke(commandBox, "setFocused", "setFocused",
                        new Class<?>[]{boolean.class}, true);
            });
        }
        // Drafts are capped at 2048 characters, and commandEditor.update receives every edit.
        commandBox = addField("fx_command_draft", fly.searchX(), fly.searchY(), fly.searchWidth(),
                commandEditor.query, 2048, commandEditor::update);
        addFooterAction(fly, t("skill.apply"), "", b -> {
            // Held in a local so that apply and cancel act on the same editor, even though the
            // field is set to null just after.
            BattleworkCommandEditor current = commandEditor;
            current.apply.accept(current.query);
            current.cancel();
            commandEditor = null;
            rebuild();
        });
        addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> {
            commandEditor.cancel();
            commandEditor = null;
            rebuild();
        });
    }

    /**
     * Replaces the whole draft, unlike the token buttons, which insert at the cursor.
     */
    private void setCommandText(String value) {
        invoke(commandBox, "setValue", "setValue", new Class<?>[]{String.class}, value);
        invoke(commandBox, "setFocused", "setFocused", new Class<?>[]{boolean.class}, true);
    }

    /**
     * Adds a trailing space when the suggestion lacks one, so "give" becomes "give " and the next
     * argument can be typed at once.
     */
    private void acceptCommandSuggestion(int index) {
        String suggestion = commandEditor.suggestions.get(index);
        setCommandText(suggestion.endsWith(" ") ? suggestion : suggestion + " ");
    }

    /**
     * Draws the command flyout panel, title and suggestion list, and shows a wrapped hint in place
     * of the list while there are no suggestions.
     */
    private void renderCommandEditor(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(g, fly.x(), fly.y(), fly.width(), fly.height());
        BattleworkEditorUi.text(g, font, t("fx.command_edit"), fly.titleX(), fly.titleY(),
                BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
        // The labels are laid out again every frame, so the list follows suggestions that change
        // as the draft is typed.
        layoutCommandLabels();
        commandLabels.draw(g, font, commandEditor.selected, mouseX, mouseY);
        if (commandEditor.suggestions.isEmpty()) {
            BattleworkEditorUi.text(g, font, t("fx.command_hint"), fly.listX() + 8,
                    fly.listY() + 8, fly.listWidth() - 16, BattleworkEditorUi.height(font,
                            t("fx.command_hint"), fly.listWidth() - 16), BattleworkEditorUi.secondary(), false);
        }
    }

    private void layoutCommandLabels() {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        commandLabels.entries(commandEditor.suggestions.stream()
                .map(value -> List.<Component>of(Component.literal(value))).toList());
        commandLabels.bounds(font, fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight());
    }

    private void chooseMovement(List<String> types, Consumer<String> selected) {
        openPicker(t("field.movement"), types.stream()
                .map(type -> new BattleworkChoicePicker.Choice(type, t("movement." + type))).toList(), selected);
    }

    /**
     * Copies the action's motion spec into a temporary Movement, so the form shared with stage
     * movement can edit it. Each change turns the Movement back into a spec and writes it into the
     * action.
     */
    private void buildMovementAction(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        BattleworkMotion.Spec spec = BattleworkMotion.Spec.action(a);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("movement." + spec.type()),
                b -> chooseMovement(BattleworkMotion.TYPES, type -> a.params.put("movementType", type)));
        BattleworkDocument.Movement m = new BattleworkDocument.Movement();
        m.type = spec.type(); m.direction = spec.direction(); m.speed = spec.speed();
        m.distance = spec.distance(); m.verticalPower = spec.vertical(); m.durationTicks = spec.duration();
        buildMovementFields(l, m, x, y + 24, w, () -> BattleworkMotion.Spec.stage(m).write(a));
    }

    /**
     * Shows fields by movement type. Teleport shows direction and distance. impulse_dash shows
     * direction, speed, vertical power and duration. Any other type shows direction, speed,
     * distance and duration.
     */
    private void buildMovementFields(BattleworkEditorLayout l, BattleworkDocument.Movement m,
            int x, int y, int w, Runnable changed) {
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("field.direction") + ": " + t("movement.direction." + m.direction),
                b -> openPicker(t("field.direction"), BattleworkMotion.DIRECTIONS.stream()
                        .map(dir -> new BattleworkChoicePicker.Choice(dir, t("movement.direction." + dir)))
                        .toList(), dir -> { m.direction = dir; changed.run(); }));
        y += 24;
        if (!"teleport".equals(m.type)) y = numberField("motion_speed", t("movement.speed." + m.type), x, y, w, m.speed, v -> { m.speed = v; changed.run(); });
        if (!"impulse_dash".equals(m.type)) y = numberField("motion_distance", t("movement.distance"), x, y, w, m.distance, v -> { m.distance = v; changed.run(); });
        else y = numberField("motion_vertical", t("movement.vertical"), x, y, w, m.verticalPower, v -> { m.verticalPower = v; changed.run(); });
        // This is the last field, so the y it returns is not needed.
        if (!"teleport".equals(m.type)) intField("motion_duration", t("movement.duration." + m.type), x, y, w, m.durationTicks, v -> { m.durationTicks = v; changed.run(); });
    }

    /**
     * Pull and relative-move actions get their own fields, and every other type falls through to
     * the absolute x, y and z fields.
     */
    private void buildTargetMovementAction(BattleworkEditorLayout l, BattleworkDocument.Action action,
            int x, int y, int w) {
        if ("lorvifen_battleworks:pull_target".equals(action.type)) {
            BattleworkTargetMovement.PullSpec spec = BattleworkTargetMovement.PullSpec.action(action);
            y = numberField("target_pull_strength", t("target_pull.strength"), x, y, w,
                    spec.strength(), value -> action.params.put("strength", value));
            intField("target_pull_duration", t("target_pull.duration"), x, y, w,
                    spec.durationTicks(), value -> action.params.put("durationTicks", value));
            return;
        }
        if ("lorvifen_battleworks:move_target_relative".equals(action.type)) {
            BattleworkTargetMovement.RelativeSpec spec = BattleworkTargetMovement.RelativeSpec.action(action);
            y = numberField("target_relative_x", t("target_move.relative_x"), x, y, w,
                    spec.offsetX(), value -> action.params.put("offsetX", value));
            y = numberField("target_relative_y", t("target_move.relative_y"), x, y, w,
                    spec.offsetY(), value -> action.params.put("offsetY", value));
            numberField("target_relative_z", t("target_move.relative_z"), x, y, w,
                    spec.offsetZ(), value -> action.params.put("offsetZ", value));
            return;
        }
        BattleworkTargetMovement.AbsoluteSpec spec = BattleworkTargetMovement.AbsoluteSpec.action(action);
        y = numberField("target_absolute_x", t("target_move.absolute_x"), x, y, w,
                spec.x(), value -> action.params.put("x", value));
        y = numberField("target_absolute_y", t("target_move.absolute_y"), x, y, w,
                spec.y(), value -> action.params.put("y", value));
        numberField("target_absolute_z", t("target_move.absolute_z"), x, y, w,
                spec.z(), value -> action.params.put("z", value));
    }

    private void chooseActionType(boolean sameEvent) {
        openActionTypePicker(t("workbench.add_action"), type -> addAction(type, sameEvent));
    }

    /**
     * Shows the catalog's choices as a tree grouped by category name.
     */
    private void openActionTypePicker(String title, Consumer<String> selected) {
        picker = new BattleworkChoicePicker(title, BattleworkActionCatalog::choices, selected);
        picker.hierarchy = true;
        picker.groupName = BattleworkActionCatalog::categoryName;
        rebuild();
    }

    /**
     * A movement action is appended only after a movement type is picked; the spec read back from
     * the action then writes the rest of its motion fields. A skill action is likewise appended
     * only after a skill is picked. Target movement actions are appended at once and filled with
     * spec defaults.
     */
    private void addAction(String type, boolean sameEvent) {
        if ("lorvifen_battleworks:movement".equals(type)) {
            chooseMovement(BattleworkMotion.TYPES, movementType -> {
                BattleworkDocument.Action added = appendAction(type, sameEvent);
                if (added != null) {
                    added.params.put("movementType", movementType);
                    BattleworkMotion.Spec.action(added).write(added);
                }
            });
            return;
        }
        if (targetMovementAction(type)) {
            BattleworkDocument.Action added = appendAction(type, sameEvent);
            if (added != null) {
                initializeTargetMovementAction(added, type);
                rebuild();
            }
            return;
        }
        if ("lorvifen_battleworks:skill".equals(type)) {
            openSkillPicker(id -> {
                BattleworkDocument.Action added = appendAction(type, sameEvent);
                if (added != null) BattleworkSkillSelection.assign(added, id);
                stopHitboxAnimation();
                rebuild();
            });
            return;
        }
        BattleworkDocument.Action action = appendAction(type, sameEvent);
        BattleworkActionCatalog.initialize(action);
        // FX actions are clamped into range right after they are created.
        if (action != null && BattleworkFx.TYPES.contains(type)) {
            BattleworkFx.clamp(action);
            rebuild();
        }
        if (action != null && "lorvifen_battleworks:animation".equals(type)) {
            // A new animation action waits for a clip choice and is set to play once.
            openNpcAnimationPicker((provider, clip) -> {
                action.params.put("provider", provider);
                action.params.put("animation", clip);
                action.params.put("playback", "once");
            });
        }
    }

    private static boolean targetMovementAction(String type) {
        return "lorvifen_battleworks:pull_target".equals(type)
                || "lorvifen_battleworks:move_target_relative".equals(type)
                || "lorvifen_battleworks:move_target_absolute".equals(type);
    }

    /**
     * Reads each spec back from the action and writes it again, which fills in any motion
     * parameters the action lacks.
     */
    private static void initializeTargetMovementAction(BattleworkDocument.Action action, String type) {
        if (action == null) return;
        if ("lorvifen_battleworks:pull_target".equals(type)) BattleworkTargetMovement.PullSpec.action(action).write(action);
        if ("lorvifen_battleworks:move_target_relative".equals(type)) BattleworkTargetMovement.RelativeSpec.action(action).write(action);
        if ("lorvifen_battleworks:move_target_absolute".equals(type)) BattleworkTargetMovement.AbsoluteSpec.action(action).write(action);
    }

    /**
     * Returns null when there are no patterns. It reuses the selected event only when asked to and
     * the index is valid; otherwise it creates an event in the selected stage at the playhead.
     */
    private BattleworkDocument.Action appendAction(String type, boolean sameEvent) {
        if (document.patterns.isEmpty()) return null;
        BattleworkDocument.Pattern pattern = document.patterns.get(selectedPattern);
        BattleworkDocument.Stage stage = stage(pattern);
        BattleworkDocument.TimelineEvent event;
        if (sameEvent && selectedEvent >= 0 && selectedEvent < stage.events.size()) event = stage.events.get(selectedEvent);
        else {
            event = new BattleworkDocument.TimelineEvent();
            // Takes the smallest free event_N with N of 1 or more: with event_1 and event_2 taken
            // it gives event_3, and with only event_2 taken it gives event_1.
            String base = "event_"; int next = 1; Set<String> ids = new HashSet<>();
            for (BattleworkDocument.TimelineEvent existing : stage.events) ids.add(existing.id);
            while (ids.contains(base + next)) next++; event.id = base + next;
            // Turns the global playhead into stage time. With windup 10, action 20 and playhead
            // 35, recovery has offset 30, so the event lands at 5, clamped to 0 through
            // stage.ticks.
            int offset = selectedStage == 0 ? 0 : pattern.windup.ticks + (selectedStage == 2 ? pattern.action.ticks : 0);
            event.at = clamp((int) hitboxPatternPlayback.current(pattern.totalTicks()) - offset, 0, stage.ticks);
            stage.events.add(event); selectedEvent = stage.events.size() - 1;
        }
        BattleworkDocument.Action action = new BattleworkDocument.Action(); action.type = type;
        // A hitbox action needs a hitbox to point at, so one is created when the list is empty.
        // The selected index is clamped into range, and the stage animation is bound to the
        // preview entity's provider if none is configured.
        if ("lorvifen_battleworks:hitbox".equals(type) || "lorvifen_battleworks:hitbox_at_position".equals(type)) {
            if (document.hitboxes.isEmpty()) { BattleworkDocument.Hitbox h = new BattleworkDocument.Hitbox(); h.id = "hitbox_1"; h.name = t("defaults.hitbox"); document.hitboxes.add(h); }
            action.params.put("hitboxId", document.hitboxes.get(clamp(selectedHitbox, 0, document.hitboxes.size() - 1)).id);
            if (!BattleworkAnimationPolicy.isConfigured(stage.animation)) BattleworkAnimationCatalog.bind(stage.animation, BattleworkAnimationCatalog.sourceProvider(previewEntity()), "");
        } else if ("lorvifen_battleworks:skill".equals(type)) action.params.put("skillId", "");
        else if ("lorvifen_battleworks:animation".equals(type)) { action.params.put("provider", BattleworkAnimationCatalog.sourceProvider(previewEntity())); action.params.put("animation", ""); }
        BattleworkActionCatalog.initialize(action);
        // Selects the new action, leaves simple editing, opens the event page, stops preview
        // playback and shows its track.
        event.actions.add(action); selectedAction = event.actions.size() - 1; simpleEditing = false; patternInspectorPage = 3; patternEventSection = 1; patternHitboxInspector = false; stopHitboxAnimation(); revealTrack(); rebuild();
        return action;
    }

    /**
     * Any value other than 0 or 1 gives recovery.
     */
    private BattleworkDocument.Stage stage(BattleworkDocument.Pattern pattern) { return selectedStage == 0 ? pattern.windup : selectedStage == 1 ? pattern.action : pattern.recovery; }

    private void requestFileList() {
        if (particleMode) BattleworkNetwork.requestParticles(); else BattleworkNetwork.requestJsonList();
    }

    private void openLoad() {
        loadOpen = true; loadFolder = ""; loadSearch = ""; loadAncestors = false; loadRequested = true; loadSelected = ""; loadScroll = 0; loadLabels.reset(); loadScrollbarDragging = false;
        requestFileList(); rebuild();
    }

    /**
     * With no file loaded, the default name is the effect id (particle mode) or the document id,
     * plus ".json"; otherwise the current path is kept.
     */
    private void openSaveAs() { saveAsOpen = true; saveAsPath = loadedPath.isBlank() ? ((particleMode ? particles.effect(document).id : document.id) + ".json") : loadedPath; rebuild(); }

    /**
     * Particle mode saves without document validation. In document mode, errors stop the save and
     * set a status beginning with "!". A bound entity receives the document even when the path is
     * blank. In file mode with no path, save-as opens and no saved status is shown.
     */
    private void save() {
        if (particleMode) {
            if (loadedPath.isBlank()) openSaveAs();
            else saveParticle(loadedPath);
            return;
        }
        document.clamp(); BattleworkValidation validation = document.validate();
        if (validation.hasErrors()) { status = "!" + t("status.validation", validation.errorCount()); return; }
        if (entityId < 0 && loadedPath.isBlank()) { openSaveAs(); return; }
        // Set first, so that a failure the upload reports during the call stands.
        status = t("status.saved", validation.warningCount());
        if (entityId >= 0) BattleworkNetwork.saveDocument(entityId, loadedPath, document);
        else if (!loadedPath.isBlank()) BattleworkNetwork.saveJson(entityId, loadedPath, document);
    }

    /**
     * Trims the path and rejects it when blank. ".json" is added unless it is already there in any
     * case: "boss" becomes "boss.json", while "Boss.JSON" stays as it is.
     */
    private void saveAsCommit() {
        String path = saveAsPath == null ? "" : saveAsPath.trim();
        if (path.isBlank()) { status = "!" + t("status.path_required"); return; }
        if (!path.toLowerCase(Locale.ROOT).endsWith(".json")) path += ".json";
        if (particleMode) { saveParticle(path); saveAsOpen = false; rebuild(); return; }
        document.clamp();
        BattleworkValidation validation = document.validate();
        if (validation.hasErrors()) { status = "!" + t("status.validation", validation.errorCount()); return; }
        // The path is updated only after validation passes, so a failed save-as keeps the old
        // path.
        loadedPath = path;
        saveAsOpen = false; status = t("status.saved", validation.warningCount());
        BattleworkNetwork.saveJson(entityId, loadedPath, document);
        rebuild();
    }

    /*
     * Builds an editor screen for one entity's battlework document and its particle effects. Every
     * control is an invisible button or text field, and its position, size and visual kind are
     * recorded in lists because the buttons draw nothing themselves. Builder helpers each register a
     * widget together with its record and return the next free y, so callers can stack rows. Network
     * replies arrive through receiveBoundPath and receiveTransferResult, which update loadedPath and
     * status and then call rebuild. In particle mode, a save reply is matched against the pending path
     * before the commit callback runs.
     */

    /**
     * Clickable area that draws nothing, because extractContents is empty; it still plays the
     * shared click sound.
     *
     * A clickable area that draws nothing and plays the editor's click feedback instead of the
     * vanilla sound. getRectangle reports its current position and size.
     */
    private static final class InvisibleButton extends Button {

        private final int x;

        private final int y;

        private final int width;

        private final int height;

        InvisibleButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, CnpcIronsText.literal(""), press, Button.DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        public void playDownSound(SoundManager soundManager) {
            BattleworkEditorScreen.playDrmButtonClick(soundManager);
        }

        /**
         * Built from the current getters, so the rectangle follows the widget if it is moved after
         * construction.
         */
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }
    }

    /**
     * Status is set to the loading text instead of saving while a particle load is pending. Any
     * RuntimeException becomes an error status, which carries a leading "!".
     */
    private void saveParticle(String path) {
        try {
            if (!requestedParticlePath.isBlank()) {
                status = t("status.loading");
                return;
            }
            // Recorded before sending, so that the reply can be matched against it in
            // receiveTransferResult.
            pendingParticleSave = ParticleFiles.reference(path);
            BattleworkNetwork.saveParticle(pendingParticleSave, ParticleDocument.of(particles.effect(document)));
            status = t("particle_maker.saving");
        } catch (RuntimeException e) {
            status = "!" + e.getMessage();
        }
    }

    /**
     * A null path is stored as an empty string; calls for other entities are ignored.
     */
    public void receiveBoundPath(int targetId, String path) {
        if (this.entityId == targetId)
            this.loadedPath = path == null ? "" : path;
    }

    public void receiveTransferResult(String operation, int targetId, String path, boolean success, String message) {
        // Operations that neither start with particle_ nor equal save_particle are treated as
        // document operations.
        if (!operation.startsWith("particle_") && !"save_particle".equals(operation)) {
            // A tools_request only reports failure and returns without calling rebuild.
            if ("tools_request".equals(operation)) {
                if (!success)
                    this.status = "!" + t("tools.request_failed") + ": " + message;
                return;
            }
            if (particleMode)
                return;
            // A negative targetId is accepted whatever this screen's entityId is.
            if (targetId >= 0 && this.entityId != targetId)
                return;
            if (success) {
                // On success, loadedPath changes only when the reply names a non-blank path. The
                // status shows the warning count from validating the current document.
                if (path != null && !path.isBlank())
                    this.loadedPath = path;
                this.status = t("status.saved", this.document.validate().warningCount());
            } else {
                // A failure without a message falls back to the generic load-failed text.
                String detail = (message == null || message.isBlank()) ? t("status.load_failed") : message;
                this.status = "!" + detail;
            }
            rebuild();
            return;
        }
        // Outside particle mode, particle replies only surface failures and never call rebuild.
        if (!particleMode) {
            if (!success)
                this.status = "!" + message;
            return;
        }
        // Save replies for a path other than the pending one are dropped, so an older save cannot
        // overwrite state.
        if ("save_particle".equals(operation) && !path.equals(pendingParticleSave))
            return;
        if ("save_particle".equals(operation))
            pendingParticleSave = "";
        // A failed load of the requested path clears both paths, which lets saving go ahead again.
        if (!success && "particle_data".equals(operation) && path.equals(requestedParticlePath)) {
            requestedParticlePath = "";
            loadedPath = "";
        }
        if (success && "save_particle".equals(operation)) {
            loadedPath = path;
            if (particleCommit != null)
                particleCommit.accept(path);
        }
        status = success ? t("particle_maker.saved") : "!" + message;
        rebuild();
    }

    private void openEditors() {
        EditorAccess.openSelector(this, this.entityId);
    }

    /**
     * Tab width is shared evenly and clamped to 34..112. For example, an inspector 300 wide gives
     * 280 available; three pages give (280 - 6) / 3 = 91. Each tab calls setter and then rebuild.
     */
    private void pageButtons(BattleworkEditorLayout l, String[] pages, int selected, Consumer<Integer> setter) {
        int gap = 3;
        int available = l.inspector.width() - 20;
        int width = Math.max(34, Math.min(112, (available - gap * (pages.length - 1)) / pages.length));
        int x = l.inspector.x() + 10;
        for (int i = 0; i < pages.length; i++) {
            int index = i;
            addTab(x, l.inspector.y() + 30, width, t("page." + pages[i]), selected == i, b -> {
                setter.accept(Integer.valueOf(index));
                rebuild();
            });
            x += width + gap;
        }
    }

    /**
     * Same as pageButtons with wider margins and a minimum of 42. For example, an inspector 300
     * wide with two pages gives (276 - 4) / 2 = 138, which is clamped to 112. The next row starts
     * 26 below y.
     */
    private int subPageButtons(BattleworkEditorLayout l, int y, String[] pages, int selected, Consumer<Integer> setter) {
        int gap = 4;
        int available = l.inspector.width() - 24;
        int width = Math.max(42, Math.min(112, (available - gap * (pages.length - 1)) / pages.length));
        int x = l.inspector.x() + 12;
        for (int i = 0; i < pages.length; i++) {
            int index = i;
            addTab(x, y, width, t("subpage." + pages[i]), selected == i, b -> {
                setter.accept(Integer.valueOf(index));
                rebuild();
            });
            x += width + gap;
        }
        return y + 26;
    }

    /**
     * The heading sits at y + 2, the rule at y + 16, and the following row starts at y + 22.
     */
    private int section(BattleworkEditorLayout l, int y, String key) {
        labelLimited(l.inspector.x() + 12, y + 2, l.inspector.width() - 24, t("section." + key), BattleworkEditorUi.secondary());
        sectionRules.add(new SectionRule(l.inspector.x() + 12, y + 16, l.inspector.width() - 24));
        return y + 22;
    }

    private BattleworkEditorLayout.Form activateForm(BattleworkEditorLayout.Rect bounds) {
        this.activeForm = BattleworkEditorLayout.formFor(bounds);
        return this.activeForm;
    }

    /**
     * Same spacing as section, but placed within the given column bounds rather than the
     * inspector.
     */
    private int columnSection(BattleworkEditorLayout.Rect bounds, int y, String key) {
        labelLimited(bounds.x(), y + 2, bounds.width(), t("section." + key), BattleworkEditorUi.secondary());
        sectionRules.add(new SectionRule(bounds.x(), y + 16, bounds.width()));
        return y + 22;
    }

    /**
     * The styled record keeps an empty label, so the switch shows no text. The button message
     * carries the label instead. The returned y advances by 24.
     */
    private int compactSwitch(BattleworkEditorLayout.Rect bounds, int y, String label, boolean active, Button.OnPress press) {
        BattleworkEditorLayout.Form form = BattleworkEditorLayout.formFor(bounds);
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), label, BattleworkEditorUi.primary());
        addStyled(form.controlX() - 2, y, 34, "", ButtonVisual.SWITCH, active, null, press)
                .setMessage(LorvifenGameEditorText.literal(label));
        return y + 24;
    }

    /**
     * Returns an empty list for ids without suggested options. Block-based ids offer every block
     * registry key that is valid for the id, and minecraft:item offers item keys; both are sorted
     * by their string form.
     */
    private List<BattleworkChoicePicker.Choice> particleOptionChoices(String particleId, String current) {
        String id = particleId == null ? "" : particleId.trim();
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        if (!ParticleTypes.hasSuggestedOptions(id))
            return choices;
        if (id.equals("minecraft:block") || id.equals("minecraft:block_marker") || id.equals("minecraft:falling_dust")) {
            BuiltInRegistries.BLOCK.keySet().stream()
                    .filter(block -> ParticleTypes.isValid(id, block.toString()))
                    .sorted(Comparator.comparing(Object::toString))
                    .forEach(block -> choices.add(new BattleworkChoicePicker.Choice(
                            block.toString(), block.getPath(), block.getNamespace(),
                            t("particle_maker.option_help.block", block.toString()))));
        } else if (id.equals("minecraft:item")) {
            BuiltInRegistries.ITEM.keySet().stream()
                    .filter(item -> ParticleTypes.isValid(id, item.toString()))
                    .sorted(Comparator.comparing(Object::toString))
                    .forEach(item -> choices.add(new BattleworkChoicePicker.Choice(
                            item.toString(), item.getPath(), item.getNamespace(),
                            t("particle_maker.option_help.item", item.toString()))));
        } else {
            // Other ids use fixed candidate strings. Each candidate is kept only if
            // ParticleTypes.isValid accepts it.
            List<String> candidates = id.equals("minecraft:dust") ? List.of("1 1 1 1", "1 0.2 0.1 1",
                    "0.2 0.5 1 1", "0.2 1 0.35 1", "0.7 0.2 1 1")
                    : id.equals("minecraft:dust_color_transition") ? List.of("1 0.2 0.1 1 0.1 0.3 1",
                    "0.2 0.5 1 1 1 1 1", "0.7 0.2 1 1 1 0.7 0.1")
                    : id.equals("minecraft:sculk_charge") || id.equals("minecraft:shriek") ? List.of("0", "5", "10", "20")
                    : List.of();
            // A current value that is not among the candidates goes first. List.of is immutable,
            // so the list is copied before the insert.
            if (current != null && !current.isBlank() && !candidates.contains(current)) {
                candidates = new ArrayList<>(candidates);
                candidates.add(0, current);
            }
            for (String value : candidates)
                if (ParticleTypes.isValid(id, value)) {
                    // A blank value is shown with the no-options label instead of an empty entry.
                    String label = value.isBlank() ? t("particle_maker.no_options") : value;
                    choices.add(new BattleworkChoicePicker.Choice(
                            value, label, "", t("particle_maker.option_help.value", id, label)));
                }
        }
        return choices;
    }

    /**
     * Row width is capped at 280, and the centre index is at least 52 wide. For example, bounds
     * 200 wide give 200 - 64 - 8 = 128, while bounds 100 wide clamp to 52. The centre button does
     * nothing when pressed.
     */
    private int columnNavigationRow(BattleworkEditorLayout.Rect bounds, int y, String text,
                                    Button.OnPress previous, Button.OnPress next) {
        int width = Math.min(280, bounds.width());
        int arrow = 32;
        int gap = 4;
        int centerWidth = Math.max(52, width - arrow * 2 - gap * 2);
        addButton(bounds.x(), y, arrow, "<", previous);
        addIndex(bounds.x() + arrow + gap, y, centerWidth, text, b -> {
        });
        addButton(bounds.x() + arrow + gap + centerWidth + gap, y, arrow, ">", next);
        return y + 24;
    }

    /**
     * The centre width is the inspector width minus 112. For example, a width of 300 gives 188,
     * which places the right arrow at x + 236. addButton may still narrow the arrows to fit their
     * labels.
     */
    private int navigationRow(BattleworkEditorLayout l, int y, String text, Button.OnPress previous, Button.OnPress next) {
        int x = l.inspector.x() + 12;
        int centerWidth = l.inspector.width() - 112;
        addButton(x, y, 40, "<", previous);
        addIndex(x + 44, y, centerWidth, text, b -> {
        });
        addButton(x + 48 + centerWidth, y, 40, ">", next);
        return y + 24;
    }

    /**
     * Drops everything up to and including the first colon, so "mod:slash" becomes "slash". Null
     * becomes an empty string, and a value without a colon is returned as is.
     */
    private static String shortAction(String value) {
        String clean = value == null ? "" : value;
        int colon = clean.indexOf(':');
        return colon >= 0 ? clean.substring(colon + 1) : clean;
    }

    private static String animationProviderLabel(String provider) {
        return t("animation.provider." + BattleworkAnimationPolicy.normalizeProvider(provider));
    }

    /**
     * An unconfigured animation shows the none label. The animation id is appended after " · "
     * only for providers that require one.
     */
    private static String animationSummary(BattleworkDocument.Animation animation) {
        if (!BattleworkAnimationPolicy.isConfigured(animation))
            return t("animation.provider.none");
        String provider = animationProviderLabel(animation.provider);
        return BattleworkAnimationPolicy.requiresAnimationId(animation.provider)
                ? provider + " · " + animation.id
                : provider;
    }

    /**
     * Expands each hitbox action's repeats into ticks, at + repeat * interval. Expansion stops
     * past the stage length or after the first repeat when interval is not positive. For example,
     * at=5, interval=10, count=3, ticks=20 yields 5t and 15t, then 25 exceeds 20. The list is
     * capped at six entries.
     */
    private static String mappedHitboxSummary(BattleworkDocument.Stage stage) {
        List<String> mappings = new ArrayList<>();
        if (stage != null && stage.events != null) {
            for (BattleworkDocument.TimelineEvent event : stage.events) {
                if (event == null || event.actions == null)
                    continue;
                for (BattleworkDocument.Action action : event.actions) {
                    if (action == null || !"lorvifen_battleworks:hitbox".equals(action.type))
                        continue;
                    // count is raised to at least 1, and interval and at are clamped at 0, so bad
                    // event values still produce a sensible tick.
                    int count = Math.max(1, event.count);
                    int interval = Math.max(0, event.interval);
                    for (int repeat = 0; repeat < count; repeat++) {
                        if (repeat > 0 && interval <= 0)
                            break;
                        int tick = Math.max(0, event.at) + repeat * interval;
                        if (tick > Math.max(0, stage.ticks))
                            break;
                        mappings.add(action.text("hitboxId", "?") + " @" + tick + "t");
                        if (mappings.size() >= 6)
                            break;
                    }
                    if (mappings.size() >= 6)
                        break;
                }
                if (mappings.size() >= 6)
                    break;
            }
        }
        return mappings.isEmpty() ? t("animation.hitbox_mapping_none")
                : t("animation.hitbox_mapping", String.join(", ", mappings));
    }

    /**
     * The label width is limited by the gap before the field. For example, labelX 10, x 70 and a
     * form label width of 80 give min(80, 70 - 10 - 8) = 52. The next y adds the form's row
     * height.
     */
    private int field(String key, String label, int x, int y, int width, String value, int max, Consumer<String> responder) {
        BattleworkEditorLayout.Form form = this.activeForm == null ? layout().inspectorForm() : this.activeForm;
        int labelWidth = Math.max(1, Math.min(form.labelTextWidth(), x - form.labelX() - 8));
        labelLimited(form.labelX(), y + 6, labelWidth, label, BattleworkEditorUi.primary());
        addField(key, x, y, BattleworkEditorLayout.boundedFieldWidth(width, max), value, max, responder);
        return y + form.rowHeight();
    }

    /**
     * Text that does not parse is silently skipped, so the responder keeps its last accepted
     * value; input is limited to 24 characters.
     */
    private int numberField(String key, String label, int x, int y, int width, double value, Consumer<Double> responder) {
        return field(key, label, x, y, width, compact(value), 24, text -> {
            try {
                responder.accept(Double.valueOf(Double.parseDouble(text.trim())));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Same pattern as numberField, with integer parsing and a limit of 16 characters.
     */
    private int intField(String key, String label, int x, int y, int width, int value, Consumer<Integer> responder) {
        return field(key, label, x, y, width, Integer.toString(value), 16, text -> {
            try {
                responder.accept(Integer.valueOf(Integer.parseInt(text.trim())));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Every field is at least 24 wide and 20 high. The max length is at least 1, and a null value
     * is shown as empty. Each setter is applied through invoke by name and parameter types.
     */
    private EditBox addField(String key, int x, int y, int width, String value, int max, Consumer<String> responder) {
        EditBox box = new EditorTextField(this.font, x, y, Math.max(24, width), 20, CnpcIronsText.literal(key));
        invoke(box, "setBordered", "setBordered", new Class[]{boolean.class}, Boolean.valueOf(false));
        invoke(box, "setMaxLength", "setMaxLength", new Class[]{int.class}, Integer.valueOf(Math.max(1, max)));
        invoke(box, "setValue", "setValue", new Class[]{String.class}, (value == null) ? "" : value);
        invoke(box, "setResponder", "setResponder", new Class[]{Consumer.class}, responder);
        this.fields.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return (EditBox) addRenderableWidget(box);
    }

    /**
     * The text box sits 2 pixels inside the recorded rectangle on every side, and its value is
     * limited to 2048 characters.
     */
    private void addCommandField(int x, int y, int width, int height, String value, Consumer<String> responder) {
        BattleworkCommandTextBox box = new BattleworkCommandTextBox(this.font, x + 2, y + 2, width - 4, height - 4);
        invoke(box, "setCharacterLimit", "setCharacterLimit", new Class[]{int.class}, Integer.valueOf(2048));
        invoke(box, "setValue", "setValue", new Class[]{String.class}, value);
        invoke(box, "setValueListener", "setValueListener", new Class[]{Consumer.class}, responder);
        this.commandFields.add(new CommandFieldStyle(box, x, y, width, height));
        addRenderableWidget(box);
    }

    /**
     * Toolbar buttons are fixed at y 16 with width 20, and only they carry an icon.
     */
    private Button addToolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, String label, Button.OnPress press) {
        return addStyled(x, 16, 20, label, ButtonVisual.TOPBAR, false, icon, press);
    }

    /**
     * The width passes through EditorControlStyle.actionWidth and compactButtonWidth here, and
     * then through actionWidth again inside addStyled.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        return addStyled(x, y, compactButtonWidth(width, label), label, ButtonVisual.NORMAL, false, null, press);
    }

    /**
     * Aims for text width plus 20, held between 48 and 260, but never more than the available
     * width and never less than 1. For example, text 30 wide in 40 available gives min(40, 50) =
     * 40.
     */
    private int compactButtonWidth(int availableWidth, String label) {
        return Math.max(1, Math.min(availableWidth, Math.min(260, Math.max(48, this.font.width(label) + 20))));
    }

    private Button addTab(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.TAB, active, null, press);
    }

    private Button addListAction(int x, int y, int width, String label, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.LIST_ACTION, false, null, press);
    }

    private Button addListChoice(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.LIST, active, null, press);
    }

    /**
     * Same as compactSwitch, but it always uses the inspector form and returns the button.
     */
    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        BattleworkEditorLayout.Form form = layout().inspectorForm();
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), label, BattleworkEditorUi.primary());
        Button control = addStyled(form.controlX() - 2, y, 34, "", ButtonVisual.SWITCH, active, null, press);
        control.setMessage(LorvifenGameEditorText.literal(label));
        return control;
    }

    /**
     * Index buttons are always recorded as active.
     */
    private Button addIndex(int x, int y, int width, String label, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.INDEX, true, null, press);
    }

    /**
     * Width is at least 20, and height is always 20. The press action is wrapped by
     * EditorChoiceMenu.action. The message is first set from the label's description, then
     * replaced by the plain label unless EditorControlStyle.isFind matches it.
     */
    private Button addStyled(int x, int y, int width, String label, ButtonVisual visual, boolean active, DrmUiSkinRenderer.ToolbarIcon icon, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(20, width);
        int height = 20;
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, height,
                EditorChoiceMenu.action(press)));
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        if (!EditorControlStyle.isFind(label))
            button.setMessage(CnpcIronsText.literal(label));
        this.buttons.add(new StyledButton(button, x, y, safeWidth, height, label, visual, active, icon));
        return button;
    }

    /**
     * Has no bottom bound, so any point below the region's top that lies within its columns
     * counts.
     */
    private boolean inLabelRegion(int x, int y, BattleworkEditorLayout.Rect r) {
        return x >= r.x() && x < r.right() && y >= r.y();
    }

    /**
     * For each panel that is not collapsed, the region is inset 4 on each side and starts 26 below
     * the panel top. Its height is reduced by 34, and both dimensions are kept at least 1. It is
     * passed on with the header height measured for that panel.
     */
    private void completeLabelFlow(BattleworkEditorLayout original) {
        BattleworkEditorLayout l = tab == 0 ? original.patternEditorView()
                : tab == 2 ? original.managerEditorView() : original;
        if (!l.listCollapsed)
            flowLabelRegion("list", new BattleworkEditorLayout.Rect(l.list.x() + 4, l.list.y() + 26,
                    Math.max(1, l.list.width() - 8), Math.max(1, l.list.height() - 34)), measureLabelHeader(l.list));
        if (!l.inspectorCollapsed)
            flowLabelRegion("inspector", new BattleworkEditorLayout.Rect(l.inspector.x() + 4, l.inspector.y() + 26,
                    Math.max(1, l.inspector.width() - 8), Math.max(1, l.inspector.height() - 34)), measureLabelHeader(l.inspector));
    }

    /**
     * Labels in the panel's top 26 pixels are narrowed to leave 28 pixels on the right. The result
     * is how far the tallest such label reaches beyond 26. For example, a label at y + 4 that is 9
     * high ends at 4 - 3 + 9 + 8 = 18, giving 0; at 27 high it gives 36 - 26 = 10.
     */
    private int measureLabelHeader(BattleworkEditorLayout.Rect panel) {
        int end = 26;
        for (int i = 0; i < this.labels.size(); i++) {
            Label label = this.labels.get(i);
            if (label.x >= panel.x() && label.x < panel.right() && label.y >= panel.y() && label.y < panel.y() + 26) {
                int width = Math.max(1, Math.min(label.maxWidth, panel.right() - label.x - 28));
                this.labels.set(i, new Label(label.x, label.y, width, label.text, label.color, label.key));
                end = Math.max(end, label.y - panel.y() - 3 + BattleworkEditorUi.height(this.font, label.text, width) + 8);
            }
        }
        return Math.max(0, end - 26);
    }

    /**
     * Ids starting with assist_ also exclude the row at the footer y of a build-assist layout
     * sized to the editor.
     */
    private boolean inFlowRegion(int x, int y, BattleworkEditorLayout.Rect r, String id) {
        return inLabelRegion(x, y, r) && (!id.startsWith("assist_") || y != new BattleworkBuildAssistLayout(editorWidth(), editorHeight()).footerY);
    }

    /*
     * A screen that edits one BattleworkDocument for the entity whose id it holds. It handles four
     * jobs: a folder-and-file load browser, JSON-snapshot undo and redo, requests to the server for
     * templates, and scrollable clipped "label regions". Each rebuild fills the lists of buttons,
     * fields, command fields, labels and section rules. flowLabelRegion then moves their y positions
     * into rows and records which region clips each one. Scrolling, scrollbar drags and scissor
     * clipping all go through that labelClips map. Because each region's scroll offset is stored by
     * id, a region keeps its offset across rebuilds even though it is created anew each time.
     *
     * State falls into three groups: the edited document with its loaded path, the selection and
     * inspector indexes that resetSelection zeroes, and the per-rebuild control lists that
     * flowLabelRegion and scrollLabelRegion replace entry by entry.
     */

    // Stacks the controls inside a region into rows keyed by their y anchor and applies the region's scroll offset.
    private void flowLabelRegion(String id, BattleworkEditorLayout.Rect r, int extra) {
        labelHeaderExtra.put(id, extra);
        // The clip starts extra pixels below the region top, and its height never drops below 1
        // even when the header is taller than the region.
        LabelRegion region = new LabelRegion(id, new BattleworkEditorLayout.Rect(r.x(), r.y() + extra, r.width(), Math.max(1, r.height() - extra)));
        TreeSet<Integer> anchors = new TreeSet<>();
        // Every distinct y among buttons and fields becomes a row anchor.
        for (StyledButton b : buttons) if (inFlowRegion(b.x, b.y, r, id)) anchors.add(b.y);
        for (FieldStyle f : fields) if (inFlowRegion(f.x, f.y, r, id)) anchors.add(f.y);
        for (CommandFieldStyle f : commandFields) if (inFlowRegion(f.x, f.y, r, id)) anchors.add(f.y);
        // A label joins the nearest anchor at or above it when it is at most 8 px below; otherwise
        // it starts its own anchor 3 px higher. For example, with a button at 40, a label at 46
        // joins 40, while a label at 60 creates anchor 57.
        for (Label label : labels) if (inFlowRegion(label.x, label.y, r, id)) {
            Integer near = anchors.floor(label.y);
            anchors.add(near != null && label.y - near <= 8 ? near : label.y - 3);
        }
        TreeMap<Integer, Integer> positions = new TreeMap<>();
        HashMap<Integer, Integer> heights = new HashMap<>();
        int bottom = region.clip.y();
        for (int anchor : anchors) {
            // Rows are at least 20 px tall and grow to the tallest control. A label row counts its
            // wrapped text height plus 4.
            int h = 20;
            for (StyledButton b : buttons) if (inFlowRegion(b.x, b.y, r, id) && b.y == anchor) h = Math.max(h, b.height);
            for (FieldStyle f : fields) if (inFlowRegion(f.x, f.y, r, id) && f.y == anchor) h = Math.max(h, f.height);
            for (CommandFieldStyle f : commandFields) if (inFlowRegion(f.x, f.y, r, id) && f.y == anchor) h = Math.max(h, f.height);
            for (Label label : labels) if (inFlowRegion(label.x, label.y, r, id) && label.y >= anchor && label.y - anchor <= 8) h = Math.max(h, label.y - anchor + BattleworkEditorUi.height(font, label.text, Math.min(label.maxWidth, r.right() - label.x - 6)) + 4);
            // A row keeps its own y unless the row before reaches past it. With anchors 40 (height
            // 20) and 50, the second row moves to 64, which is 40 + 20 + a 4 px gap. Content
            // placed above the clip top is pushed down to clip.y.
            int y = Math.max(anchor, bottom);
            positions.put(anchor, y); heights.put(anchor, h); bottom = y + h + 4;
        }
        // Clamping against the new total drops a stale offset. With total 300 and clip height 200
        // the maximum is 100, so a stored 150 becomes 100 and is written back.
        region.total = Math.max(0, bottom - region.clip.y());
        region.scroll = Math.max(0, Math.min(Math.max(0, region.total - region.clip.height()), labelScroll.getOrDefault(id, 0)));
        labelScroll.put(id, region.scroll);
        labelRegions.add(region);
        // The records are immutable, so each moved control is replaced in its list. The new record
        // and the underlying widget are then both mapped to the region.
        for (int i = 0; i < buttons.size(); i++) {
            StyledButton b = buttons.get(i);
            if (inFlowRegion(b.x, b.y, r, id)) {
                int y = positions.get(b.y) - region.scroll;
                b.button.setY(y);
                StyledButton next = new StyledButton(b.button, b.x, y, b.width, b.height, b.label, b.visual, b.active, b.icon);
                buttons.set(i, next);
                labelClips.put(next, region);
                labelClips.put(b.button, region);
                updateSwitchVisibility(next, region);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldStyle f = fields.get(i);
            if (inFlowRegion(f.x, f.y, r, id)) {
                int y = positions.get(f.y) - region.scroll;
                f.box.setY(y);
                FieldStyle next = new FieldStyle(f.box, f.x, y, f.width, f.height);
                fields.set(i, next);
                labelClips.put(next, region);
                labelClips.put(f.box, region);
            }
        }
        for (int i = 0; i < commandFields.size(); i++) {
            CommandFieldStyle f = commandFields.get(i);
            if (inFlowRegion(f.x, f.y, r, id)) {
                int y = positions.get(f.y) - region.scroll;
                // The command box is drawn 2 px below its row y, and scrollLabelRegion keeps the
                // same +2.
                f.box.setY(y + 2);
                CommandFieldStyle next = new CommandFieldStyle(f.box, f.x, y, f.width, f.height);
                commandFields.set(i, next);
                labelClips.put(next, region);
                labelClips.put(f.box, region);
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            if (inFlowRegion(label.x, label.y, r, id)) {
                // A label keeps its distance from its anchor: new y = row y + (label.y - anchor) -
                // scroll.
                Integer anchor = positions.floorKey(label.y);
                if (anchor == null) continue;
                Label next = new Label(label.x, positions.get(anchor) + label.y - anchor - region.scroll, Math.max(1, Math.min(label.maxWidth, r.right() - label.x - 6)), label.text, label.color, label.key);
                labels.set(i, next);
                labelClips.put(next, region);
            }
        }
        // Section rules are never anchors. They land on the last pixel line of the row they fall
        // in, and a rule above every anchor is left unmoved and unclipped.
        for (int i = 0; i < sectionRules.size(); i++) {
            SectionRule rule = sectionRules.get(i);
            if (inFlowRegion(rule.x, rule.y, r, id)) {
                Integer anchor = positions.floorKey(rule.y);
                if (anchor == null) continue;
                SectionRule next = new SectionRule(rule.x, positions.get(anchor) + heights.get(anchor) - 1 - region.scroll, rule.width);
                sectionRules.set(i, next);
                labelClips.put(next, region);
            }
        }
    }
    private void updateSwitchVisibility(StyledButton styled, LabelRegion region) {
        // Only SWITCH buttons have their visibility changed. They are shown only when they lie
        // entirely inside the clip; other visuals keep their current visibility.
        if (styled.visual != ButtonVisual.SWITCH) return;
        var clip = region.clip;
        styled.button.visible = styled.x >= clip.x() && styled.y >= clip.y() && styled.x + styled.width <= clip.right() && styled.y + styled.height <= clip.bottom();
    }
    private void scrollLabelRegion(LabelRegion r, int delta) {
        // The offset is old minus new, so scrolling down moves controls up. For example, with
        // scroll 10, delta 30 and maximum 25, next is 25 and every control moves by -15.
        int next = Math.max(0, Math.min(Math.max(0, r.total - r.clip.height()), r.scroll + delta));
        int offset = r.scroll - next;
        r.scroll = next;
        labelScroll.put(r.id, next);
        if (offset == 0) return;
        for (int i = 0; i < buttons.size(); i++) {
            StyledButton b = buttons.get(i);
            // A control belongs to this region when its record maps to it. The old key is removed
            // before the replacement goes in so that the map does not grow, while widget keys stay
            // valid because the widget instance itself is unchanged.
            if (labelClips.get(b) == r) {
                labelClips.remove(b);
                b.button.setY(b.y + offset);
                StyledButton n = new StyledButton(b.button, b.x, b.y + offset, b.width, b.height, b.label, b.visual, b.active, b.icon);
                buttons.set(i, n);
                labelClips.put(n, r);
                updateSwitchVisibility(n, r);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldStyle f = fields.get(i);
            if (labelClips.get(f) == r) {
                labelClips.remove(f);
                f.box.setY(f.y + offset);
                FieldStyle n = new FieldStyle(f.box, f.x, f.y + offset, f.width, f.height);
                fields.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < commandFields.size(); i++) {
            CommandFieldStyle f = commandFields.get(i);
            if (labelClips.get(f) == r) {
                labelClips.remove(f);
                f.box.setY(f.y + offset + 2);
                CommandFieldStyle n = new CommandFieldStyle(f.box, f.x, f.y + offset, f.width, f.height);
                commandFields.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            Label l = labels.get(i);
            if (labelClips.get(l) == r) {
                labelClips.remove(l);
                Label n = new Label(l.x, l.y + offset, l.maxWidth, l.text, l.color, l.key);
                labels.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < sectionRules.size(); i++) {
            SectionRule l = sectionRules.get(i);
            if (labelClips.get(l) == r) {
                labelClips.remove(l);
                SectionRule n = new SectionRule(l.x, l.y + offset, l.width);
                sectionRules.set(i, n);
                labelClips.put(n, r);
            }
        }
    }
    private boolean clickLabelScrollbar(double x, double y) {
        for (LabelRegion r : labelRegions) {
            // While assist is open, only regions whose id starts with "assist_" respond to
            // scrollbar clicks.
            if (assist != null && !r.id.startsWith("assist_")) continue;
            // The hit zone is the right-most 8 px of a clip whose content overflows. Because total
            // > height at this point, the thumb division below cannot divide by zero.
            if (r.total <= r.clip.height() || !r.clip.contains(x, y) || !(x >= r.clip.right() - 8)) continue;
            draggingLabelRegion = r;
            int h = r.clip.height();
            // The thumb length is proportional to the visible share, with a minimum of 16 px. With
            // h 100 and total 400 the thumb is 25; at scroll 150 of a maximum of 300, its top is
            // clip.y + 75 * 150 / 300 = clip.y + 37.
            int thumb = Math.max(16, h * h / r.total);
            int top = r.clip.y() + (h - thumb) * r.scroll / Math.max(1, r.total - h);
            // A press on the thumb keeps the cursor's offset within it; a press on the track
            // centres the thumb under the cursor, and the immediate drag then jumps there.
            labelGrab = y >= top && y < top + thumb ? (int) y - top : thumb / 2;
            dragLabelRegion(y);
            return true;
        }
        return false;
    }
    private void dragLabelRegion(double y) {
        LabelRegion r = draggingLabelRegion;
        if (r == null) return;
        int h = r.clip.height();
        int max = Math.max(0, r.total - h);
        int thumb = Math.max(16, h * h / Math.max(1, r.total));
        // This reverses the thumb placement: the thumb top (y - clip.y - grab) is scaled by max /
        // (h - thumb) and clamped. The 1 guards against a thumb that fills the whole track.
        int next = clamp((int) Math.round((y - r.clip.y() - labelGrab) * max / Math.max(1, h - thumb)), 0, max);
        scrollLabelRegion(r, next - r.scroll);
    }
    private boolean clipLabel(GuiGraphicsExtractor g, Object owner) {
        // Returns whether a scissor was enabled for owner; controls outside any region come back
        // false and are not clipped.
        LabelRegion r = labelClips.get(owner);
        if (r == null) return false;
        enableEditorScissor(g, r.clip);
        return true;
    }
    private void drawLabelScrollbars(GuiGraphicsExtractor g) {
        for (LabelRegion r : labelRegions) {
            if (assist != null && !r.id.startsWith("assist_")) continue;
            int h = r.clip.height();
            if (r.total <= h) continue;
            int thumb = Math.max(16, h * h / r.total);
            int y = r.clip.y() + (h - thumb) * r.scroll / Math.max(1, r.total - h);
            // The bar is 4 px wide at the clip's right edge and is highlighted while that region
            // is being dragged.
            DrmUiSkinRenderer.drawClientScrollbar(g, r.clip.right() - 4, r.clip.y(), 4, h, y, thumb, true, draggingLabelRegion == r);
        }
    }
    private void label(int x, int y, String text, int color) { labels.add(new Label(x, y, Integer.MAX_VALUE, text, color)); }
    private void labelLimited(int x, int y, int maxWidth, String text, int color) {
        labels.add(new Label(x, y, Math.max(1, maxWidth), text, color));
    }
    /**
     * The root folder name depends on particle mode and is also the name shown for the empty
     * folder path.
     */
    private String loadRoot() { return particleMode ? "particles" : "battleworks"; }
    private List<String> filteredJson() {
        // In ancestor mode the list shows breadcrumb paths; otherwise it shows browse results.
        // Folder rows end with "/", which is how chooseLoadEntry and loadFileLabel tell them apart
        // from files.
        if (loadAncestors) return BattleworksFileRows.crumbs(loadFolder, loadRoot()).stream().map(crumb -> crumb.path() + "/").toList();
        return BattleworksFileRows.browse(jsonEntries, path -> path, path -> "", loadFolder, loadSearch).stream()
                .map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
    }
    private String loadFileLabel(String path) {
        if (path.endsWith("/")) {
            String folder = path.substring(0, path.length() - 1);
            // A folder shows its last path segment plus "/", or the root name when the path is
            // empty.
            return (folder.isEmpty() ? loadRoot() : folder.substring(folder.lastIndexOf('/') + 1)) + "/";
        }
        // A file path has the current folder and its separator cut off; with folder "boss",
        // "boss/a.json" shows as "a.json".
        return loadFolder.isEmpty() ? path : path.substring(loadFolder.length() + 1);
    }
    private void chooseLoadEntry(String path) {
        if (path.endsWith("/")) moveLoadFolder(path.substring(0, path.length() - 1));
        else loadSelected = path;
    }
    private void moveLoadFolder(String folder) {
        loadFolder = folder;
        loadAncestors = false;
        resetLoadBrowseView();
    }
    /**
     * Any move between folders clears the search text, the selection and the scroll, then rebuilds
     * the screen.
     */
    private void resetLoadBrowseView() {
        loadSearch = "";
        loadSelected = "";
        loadScroll = 0;
        loadLabels.reset();
        loadScrollbarDragging = false;
        rebuild();
    }
    private void addLoadPathControls(EditorFlyoutUi.LoadLayout fly) {
        List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(loadFolder, loadRoot());
        int x = fly.extensionX();
        int y = fly.extensionY();
        // The parent is the second-to-last crumb, or the only crumb at the root; crumbs [root, a,
        // a/b] give "a". The up button is inactive at the root.
        String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
        String up = "↑ " + t("mob_profile_editor.folder.parent");
        x = addLoadPath(x, y, up, !loadFolder.isEmpty(), () -> moveLoadFolder(parent));
        loadPathBar.layout(font, x + 4, y, fly.extensionX() + fly.extensionWidth() - x - 4,
                loadRoot(), loadFolder, this::moveLoadFolder);
    }
    /**
     * Text width plus 18 px of padding, with a minimum of 24 px.
     */
    private int loadPathWidth(String text) { return Math.max(24, font.width(text) + 18); }
    private int addLoadPath(int x, int y, String caption, boolean available, Runnable select) {
        int width = loadPathWidth(caption);
        addStyled(x, y, width, caption, ButtonVisual.NORMAL, false, null, button -> select.run()).active = available;
        return x + width + 4;
    }
    /**
     * After the document is swapped, old indexes could point past the new lists. This zeroes every
     * index and page, returns the event selections to -1, and closes open tools.
     */
    private void resetSelection() {
        selectedCondition = 0;
        selectedMotionSegment = 0;
        selectedPoint = 0;
        selectedCombo = 0;
        selectedStage = 0;
        selectedPhase = 0;
        selectedHitbox = 0;
        selectedPattern = 0;
        managerInspectorPage = 0;
        hitboxInspectorPage = 0;
        patternInspectorPage = 0;
        patternEventSection = 0;
        patternStageSection = 0;
        patternScoreSection = 0;
        patternCoreSection = 0;
        hitboxTransformSection = 0;
        hitboxAnimationPage = false;
        patternTimingDrag = null;
        graphOpen = false;
        picker = null;
        trackScroll = 0;
        selectedAction = 0;
        patternHitboxInspector = false;
        selectedDeathEvent = -1;
        selectedEvent = -1;
        listScroll = 0;
        resetHitboxPlayback();
    }
    private String captureEdit() {
        JsonObject snapshot = new JsonObject();
        snapshot.add("document", JsonParser.parseString(document.toJson()));
        // A null path is stored as "", so after an undo or redo loadedPath is "" rather than null.
        snapshot.addProperty("path", loadedPath == null ? "" : loadedPath);
        return snapshot.toString();
    }
    private void restoreEdit(boolean redo) {
        String before = captureEdit();
        // The history receives the current snapshot. If it returns that same snapshot, there is
        // nothing to apply and the screen is left untouched.
        String after = redo ? editHistory.redo(before) : editHistory.undo(before);
        if (before.equals(after)) return;
        JsonObject snapshot = JsonParser.parseString(after).getAsJsonObject();
        document = BattleworkDocument.fromJson(snapshot.get("document").toString());
        loadedPath = snapshot.get("path").getAsString();
        // Selection is reset because the restored document may have different list sizes.
        resetSelection();
        status = t(redo ? "history.redone" : "history.undone");
        rebuild();
    }
    @Override public void tick() {
        super.tick();
        // Undo/redo availability is re-checked at most every 200 ms.
        if (System.nanoTime() - lastHistoryCheckedAt > 200_000_000L) {
            lastHistoryCheckedAt = System.nanoTime();
            // canUndo needs the current snapshot, while canRedo does not.
            if (undoButton != null) undoButton.active = editHistory.canUndo(captureEdit());
            if (redoButton != null) redoButton.active = editHistory.canRedo();
        }
    }
    private void openTemplatePicker(Consumer<String> selected) {
        pendingTemplateSelection = selected;
        status = t("template.loading");
        // Only the request is sent here for this entity; the stored callback handles the response
        // when it arrives.
        BattleworkNetwork.requestTools(entityId, "templates", "{}");
    }

    /*
     * Drives an in-game editor for a combat-pattern document bound to one entity: it lays out form
     * controls for the selected pattern and the arena rules, and it handles replies that arrive
     * asynchronously from the tools network channel. Every control writes straight into the live
     * document through its responder lambda, and any change that alters the layout calls rebuild to
     * regenerate the widgets. Template, library and preview replies are matched to outstanding
     * requests through one-shot fields, so late or unrequested replies are dropped. Mouse input is
     * routed by hand: clip regions limit clicks, and a pointer-capture field routes drag and release
     * events. The layout works in a logical space of at least 960 by 540, scaled to the window.
     */

    /**
     * Handles replies for this screen's entity only. The JSON is parsed as an object, and the
     * reply is dispatched on the operation name. A malformed body, a missing member or a wrong
     * member type throws a RuntimeException, which is turned into a failure status.
     */
    public void receiveTools(int requestedId, String operation, String json) {
        if (requestedId != entityId) return;
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            if ("templates".equals(operation)) {
                // Each template row becomes a choice labelled "label [id]", with the id as its
                // description. For example, label Slash with id slash shows as "Slash [slash]".
                java.util.ArrayList<BattleworkChoicePicker.Choice> choices = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement item : data.getAsJsonArray("templates")) {
                    JsonObject row = item.getAsJsonObject();
                    choices.add(new BattleworkChoicePicker.Choice(row.get("id").getAsString(),
                            row.get("label").getAsString() + " [" + row.get("id").getAsString() + "]", "",
                            row.get("id").getAsString()));
                }
                // The list is built before this check, but without a pending callback nothing
                // opens.
                if (pendingTemplateSelection == null) return;
                Consumer<String> callback = pendingTemplateSelection;
                // The callback is cleared before the picker opens, so a duplicate reply cannot
                // open a second picker.
                pendingTemplateSelection = null;
                openPicker(t("template.choose"), choices, callback);
                // These lines configure the picker field after openPicker, so the empty hint and
                // the hidden descriptions apply to the template chooser.
                picker.emptyHint = () -> t("template.empty");
                templatePicker = picker;
                picker.showDescriptions = false;
                templatePreviewReference = "";
                // Any preview from an earlier template choice is dropped so it cannot show under
                // the new picker.
                templatePreviewDocument = null;
                rebuild();
                status = "";
                return;
            }
            if ("library_list".equals(operation)) {
                // Only a list requested by openPatternLibrary is accepted. Clearing the flag makes
                // a repeated reply a no-op.
                if (!libraryPending) return;
                libraryPending = false;
                java.util.ArrayList<BattleworkChoicePicker.Choice> choices = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement item : data.getAsJsonArray("entries")) {
                    JsonObject row = item.getAsJsonObject();
                    choices.add(new BattleworkChoicePicker.Choice(row.get("id").getAsString(),
                            row.get("name").getAsString(), "",
                            t("library.entry", row.get("patterns").getAsInt())));
                }
                // Picking an entry sends a library_load request carrying {"id": id}. The loaded
                // bundle comes back as a separate library_load reply.
                openPicker(t("library.title"), choices, id -> {
                    JsonObject request = new JsonObject();
                    request.addProperty("id", id);
                    BattleworkNetwork.requestTools(entityId, "library_load", request.toString());
                });
                libraryPicker = picker;
                librarySelected = "";
                picker.context = () -> t("library.pick_help");
                picker.emptyHint = () -> t("library.empty");
                rebuild();
                status = "";
                return;
            }
            if ("library_load".equals(operation)) {
                // The document is compared by reference with the one captured when the list was
                // requested. If the editor now holds a different document, the bundle is refused
                // instead of being appended to the wrong target.
                if (document != libraryDestination) {
                    status = "!" + t("library.document_changed");
                    return;
                }
                appendPatternBundle(BattleworkDocument.fromJson(data.get("document").toString()));
                rebuild();
                return;
            }
            if ("library_save".equals(operation)) {
                status = t("library.saved");
                return;
            }
            // Because of the && short-circuit, the reference member is read only for preview
            // replies. A stale reference from an earlier hover leaves the current preview
            // untouched.
            if ("preview_template".equals(operation)
                    && templatePreviewReference.equals(data.get("reference").getAsString())) {
                templatePreviewDocument = BattleworkDocument.fromJson(data.get("document").toString());
            }
        } catch (RuntimeException failure) {
            status = "!" + t("tools.request_failed");
        }
    }

    private boolean libraryPending;
    private BattleworkDocument libraryDestination;

    /**
     * Stacks simple controls top to bottom, and each field helper returns the y for the next
     * control. The hitbox is taken from the pattern's own hitbox set. If the remembered id is not
     * in that set, the first id the set yields is used, or "" when the set is empty. The
     * shape-specific fields depend on the hitbox that is found.
     */
    private void buildSimplePattern(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int y) {
        BattleworkEditorLayout.Form form = l.inspectorForm();
        int x = form.controlX();
        int w = form.controlWidth();
        Set<String> ids = BattleworkPatternBundle.hitboxes(p);
        if (!ids.contains(quickHitbox)) quickHitbox = ids.stream().findFirst().orElse("");
        BattleworkDocument.Hitbox h = document.findHitbox(quickHitbox);
        // Practice mode applies only while the tutorial flag is set and the pattern owns exactly
        // one resolvable hitbox.
        boolean practiceDamageFirst = firstAttackPractice && h != null && ids.size() == 1;
        if (practiceDamageFirst) {
            int left = l.inspector.x() + 12;
            int width = l.inspector.width() - 24;
            String instruction = t("first_attack.edit_damage");
            labelLimited(left, y + 3, width, instruction, BattleworkEditorUi.secondary());
            // Advances past the wrapped instruction text, plus an 8-pixel gap.
            y += BattleworkEditorUi.height(font, instruction, width) + 8;
            y = numberField("quick_damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
            addButton(left, y, width, t("first_attack.preview"), b -> {
                // The first press sets the flag and rebuilds so the "next" button appears, then
                // opens the simulation as later presses do.
                if (!firstAttackPreviewed) {
                    firstAttackPreviewed = true;
                    rebuild();
                }
                openSimulation();
            });
            y += 24;
            if (firstAttackPreviewed) {
                addButton(left, y, width, t("first_attack.next"),
                        b -> BattleworkTutorials.openLesson(this, "hitbox_timing"));
                y += 24;
            }
        }
        y = field("pattern_name", t("field.name"), x, y, w, p.name, 96, value -> p.name = value);
        // Switches toggle the model and then rebuild, because the switch is drawn from the state
        // captured at build time.
        y = compactSwitch(l.inspector, y, t("field.enabled"), p.enabled, b -> {
            p.enabled = !p.enabled;
            rebuild();
        });
        y = numberField("min_range", t("field.min_range"), x, y, w, p.minDistance, value -> p.minDistance = value);
        y = numberField("max_range", t("field.max_range"), x, y, w, p.maxDistance, value -> p.maxDistance = value);
        y = timeField("quick_windup", t("stage.windup"), x, y, w, p.windup.ticks, value -> p.windup.ticks = value);
        y = timeField("quick_action", t("stage.action"), x, y, w, p.action.ticks, value -> p.action.ticks = value);
        y = timeField("quick_recovery", t("stage.recovery"), x, y, w, p.recovery.ticks,
                value -> p.recovery.ticks = value);
        y = timeField("cooldown", t("field.cooldown"), x, y, w, p.cooldownTicks, value -> p.cooldownTicks = value);
        if (h != null) {
            // The hitbox chooser appears only when there is more than one hitbox. Ids that no
            // longer resolve are filtered out so that .name is never read from null.
            if (ids.size() > 1) {
                addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24, t("simple.hitbox", h.name),
                        b -> openPicker(t("simple.choose_hitbox"),
                                ids.stream().filter(id -> document.findHitbox(id) != null)
                                        .map(id -> new BattleworkChoicePicker.Choice(id, document.findHitbox(id).name))
                                        .toList(),
                                id -> quickHitbox = id));
                y += 24;
            }
            int users = BattleworkPatternBundle.users(document, h.id);
            // A hitbox referenced by several patterns shows a warning and a detach button. After a
            // detach, quickHitbox is cleared so the next build picks again from the pattern's
            // updated set.
            if (users > 1) {
                labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24, t("simple.shared", users),
                        BattleworkEditorUi.secondary());
                y += 34;
                addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("simple.detach"), b -> {
                    try {
                        BattleworkPatternBundle.detachHitbox(document, p, h.id);
                        quickHitbox = "";
                        rebuild();
                    } catch (IllegalArgumentException failure) {
                        // The exception message "bundle_model" maps to the model-mismatch text,
                        // and any other message maps to the generic failure text.
                        // appendPatternBundle uses the same mapping.
                        status = "!" + ("bundle_model".equals(failure.getMessage())
                                ? t("library.model_mismatch") : t("library.failed"));
                    }
                });
                y += 24;
            }
            // In practice mode the damage field is already at the top, so it is skipped here to
            // avoid a second "quick_damage" control.
            if (!practiceDamageFirst)
                y = numberField("quick_damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
            // Box shapes edit width and depth, polygons get no size fields, and every other shape
            // edits a radius.
            if ("box".equals(h.shape)) {
                y = numberField("quick_width", t("field.width"), x, y, w, h.width, value -> h.width = value);
                y = numberField("quick_depth", t("field.depth"), x, y, w, h.depth, value -> h.depth = value);
            } else if (!"polygon".equals(h.shape)) {
                y = numberField("quick_radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
            }
        } else {
            labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24, t("simple.no_hitbox"),
                    BattleworkEditorUi.secondary());
            y += 38;
        }
    }

    /**
     * An integer tick field followed by a secondary label that shows the value as formatted time.
     * current[0] tracks the latest edit so the hover help shows it without a rebuild. On each
     * update, every label with this key is replaced by a new record with reformatted text, and its
     * clip entry is moved to the new instance. The method returns next + 20 to leave room for the
     * label placed at next + 1.
     */
    private int timeField(String key, String title, int x, int y, int w, int value, Consumer<Integer> responder) {
        int[] current = {value};
        int next = intField(key, t("time.field", title), x, y, w, value, updated -> {
            current[0] = updated;
            responder.accept(updated);
            for (int i = 0; i < labels.size(); i++) {
                Label old = labels.get(i);
                if (old.key.equals(key)) {
                    Label nextLabel = new Label(old.x, old.y, old.maxWidth, BattleworkTime.format(updated), old.color, key);
                    LabelRegion clip = labelClips.remove(old);
                    labels.set(i, nextLabel);
                    if (clip != null) labelClips.put(nextLabel, clip);
                }
            }
        });
        controlHelp.addRegion(x, y, w, 20, () -> title,
                () -> t("time.help", BattleworkTime.format(current[0])));
        labels.add(new Label(x, next + 1, w, BattleworkTime.format(value), BattleworkEditorUi.secondary(), key));
        return next + 20;
    }

    /**
     * "shared" uses clonePattern. The independent mode captures the selected pattern as a bundle
     * and appends it, and does nothing when there are no patterns.
     */
    private void choosePatternCopy() {
        openDropdownPicker(t("library.copy"), java.util.List.of(
                new BattleworkChoicePicker.Choice("independent", t("library.copy_independent"), "", t("library.copy_independent_help")),
                new BattleworkChoicePicker.Choice("shared", t("library.copy_shared"), "", t("library.copy_shared_help"))), mode -> {
            if ("shared".equals(mode)) {
                clonePattern();
            } else {
                if (document.patterns.isEmpty()) return;
                appendPatternBundle(BattleworkPatternBundle.capture(document, document.patterns.get(selectedPattern).id));
            }
        });
    }

    /**
     * Appends the bundle, then selects the pattern whose id append returned. If no pattern has
     * that id, the selection stays as it was. Model mismatches and other argument errors become
     * failure statuses.
     */
    private void appendPatternBundle(BattleworkDocument bundle) {
        try {
            String id = BattleworkPatternBundle.append(document, bundle);
            simpleEditing = true;
            for (int i = 0; i < document.patterns.size(); i++) if (document.patterns.get(i).id.equals(id)) { selectPattern(i); break; }
            status = t("library.added");
        } catch (IllegalArgumentException failure) {
            status = "!" + ("bundle_model".equals(failure.getMessage()) ? t("library.model_mismatch")
                    : t("library.failed"));
        }
    }

    /**
     * Offers one choice per recipe id, with the label from "recipe.<id>" and the help from
     * "recipe.<id>_help". The chosen recipe is built with its translated name and appended like
     * any other bundle.
     */
    private void openRecipes() {
        openPicker(t("recipe.title"), BattleworkPatternRecipes.IDS.stream()
                .map(id -> new BattleworkChoicePicker.Choice(id, t("recipe." + id), "", t("recipe." + id + "_help"))).toList(),
                id -> appendPatternBundle(BattleworkPatternRecipes.create(id, t("recipe." + id), document)));
    }

    /**
     * Records the target document and the pending flag before sending the request. The reply is
     * handled by receiveTools under "library_list".
     */
    private void openPatternLibrary() {
        libraryDestination = document;
        libraryPending = true;
        status = t("library.loading");
        BattleworkNetwork.requestTools(entityId, "library_list", "{}");
    }

    /**
     * Sends the whole document as JSON, plus the selected pattern id. The empty check keeps
     * get(selectedPattern) from failing on an empty list.
     */
    private void savePatternLibrary() {
        if (document.patterns.isEmpty()) return;
        JsonObject request = new JsonObject();
        request.add("document", JsonParser.parseString(document.toJson()));
        request.addProperty("pattern", document.patterns.get(selectedPattern).id);
        BattleworkNetwork.requestTools(entityId, "library_save", request.toString());
    }

    /**
     * The left column holds the arena centre and its enable switch. The right column holds the
     * size and the reset behaviour. Numeric fields write straight into document.combat.arena.
     */
    private void buildArenaPage(BattleworkEditorLayout.ManagerColumns columns) {
        BattleworkArenaRules a = document.combat.arena;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "arena_bounds");
        y = compactSwitch(columns.left(), y, t("arena.enabled"), a.enabled, b -> {
            a.enabled = !a.enabled;
            rebuild();
        });
        y = numberField("arena_x", t("arena.x"), left.controlX(), y, left.controlWidth(), a.x, v -> a.x = v);
        y = numberField("arena_y", t("arena.y"), left.controlX(), y, left.controlWidth(), a.y, v -> a.y = v);
        y = numberField("arena_z", t("arena.z"), left.controlX(), y, left.controlWidth(), a.z, v -> a.z = v);
        addButton(columns.left().x(), y, 260, t("arena.capture"), b -> {
            Minecraft mc = Minecraft.getInstance();
            // The centre is captured from the edited entity when the client level has it,
            // otherwise from the local player. When neither exists, nothing changes.
            Entity actor = mc.level == null ? null : mc.level.getEntity(entityId);
            if (actor == null) actor = mc.player;
            if (actor != null) {
                a.x = actor.getX();
                a.y = actor.getY();
                a.z = actor.getZ();
                rebuild();
            }
        });
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "arena_reset");
        y = numberField("arena_radius", t("arena.radius"), right.controlX(), y, right.controlWidth(), a.radius, v -> a.radius = v);
        y = numberField("arena_height", t("arena.height"), right.controlX(), y, right.controlWidth(), a.halfHeight, v -> a.halfHeight = v);
        y = compactSwitch(columns.right(), y, t("arena.restore_health"), a.restoreHealth, b -> {
            a.restoreHealth = !a.restoreHealth;
            rebuild();
        });
        y = compactSwitch(columns.right(), y, t("arena.target_leaves"), a.resetWhenTargetLeaves, b -> {
            a.resetWhenTargetLeaves = !a.resetWhenTargetLeaves;
            rebuild();
        });
        labelLimited(columns.right().x(), y + 8, columns.right().width(), t("arena.help"),
                BattleworkEditorUi.secondary());
    }

    /**
     * Re-runs the screen's init so that every control is recreated from the current document and
     * editor state.
     */
    private void rebuild() {
        init();
    }

    /**
     * Capture and focus are cleared before removal so that no removed widget keeps receiving drag,
     * release or key input. The copy avoids changing children while iterating over it.
     */
    private void clearEditorWidgets() {
        pointerCapture = null;
        invoke(this, "setFocused", "setFocused", new Class<?>[]{GuiEventListener.class}, new Object[]{null});
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    /**
     * Offers the click to each child in order until one accepts it. Widgets with a clip region
     * accept clicks only inside the clip. A click handler may rebuild the screen, so focus and
     * left-button capture are set only when the widget is still a child afterwards.
     */
    private boolean dispatchClick(double x, double y, int button) {
        pointerCapture = null;
        for (GuiEventListener child : List.copyOf(super.children())) {
            LabelRegion region = labelClips.get(child);
            if (region != null && !region.clip.contains(x, y)) continue;
            if (!DrmInput.mouseClicked(child, x, y, button)) continue;
            if ((child instanceof EditBox || child instanceof BattleworkCommandTextBox)
                    && super.children().contains(child)) invoke(this, "setFocused", "setFocused", new Class<?>[]{GuiEventListener.class}, child);
            if (button == 0 && super.children().contains(child)) pointerCapture = child;
            return true;
        }
        return false;
    }

    /**
     * Release goes only to the widget captured by the last left click. Releasing another button
     * leaves the capture in place.
     */
    private boolean dispatchRelease(double x, double y, int button) {
        GuiEventListener child = pointerCapture;
        if (button == 0) pointerCapture = null;
        return child != null && DrmInput.mouseReleased(child, x, y, button);
    }

    private boolean dispatchMouseDragged(double x, double y, int button, double dragX, double dragY) {
        return pointerCapture != null && DrmInput.mouseDragged(pointerCapture, x, y, button, dragX, dragY);
    }

    /**
     * Tries each name in turn through reflection and returns the first successful result. It
     * returns null when every lookup or call throws a ReflectiveOperationException.
     */
    private static Object invoke(Object target, String mapped, String named, Class<?>[] types, Object... args) {
        for (String name : new String[]{mapped, named}) try {
            return ReflectionAccess.getMethod(target.getClass(), name, types).invoke(target, args);
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static boolean invokeBoolean(Object target, String mapped, String named, Class<?>[] types, Object... args) {
        Object result = invoke(target, mapped, named, types, args);
        // Returns true only when the call returned Boolean.TRUE. A null result or any non-Boolean
        // result counts as false.
        return result instanceof Boolean value && value;
    }

    private static void playDrmButtonClick(SoundManager soundManager) {
        DrmUiFeedback.click();
    }

    private BattleworkEditorLayout layout() {
        BattleworkEditorLayout bounds = new BattleworkEditorLayout(editorWidth(), editorHeight(), panels,
                particleMode, trackControlWidths());
        // Tab 0 uses the layout's pattern-editor view, and every other tab uses the full layout.
        return tab == 0 ? bounds.patternEditorView() : bounds;
    }

    private double renderScale() {
        // Scale is computed against a 960 by 540 reference. A minimum of 1 keeps a zero-sized
        // window from feeding zero dimensions.
        return EditorViewport.scale(Math.max(1, width), Math.max(1, height), BattleworkEditorLayout.MIN_WIDTH, BattleworkEditorLayout.MIN_HEIGHT,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int editorWidth() {
        // Logical width is the screen width divided by the scale, floored at 960. For example, a
        // width of 2400 at a scale of 2 gives 1200, while 1600 at 2 gives 800, which is raised to
        // 960.
        return Math.max(BattleworkEditorLayout.MIN_WIDTH, (int) Math.round(Math.max(1, width) / renderScale()));
    }

    private int editorHeight() {
        return Math.max(BattleworkEditorLayout.MIN_HEIGHT, (int) Math.round(Math.max(1, height) / renderScale()));
    }

    private static boolean inside(double x, double y, int rx, int ry, int rw, int rh) {
        // The rectangle is half-open: the left and top edges count as inside, and the right and
        // bottom edges do not.
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String cycle(String[] values, String current) {
        // Returns the value after current, wrapping to the start, and returns the first value when
        // current is not found. With {"a","b","c"}, "c" gives "a". An empty array throws.
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) return values[(i + 1) % values.length];
        return values[0];
    }

    private static String compact(double value) {
        // Whole numbers print as integers. Other values are formatted to three decimals, with
        // trailing zeros and a bare dot trimmed: 1.5 becomes "1.500" and then "1.5", and 0.0004
        // becomes "0.000", then "0.", then "0".
        return Math.rint(value) == value ? Integer.toString((int) value)
                : String.format(java.util.Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String t(String suffix, Object... args) {
        // All editor text keys share the "editor.lorvifen_battleworks." prefix, and args fill the
        // translation's placeholders.
        return I18n.get("editor.lorvifen_battleworks." + suffix, args);
    }

    private void openDropdownPicker(String title, List<BattleworkChoicePicker.Choice> choices, Consumer<String> selected) {
        openDropdownPicker(title, choices, "", selected);
    }

    /**
     * First tries the compact choice menu. That path rebuilds after each selection. When
     * EditorChoiceMenu.open returns false, the full picker opens instead, and selected is passed
     * to it unchanged.
     */
    private void openDropdownPicker(String title, List<BattleworkChoicePicker.Choice> choices, String current,
            Consumer<String> selected) {
        if (!EditorChoiceMenu.open(this, font, choices.stream()
                .map(choice -> new EditorChoiceMenu.Option(choice.id(), choice.label())).toList(),
                current, editorWidth(), editorHeight(), renderScale(), id -> {
                    selected.accept(id);
                    rebuild();
                }))
            openPicker(title, choices, selected);
    }

    private void chooseCycle(String[] values, String current, String prefix, Consumer<String> chosen) {
        // Labels are translated as prefix + id unless the prefix is empty, in which case the raw
        // id is shown. The open result is ignored, so there is no fallback picker, and chosen runs
        // without a rebuild.
        EditorChoiceMenu.open(this, font, java.util.Arrays.stream(values)
                .map(id -> new EditorChoiceMenu.Option(id, prefix.isEmpty() ? id : t(prefix + id))).toList(),
                current, editorWidth(), editorHeight(), renderScale(), chosen);
    }

    private Button addChoice(int x, int y, int w, String label, Button.OnPress press) {
        // Choice buttons use the CHOICE visual, with the active flag off and no icon.
        return addStyled(x, y, w, label, ButtonVisual.CHOICE, false, null, press);
    }
}
