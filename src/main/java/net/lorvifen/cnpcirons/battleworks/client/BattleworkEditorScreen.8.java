/*
 * Drives a battlework document editor with a pattern tab (tab 0), a hitbox tab (tab 1), a
 * scrollable action timeline and a floating simulation panel. Selection lives in shared index
 * fields (pattern, stage, event, action). Track clicks, picker callbacks and hitbox-reference
 * jumps write those fields, and selectedPatternReference and timelinePattern read them back. The
 * hitbox tab plays one pattern reference at a time through hitboxPatternPlayback, while the
 * simulation keeps its own actor, playback and pattern snapshot. Most handlers finish with
 * rebuild() so the widgets show the new state.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkEditorScreen extends DrmScreen {
	private BattleworkDocument document;
	/**
	 * 0 selects the pattern tab and 1 the hitbox tab; timelinePattern returns null for any other
	 * value.
	 */
	private int tab;
	private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
	private int selectedPattern;
	private int selectedHitbox;
	private int selectedStage;
	/**
	 * -1 means no event is selected, which makes selectedPatternReference return null.
	 */
	private int selectedEvent = -1;
	/**
	 * selectTrackRow sets this to 2 for a stage row and 3 for an event row.
	 */
	private int patternInspectorPage;
	private int patternEventSection;
	private boolean hitboxAnimationPage;
	private String status = "";
	/**
	 * Set when a click lands on a repeat marker of a row, so later drags know which timing marker
	 * is held.
	 */
	private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;
	/**
	 * Shared playhead for the timeline and the hitbox animation; every seek passes the tick
	 * together with the pattern's total ticks.
	 */
	private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();
	/** Index into the pattern references of the hitbox being played back. */
	private int selectedHitboxReference;
	/** The hitbox whose reference list {@link #selectedHitboxReference} indexes. */
	private String hitboxPlaybackHitboxId = "";
	private BattleworkChoicePicker picker;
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
	private boolean playheadDragging;
	private boolean assistConfirm;

	/**
	 * Cleared by selectTrackRow as soon as a timeline row is picked.
	 */
	private boolean simpleEditing = true;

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
			// A miss in the lane moves the playhead.
			if (x >= lane.x() && x < lane.right() && y >= panel.y() + 52 && y < lane.bottom()) {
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
	private float simulationYaw = 214F;
	private float simulationPitch = -18F;
	private double simulationZoom = 1D;
	private BattleworkPatternBuildAssist assist;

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
}
