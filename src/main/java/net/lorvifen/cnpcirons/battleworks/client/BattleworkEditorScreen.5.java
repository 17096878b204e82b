/*
 * Builds and draws the editing UI for a BattleworkDocument: hitbox effect and polygon-point
 * fields, a scene preview with an animation clip list and play/stop transport, a list of hitbox
 * usages, and a paged manager inspector with a phase list. Each widget is created with a lambda
 * that writes straight into a document object or a selection field and usually calls rebuild(),
 * which regenerates the widgets from the current state. Selection indices are clamped again on
 * every build, because edits can shrink the lists they point into. One playback object drives both
 * the scene animation preview and the hitbox usage preview.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.List;
import java.util.stream.IntStream;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkEditorScreen extends DrmScreen {
    private BattleworkDocument document;
    private int tab;
    /**
     * Holds the clip panel width and collapse flag that sceneLayout reads, and the clip arrow
     * button toggles.
     */
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    private int selectedPattern;
    private int selectedPhase;
    private int selectedStage;
    /**
     * -1 means no event is selected; changing the target stage resets it to -1, because event
     * indices only make sense inside one stage.
     */
    private int selectedEvent = -1;
    private int selectedPoint;
    private int patternInspectorPage;
    private int managerInspectorPage;
    private String status = "";
    /**
     * Starting view matches the front preset's yaw of 180; setHitboxView overwrites both angles
     * and resets zoom to 1.0.
     */
    private float hitboxPreviewYaw = 180F;
    private float hitboxPreviewPitch = -18F;
    private double hitboxPreviewZoom = 1.0;
    /**
     * Playhead in ticks for the scene animation and the hitbox usage preview; stopScenePlayback
     * and playSceneAnimation both seek it.
     */
    private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();
    private int selectedHitboxReference;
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
    private final BattleworkDocument.Animation standaloneAnimation = new BattleworkDocument.Animation();
    private boolean standalonePlaying;
    private BattleworkChoicePicker picker;
    private int selectedAction;

    private boolean patternHitboxInspector;

    private record SidebarAction(String label, Button.OnPress press) {}

    /**
     * Starts true; opening a pattern from a hitbox usage switches it to false.
     */
    private boolean simpleEditing = true;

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
        int duration = pattern == null ? 200 : pattern.totalTicks();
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
            standalonePlaying = BattleworkPreviewAnimationController.play(actor, spec, 200);
            if (!standalonePlaying) {
                status = "!" + t("workbench.animation_unavailable");
                return;
            }
            hitboxPatternPlayback.restart(200.0, true);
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

}
