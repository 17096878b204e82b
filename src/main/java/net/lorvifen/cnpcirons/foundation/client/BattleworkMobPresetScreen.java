/*
 * Client screen for editing Battlework mob presets, or the settings of one loaded mob ("actor"
 * mode when targetId >= 0). It has four tabs: a preset list, folder-style model and pattern
 * browsers, and a settings form. All editable state lives in plain fields that together form the
 * draft. buildScreen recreates every widget from those fields on each rebuild, and drawContent
 * paints labels, panels and a rotatable preview mob. Server work goes through request() as JSON
 * operations, and replies arrive in receive() or failure(), which repopulate the draft and clear
 * the busy flag. Navigation that would lose edits is routed through withDraftProtection, which
 * compares the current draft with a baseline snapshot.
 */
package net.lorvifen.cnpcirons.foundation.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.client.BattleworkMobRenderer;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkBundledModels;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobPreset;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobService;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobSettings;
import net.lorvifen.cnpcirons.client.BattleworksFileRows;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Every layout coordinate here is an absolute pixel position, so the list column (x 155 to 425),
 * the preview panel and the right-hand form (editorWidth - 238) must stay consistent across
 * buildScreen, drawContent, contentClick and drawAssetIcons.
 */
public final class BattleworkMobPresetScreen extends StandaloneToolScreen {
	/**
	 * Left edge of the preview panel; the preview box itself starts PREVIEW_INSET pixels further
	 * right.
	 */
	private static final int PREVIEW_X = 442;
	private static final int PREVIEW_TOP = 100;
	private static final int PREVIEW_INSET = 14;
	private static final int ACTION_GAP = 6;
	/**
	 * Drag rotation scale: a 100-pixel horizontal drag turns the preview by 65 degrees.
	 */
	private static final float DEGREES_PER_PIXEL = 0.65F;

	/**
	 * Ordinals set the vertical position of the tab buttons (70 + ordinal * 28). Actor mode skips
	 * PRESETS without closing the gap, so SETTINGS stays at y 154.
	 */
	private enum Tab {
		PRESETS,
		MODELS,
		PATTERNS,
		SETTINGS
	}

	/**
	 * key is the value stored as candidate, model or pattern. source is the catalog's source tag,
	 * or the synthetic "folder" for directory rows built by assetRows. data keeps the raw catalog
	 * JSON so a preset can be read back from it.
	 */
	private record Row(String key, String label, String source, JsonObject data) {}

	private final Screen parent;
	private final EditorLabelList entries = new EditorLabelList();
	private final BattleworksPathBar assetPathBar = new BattleworksPathBar();
	/**
	 * presets, models and patterns hold the whole catalog, replaced on every catalog reply; rows
	 * is the filtered view currently listed, and list indices point into it.
	 */
	private List<Row> presets = List.of();
	private List<Row> models = List.of();
	private List<Row> patterns = List.of();
	private List<Row> rows = List.of();
	private Tab tab = Tab.PRESETS;
	private String id = "";
	private String name = "";
	private String model = "builtin:default_zombie";
	private String pattern = "";
	/**
	 * Key of the highlighted list row; choose() copies it into model or pattern, and
	 * selectedIndex() uses it to mark the row.
	 */
	private String candidate = "";
	private String query = "";
	private String status = "";
	/**
	 * Empty means all model sources; otherwise one of "builtin", "dbw" or "drm".
	 */
	private String modelSource = "";
	/**
	 * Current browser folder, either empty (the root) or a prefix ending in "/".
	 */
	private String folder = "";
	/**
	 * Top of the result list, set by buildScreen before refreshRows and drawAssetIcons read it.
	 */
	private int resultsTop;
	private Button chooseAsset;
	private BattleworkMobPreset.EntityKind entityKind = BattleworkMobPreset.EntityKind.BATTLEWORKS;
	private String lootTable = "";
	private boolean dnpcAvailable;
	private boolean typeMenuOpen;
	/**
	 * Last preset confirmed by the server; spawn is allowed only while the draft still equals it.
	 */
	private BattleworkMobPreset saved;
	private EditorTextField search;
	private EditorTextField idField;
	private EditorTextField nameField;
	private EditorTextField lootField;
	/**
	 * Client-only mob used purely for rendering, created once and re-skinned via appearance() for
	 * each model.
	 */
	private BattleworkMob preview;
	private float previewYaw;
	private float previewPitch;
	private boolean rotatingPreview;
	private double dragX;
	private double dragY;
	/**
	 * Set when a save, apply or spawn request goes out and cleared by the matching reply or
	 * failure; while set, save, spawn and draft-protected changes are ignored.
	 */
	private boolean busy;
	/**
	 * -1 outside actor mode.
	 */
	private final int targetId;
	// Actor editing: save applies the draft to an existing mob.
	private String targetUuid = "";
	/**
	 * Revision returned by the server, sent back with every apply request.
	 */
	private int targetRevision;
	// Opened from the core editor as a focused Settings form.
	private final boolean returnToCore;

	// Idle settings of the mob draft.
	private String health = "0";
	private String radius = "8";
	private String idleSpeed = "1";
	private String patrol = "";
	private BattleworkMobSettings.Mode idleMode = BattleworkMobSettings.Mode.FIXED;

	private EditorTextField healthField;
	private EditorTextField radiusField;
	private EditorTextField speedField;
	private EditorTextField patrolField;

	// Isolation invariant: this is the WHOLE mob draft. Add new editable state here only.
	private record DraftFields(
			String id,
			String name,
			String model,
			String pattern,
			BattleworkMobPreset.EntityKind kind,
			String loot,
			String health,
			String radius,
			String speed,
			String patrol,
			BattleworkMobSettings.Mode mode) {}

	/**
	 * Computed by field initialisers in declaration order, so every draft field above already
	 * holds its default here; a draft field declared below this line would be captured as null.
	 */
	private DraftFields baseline = draftFields();

