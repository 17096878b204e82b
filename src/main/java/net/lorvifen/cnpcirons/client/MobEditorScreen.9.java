/*
 * Draws the hitbox section's combat simulator. It paints a dark scene rectangle, renders the 3D
 * preview from MobCombatSceneRenderer clipped to the scene, and prints a tick counter. It then
 * adds projected name tags over the NPC, the target and the hitboxes, followed by the docked panel
 * frames with their scrollbars and a timeline below. Geometry comes from combatSimulatorLayout,
 * and camera, focus and collapse flags come from combatSimulatorState. The list and inspector
 * bounds are plain int fields: while one stays zero, its scrollbar is skipped. Spell,
 * target-entity and pattern lists are drawn as named EditorLabelList instances, and pattern spell
 * controls write each edit to both the draft config and the selected action map.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

// This file shows one part of the mob editor screen class. This part draws the combat simulator
// scene, its labels, legend and panels, and lays out the spell, target and pattern lists.
// Members used here but declared elsewhere in the class:
//   private EditorLabelList completeList(String name, List<String> labels, int x, int y, int w, int h)
//   private int labelHeight(String text, int width)
//   private void completeLabel(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, boolean shadow)
//   private ClipRect labelClip(String owner)
//   private LivingEntity previewEntity()
//   private LivingEntity stevePreviewEntity()
//   private double hitboxPreviewEntityHeight()
//   private double hitboxPreviewEntityWidth()
//   private MobCombatFrameEvaluator.Target hitboxTargetPreview()
//   private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2)
//   private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
//   private void drawHitboxPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
//   private void drawScrollbar(GuiGraphicsExtractor graphics, int x, int y, int h, int totalRows, int visibleRows, Scrollbar state)
//   private void addPatternRowText(int x, int contentY, String text, int color)
//   private void addPatternIntegerField(String id, int x, int contentY, String label, int value, int min, int max, IntSetter setter)
//   private void addPatternSwitchButton(int x, int contentY, int width, String label, boolean on, Button.OnPress press)
//   private MobProfileDocument.HitboxDefinition selectedHitboxDefinition()
//   private MobProfileDocument.MobPattern previewPatternForHitbox(MobProfileDocument.HitboxDefinition hitbox)
//   private MobProfileDocument.MobAction previewActionForHitbox(MobProfileDocument.HitboxDefinition hitbox)
//   private List<TargetEntityEntry> filteredTargetEntityEntries()
//   private SpellEntry selectedSpell()
//   private int selectedSpellMaxLevel()
//   protected void rebuildWidgets()
//   private int magicListX(Layout l)
//   private int magicListY(Layout l)
//   private int magicListW(Layout l)
//   private int magicVisibleRows(Layout l)
//   private static String format(double value)
//   private static String tr(String key, Object... args)
//   private static int clamp(int value, int min, int max)
//   by name only: syncDraftFromSpellAction, targetEntityIdSet, targetEntitySelectorVisible, targetEntityTypeDisplay, Scrollbar, labelOwner
final class MobEditorScreen extends DrmScreen {
    /**
     * Section keys in sidebar order. activeSection indexes this array, so renderPatternScrollbars
     * compares SECTIONS[activeSection] with "patterns" and activeSection must stay within 0..5.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

    /**
     * Screen geometry handed to section renderers; the magicList* helpers derive the spell list
     * bounds from it.
     */
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {
    }

    /**
     * Rectangle held as origin plus size; callers turn it into corners (x + w, y + h) before
     * enabling the scissor.
     */
    private record ClipRect(int x, int y, int w, int h) {
    }

    /**
     * One row of the target-entity selector: the id shown with a checkbox marker, and the type
     * passed to targetEntityTypeDisplay for the second line.
     */
    private record TargetEntityEntry(String id, String type) {
    }

    /**
     * Text line queued with its position and color; being an inner class lets each instance
     * capture labelOwner when it is built.
     */
    private final class RowText {
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Captured at construction, so changing labelOwner afterwards does not move rows already
         * queued.
         */
        final String owner = labelOwner;

        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            // Null text is stored as an empty string so later measuring and drawing never see
            // null.
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    private final MobProfileDocument profile;
    private final NpcSpellConfig draft;
    /**
     * Spells currently listed; renderSpellList turns each into a two-line name/id label and
     * matches ids against draft.spellId.
     */
    private final List<SpellEntry> filteredSpells = new ArrayList<>();
    /**
     * Rows appended by addSummaryRows, each keeping its coordinates, color and captured owner.
     */
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Label lists keyed by name ("spell", "target", "pattern"); renderPatternScrollbars reads
     * "pattern" directly and may find none, hence its null check.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar hitboxListScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    /**
     * Camera, focus, panel collapse and bounds toggles for the simulator, loaded once when the
     * screen is created.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();


    private int activeSection;
    private int activePattern;
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListW;
    private int targetEntityVisibleRows;
    private int patternListW;
    private int patternInspectorX;
    private int patternInspectorY;
    private int patternInspectorW;
    private int patternInspectorH;
    private int patternInspectorContentH;
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    private int hitboxPreviewW;
    private int hitboxPreviewH;
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    private int hitboxInspectorContentH;
    /**
     * Starts empty, so renderHitboxesSection returns early (scene width 0) until a real layout is
     * assigned.
     */
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    /**
     * Model yaw kept with a 90-degree offset; the renderer receives hitboxPreviewModelYaw - 90, so
     * the default 90 yields 0.
     */
    private float hitboxPreviewModelYaw = 90.0F;
    private float hitboxTargetDummyYaw;

    /**
     * Draws nothing when no hitbox is selected or when the preview or scene has no area. Otherwise
     * it fills the scene, renders the preview clipped to it, and prints the tick as
     * current/duration near the bottom-left. It then adds tags and panel chrome and finishes with
     * either the compact timeline (scene focus) or the full labelled one.
     */
    private void renderHitboxesSection(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        MobProfileDocument.HitboxDefinition selectedDefinition = selectedHitboxDefinition();
        if (selectedDefinition == null
                || hitboxPreviewW <= 0
                || hitboxPreviewH <= 0
                || combatSimulatorLayout.scene().w() <= 0) {
            return;
        }

        MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
        MobCombatSimulatorLayout.Rect toolbar = combatSimulatorLayout.sceneToolbar();
        MobCombatSimulatorLayout.Rect scene = combatSimulatorLayout.scene();
        MobCombatSimulatorLayout.Rect transport = combatSimulatorLayout.transport();
        MobCombatSimulatorLayout.Rect timeline = combatSimulatorLayout.timeline();
        MobCombatSimulatorLayout.Rect timelineContent = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE);
        MobCombatSimulatorLayout.Rect inspector = combatSimulatorLayout.inspector();
        boolean sceneFocused = combatSimulatorState.sceneFocused();
        boolean leftPanelCollapsed = combatSimulatorState.leftPanelCollapsed();
        boolean rightPanelCollapsed = combatSimulatorState.rightPanelCollapsed();
        // The background fill comes first so the scene render and labels paint over it.
        graphics.fill(scene.x(), scene.y(), scene.right(), scene.bottom(), 0xFF0B141C);
        graphics.outline(scene.x(), scene.y(), scene.w(), scene.h(), 0xFF334254);

        MobProfileDocument.MobPattern preview = previewPatternForHitbox(selectedDefinition);
        MobProfileDocument.MobAction previewAction = previewActionForHitbox(selectedDefinition);
        double actorHeight = hitboxPreviewEntityHeight();
        double actorWidth = hitboxPreviewEntityWidth();
        MobCombatFrameEvaluator.Target preview_target = hitboxTargetPreview();
        // Clipping to the scene keeps models and hitboxes from painting over the panels. The yaw
        // passed below is relative to the 90-degree default, e.g. a stored 120 becomes 30.
        enableEditorScissor(graphics, scene.x(), scene.y(), scene.right(), scene.bottom());
        MobCombatSceneRenderer.Result rendered = MobCombatSceneRenderer.render(
                graphics,
                profile,
                preview,
                selectedDefinition,
                previewAction,
                scene,
                combatSimulatorState,
                actorWidth,
                actorHeight,
                preview_target,
                previewEntity(),
                stevePreviewEntity(),
                hitboxPreviewModelYaw - 90.0F,
                hitboxTargetDummyYaw
        );
        // The scissor is turned off before the tick text, tags and panels; the tags clamp
        // themselves to the scene, and the panels lie outside it.
        graphics.disableScissor();

        graphics.text(
                font,
                tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.tick",
                        Integer.toString(rendered.frame().tick()),
                        Integer.toString(rendered.frame().durationTicks())),
                scene.x() + 8,
                scene.bottom() - 15,
                0xFFE8ECF5,
                false
        );

        // Tags and panels are drawn after the scene so they sit on top of it.
        renderCombatSceneLabels(graphics, scene, rendered, selectedDefinition, actorHeight, preview_target);
        renderSimulatorPanels(graphics, outliner, toolbar, transport, timeline, inspector, sceneFocused, leftPanelCollapsed, rightPanelCollapsed);
        // A timeline content area with no width or height skips both timeline variants.
        if (timelineContent.w() <= 0 || timelineContent.h() <= 0) {
            return;
        }
        // In scene focus only the compact timeline is drawn, and the track labels are never
        // translated.
        if (sceneFocused) {
            MobCombatTimelineRenderer.renderCompact(graphics, font, timelineContent, rendered.frame());
            return;
        }
        MobCombatTimelineRenderer.render(
                graphics,
                font,
                timelineContent,
                preview,
                rendered.frame(),
                new MobCombatTimelineRenderer.Labels(
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.animation"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.movement"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.hitbox"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.spell"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.track.result"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.hit"),
                        tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.miss")
                )
        );
    }

    /**
     * Draws every panel that has area in the current layout, each with a title band and outline.
     * It then overlays an outliner caption and the hitbox list and inspector scrollbars. Scene
     * focus hides all three overlays, a collapsed left panel hides the caption and list scrollbar,
     * and a collapsed right panel hides the inspector scrollbar.
     */
    private void renderSimulatorPanels(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect outliner,
            MobCombatSimulatorLayout.Rect toolbar,
            MobCombatSimulatorLayout.Rect transport,
            MobCombatSimulatorLayout.Rect timeline,
            MobCombatSimulatorLayout.Rect inspector,
            boolean sceneFocused,
            boolean leftPanelCollapsed,
            boolean rightPanelCollapsed) {
        for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
            MobCombatSimulatorLayout.Rect frame = combatSimulatorLayout.panel(panel);
            // Panels the layout gives no width or height are skipped.
            if (frame.w() <= 0 || frame.h() <= 0) {
                continue;
            }
            drawHitboxPanel(graphics, frame.x(), frame.y(), frame.w(), frame.h());
            // The title band is 22 pixels tall but never runs past the frame bottom, e.g. a
            // 15-pixel frame gets a 15-pixel band.
            graphics.fill(frame.x(), frame.y(), frame.right(), Math.min(frame.bottom(), frame.y() + 22), 0xFF101821);
            graphics.outline(frame.x(), frame.y(), frame.w(), frame.h(), 0xFF334254);
            // The title wraps within the frame width minus 34 pixels.
            completeLabel(graphics, simulatorPanelTitle(panel), frame.x() + 7, frame.y() + 7, frame.w() - 34, 0xFF7FB8FF, false);
        }

        // The caption sits 111 pixels down the outliner, so it is drawn only once the outliner is
        // at least 128 pixels tall.
        if (!sceneFocused && !leftPanelCollapsed && outliner.h() >= 128) {
            graphics.text(
                    font,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.outliner"),
                    outliner.x() + 7,
                    outliner.y() + 111,
                    0xFFAEB7C5,
                    false
            );
        }
        // List rows are 20 pixels apart, so the track is rows * 20 - 2 tall, e.g. 6 rows give a
        // 118-pixel track. A null hitbox list counts as zero rows.
        if (!sceneFocused && !leftPanelCollapsed && hitboxListW > 0 && hitboxListVisibleRows > 0) {
            drawScrollbar(
                    graphics,
                    hitboxListX + hitboxListW - 7,
                    hitboxListY,
                    hitboxListVisibleRows * 20 - 2,
                    profile.hitboxes == null ? 0 : profile.hitboxes.size(),
                    hitboxListVisibleRows,
                    hitboxListScroll
            );
        }
        // The track is inset 4 pixels top and bottom. Content and visible heights are floored at 1
        // so drawScrollbar never receives zero, e.g. an inspector with height 0 and no content
        // passes 1 and 1.
        if (!sceneFocused && !rightPanelCollapsed && hitboxInspectorW > 0) {
            drawScrollbar(
                    graphics,
                    hitboxInspectorX + hitboxInspectorW - 9,
                    hitboxInspectorY + 4,
                    hitboxInspectorH - 8,
                    Math.max(1, hitboxInspectorContentH),
                    Math.max(1, hitboxInspectorH),
                    hitboxInspectorScroll
            );
        }
    }

    /**
     * Maps each Panel constant to its translated title. The switch expression has no default, so
     * adding a constant to Panel fails compilation until a case is added here.
     */
    private String simulatorPanelTitle(MobCombatSimulatorState.Panel panel) {
        return switch (panel) {
            case SECTIONS -> tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title");
            case OUTLINER -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.outliner");
            case INSPECTOR -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.inspector");
            case TOOLBAR -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.toolbar");
            case TRANSPORT -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.transport");
            case TIMELINE -> tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.panel.timeline");
        };
    }

    /**
     * Projects world points to the screen and tags them: first the NPC, then the target when
     * visible. After that it labels either only the selected preview hitbox in library edit mode,
     * or every hitbox of the current frame. Each tag point is lifted 0.18 units above the shape it
     * names.
     */
    private void renderCombatSceneLabels(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSceneRenderer.Result rendered,
            MobProfileDocument.HitboxDefinition selectedDefinition,
            double actorHeight,
            MobCombatFrameEvaluator.Target target) {
        // The NPC stands at the scene origin, so its tag point is (0, actorHeight + 0.18, 0); a
        // height of 1.8 gives y = 1.98.
        MobCombatSceneCamera.ScreenPoint actor = MobCombatSceneCamera.project(scene, combatSimulatorState, 0.0D, actorHeight + 0.18D, 0.0D);
        drawCombatSceneTag(graphics, scene, actor, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_npc"), 0xFFBBC5D1);

        // Null or hidden targets get no tag.
        if (target != null && target.visible()) {
            MobCombatSceneCamera.ScreenPoint targetPoint = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    target.x(),
                    target.y() + target.height() + 0.18D,
                    target.z()
            );
            drawCombatSceneTag(graphics, scene, targetPoint, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_target"), 0xFF5ABEFF);
        }

        // In library edit mode only the selected preview is labelled, and the early return skips
        // the per-frame hitbox tags.
        if (rendered.libraryEditMode() && rendered.selected() != null) {
            MobCombatFrameEvaluator.PreviewHitbox selected = rendered.selected();
            // Tag height is center y plus half the hitbox height plus 0.18, e.g. center y 1.0 and
            // height 2.0 give 2.18.
            double labelY = MobHitboxExecutor.vecY(selected.center()) + hitboxSceneLabelHalfHeight(selected.spec()) + 0.18D;
            MobCombatSceneCamera.ScreenPoint point = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    MobHitboxExecutor.vecX(selected.center()),
                    labelY,
                    MobHitboxExecutor.vecZ(selected.center())
            );
            // Missing or blank names fall back to the generic hitbox label.
            String name = selectedDefinition == null || selectedDefinition.name == null || selectedDefinition.name.isBlank()
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_hitbox")
                    : selectedDefinition.name;
            drawCombatSceneTag(graphics, scene, point, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_preview", name), 0xFFFFD34D);
            return;
        }

        // Frames missing a center or spec cannot be projected and are skipped.
        for (MobCombatFrameEvaluator.HitboxFrame frame : rendered.frame().hitboxes()) {
            if (frame == null || frame.center() == null || frame.spec() == null) {
                continue;
            }
            double labelY = MobHitboxExecutor.vecY(frame.center()) + hitboxSceneLabelHalfHeight(frame.spec()) + 0.18D;
            MobCombatSceneCamera.ScreenPoint point = MobCombatSceneCamera.project(
                    scene,
                    combatSimulatorState,
                    MobHitboxExecutor.vecX(frame.center()),
                    labelY,
                    MobHitboxExecutor.vecZ(frame.center())
            );
            // The name is looked up by the frame's hitbox id; an id with no definition falls back
            // to the generic label.
            MobProfileDocument.HitboxDefinition definition = profile.findHitbox(frame.hitboxId());
            String name = definition == null || definition.name == null || definition.name.isBlank()
                    ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_hitbox")
                    : definition.name;
            // Red marks a frame that hit, amber one that did not.
            drawCombatSceneTag(graphics, scene, point, tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.label_active", name), frame.hit() ? 0xFFFF7777 : 0xFFFFC76F);
        }
    }

    /**
     * Half-height used to lift a tag above a hitbox; a null spec gives 0.8. A positive finite
     * height is used as is; otherwise the shape counts as 2 * radius tall, with radius floored at
     * 0.05. The result is at least 0.1, e.g. height 0 and radius 0.03 give 0.1, halved to 0.05,
     * then raised to 0.1.
     */
    private double hitboxSceneLabelHalfHeight(MobHitboxExecutor.HitboxSpec spec) {
        if (spec == null) {
            return 0.8D;
        }
        double radius = Math.max(0.05D, spec.radius);
        double height = spec.height > 0.0D && Double.isFinite(spec.height) ? spec.height : radius * 2.0D;
        return Math.max(0.1D, height * 0.5D);
    }

    /**
     * Draws a boxed label centered above a projected point and held inside the scene; null points
     * and blank labels draw nothing.
     */
    private void drawCombatSceneTag(
            GuiGraphicsExtractor graphics,
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSceneCamera.ScreenPoint point,
            String label,
            int color) {
        if (point == null || label == null || label.isBlank()) {
            return;
        }

        String text = label;
        // Width is the text width plus 8, at least 28, but never more than the scene width minus
        // 8; e.g. 60-pixel text gives 68.
        int width = Math.min(scene.w() - 8, Math.max(28, font.width(text) + 8));
        // The box is centered on the point and kept 4 pixels inside both scene edges. The Math.max
        // stops the upper bound falling below the lower one in a narrow scene, in which case the
        // left margin wins.
        int x = clamp(point.x() - width / 2, scene.x() + 4, Math.max(scene.x() + 4, scene.right() - width - 4));
        // Height is the wrapped text height at width - 8 plus 6 pixels of padding.
        int height = labelHeight(text, width - 8) + 6;
        // The box sits just above the point, but no higher than 27 pixels below the scene top and
        // no lower than 4 pixels above its bottom.
        int y = clamp(point.y() - height, scene.y() + 27, Math.max(scene.y() + 27, scene.bottom() - height - 4));
        // The translucent backing lets the scene show through under the tag.
        graphics.fill(x, y, x + width, y + height, 0xD0101821);
        graphics.outline(x, y, width, height, color);
        completeLabel(graphics, text, x + 4, y + 3, width - 6, color, false);
    }

    /**
     * Builds a small key near the scene's top-right corner. It lists the hitbox color for the
     * current mode, the target color and, while bounds are shown, the collider color. Width is a
     * quarter of the scene held between 98 and 126, e.g. a 600-wide scene gives 126 and a 300-wide
     * scene gives 98.
     */
    private void renderCombatSceneLegend(GuiGraphicsExtractor graphics, MobCombatSimulatorLayout.Rect scene, boolean libraryEditMode) {
        int width = Math.min(126, Math.max(98, scene.w() / 4));
        int x = scene.right() - width - 7;
        int y = scene.y() + 29;
        List<LegendEntry> entries = new ArrayList<>();
        // The colors match the scene tags: amber for the preview in edit mode, red for active
        // hitboxes otherwise.
        entries.add(new LegendEntry(
                libraryEditMode
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.preview")
                        : tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.active"),
                libraryEditMode ? 0xFFFFD34D : 0xFFFF7777
        ));
        entries.add(new LegendEntry(tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.target"), 0xFF5ABEFF));
        if (combatSimulatorState.showBounds()) {
            entries.add(new LegendEntry(tr("editor.lorvifen_battleworks.mob_profile_editor.simulator.legend.collider"), 0xFF97A6B8));
        }

        // Rows are 13 pixels apart plus 6 pixels of padding, so two entries give 32 and three give
        // 45.
        int height = 6 + entries.size() * 13;
        graphics.fill(x, y, x + width, y + height, 0xC8101821);
        graphics.outline(x, y, width, height, 0xFF334254);
        for (int i = 0; i < entries.size(); i++) {
            LegendEntry entry = entries.get(i);
            int rowY = y + 5 + i * 13;
            // Each row gets a 6x6 color swatch left of its text.
            graphics.fill(x + 5, rowY + 2, x + 11, rowY + 8, entry.color());
            completeLabel(graphics, entry.label(), x + 16, rowY + 1, width - 22, 0xFFE8ECF5, false);
        }
    }

    /**
     * One legend row: translated text and its swatch color.
     */
    private record LegendEntry(String label, int color) {
    }

    /**
     * Queues a three-row label/value table with rows 24 pixels apart, labels at x + 8 and values
     * at x + 170. The rows hold base health and walk speed, the model ownership text, and scan
     * range over awareness field of view.
     */
    private void addSummaryRows(int x, int y, int w) {
        rowTexts.add(new RowText(x + 8, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.stats"), 0xFFAEB7C5));
        rowTexts.add(new RowText(x + 170, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.stats.value", format(profile.base.health), format(profile.base.walkSpeed)), 0xFFE8ECF5));
        rowTexts.add(new RowText(x + 8, y + 30, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.model"), 0xFFAEB7C5));
        rowTexts.add(new RowText(x + 170, y + 30, tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm"), 0xFFE8ECF5));
        rowTexts.add(new RowText(x + 8, y + 54, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.targeting"), 0xFFAEB7C5));
        rowTexts.add(new RowText(x + 170, y + 54, format(profile.targeting.scanRange) + " / " + format(profile.targeting.awarenessFovDegrees), 0xFFE8ECF5));
    }

    /**
     * Adds spell controls for one pattern action after loading the draft from that action. Every
     * setter writes the draft and the action under the same key, so the two stay in step. Rows
     * step down by 30, 26, 26, 26 and 28 pixels.
     */
    private void addPatternSpellControls(int x, int y, int w, MobProfileDocument.MobAction action) {
        syncDraftFromSpellAction(action);
        SpellEntry selected = selectedSpell();
        // When no spell entry matches, the raw draft spell id is shown; otherwise "name / id".
        String selectedLabel = selected == null ? draft.spellId : selected.name() + " / " + selected.id();
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.selected_spell"), 0xFFAEB7C5);
        addPatternRowText(x + 166, y + 5, selectedLabel, 0xFFE8ECF5);
        y += 30;
        // Level ranges from 1 to the selected spell's maximum level.
        addPatternIntegerField("magic_level", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.level"), draft.level, 1, selectedSpellMaxLevel(), value -> {
            draft.level = value;
            action.put("level", value);
        });
        y += 26;
        // Cooldown accepts 0 to 2400 ticks; windup below takes 0 to 200 and chance 0 to 100
        // percent.
        addPatternIntegerField("magic_cooldown", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cooldown"), draft.cooldownTicks, 0, 2400, value -> {
            draft.cooldownTicks = value;
            action.put("cooldownTicks", value);
        });
        y += 26;
        addPatternIntegerField("magic_windup", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.windup"), draft.windupTicks, 0, 200, value -> {
            draft.windupTicks = value;
            action.put("windupTicks", value);
        });
        y += 26;
        addPatternIntegerField("magic_chance", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.chance"), draft.chancePercent, 0, 100, value -> {
            draft.chancePercent = value;
            action.put("chancePercent", value);
        });
        y += 28;
        // Flips the cast pose flag, stores it in the action, and rebuilds widgets so the button
        // label shows the new state.
        addPatternSwitchButton(x + 166, y, 154, draft.showCastingAnimation ? tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_off"), draft.showCastingAnimation, b -> {
            draft.showCastingAnimation = !draft.showCastingAnimation;
            action.put("showCastingAnimation", draft.showCastingAnimation);
            rebuildWidgets();
        });
        // The label is added after the button but on the same row, offset 6 pixels down to line up
        // with the button text.
        addPatternRowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.cast_pose_label"), 0xFFAEB7C5);
    }

    /**
     * Draws the spell list panel with its title 46 pixels above the first row, and highlights the
     * entry whose id equals draft.spellId. Rows are 20 pixels high, and the panel reaches 54
     * pixels above the list and 8 below it.
     */
    private void renderSpellList(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        int x = magicListX(l);
        int y = magicListY(l);
        int w = magicListW(l);
        int h = magicVisibleRows(l) * 20;
        drawPanel(graphics, x - 6, y - 54, w + 2, h + 62);
        completeLabel(graphics, tr("editor.lorvifen_battleworks.mob_profile_editor.magic.spell_list"), x, y - 46, w - 18, 0xFF7FB8FF, false);
        // Stays -1, highlighting nothing, when the draft spell is not in the filtered list; with
        // duplicate ids the last match wins.
        int selected = -1;
        for (int i = 0; i < filteredSpells.size(); i++) {
            if (filteredSpells.get(i).id().equals(draft.spellId)) {
                selected = i;
            }
        }
        // Each entry becomes a two-line label, name over id.
        completeList("spell", filteredSpells.stream().map(entry -> entry.name() + "\n" + entry.id()).toList(), x, y, w, h).draw(graphics, font, selected, mouseX, mouseY);
    }

    /**
     * Draws the target entity checklist only while the selector is visible. Each row is marked [x]
     * or [ ] by membership in the selected id set and shows the type on a second line. Drawing is
     * clipped to the "main" label region, and no row is highlighted.
     */
    private void renderTargetEntityList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!targetEntitySelectorVisible()) {
            return;
        }
        List<TargetEntityEntry> entries = filteredTargetEntityEntries();
        Set<String> selected = targetEntityIdSet();
        List<String> labels = entries.stream()
                .map(entry -> (selected.contains(entry.id) ? "[x] " : "[ ] ") + entry.id + "\n" + targetEntityTypeDisplay(entry.type))
                .toList();
        ClipRect clip = labelClip("main");
        // ClipRect holds origin and size, so the far corner is x + w, y + h.
        enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
        completeList("target", labels, targetEntityListX, targetEntityListY, targetEntityListW, targetEntityVisibleRows * 20).draw(graphics, font, -1, mouseX, mouseY);
        graphics.disableScissor();
    }

    /**
     * Runs only on the patterns section. It redraws the pattern list with activePattern
     * highlighted and no mouse position (-1, -1), then the inspector scrollbar when the inspector
     * has area.
     */
    private void renderPatternScrollbars(GuiGraphicsExtractor graphics) {
        if (!"patterns".equals(SECTIONS[activeSection])) {
            return;
        }
        EditorLabelList list = completeLists.get("pattern");
        // A missing "pattern" entry or a zero list width skips the list.
        if (list != null && patternListW > 0) {
            list.draw(graphics, font, activePattern, -1, -1);
        }
        if (patternInspectorW > 0 && patternInspectorH > 0) {
            // The track sits 8 pixels inside the inspector's right edge and spans its full height,
            // with the visible height equal to the inspector height.
            drawScrollbar(graphics, patternInspectorX + patternInspectorW - 8, patternInspectorY, patternInspectorH, patternInspectorContentH, patternInspectorH, patternInspectorScroll);
        }
    }

}
