/*
 * Builds and lays out the editing screen for one mob profile, split into six sections chosen by
 * activeSection. Every init() recreates all widgets: the top bar, the active section's controls,
 * then any open overlay (asset picker, profile load, save-as, hitbox editor, flyout, spell list).
 * Each builder records what it creates in styledButtons, textFields and rowTexts, tagged with the
 * labelOwner area current at creation. reflowCompleteLabels runs last: it measures wrapped label
 * text, pushes later rows down and moves the real buttons to match. It also clamps each area's
 * scroll to its new content height. The per-area x/y/width fields are zeroed before every rebuild
 * and refilled by the section builder, so a zero width means that area is absent.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorNavigationButtons;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

final class MobEditorScreen extends DrmScreen {
	/**
	 * Order matters: activeSection indexes this array and init clamps it to 0..length-1, so index
	 * 0 ("rules") is the default.
	 */
	private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

	/**
	 * The Save button is enabled only when this is zero or more, or when currentProfileJsonPath is
	 * not blank.
	 */
	private final int entityId;
	private final MobProfileDocument profile;
	private final List<SpellEntry> allSpells = new ArrayList<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<TextBinding> textFields = new ArrayList<>();
	private final List<RowText> rowTexts = new ArrayList<>();
	/**
	 * Lists are keyed by name, such as "load" for the profile-load list (reset when its search
	 * changes) and "hitbox" for the outliner list.
	 */
	private final Map<String, EditorLabelList> completeLists = new HashMap<>();
	private int modalScroll;
	private int modalContentH;
	private int mainFormScroll;
	private int mainFormContentH;
	/**
	 * Keyed by identity and refilled on every reflow with the clip rectangle of the area each
	 * moved button belongs to.
	 */
	private final Map<Button, ClipRect> labelButtonClips = new IdentityHashMap<>();
	private final Scrollbar patternInspectorScroll = new Scrollbar();
	private final Scrollbar hitboxInspectorScroll = new Scrollbar();
	private final Scrollbar profileLoadScroll = new Scrollbar();
	private final MobPatternMakerCanvas patternMakerCanvas = new MobPatternMakerCanvas();
	private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
	private String profileLoadSearch = "";
	private boolean profileLoadAncestors;
	private String currentProfileJsonPath = "";
	private String patternMode = "editor";
	private int activeSection;
	private int activeManagerStep;
	/**
	 * This and the following list, inspector and preview geometry fields are zeroed at the start
	 * of buildSectionControls and set again only by the builder of the section that shows them.
	 */
	private int targetEntityListX;
	private int targetEntityListY;
	private int targetEntityListW;
	private int targetEntityVisibleRows;
	private int patternListX;
	private int patternListY;
	private int patternListW;
	private int patternListVisibleRows;
	private int patternInspectorX;
	private int patternInspectorY;
	private int patternInspectorW;
	private int patternInspectorH;
	private int patternInspectorContentH;
	/**
	 * Replaced by the canvas's own layout result during reflow, when the patterns section is in
	 * "manager" mode.
	 */
	private MobPatternMakerCanvas.LayoutState patternMakerLayout = MobPatternMakerCanvas.LayoutState.empty();
	private double patternMakerPanX;
	private double patternMakerPanY;
	private double patternMakerZoom = 1.0D;

	private int managerStepListX;
	private int managerStepListY;
	private int managerStepListW;
	private int managerStepVisibleRows;
	private int hitboxListX;
	private int hitboxListY;
	private int hitboxListW;
	private int hitboxListVisibleRows;
	private int hitboxPreviewX;
	private int hitboxPreviewY;
	private int hitboxPreviewW;
	private int hitboxPreviewH;
	private int hitboxInspectorX;
	private int hitboxInspectorY;
	private int hitboxInspectorW;
	private int hitboxInspectorH;
	private int hitboxInspectorContentH;
	private boolean assetPickerOpen;
	/**
	 * Identity keys, so each recreated Button maps to its own action; cleared on every init.
	 */
	private final Map<Button, Runnable> assetControlActions = new IdentityHashMap<>();
	private boolean profileLoadOpen;
	private boolean profileLoadRequested;
	private boolean saveAsOpen;
	/**
	 * Cleared whenever the save-as path text changes.
	 */
	private boolean saveAsOverwriteArmed;
	private String saveAsPathDraft = "";
	private boolean hitboxEditorOpen;
	private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();

	private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

	private record HitboxEditorBox(int x, int y, int w, int h) {}

	private record ClipRect(int x, int y, int w, int h) {}

	/** A button that draws nothing and plays no sound; the screen renders it itself. */
	private static final class InvisibleButton extends Button {
		/**
		 * These copies keep the construction position; getRectangle reads the live getters
		 * instead, so it follows later setY calls made during reflow.
		 */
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

		/**
		 * Left empty so the widget draws nothing and the screen paints it.
		 */
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

		public void playDownSound(SoundManager soundManager) {}

		public ScreenRectangle getRectangle() {
			return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
		}
	}

	/**
	 * A text label placed in the form; y and width stay mutable because reflow rewrites them.
	 */
	private final class RowText {
		final int x;
		final int color;
		int y;
		int width;
		final String text;
		/**
		 * Captured from labelOwner when the row is created, so builders must set labelOwner before
		 * adding rows for a given area.
		 */
		final String owner = MobEditorScreen.this.labelOwner;

		RowText(int x, int y, String text, int color) {
			this(x, y, text, color, 0);
		}

		RowText(int x, int y, String text, int color, int width) {
			this.x = x;
			this.y = y;
			// Null text is stored as "" so measuring and drawing never see null.
			this.text = text == null ? "" : text;
			this.color = color;
			this.width = width;
		}
	}

	private final class TextBinding {
		final String id;
		final int x;
		final int width;
		final int maxLength;
		int y;
		final TextSetter setter;
		/**
		 * Same owner capture as RowText; reflow groups and clips fields by this value.
		 */
		final String owner = MobEditorScreen.this.labelOwner;
		String value;

		TextBinding(String id, int x, int y, int width, String value, int maxLength, TextSetter setter) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.width = width;
			this.value = value;
			this.maxLength = maxLength;
			this.setter = setter;
		}
	}

	@Override
	protected void init() {
		// Widgets are rebuilt from scratch on every init, so all records of the previous set are
		// dropped first.
		styledButtons.clear();
		assetControlActions.clear();
		textFields.clear();
		rowTexts.clear();
		// Spells load once; later inits reuse the list.
		if (allSpells.isEmpty()) loadSpells();
		// profileLoadRequested keeps a re-init, such as a resize, from asking for the list again
		// while the load overlay stays open.
		if (profileLoadOpen && !profileLoadRequested) requestProfileLoadList();
		activeSection = clamp(activeSection, 0, SECTIONS.length - 1);
		updateFiltered();
		buildTopbar();
		buildSectionControls();
		// Must run after all builders, because it positions everything they recorded.
		reflowCompleteLabels();
	}

	private final Map<Button, DrmUiSkinRenderer.ToolbarIcon> navigationIcons = new IdentityHashMap<>();

	/**
	 * Every navigation button is 20 px tall; the icon defaults to BACK at x 16 and FORWARD
	 * elsewhere, and addTopbarButton overwrites it.
	 */
	private Button addNavigationButton(int x, int y, int width, String label, Button.OnPress action) {
		Button button = addRenderableWidget(new InvisibleButton(x, y, width, 20, action));
		button.setMessage(CnpcIronsText.literal(label));
		styledButtons.add(new StyledButton(button, x, y, width, label, false, -1, false));
		navigationIcons.put(button, x == 16 ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD);
		return button;
	}

	private Button addTopbarButton(int x, DrmUiSkinRenderer.ToolbarIcon icon, String label, boolean enabled, Button.OnPress action) {
		// Top-bar buttons sit at y 16 and are 20 px square; the put below replaces the default
		// icon.
		Button button = addNavigationButton(x, 16, 20, label, action);
		navigationIcons.put(button, icon);
		button.active = enabled;
		return button;
	}

	private void buildTopbar() {
		// Cleared so icons of buttons from a previous init do not linger.
		navigationIcons.clear();
		EditorNavigationButtons.addChecked(this, this::addNavigationButton, () -> {
			// Navigation is refused while any overlay is open; otherwise the focused text field is
			// blurred before navigation goes ahead.
			if (saveAsOpen || profileLoadOpen || flyoutOpen() || hitboxEditorOpen || assetPickerOpen) return false;
			blurFocusedTextField();
			return true;
		}, 16, 16);
		// Top-bar buttons start at x 68 and are spaced 26 px apart.
		addTopbarButton(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.editors"), true, b -> openEditors());
		addTopbarButton(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.create_new"), true, b -> {
			resetProfile();
			showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.created"));
		});
		addTopbarButton(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.load"), true, b -> openMobProfileSource());
		addTopbarButton(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("editor.lorvifen_battleworks.mob_profile_editor.save"), entityId >= 0 || !currentProfileJsonPath.isBlank(), b -> save());
		addTopbarButton(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.save_as"), true, b -> saveAs());
		addTopbarButton(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("editor.lorvifen_battleworks.mob_profile_editor.reset"), true, b -> resetProfile());
		String close = tr("editor.lorvifen_battleworks.mob_profile_editor.close");
		// Close is sized to its text plus 16 px of padding.
		addButton(228, 16, font.width(close) + 16, close, b -> requestClose());
	}

	private void buildSectionControls() {
		Layout l = layout();
		// The form is inset 16 px from each side of the main column and starts 42 px below the
		// content top.
		int x = l.mainX + 16;
		int y = l.contentY + 42;
		int w = l.mainW - 32;
		String section = SECTIONS[activeSection];
		// Shift the form right of the sections panel when it overlaps and enough room remains
		if (!"hitboxes".equals(section)) {
			MobCombatSimulatorLayout.Rect sections = sectionsPanelFrame(l);
			if (!combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)
					&& sections.x() <= x + 8
					&& sections.right() > x) {
				// Example: a sections panel ending at x 200 gives shiftedX 212; with contentRight
				// 700 the 488 px left is at least 360, so the form moves, but with contentRight
				// 560 only 348 remains and it stays put.
				int shiftedX = sections.right() + 12;
				int contentRight = l.mainX + l.mainW - 16;
				if (contentRight - shiftedX >= 360) {
					x = shiftedX;
					w = contentRight - shiftedX;
				}
			}
		}
		// Cleared so areas from the previously active section do not survive; a zero inspector
		// width also makes labelClip skip that area.
		targetEntityListX = 0; targetEntityListY = 0; targetEntityListW = 0; targetEntityVisibleRows = 0;
		patternListX = 0; patternListY = 0; patternListW = 0; patternListVisibleRows = 0;
		patternInspectorX = 0; patternInspectorY = 0; patternInspectorW = 0; patternInspectorH = 0;
		patternMakerLayout = MobPatternMakerCanvas.LayoutState.empty();
		managerStepListX = 0; managerStepListY = 0; managerStepListW = 0; managerStepVisibleRows = 0;
		hitboxListX = 0; hitboxListY = 0; hitboxListW = 0; hitboxListVisibleRows = 0;
		hitboxPreviewX = 0; hitboxPreviewY = 0; hitboxPreviewW = 0; hitboxPreviewH = 0;
		hitboxInspectorX = 0; hitboxInspectorY = 0; hitboxInspectorW = 0; hitboxInspectorH = 0;
		if ("overview".equals(section)) buildOverviewControls(x, y, w);
		else if ("stats".equals(section)) buildSetupControls(l, x, y, w);
		else if ("targeting".equals(section)) buildTargetingControls(l, x, y, w);
		else if ("rules".equals(section)) buildGlobalRulesControls(x, y, w);
		else if ("hitboxes".equals(section)) buildHitboxesControls(l, x, y, w);
		else if ("patterns".equals(section)) buildPatternsControls(l, x, y, w);
		// Overlays are built after the section so their widgets are added later; several may be
		// built in one pass.
		if (assetPickerOpen) buildAssetPickerControls(l);
		if (profileLoadOpen) buildProfileLoadControls(l);
		if (saveAsOpen) buildSaveAsControls();
		if (hitboxEditorOpen) buildHitboxEditorControls(l);
		if (flyoutOpen()) buildFlyoutControls();
		if (spellListVisible()) buildSpellListControls(l);
	}

	private int labelHeight(String text, int width) {
		// Width is floored at 1 so a collapsed area still measures.
		return EditorLabelUi.height(this.font, CnpcIronsText.literal(text == null ? "" : text), Math.max(1, width));
	}

	private void completeLabel(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int color, boolean shadow) {
		EditorLabelUi.draw(graphics, this.font, CnpcIronsText.literal(text == null ? "" : text), x, y, Math.max(1, width), color, shadow);
	}

	/**
	 * Returns the viewport each owner area's labels are laid out and clipped in, or null when that
	 * area is absent this pass.
	 */
	private ClipRect labelClip(String owner) {
		// The rightmost 16 px of the inspector are left out of the label clip.
		if ("pattern".equals(owner) && patternInspectorW > 0) return new ClipRect(patternInspectorX, patternInspectorY, Math.max(1, patternInspectorW - 16), patternInspectorH);
		if ("hitbox".equals(owner) && hitboxInspectorW > 0) return new ClipRect(hitboxInspectorX, hitboxInspectorY, Math.max(1, hitboxInspectorW - 16), hitboxInspectorH);
		if ("outliner".equals(owner)) {
			MobCombatSimulatorLayout.Rect outliner = combatSimulatorLayout.outliner();
			return new ClipRect(outliner.x() + 4, outliner.y() + 24, Math.max(1, outliner.w() - 8), Math.max(1, outliner.h() - 28));
		}
		if ("modal".equals(owner)) {
			HitboxEditorBox box = hitboxEditorBox(layout());
			// The scene takes 58% of the box, capped at box width minus 392 and floored at 380;
			// for width 1000 this is 580, for width 700 it is 380.
			int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
			int x = box.x + 16 + sceneW + 18;
			return new ClipRect(x + 6, box.y + 42 + 94, box.x + box.w - x - 22, Math.max(1, box.h - 64 - 100));
		}
		if ("main".equals(owner)) {
			Layout l = layout();
			return new ClipRect(l.mainX + 12, l.contentY + 38, l.mainW - 24, Math.max(1, l.contentH - 48));
		}
		return null;
	}

	/**
	 * Re-lays out wrapped labels per owner area: items are grouped into bands around the rows of
	 * native controls, bands are pushed down by the measured label height, and the owner's scroll is clamped.
	 */
	private void reflowCompleteLabels() {
		labelButtonClips.clear();
		for (String owner : new String[] {"main", "pattern", "hitbox", "modal", "outliner"}) {
			ClipRect clip = labelClip(owner);
			if (clip == null) continue;
			// For the pattern and hitbox inspectors, the current scroll is added back to get
			// unscrolled content positions; other areas treat recorded y values as unscrolled.
			int oldScroll = "pattern".equals(owner) ? patternInspectorScroll.value : "hitbox".equals(owner) ? hitboxInspectorScroll.value : 0;
			ArrayList<LabelPart> items = new ArrayList<>();
			for (RowText row : rowTexts) if (owner.equals(row.owner)) {
				// A label may extend to 8 px short of the clip's right edge, or 8 px short of the
				// next control to its right on the same row (within 8 px vertically).
				int right = clip.x + clip.w - 8;
				for (TextBinding field : textFields) if (owner.equals(field.owner) && Math.abs(field.y - row.y) <= 8 && field.x > row.x) right = Math.min(right, field.x - 8);
				for (StyledButton button : styledButtons) if (owner.equals(button.owner) && Math.abs(button.y - row.y) <= 8 && button.x > row.x) right = Math.min(right, button.x - 8);
				for (RowText other : rowTexts) if (other != row && owner.equals(other.owner) && Math.abs(other.y - row.y) <= 8 && other.x > row.x) right = Math.min(right, other.x - 8);
				// An explicit width is capped to that limit, and a width of 0 takes the whole
				// limit; example: row x 100 and a button at x 260 give a right of 252 and a width
				// of 152.
				row.width = Math.max(1, row.width > 0 ? Math.min(row.width, right - row.x) : right - row.x);
				// A label nominally takes 10 px and actually takes its wrapped height; bands are
				// later pushed down by the difference.
				items.add(new LabelPart(row, row.y + oldScroll, 10, labelHeight(row.text, row.width)));
			}
			for (TextBinding field : textFields) if (owner.equals(field.owner)) items.add(new LabelPart(field, field.y + oldScroll, 18, 18));
			for (StyledButton button : styledButtons) if (owner.equals(button.owner)) items.add(new LabelPart(button, button.y + oldScroll, 20, button.height()));
			// String entries stand for non-widget blocks (target list, manager canvas); they take
			// part in bands but never act as row anchors.
			if (owner.equals("main") && targetEntitySelectorVisible()) items.add(new LabelPart("targetList", targetEntityListY, targetEntityVisibleRows * 20, targetEntityVisibleRows * 20));
			if (owner.equals("main") && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) items.add(new LabelPart("managerCanvas", patternMakerLayout.y, patternMakerLayout.height, patternMakerLayout.height));
			List<Integer> nativeAnchors = items.stream().filter(part -> !(part.value instanceof RowText) && !(part.value instanceof String)).map(LabelPart::y).distinct().sorted().toList();
			HashMap<Integer, Integer> canonicalAnchors = new HashMap<>();
			int canonical = Integer.MIN_VALUE;
			for (int source : nativeAnchors) {
				// Anchors merge while they stay within 4 px of the group's first anchor: 100 and
				// 103 map to 100, 106 starts a new group, and 120 another.
				if (canonical == Integer.MIN_VALUE || source - canonical > 4) canonical = source;
				canonicalAnchors.put(source, canonical);
			}
			TreeMap<Integer, List<LabelPart>> bands = new TreeMap<>();
			for (LabelPart part : items) {
				int anchor = canonicalAnchors.getOrDefault(part.y, part.y);
				if (part.value instanceof RowText) {
					// A label joins the band of the nearest native control within 8 px, the first
					// found winning ties; otherwise its own y keys a band.
					int nearest = 9;
					for (LabelPart other : items) if (!(other.value instanceof RowText) && !(other.value instanceof String)) {
						int distance = Math.abs(other.y - part.y);
						if (distance < nearest) {
							nearest = distance;
							anchor = canonicalAnchors.getOrDefault(other.y, other.y);
						}
					}
				}
				bands.computeIfAbsent(anchor, key -> new ArrayList<>()).add(part);
			}
			int bottom = clip.y;
			int previousSourceBottom = Integer.MIN_VALUE;
			int previousBottom = clip.y;
			IdentityHashMap<Object, Integer> placed = new IdentityHashMap<>();
			for (Map.Entry<Integer, List<LabelPart>> band : bands.entrySet()) {
				int sourceTop = band.getKey();
				int sourceBottom = sourceTop;
				for (LabelPart part : band.getValue()) sourceBottom = Math.max(sourceBottom, part.y + part.nominal);
				// The first band keeps its position; each later band starts at the previous band's
				// measured bottom plus the original gap. Example: previous nominal bottom 120 and
				// measured end 140, next band at 130, so it starts at 150.
				int top = previousSourceBottom == Integer.MIN_VALUE ? sourceTop : previousBottom + Math.max(0, sourceTop - previousSourceBottom);
				int end = top;
				for (LabelPart part : band.getValue()) {
					// Offsets inside a band are kept, so controls on one row move together.
					int y = top + part.y - sourceTop;
					placed.put(part.value, y);
					end = Math.max(end, y + part.measured);
				}
				previousSourceBottom = sourceBottom;
				previousBottom = end;
				bottom = Math.max(bottom, end);
			}
			// Content is at least the viewport height, with 8 px of padding under the lowest item.
			int content = Math.max(clip.h, bottom - clip.y + 8);
			// The outliner never scrolls; main is the fallback for any other owner.
			int scroll = "outliner".equals(owner) ? 0 : "pattern".equals(owner) ? patternInspectorScroll.value : "hitbox".equals(owner) ? hitboxInspectorScroll.value : "modal".equals(owner) ? modalScroll : mainFormScroll;
			scroll = clamp(scroll, 0, Math.max(0, content - clip.h));
			if ("pattern".equals(owner)) { patternInspectorContentH = content; patternInspectorScroll.value = scroll; }
			else if ("hitbox".equals(owner)) { hitboxInspectorContentH = content; hitboxInspectorScroll.value = scroll; }
			else if ("modal".equals(owner)) { modalContentH = content; modalScroll = scroll; }
			else if (!"outliner".equals(owner)) { mainFormContentH = content; mainFormScroll = scroll; }
			// The outliner's hitbox list goes 6 px below its last label and fills the rest of the
			// outliner; null entries show as empty names.
			if ("outliner".equals(owner) && hitboxListVisibleRows > 0) {
				hitboxListY = bottom + 6;
				int h = Math.max(1, clip.y + clip.h - hitboxListY);
				completeList("hitbox", profile.hitboxes.stream().map(entry -> entry == null ? "" : entry.name).toList(), hitboxListX, hitboxListY, hitboxListW, h);
			}
			for (LabelPart part : items) {
				// Each item's final screen y is its placed content position minus the clamped
				// scroll.
				int y = placed.get(part.value) - scroll;
				if (part.value.equals("managerCanvas")) {
					// The canvas is laid out again at its new y, keeping the current pan and zoom.
					patternMakerLayout = patternMakerCanvas.layout(profile, profile.patternManager, profile.patternManager.activeFlowId, activeManagerStep, patternMakerLayout.x, y, patternMakerLayout.width, patternMakerLayout.height, patternMakerPanX, patternMakerPanY, patternMakerZoom);
				} else if (part.value.equals("targetList")) {
					targetEntityListY = y;
				} else if (part.value instanceof RowText row) {
					row.y = y;
				} else if (part.value instanceof TextBinding field) {
					field.y = y;
				} else if (part.value instanceof StyledButton button) {
					button.y = y;
					// Only entries backed by a real widget have it moved, resized and given the
					// owner's clip.
					if (button.button != null) {
						button.button.setY(y);
						button.button.setHeight(button.height());
						labelButtonClips.put(button.button, clip);
					}
				}
			}
		}
	}

	/**
	 * y is the unscrolled source position, nominal the height assumed when building, and measured
	 * the height it really takes.
	 */
	private record LabelPart(Object value, int y, int nominal, int measured) {}

	private void buildProfileLoadControls(Layout l) {
		EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
		// Changing the search resets ancestor browsing, scrolls to the top, resets the "load" list
		// if present and renormalizes the selection; a null value becomes "".
		addTextField("profile_load_search", box.searchX(), box.searchY(), box.searchWidth(), profileLoadSearch, value -> { profileLoadSearch = value == null ? "" : value; profileLoadAncestors = false; profileLoadScroll.value = 0; if (completeLists.containsKey("load")) completeLists.get("load").reset(); normalizeProfileLoadSelection(); });
	}

	private void buildSaveAsControls() {
		EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
		// Any edit to the path disarms the overwrite flag; a null value becomes "".
		addTextField("save_as_path", box.nameX(), box.nameY(), box.nameWidth(), saveAsPathDraft, value -> { saveAsPathDraft = value == null ? "" : value; saveAsOverwriteArmed = false; });
	}
}