	// Navigation and reload must not silently discard a changed mob draft.
	private Runnable pendingDiscard;

	public BattleworkMobPresetScreen(Screen parent) {
		this(parent, -1, false);
	}

	/**
	 * In actor mode the actor read is requested before the catalog, and the Settings tab is opened
	 * directly.
	 */
	private BattleworkMobPresetScreen(Screen parent, int targetId, boolean returnToCore) {
		this.parent = parent;
		this.targetId = targetId;
		this.returnToCore = returnToCore;
		if (targetId >= 0) {
			tab = Tab.SETTINGS;
			request("native_mob_read_actor", new JsonObject());
		}
		this.request("native_mob_catalog", new JsonObject());
	}

	public static void openFor(int entityId) {
		open(entityId, false);
	}

	// Edits this mob's settings and returns to the core editor on close.
	public static void openCoreBasic(int entityId) {
		open(entityId, true);
	}

	/**
	 * The entity must be loaded and be a BattleworkMob, or targetId becomes -1. For example,
	 * openCoreBasic on a missing entity opens a plain preset editor with a null parent and
	 * returnToCore false, so closing it shows no screen.
	 */
	private static void open(int entityId, boolean coreBasic) {
		Minecraft mc = Minecraft.getInstance();
		// Only a loaded Battlework mob can be edited as an actor.
		int targetId = entityId >= 0 && mc.level != null && mc.level.getEntity(entityId) instanceof BattleworkMob
				? entityId
				: -1;
		// Core opens have no parent screen.
		mc.gui.setScreen(new BattleworkMobPresetScreen(
				coreBasic ? null : mc.gui.screen(), targetId, coreBasic && targetId >= 0));
	}

	private boolean editingActor() {
		return this.targetId >= 0;
	}

	/**
	 * Routes replies: actor operations are accepted only by an actor-mode screen for that same
	 * entity, save and spawn only by a non-actor screen, and everything else by any instance.
	 */
	public boolean accepts(int entityId, String operation) {
		if ("native_mob_read_actor".equals(operation) || "native_mob_apply_actor".equals(operation)) {
			return this.editingActor() && this.targetId == entityId;
		}
		if ("native_mob_save".equals(operation) || "native_mob_spawn".equals(operation)) {
			return !this.editingActor();
		}
		return true;
	}

	/**
	 * Translation keys are prefixed, so label("save") looks up "mob_save".
	 */
	private String label(String key) {
		return this.tr("mob_" + key);
	}

