/*
 * Drives a full-screen editor for battlework documents, or for particle files when particleMode is
 * set. The render entry point scales the mouse into editor space, draws the shell and panels, and
 * then draws one of two things: the single open modal flyout, or the normal fields, buttons and
 * scene speed control with the simulation overlay and hover hint on top. The flyout builders
 * register fields and buttons whose callbacks change the load, save-as and graph flags and call
 * rebuild. The buttons and labels lists hold the controls for the current build, and the render
 * and hint passes both read them.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkPatternBundle;
import net.lorvifen.cnpcirons.client.CombatPreviewStage;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.client.HitboxScenePreviewRenderer;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleworkEditorScreen extends DrmScreen {
	/**
	 * particleMode changes the title, the subtitle and which request the load flyout sends; a
	 * blank loadedPath means an unsaved document. In this code, tab 1 shows the scene speed
	 * control and clip hints, and tab 2 shows the phase help hint.
	 */
	private final int entityId; private boolean particleMode; private BattleworkDocument document; private String loadedPath; private int tab;
	private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels(); private int managerInspectorPage;
	private final EditorLabelList loadLabels = new EditorLabelList(); private final EditorLabelDocument subtitleLabel = new EditorLabelDocument();
	private final EditorHoverTextController controlHelp =
			new EditorHoverTextController();
	/**
	 * hitboxPatternPlayback holds the timeline playhead that seekPlayhead moves and the scene
	 * speed control reads and writes.
	 */
	private String status = ""; private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();
	/**
	 * TOPBAR buttons never show the full-label hover hint, even when their label is truncated.
	 */
	private enum ButtonVisual { ARROW, TOPBAR, NORMAL, CHOICE, TAB, LIST, LIST_ACTION, SWITCH, INDEX }
	private record StyledButton(Button button, int x, int y, int width, int height, String label, ButtonVisual visual, boolean active,
			DrmUiSkinRenderer.ToolbarIcon icon) {}
	private record Label(int x, int y, int maxWidth, String text, int color, String key) {
		Label(int x, int y, int maxWidth, String text, int color) { this(x, y, maxWidth, text, color, ""); }
	}
	/**
	 * While a modal is open, renderScreen draws obscuredLabels in place of labels, but the hover
	 * hint always checks labels.
	 */
	private final List<StyledButton> buttons = new ArrayList<>(); private final List<Label> labels = new ArrayList<>(); private final List<Label> obscuredLabels = new ArrayList<>();
	/**
	 * Editing the load search clears loadAncestors, the selection and the scroll, so a selection
	 * hidden by the new filter can't be opened.
	 */
	private boolean loadOpen; private boolean loadRequested; private String loadSearch = ""; private boolean loadAncestors; private String loadSelected = ""; private int loadScroll;
	private boolean loadScrollbarDragging; private boolean saveAsOpen; private String saveAsPath = "";
	private boolean graphOpen;
	private BattleworkChoicePicker picker; private BattleworkCommandEditor commandEditor; private boolean firstAttackPractice;
	private final BattleworkPreviewActor simulationActor = new BattleworkPreviewActor();
	private final BattleworkScenePreview simulationPreview = new BattleworkScenePreview();
	private final BattleworkSimulationPanel simulation = new BattleworkSimulationPanel();
	private final BattleworkPreviewPlayback simulationPlayback = new BattleworkPreviewPlayback();
	private final PreviewSpeedControl simulationSpeed = new PreviewSpeedControl();
	private final PreviewSpeedControl hitboxSpeed = new PreviewSpeedControl();
	private final BattleworkSimulationAnimation simulationAnimation = simulationPreview.animation;
	private final BattleworkSkillPreview simulationSkills = simulationPreview.skills; private BattleworkDocument.Pattern simulationPattern;
	/**
	 * Starting camera for the simulation overlay; zoom is later divided by the framing factor from
	 * renderSimulation.
	 */
	private float simulationYaw = 214f; private float simulationPitch = -18f; private double simulationZoom = 1;
	private BattleworkPatternBuildAssist assist;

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
					-15328222, -12959926);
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
			if (!animated) BattleworkEditorUi.text(graphics, font, t("workbench.animation_unavailable"), scene.x() + 6, scene.y() + 4, scene.width() - 12, 20, -36752, false);
			// The three warnings stack at 4, 24 and 44 pixels below the scene top so that they
			// don't overlap.
			if (!simulationPreview.particleError().isBlank()) BattleworkEditorUi.text(graphics, font, I18n.get(simulationPreview.particleError()), scene.x() + 6, scene.y() + 44, scene.width() - 12, 20, -36752, false);
			if (!simulationSkills.error().isBlank()) BattleworkEditorUi.text(graphics, font, I18n.get(simulationSkills.error(), simulationSkills.errorDetail()), scene.x() + 6, scene.y() + 24, scene.width() - 12, 20, -36752, false);
			BattleworkEditorLayout.Rect bar = simulationSeek(panel); graphics.fill(bar.x(), bar.y() + 4, bar.right(), bar.y() + 8, -13089969);
			// The playhead is placed by its share of the pattern length. With a bar width of 201,
			// tick 30 of 60 gives x + 100. The max(1, …) keeps a zero-tick pattern from dividing
			// by zero.
			int playhead = bar.x() + (int) ((bar.width() - 1) * tick / Math.max(1, simulationPattern.totalTicks()));
			graphics.fill(bar.x(), bar.y() + 4, playhead, bar.y() + 8, -5767312);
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
		BattleworkEditorLayout l = layout(); graphics.fill(0, 0, editorWidth(), editorHeight(), -300869600);
		DrmUiSkinRenderer.drawClientMainPanel(graphics, l.shell.x(), l.shell.y(), l.shell.width(), l.shell.height(), -1256250840, -12959926);
		BattleworkTopbarLayout.drawDivider(graphics, editorWidth());
		BattleworkEditorUi.text(graphics, font, t(particleMode ? "particle_maker.title" : "editor.title"), 36, 66, BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
		// In particle mode a loaded path is shown with a particles/ prefix; in editor mode it goes
		// through a translated template. Blank paths use the matching new-document subtitle.
		String subtitle = particleMode ? (loadedPath.isBlank() ? t("particle_maker.subtitle_new")
				: "particles/" + loadedPath) : (loadedPath.isBlank() ? t("editor.subtitle_new") : t("editor.subtitle_path", loadedPath));
		subtitleLabel.text(List.of(Component.literal(subtitle)));
		subtitleLabel.bounds(font, 36, 82, editorWidth() - 72, 12);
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
}
