/*
 * Draws the Battleworks combat editor: the list, the inspector, the hitbox scene preview and the
 * track timeline chosen by the active tab, plus the load, save-as and pattern-graph flyouts.
 * renderPanels dispatches on tab. Tab 3 gives the inspector to the particle workspace, tabs 0 and
 * 1 draw the inspector, preview and timeline, and any other tab draws the manager editor. One
 * playback clock supplies the current tick to both the 3D preview and the track renderer, so the
 * two stay in step. On the hitbox tab, playback is keyed on the hitbox's index and id, so changing
 * the selection resets the chosen reference, the clock and the cached animation before the next
 * frame.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.BattleworksFileRows;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.HitboxScenePreviewRenderer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds selection, scroll and preview-camera state for one editor session; entityId is handed to
 * the preview actor together with the document to resolve the living entity shown in the scene.
 */
public final class BattleworkEditorScreen extends DrmScreen {
    private final BattleworksPathBar loadPathBar = new BattleworksPathBar();
    private final BattleworkParticleWorkspace particles =
            new BattleworkParticleWorkspace();
    private final int entityId;
    private boolean particleMode;
    private BattleworkDocument document;
    /**
     * Tab 3 is particles and tabs 0 and 1 show the hitbox preview and timeline; tab 0 previews the
     * selected pattern's hitbox, while tab 1 uses selectedHitbox to index document.hitboxes.
     */
    private int tab, selectedPattern, selectedHitbox, selectedStage;
    /**
     * Starts at -1 rather than 0 like the other selections; here it is only passed through to the
     * track renderer.
     */
    private int selectedEvent = -1;
    /**
     * Extra vertical offset per panel name, added to the divider position; a missing key counts as
     * 0, so only panels that register an entry are shifted.
     */
    private final Map<String, Integer> labelHeaderExtra =
            new HashMap<>();
    /**
     * graphScroll is kept within 0..maxScroll by dragGraph; graphGrab is the pointer's offset
     * inside the scrollbar thumb, subtracted while dragging so the thumb does not jump to the
     * pointer.
     */
    private int graphScroll, graphGrab;
    private boolean graphDragging;
    private final EditorLabelList loadLabels = new EditorLabelList();
    /**
     * Initial preview camera: yaw 180, pitch -18 and zoom 1, used for the model render and the
     * particle overlay alike.
     */
    private float hitboxPreviewYaw = 180.0F, hitboxPreviewPitch = -18.0F;
    private double hitboxPreviewZoom = 1.0D;
    /**
     * Single clock read by renderPanels each frame; its current tick drives the scene preview,
     * active-state checks and the timeline cursor.
     */
    private final BattleworkPreviewPlayback hitboxPatternPlayback =
            new BattleworkPreviewPlayback();
    /**
     * Index into the references for the selected hitbox, not a reference object;
     * ensureHitboxPlaybackContext clamps it to the list size before it is used.
     */
    private int selectedHitboxReference;
    /**
     * Key of the form "index:id" for the hitbox whose playback was last set up; the empty string
     * forces the next ensureHitboxPlaybackContext call to reinitialise.
     */
    private String hitboxPlaybackHitboxId = "";
    /**
     * When no pattern drives the preview, the scene clip is animated only while this is true;
     * stopHitboxAnimation clears it.
     */
    private boolean standalonePlaying;
    /**
     * The five-argument constructor fills key with the empty string.
     */
    private record Label(int x, int y, int maxWidth, String text, int color, String key) {
        Label(int x, int y, int maxWidth, String text, int color) {
            this(x, y, maxWidth, text, color, "");
        }
    }
    private record SectionRule(int x, int y, int width) {}
    private final List<SectionRule> sectionRules = new ArrayList<>();
    private String loadSelected = "";
    private int selectedAction, trackScroll;
    private final EditorLabelDocument trackHint = new EditorLabelDocument();

    private final BattleworkPreviewActor previewActor = new BattleworkPreviewActor();
    private final BattleworkScenePreview hitboxPreview = new BattleworkScenePreview();
    /**
     * Both fields alias parts of hitboxPreview, so resetting hitboxAnimation or setting the skills
     * caster changes the state that hitboxPreview itself uses.
     */
    private final BattleworkSimulationAnimation hitboxAnimation = hitboxPreview.animation;
    private final BattleworkSkillPreview hitboxSkills = hitboxPreview.skills;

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
            double playbackTick = patternForTick == null ? 200.0D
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

}