	/**
	 * Runs on every rebuild and recreates all widgets from the current fields. Optional widget
	 * references are nulled first so drawContent and refreshRows never use ones from an earlier
	 * build. refreshRows runs last because it needs resultsTop and chooseAsset from this pass.
	 */
	@Override
	protected void buildScreen() {
		this.toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, this.label("editors"),
				button -> EditorAccess.openSelector(this, this.targetId));
		if (!this.editingActor()) {
			this.toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, this.label("new"), button -> this.withDraftProtection(this::newPreset));
			this.toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, this.label("presets"), button -> this.switchTo(Tab.PRESETS));
			// Spawn needs a saved preset, and for the DNPC kind it also needs DNPC support
			// reported by the catalog.
			this.action(228, 16, this.label("spawn"), button -> this.spawn())
					.active = this.saved != null && (this.entityKind != BattleworkMobPreset.EntityKind.DNPC || this.dnpcAvailable);
		}
		// In actor mode, apply stays disabled until the actor read has supplied a uuid.
		this.toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, this.label(this.editingActor() ? "apply_actor" : "save"), button -> this.save())
				.active = !this.editingActor() || !this.targetUuid.isBlank();
		if (this.preview == null) this.previewModel(this.model, false);
		for (Tab option : Tab.values()) {
			if (this.editingActor() && option == Tab.PRESETS) continue;
			int y = 70 + option.ordinal() * 28;
			// && binds before ||, so Models and Settings are disabled unless the entity kind is
			// BATTLEWORKS, while the other tabs are always enabled.
			this.entryAction(20, y, 117, (this.tab == option ? "> " : "") + this.label(option.name().toLowerCase(Locale.ROOT)),
					button -> this.switchTo(option)).active =
					option != Tab.MODELS && option != Tab.SETTINGS || this.entityKind == BattleworkMobPreset.EntityKind.BATTLEWORKS;
		}
		this.search = null;
		this.patrolField = null;
		this.speedField = null;
		this.radiusField = null;
		this.healthField = null;
		this.chooseAsset = null;
		if (this.tab == Tab.SETTINGS) {
			this.buildSettings();
		} else {
			// Models reserve one row for the source-filter chips.
			int searchY = this.browsingAssets() ? this.buildBreadcrumbs(this.tab == Tab.MODELS ? 96 : 70) : 70;
			this.resultsTop = searchY + 30;
			this.search = this.field(155, searchY, 270, this.label("search"), this.query, 128);
			// Typing clears the highlight and resets the list so stale selections and scroll
			// offsets do not survive a new filter.
			this.search.responder(text -> {
				this.query = text;
				this.candidate = "";
				this.entries.reset();
				this.refreshRows();
			});
		}
		int formX = this.editorWidth() - 238;
		this.idField = this.field(formX, 96, 209, this.label("id"), this.id, 113);
		// An actor's id cannot be changed, only its settings.
		this.idField.active = !this.editingActor();
		this.idField.responder(text -> this.id = text);
		this.nameField = this.field(formX, 146, 209, this.label("name"), this.name, 80);
		this.nameField.responder(text -> this.name = text);
		this.lootField = null;
		if (this.tab == Tab.PRESETS) {
			// Entity type dropdown; the open list overlays the loot field.
			this.entryAction(formX, 283, 152, this.label("entity_" + this.entityKind.id()) + " \u25be", button -> {
				this.typeMenuOpen = !this.typeMenuOpen;
				this.rebuild();
			}).active = this.dnpcAvailable || this.entityKind == BattleworkMobPreset.EntityKind.DNPC;
			if (this.typeMenuOpen) {
				this.entryAction(formX, 306, 152, this.typeLabel(BattleworkMobPreset.EntityKind.BATTLEWORKS),
						button -> this.selectType(BattleworkMobPreset.EntityKind.BATTLEWORKS));
				this.entryAction(formX, 328, 152, this.typeLabel(BattleworkMobPreset.EntityKind.DNPC),
						button -> this.selectType(BattleworkMobPreset.EntityKind.DNPC)).active = this.dnpcAvailable;
			} else if (this.entityKind == BattleworkMobPreset.EntityKind.BATTLEWORKS) {
				this.lootField = this.field(formX, 334, 209, this.label("loot_table"), this.lootTable, 256);
				this.lootField.responder(text -> this.lootTable = text);
			}
		}
		if (this.editingActor() && this.tab == Tab.SETTINGS) {
			this.lootField = this.field(formX, 283, 209, this.label("loot_table"), this.lootTable, 256);
			this.lootField.responder(text -> this.lootTable = text);
		}
		// Choose and Cancel are right-aligned to x 425. For example, a 30-pixel "cancel" text
		// gives width 46, so Cancel starts at 379 and Choose ends 6 pixels before it.
		if (this.browsingAssets()) {
			int y = this.editorHeight() - 90;
			String cancel = this.label("cancel");
			String select = this.label("choose");
			int cancelWidth = Math.max(40, this.font.width(cancel) + 16);
			int selectWidth = Math.max(40, this.font.width(select) + 16);
			int cancelX = 425 - cancelWidth;
			this.chooseAsset = this.action(cancelX - ACTION_GAP - selectWidth, y, selectWidth, select, button -> this.choose());
			this.action(cancelX, y, cancelWidth, cancel, button -> this.switchTo(this.detailsTab()));
		}
		if (this.tab == Tab.MODELS) {
			// Parallel arrays: an empty source means all sources. Chip width always counts the ">
			// " marker, so chips do not shift when the selection moves.
			String[] sources = {"", "builtin", "dbw", "drm"};
			String[] captions = {"all", "bundled", "server_files", "drm"};
			int x = 155;
			for (int i = 0; i < sources.length; i++) {
				String source = sources[i];
				String caption = this.label(captions[i]);
				int width = this.font.width("> " + caption) + 12;
				// Source chips belong to monster-model browsing only.
				this.entryAction(x, 70, width, (this.modelSource.equals(source) ? "> " : "") + caption,
						button -> this.selectModelSource(source));
				x += width + 4;
			}
			// Plays the attack animation once on the preview mob.
			this.action(formX, 260, this.label("attack"), button -> { if (this.preview != null) this.preview.play("attack", 1.0, "once", 45); });
		}
		if (this.pendingDiscard != null) this.buildDiscardActions();
		this.refreshRows();
	}

	/**
	 * Record equality compares all eleven values as text and enums, so typing "8.0" over a default
	 * of "8" counts as a change.
	 */
	private DraftFields draftFields() {
		return new DraftFields(this.id, this.name, this.model, this.pattern, this.entityKind, this.lootTable,
				this.health, this.radius, this.idleSpeed, this.patrol, this.idleMode);
	}

	/**
	 * If the draft equals the baseline the change runs at once. Otherwise it is parked in
	 * pendingDiscard and the rebuild adds the discard and cancel buttons.
	 */
	private void withDraftProtection(Runnable change) {
		if (this.busy) return;
		if (this.draftFields().equals(this.baseline)) {
			change.run();
		} else {
			this.pendingDiscard = change;
			this.rebuild();
		}
	}

	/**
	 * Discard clears the prompt before running the stored change, because that change may itself
	 * rebuild or start another protected change. Cancel just drops it.
	 */
	private void buildDiscardActions() {
		String discard = this.label("discard_draft");
		String cancel = this.label("cancel");
		int y = this.editorHeight() - 53;
		int right = this.editorWidth() - 20;
		int cancelWidth = Math.max(40, this.font.width(cancel) + 16);
		int discardWidth = Math.max(40, this.font.width(discard) + 16);
		this.action(right - cancelWidth - ACTION_GAP - discardWidth, y, discardWidth, discard,
				button -> {
					Runnable change = this.pendingDiscard;
					this.pendingDiscard = null;
					if (change != null) change.run();
				});
		this.action(right - cancelWidth, y, cancelWidth, cancel,
				button -> {
					this.pendingDiscard = null;
					this.rebuild();
				});
	}

	private Tab detailsTab() {
		return this.editingActor() ? Tab.SETTINGS : Tab.PRESETS;
	}

	/**
	 * The mode button cycles through Mode values in declared order and wraps from the last back to
	 * the first; the patrol field exists only in PATROL mode.
	 */
	private void buildSettings() {
		this.entryAction(155, 96, 270, this.label("idle_" + this.idleMode.name().toLowerCase(Locale.ROOT)), button -> {
			BattleworkMobSettings.Mode[] modes = BattleworkMobSettings.Mode.values();
			this.idleMode = modes[(this.idleMode.ordinal() + 1) % modes.length];
			this.rebuild();
		});
		this.healthField = this.field(155, 146, 270, this.label("max_health"), this.health, 16);
		this.healthField.responder(value -> this.health = value);
		this.radiusField = this.field(155, 200, 270, this.label("move_radius"), this.radius, 16);
		this.radiusField.responder(value -> this.radius = value);
		this.speedField = this.field(155, 246, 270, this.label("idle_speed"), this.idleSpeed, 16);
		this.speedField.responder(value -> this.idleSpeed = value);
		if (this.idleMode == BattleworkMobSettings.Mode.PATROL) {
			this.patrolField = this.field(155, 292, 270, this.label("patrol_points"), this.patrol, 192);
			this.patrolField.responder(value -> this.patrol = value);
		}
	}

	private EditorTextField field(int x, int y, int width, String title, String value, int max) {
		EditorTextField result = new EditorTextField(this.font, x, y, width, 20, CnpcIronsText.literal(title));
		result.limit(max);
		result.value(value);
		addRenderableWidget(result);
		return result;
	}

	/**
	 * Leaving a tab drops the folder, filter, highlight and any pending prompt. The catalog is
	 * re-requested for every tab except Patterns. A server model refresh is requested only when
	 * entering Models.
	 */
	private void switchTo(Tab next) {
		this.typeMenuOpen = false;
		this.tab = next;
		this.pendingDiscard = null;
		this.folder = "";
		this.entries.reset();
		this.query = "";
		this.candidate = "";
		this.rotatingPreview = false;
		this.previewModel(this.model, next == Tab.MODELS);
		if (next != Tab.PATTERNS) this.request("native_mob_catalog", new JsonObject());
		this.rebuild();
	}

	/**
	 * Picking the current source again is a no-op; a new source returns to the root folder because
	 * folder paths differ by source.
	 */
	private void selectModelSource(String source) {
		if (this.modelSource.equals(source)) return;
		this.modelSource = source;
		this.folder = "";
		this.entries.reset();
		this.candidate = "";
		this.previewModel(this.model, false);
		this.rebuild();
	}

	private boolean browsingAssets() {
		return this.tab == Tab.MODELS || this.tab == Tab.PATTERNS;
	}

	/**
	 * Up goes to the parent folder: "a/b/" searches for '/' before index 2, finds index 1 and
	 * yields "a/"; "a/" finds none and yields the root. Returns the y of the next free row.
	 */
	private int buildBreadcrumbs(int y) {
		String up = this.label("browser_up");
		int upWidth = Math.max(40, this.font.width(up) + 14);
		this.action(155, y, upWidth, up, button -> this.navigate(
				this.folder.isEmpty() ? "" : this.folder.substring(0, this.folder.lastIndexOf('/', this.folder.length() - 2) + 1)))
				.active = !this.folder.isEmpty();
		int x = 155 + upWidth + ACTION_GAP;
		this.assetPathBar.layout(this.font, x, y, 425 - x, this.label("browser_root"), this.folder,
				path -> this.navigate(path.isEmpty() ? "" : path + "/"));
		return y + 26;
	}

	/**
	 * Same-folder navigation is ignored so the filter and highlight are kept.
	 */
	private void navigate(String destination) {
		if (this.folder.equals(destination)) return;
		this.folder = destination;
		this.query = "";
		this.candidate = "";
		this.entries.reset();
		if (this.tab == Tab.MODELS) this.previewModel(this.model, false);
		this.rebuild();
	}

	/**
	 * Builds the folder path a row lives under. For example, key "dbw:mobs/orc" becomes "mobs/orc"
	 * when a source is chosen, and otherwise gets the localized server-files root name as its
	 * first folder.
	 */
	private String libraryPath(Row row) {
		if (this.tab == Tab.PATTERNS) return row.key();
		if (!row.source().equals("dbw") && !row.source().equals("drm")) return row.label();
		String path = row.key().substring(row.key().indexOf(':') + 1);
		if (!this.modelSource.isBlank()) return path;
		return this.label(row.source().equals("dbw") ? "server_files" : "drm") + "/" + path;
	}

	private boolean browsingBundledModels() {
		return this.tab == Tab.MODELS && this.modelSource.equals("builtin");
	}

	private String localizedModelLabel(Row row) {
		return row.source().equals("builtin") ? this.legacyModelLabel(row.key()) : "";
	}

	/**
	 * Only legacy bundled references get a translated name, e.g. "builtin:x" uses
	 * label("model_x"); others return empty.
	 */
	private String legacyModelLabel(String reference) {
		if (!BattleworkBundledModels.isLegacy(reference)) return "";
		return this.label("model_" + reference.substring("builtin:".length()));
	}

	// filter is stripped+lowercased; fields lowered once per row.
	private static boolean presetMatches(Row row, String filter) {
		String name = row.label().toLowerCase(Locale.ROOT);
		String searchText = (row.label() + " " + row.key() + " " + BattleworkMobPreset.field(row.data(), "name"))
				.toLowerCase(Locale.ROOT);
		return searchText.contains(filter) || name.replace(" ", "").contains(filter.replace(" ", ""));
	}

	// filter is stripped+lowercased; without a filter only the current folder's entries and subfolders are listed.
	private List<Row> assetRows(List<Row> files, String filter) {
		boolean catalogOrder = this.browsingBundledModels();
		TreeSet<String> directoryNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		ArrayList<Row> results = new ArrayList<>();
		String compactFilter = filter.replace(" ", "");
		for (Row row : files) {
			// With a source chip chosen, rows from other sources are hidden.
			if (this.tab == Tab.MODELS && !this.modelSource.isBlank() && !row.source().equals(this.modelSource)) continue;
			String localized = this.tab == Tab.MODELS ? this.localizedModelLabel(row) : "";
			// Bundled browsing places legacy models under their localized name instead of their
			// path.
			String path = catalogOrder && !localized.isEmpty() ? localized : this.libraryPath(row);
			if (!path.startsWith(this.folder)) continue;
			String relative = path.substring(this.folder.length());
			// The entry for the folder path itself is skipped.
			if (relative.isEmpty()) continue;
			int separator = relative.indexOf('/');
			// Subfolders are collapsed into one folder row only when there is no filter; the
			// TreeSet drops case-insensitive duplicates.
			if (filter.isBlank() && separator >= 0) {
				String name = relative.substring(0, separator);
				if (directoryNames.add(name)) {
					results.add(new Row(this.folder + name + "/", name + "/", "folder", new JsonObject()));
				}
				continue;
			}
			boolean matchesName = (relative + " " + row.label() + " " + row.key()).toLowerCase(Locale.ROOT).contains(filter);
			// Localized names also match with spaces removed, as in presetMatches.
			if (!matchesName && (localized.isEmpty() || !localized.toLowerCase(Locale.ROOT).replace(" ", "").contains(compactFilter))) continue;
			String name = localized.isEmpty() ? relative.substring(relative.lastIndexOf('/') + 1) : localized;
			String directory = localized.isEmpty() && separator >= 0 ? relative.substring(0, relative.lastIndexOf('/')) : "";
			String caption = name + (directory.isEmpty() ? "" : "  " + directory);
			results.add(new Row(row.key(), caption, row.source(), row.data()));
		}
		// false sorts before true, so folder rows come first, then labels case-insensitively;
		// bundled browsing keeps catalog order instead.
		if (!catalogOrder) results.sort(Comparator.comparing((Row row) -> !row.source().equals("folder"))
				.thenComparing(Row::label, String.CASE_INSENSITIVE_ORDER));
		return results;
	}

	/**
	 * Choose stays enabled only if the highlighted key is still listed as a non-folder row after
	 * filtering. The list keeps at least 80 pixels of height.
	 */
	private void refreshRows() {
		String filter = this.query.strip().toLowerCase(Locale.ROOT);
		this.rows = switch (this.tab) {
			case PRESETS -> this.presets.stream().filter(row -> presetMatches(row, filter)).toList();
			case MODELS -> this.assetRows(this.models, filter);
			case PATTERNS -> this.assetRows(this.patterns, filter);
			case SETTINGS -> List.of();
		};
		if (this.chooseAsset != null) {
			this.chooseAsset.active = !this.candidate.isBlank() && this.rows.stream()
					.anyMatch(row -> row.key().equals(this.candidate) && !row.source().equals("folder"));
		}
		// Only model/pattern browsers use the compact asset file-row geometry.
		boolean bundled = this.browsingBundledModels();
		this.entries.rowMetrics(bundled ? 22 : 24, bundled ? 3 : 5)
				.wrapped(this.browsingAssets()).padding(this.browsingAssets() ? 16 : 0, this.browsingAssets() ? 12 : 0);
		this.entries.entries(this.rows.stream().map(row -> List.of(CnpcIronsText.literal(row.label()))).toList());
		int bottom = this.editorHeight() - (this.browsingAssets() ? 96 : 67);
		this.entries.bounds(this.font, 155, this.resultsTop, 270, Math.max(80, bottom - this.resultsTop));
	}

	/**
	 * The baseline is reset so the empty draft counts as unchanged; switchTo also clears any
	 * pending prompt.
	 */
	private void newPreset() {
		this.id = "";
		this.name = "";
		this.pattern = "";
		this.model = "builtin:default_zombie";
		this.entityKind = BattleworkMobPreset.EntityKind.BATTLEWORKS;
		this.lootTable = "";
		this.populateSettings(BattleworkMobSettings.DEFAULT);
		this.saved = null;
		this.baseline = this.draftFields();
		this.status = "";
		this.switchTo(Tab.PRESETS);
	}

	/**
	 * Clicks are ignored while a discard prompt shows. Asset rows only highlight and preview;
	 * preset rows whose data has an "error" field just show that error.
	 */
	private void select(Row row) {
		if (this.pendingDiscard != null) return;
		if (this.browsingAssets()) {
			if (row.source().equals("folder")) {
				this.navigate(row.key());
				return;
			}
			this.candidate = row.key();
			if (this.chooseAsset != null) this.chooseAsset.active = true;
			if (this.tab == Tab.MODELS) this.previewModel(this.candidate, true);
		} else if (this.tab == Tab.PRESETS) {
			String error = BattleworkMobPreset.field(row.data(), "error");
			if (!error.isBlank()) {
				this.status = error;
				return;
			}
			BattleworkMobPreset next = BattleworkMobPreset.read(row.data());
			// Clicking the preset already loaded does nothing, so an edited draft of it is not put
			// at risk.
			if (this.saved != null && this.saved.equals(next)) return;
			this.withDraftProtection(() -> {
				this.candidate = row.key();
				this.saved = next;
				this.populate(this.saved);
				this.status = "";
				this.previewModel(this.model, true);
				this.rebuild();
			});
		}
	}

	/**
	 * Resets the baseline, so freshly loaded values count as unchanged.
	 */
	private void populate(BattleworkMobPreset preset) {
		this.id = preset.id();
		this.name = preset.name();
		this.model = preset.model();
		this.pattern = preset.pattern();
		this.entityKind = preset.entityKind();
		this.lootTable = preset.lootTable();
		this.populateSettings(preset.settings());
		this.baseline = this.draftFields();
	}

	/**
	 * Numbers become text via Double.toString, so 8 is shown as "8.0".
	 */
	private void populateSettings(BattleworkMobSettings settings) {
		this.health = Double.toString(settings.maxHealth());
		this.radius = Double.toString(settings.radius());
		this.idleSpeed = Double.toString(settings.speed());
		this.patrol = settings.patrolText();
		this.idleMode = settings.mode();
	}

	private String typeLabel(BattleworkMobPreset.EntityKind kind) {
		return (this.entityKind == kind ? "> " : "") + this.label("entity_" + kind.id());
	}

	/**
	 * DNPC cannot be chosen while the catalog reports it unavailable.
	 */
	private void selectType(BattleworkMobPreset.EntityKind kind) {
		if (kind == BattleworkMobPreset.EntityKind.DNPC && !this.dnpcAvailable) return;
		this.typeMenuOpen = false;
		this.entityKind = kind;
		this.previewModel(this.model, true);
		this.rebuild();
	}

	/**
	 * switchTo clears candidate after it has been copied into the draft.
	 */
	private void choose() {
		if (this.candidate.isBlank()) return;
		if (this.tab == Tab.MODELS) this.model = this.candidate;
		if (this.tab == Tab.PATTERNS) this.pattern = this.candidate;
		this.switchTo(this.detailsTab());
	}

	/**
	 * draft() runs before busy is set, so a NumberFormatException, which is an
	 * IllegalArgumentException, shows in the status line and leaves the screen usable. Actor
	 * applies also carry uuid and revision.
	 */
	private void save() {
		if (this.busy || this.editingActor() && this.targetUuid.isBlank()) return;
		try {
			JsonObject payload = this.draft().json();
			if (this.editingActor()) {
				payload.addProperty("uuid", this.targetUuid);
				payload.addProperty("revision", this.targetRevision);
			}
			this.busy = true;
			this.request(this.editingActor() ? "native_mob_apply_actor" : "native_mob_save", payload);
			this.status = this.label("working");
		} catch (IllegalArgumentException error) {
			this.status = error.getMessage();
		}
	}

	/**
	 * A draft edited since the last save must be saved first; only the preset id is sent.
	 */
	private void spawn() {
		if (this.busy || this.saved == null) return;
		try {
			if (!this.saved.equals(this.draft())) {
				this.status = this.label("save_first");
				return;
			}
			JsonObject payload = new JsonObject();
			payload.addProperty("id", this.saved.id());
			this.busy = true;
			this.request("native_mob_spawn", payload);
			this.status = this.label("working");
		} catch (IllegalArgumentException error) {
			this.status = error.getMessage();
		}
	}

	/**
	 * DNPC presets use default settings and skip parsing, so the typed numbers cannot fail for
	 * them. Parsing strips surrounding whitespace.
	 */
	private BattleworkMobPreset draft() {
		BattleworkMobSettings settings = this.entityKind == BattleworkMobPreset.EntityKind.DNPC
				? BattleworkMobSettings.DEFAULT
				: new BattleworkMobSettings(
				Double.parseDouble(this.health.strip()),
				Double.parseDouble(this.radius.strip()),
				Double.parseDouble(this.idleSpeed.strip()),
				this.idleMode,
				BattleworkMobSettings.points(this.patrol));
		return new BattleworkMobPreset(
				this.id, this.name, this.model, this.pattern, this.entityKind,
				this.lootTable, settings);
	}

	/**
	 * Rotation resets when the model changes or the kind is DNPC. The preview mob is created only
	 * once a client level exists. Bundled models render locally; other models are requested from
	 * the server.
	 */
	private void previewModel(String reference, boolean refresh) {
		if (this.entityKind == BattleworkMobPreset.EntityKind.DNPC || this.preview == null || !this.preview.model().equals(reference)) {
			this.previewYaw = 0.0F;
			this.previewPitch = 0.0F;
			this.rotatingPreview = false;
		}
		if (this.entityKind == BattleworkMobPreset.EntityKind.DNPC) return;
		ClientLevel world = Minecraft.getInstance().level;
		if (world == null) return;
		if (this.preview == null) {
			this.preview = BattleworkMob.create(world);
			this.preview.setId(-9216);
		}
		this.preview.appearance(reference);
		// Bundled models render locally; other models are requested from the server.
		if (refresh && !BattleworkBundledModels.owns(reference)) {
			JsonObject payload = new JsonObject();
			payload.addProperty("model", reference);
			this.request("native_mob_model", payload);
		}
	}

	// Actor requests carry the target entity id; all others send -1.
	private void request(String operation, JsonObject payload) {
		boolean actorRequest =
				"native_mob_read_actor".equals(operation) || "native_mob_apply_actor".equals(operation);
		BattleworkNetwork.requestTools(actorRequest ? this.targetId : -1, operation, payload.toString());
	}

	/**
	 * Replies are keyed by operation; the payload must be a JSON object, or parsing throws.
	 */
	public void receive(String operation, String json) {
		JsonObject data = JsonParser.parseString(json).getAsJsonObject();
		switch (operation) {
			case "native_mob_catalog" -> {
				// A change in DNPC availability forces a full rebuild once a search field exists,
				// since several controls depend on it; otherwise only the list is refreshed.
				boolean previous = this.dnpcAvailable;
				this.dnpcAvailable = data.has("dnpcAvailable") && data.get("dnpcAvailable").getAsBoolean();
				this.models = this.readRows(data.getAsJsonArray("models"), "label");
				this.presets = this.readRows(data.getAsJsonArray("presets"), "name");
				List<Row> files = new ArrayList<>();
				for (JsonElement entry : data.getAsJsonArray("patterns")) {
					String path = entry.getAsString();
					files.add(new Row(path, path, "", new JsonObject()));
				}
				this.patterns = files;
				if (previous != this.dnpcAvailable && this.search != null) this.rebuild();
				else this.refreshRows();
			}
			// Read and apply replies both refresh uuid and revision, so the next apply sends the
			// server's latest revision.
			case "native_mob_read_actor" -> {
				if (!this.editingActor()) return;
				this.targetUuid = data.get("uuid").getAsString();
				this.targetRevision = data.get("revision").getAsInt();
				this.saved = BattleworkMobPreset.read(data);
				this.populate(this.saved);
				this.previewModel(this.model, true);
				this.busy = false;
				this.status = this.label("editing_actor");
				this.rebuild();
			}
			case "native_mob_apply_actor" -> {
				if (!this.editingActor()) return;
				this.targetUuid = data.get("uuid").getAsString();
				this.targetRevision = data.get("revision").getAsInt();
				this.saved = BattleworkMobPreset.read(data);
				this.populate(this.saved);
				this.previewModel(this.model, true);
				this.busy = false;
				this.status = this.label("actor_applied");
				this.rebuild();
			}
			// The catalog is re-requested so a new or renamed preset appears in the list.
			case "native_mob_save" -> {
				this.saved = BattleworkMobPreset.read(data);
				this.populate(this.saved);
				this.busy = false;
				this.status = this.label("saved");
				this.request("native_mob_catalog", new JsonObject());
				this.rebuild();
			}
			case "native_mob_spawn" -> {
				this.busy = false;
				this.status = this.label("spawned");
			}
			case "native_mob_model" -> this.status = this.label("read");
			default -> { }
		}
	}

	// Rows without a label fall back to their id.
	private List<Row> readRows(JsonArray data, String labelKey) {
		List<Row> result = new ArrayList<>();
		for (JsonElement item : data) {
			JsonObject object = item.getAsJsonObject();
			String id = BattleworkMobPreset.field(object, "id");
			String label = BattleworkMobPreset.field(object, labelKey);
			// Bundled models use the same localized label as asset browser rows.
			JsonElement bundled = object.get("bundled");
			if (bundled != null && bundled.isJsonPrimitive() && bundled.getAsBoolean()) {
				String localized = this.legacyModelLabel(BattleworkMobPreset.field(object, "model"));
				if (!localized.isEmpty()) label = localized;
			}
			result.add(new Row(id, label.isBlank() ? id : label,
					BattleworkMobPreset.field(object, "source"), object));
		}
		return result;
	}

	/**
	 * Only operations that set busy clear it here; render failures and operations outside the mob
	 * service leave the status alone.
	 */
	public void failure(String operation, String message) {
		if (!BattleworkMobService.handles(operation) || "native_mob_render".equals(operation)) return;
		if ("native_mob_save".equals(operation) || "native_mob_spawn".equals(operation)
				|| "native_mob_apply_actor".equals(operation)) this.busy = false;
		this.status = message;
	}

	/**
	 * Draws three panels: the list column, the preview and the form. The footer shows the
	 * unsaved-draft notice instead of the status while a discard prompt is pending.
	 */
	@Override
	protected void drawContent(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
		int formX = this.editorWidth() - 238;
		int previewW = this.previewPanelWidth();
		DrmUiSkinRenderer.drawClientPanel(graphics, 145, 60, 291, this.editorHeight() - 125, 0xB51F2228, 0xFF3A3F4A);
		DrmUiSkinRenderer.drawClientPanel(
				graphics, PREVIEW_X, 60, previewW, this.editorHeight() - 125, 0xB51F2228, 0xFF3A3F4A);
		DrmUiSkinRenderer.drawClientPanel(graphics, formX - 10, 60, 230, this.editorHeight() - 125, 0xB51F2228, 0xFF3A3F4A);
		if (this.search != null) this.search.extractRenderState(graphics, mx, my, delta);
		this.idField.extractRenderState(graphics, mx, my, delta);
		this.nameField.extractRenderState(graphics, mx, my, delta);
		if (this.tab != Tab.SETTINGS) this.entries.draw(graphics, this.font, this.selectedIndex(), mx, my);
		else this.drawSettings(graphics, mx, my, delta);
		if (this.browsingAssets()) { this.assetPathBar.draw(graphics, mx, my); this.drawAssetIcons(graphics); }
		this.draw(graphics, this.label("id"), formX, 80, 209);
		this.draw(graphics, this.label("name"), formX, 130, 209);
		this.draw(graphics, this.label("models"), formX, 185, 209);
		this.draw(graphics, this.entityKind == BattleworkMobPreset.EntityKind.DNPC
				? this.label("dnpc_appearance") : this.model, formX, 199, 209);
		this.draw(graphics, this.label("patterns"), formX, 218, 209);
		this.draw(graphics, this.pattern.isBlank() ? this.label("select_pattern") : this.pattern, formX, 232, 209);
		if (this.tab == Tab.PRESETS) {
			this.draw(graphics, this.label("entity_type"), formX, 269, 209);
			if (!this.dnpcAvailable && !this.typeMenuOpen) this.draw(graphics, this.label("dnpc_unavailable"), formX, 307, 209);
			if (this.lootField != null) { this.draw(graphics, this.label("loot_table"), formX, 320, 209); this.lootField.extractRenderState(graphics, mx, my, delta); }
		}
		if (this.editingActor() && this.tab == Tab.SETTINGS && this.lootField != null) {
			this.draw(graphics, this.label("loot_table"), formX, 269, 209);
			this.lootField.extractRenderState(graphics, mx, my, delta);
		}
		if (this.tab == Tab.MODELS) {
			if ("dbw".equals(this.modelSource) || this.candidate.startsWith("dbw:")) {
				this.draw(graphics, this.label("folder"), formX, 292, 203);
			}
			if (!this.candidate.isBlank()) this.draw(graphics, this.candidate, PREVIEW_X + 10, 74, previewW - 20);
		}
		String footer = this.pendingDiscard == null ? this.status : this.label("unsaved_draft");
		if (!footer.isBlank()) this.draw(graphics, footer, 20, this.editorHeight() - 26, this.editorWidth() - 40);
		int boxX = PREVIEW_X + PREVIEW_INSET;
		int boxY = PREVIEW_TOP;
		int boxW = this.previewWidth();
		int boxH = this.previewHeight();
		// Falls back to a plain panel when the skinned preview panel is not drawn.
		if (!DrmUiSkinRenderer.drawClientNpcPreviewPanel(graphics, boxX, boxY, boxW, boxH)) {
			DrmUiSkinRenderer.drawClientPanel(graphics, boxX, boxY, boxW, boxH, 0xF01A1C22, 0xFF4E515A);
		}
		if (this.preview != null && this.entityKind == BattleworkMobPreset.EntityKind.BATTLEWORKS) {
			BattleworkMobRenderer.preview(graphics, this.preview, boxX + 5, boxY + 5, boxW - 10, boxH - 10,
					this.previewYaw, this.previewPitch, delta);
		}
	}

	private void drawSettings(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
		this.draw(graphics, this.label("idle_mode"), 155, 79, 270);
		this.draw(graphics, this.label("max_health"), 155, 130, 270);
		this.draw(graphics, this.label("inherit_health"), 155, 171, 270);
		this.draw(graphics, this.label("move_radius"), 155, 184, 270);
		this.draw(graphics, this.label("idle_speed"), 155, 230, 270);
		this.healthField.extractRenderState(graphics, mx, my, delta);
		this.radiusField.extractRenderState(graphics, mx, my, delta);
		this.speedField.extractRenderState(graphics, mx, my, delta);
		if (this.patrolField != null) {
			this.draw(graphics, this.label("patrol_points"), 155, 276, 270);
			this.patrolField.extractRenderState(graphics, mx, my, delta);
			this.draw(graphics, this.label("patrol_hint"), 155, 319, 270);
		}
	}

	private void draw(GuiGraphicsExtractor graphics, String text, int x, int y, int width) {
		EditorLabelUi.draw(graphics, this.font, CnpcIronsText.literal(text), x, y, width,
				DrmUiTextColors.primary(), false);
	}

	/**
	 * Fills the gap between PREVIEW_X and the form panel; for example editorWidth 900 gives 205,
	 * and previewWidth then gives 177.
	 */
	private int previewPanelWidth() {
		return this.editorWidth() - 238 - PREVIEW_X - 15;
	}

	private int previewWidth() {
		return this.previewPanelWidth() - 28;
	}

	private int previewHeight() {
		return this.editorHeight() - 205;
	}

	/**
	 * Returns -1 when the candidate is not among the filtered rows.
	 */
	private int selectedIndex() {
		for (int i = 0; i < this.rows.size(); i++) if (this.rows.get(i).key().equals(this.candidate)) return i;
		return -1;
	}

	/**
	 * The scissor box matches the list bounds used by refreshRows while browsing; finally makes
	 * sure the scissor is released even if drawing throws.
	 */
	private void drawAssetIcons(GuiGraphicsExtractor graphics) {
		graphics.enableScissor(155, this.resultsTop, 425, this.resultsTop + Math.max(80, this.editorHeight() - 96 - this.resultsTop));
		try {
			for (LabelFlowLayout.Cell cell : this.entries.visibleRows()) {
				boolean folderRow = this.rows.get(cell.index()).source().equals("folder");
				BattleworksFileRows.draw(graphics::fill, cell.x() + 5,
						cell.y() + (cell.height() - 11) / 2, cell.x() + cell.width(), folderRow);
			}
		} finally {
			graphics.nextStratum();
			graphics.disableScissor();
		}
	}

	/**
	 * Order matters. An open type menu takes the first click: clicks inside the dropdown area pass
	 * through, and any other click only closes it. Then preview drag, the path bar, list scrolling
	 * and finally row selection follow.
	 */
	@Override
	protected boolean contentClick(double x, double y, int button) {
		if (this.typeMenuOpen) {
			int formX = this.editorWidth() - 238;
			if (x >= formX && x < formX + 152 && y >= 283 && y < 348) return false; // dropdown list handles it
			this.typeMenuOpen = false;
			this.rebuild();
			return true; // closing a menu also swallows the click
		}
		if (button == 0 && this.preview != null && this.entityKind == BattleworkMobPreset.EntityKind.BATTLEWORKS && x >= PREVIEW_X + PREVIEW_INSET && x < PREVIEW_X + PREVIEW_INSET + this.previewWidth() && y >= PREVIEW_TOP && y < PREVIEW_TOP + this.previewHeight()) {
			this.rotatingPreview = true;
			this.dragX = x;
			this.dragY = y;
			return true;
		}
		if (this.tab == Tab.SETTINGS) return false;
		if (this.browsingAssets() && this.assetPathBar.click(x, y, button)) return true;
		if (this.entries.mouseClicked(x, y, button)) return true;
		int selected = this.entries.at(x, y);
		if (button == 0 && selected >= 0) { this.select(this.rows.get(selected)); return true; }
		return false;
	}

	/**
	 * Yaw wraps with % 360 and can go negative: dragging 20 pixels right turns it by -13 degrees.
	 * Pitch is clamped to ±60 degrees.
	 */
	@Override
	protected boolean contentDrag(double x, double y, int button) {
		if (this.rotatingPreview && button == 0) {
			this.previewYaw = (this.previewYaw - (float) (x - this.dragX) * DEGREES_PER_PIXEL) % 360.0F;
			this.previewPitch = Math.max(-60.0F, Math.min(60.0F, this.previewPitch - (float) (y - this.dragY) * DEGREES_PER_PIXEL));
			this.dragX = x;
			this.dragY = y;
			return true;
		}
		return this.entries.mouseDragged(x, y, button);
	}

	@Override
	protected boolean contentRelease(int button) {
		if (this.rotatingPreview && button == 0) { this.rotatingPreview = false; return true; }
		return this.entries.mouseReleased(button);
	}

	@Override
	protected boolean contentWheel(double x, double y, double delta) {
		return this.tab != Tab.SETTINGS && this.entries.wheel(x, y, delta);
	}

	/**
	 * Escape first dismisses the discard prompt, then the type menu, and only then leaves the
	 * screen. Core opens clear the screen and call into the core editor through DrmAccess with the
	 * target id.
	 */
	@Override
	public void onClose() {
		if (this.pendingDiscard != null) {
			this.pendingDiscard = null;
			this.rebuild();
			return;
		}
		if (this.typeMenuOpen) {
			this.typeMenuOpen = false;
			this.rebuild();
		} else if (this.returnToCore) {
			show(null);
			DrmAccess.call("net.lorvifen.gameeditor.client.LorvifenGameEditorClient", "returnToNpcApplyScreen", this.targetId);
		} else {
			show(this.parent);
		}
	}
}
