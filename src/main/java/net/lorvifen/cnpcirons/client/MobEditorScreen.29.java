/*
 * Drives a mob profile editor screen that edits a spell config draft and a profile document's
 * patterns and appearance. A spell list is filtered by a search string and scrolled by dragging. A
 * modal asset picker offers either texture files, browsed by folder with a path bar and cached
 * rows, or a flat, searchable list of animation behaviour keys. `assetPickerKind` picks the mode.
 * Opening, closing and navigating the picker reset search, scroll, the completion list and focus
 * before rebuilding widgets. Pattern helpers find the first action of a given type across a
 * pattern's events.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MagicProviderRegistry;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

final class MobEditorScreen extends DrmScreen {
	/**
	 * `spellListVisible` indexes this array with `activeSection`, so `activeSection` must stay
	 * between 0 and 5.
	 */
	private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

	private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {
	}

	private final MobProfileDocument profile;
	private final BattleworksPathBar assetPathBar = new BattleworksPathBar();
	private final NpcSpellConfig draft;
	private final List<SpellEntry> allSpells = new ArrayList<>();
	private final List<SpellEntry> filteredSpells = new ArrayList<>();
	private final List<String> assetEntries = new ArrayList<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<TextBinding> textFields = new ArrayList<>();
	/**
	 * Holds the completion lists under the keys "spell" and "asset". Every lookup first checks
	 * `containsKey`, so a missing list is skipped and never dereferenced.
	 */
	private final Map<String, EditorLabelList> completeLists = new HashMap<>();
	private final Scrollbar spellScroll = new Scrollbar();
	private final Scrollbar assetScroll = new Scrollbar();
	private String spellSearch = "";
	private String assetSearch = "";
	private String assetPickerKind = "";
	private String assetFolder = "";
	private boolean assetAncestors;
	/**
	 * Cache key for `textureChoices`. Opening the picker sets it to null, which forces the next
	 * call to rebuild the rows.
	 */
	private String assetChoiceKey;
	private List<String> assetChoices = List.of();
	private String patternMode = "editor";
	private String focusedField = "";
	private int activeSection;
	private int activePattern;
	private boolean assetPickerOpen;
	/**
	 * Keyed by button identity rather than equality. `handleAssetPickerClick` uses it to run a
	 * picker button's action directly while the picker swallows clicks.
	 */
	private final Map<Button, Runnable> assetControlActions = new IdentityHashMap<>();
	private boolean profileLoadOpen;

	/**
	 * Restores the draft's defaults: spell firebolt at level 1, a 40 tick cooldown, 100 percent
	 * chance, range 24, a 12 tick windup, auto-cast in range, and no melee replacement or
	 * approach.
	 */
	private void clearDraft() {
		draft.enabled = false;
		draft.spellId = "irons_spellbooks:firebolt";
		draft.level = 1;
		draft.cooldownTicks = 40;
		draft.chancePercent = 100;
		draft.range = 24.0D;
		draft.fallbackVanillaAttack = true;
		draft.windupTicks = 12;
		draft.showCastingAnimation = true;
		draft.replaceMeleeAttack = false;
		draft.autoCastInRange = true;
		draft.approachTarget = false;
	}

	private void requestClose() {
		Minecraft.getInstance().gui.setScreen(null);
	}

	private void showStatus(String message) {
		// Does nothing when there is no client or no player, so a status message outside a world
		// is dropped.
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.player != null) {
			DrmMinecraft.message(minecraft.player, CnpcIronsText.literal(message), false);
		}
	}

	private void loadSpells() {
		allSpells.clear();
		// Any failure from the provider is swallowed, which leaves the list empty instead of
		// breaking the screen.
		try {
			allSpells.addAll(MagicProviderRegistry.listSpells("irons_spellbooks"));
		} catch (Throwable ignored) {
		}
		// Drops null entries and the "none" placeholder spell, then sorts by display name without
		// regard to case.
		allSpells.removeIf(spell -> spell == null || "irons_spellbooks:none".equals(spell.id()));
		allSpells.sort(Comparator.comparing(SpellEntry::name, String.CASE_INSENSITIVE_ORDER));
	}

	private void updateFiltered() {
		filteredSpells.clear();
		// Both the query and the fields are lowercased with `Locale.ROOT`, and a blank query
		// matches every spell. The query "fire" keeps any spell whose id or name contains it, such
		// as "irons_spellbooks:firebolt".
		String query = spellSearch == null ? "" : spellSearch.trim().toLowerCase(Locale.ROOT);
		for (SpellEntry spell : allSpells) {
			String id = spell.id().toLowerCase(Locale.ROOT);
			String name = spell.name().toLowerCase(Locale.ROOT);
			if (query.isEmpty() || id.contains(query) || name.contains(query)) {
				filteredSpells.add(spell);
			}
		}
		// Pulls the offset back inside the shrunken list. For example, 30 matches with 10 visible
		// rows allow offsets 0 to 20, so an offset of 25 becomes 20.
		spellScroll.value = clamp(spellScroll.value, 0, Math.max(0, filteredSpells.size() - magicVisibleRows(layout())));
	}

	/**
	 * Searches `allSpells` rather than the filtered list, so the current spell is still found
	 * while a search hides it. Returns null when `draft.spellId` is not among the loaded spells.
	 */
	private SpellEntry selectedSpell() {
		for (SpellEntry spell : allSpells) {
			if (spell.id().equals(draft.spellId)) {
				return spell;
			}
		}
		return null;
	}

	private int selectedSpellMaxLevel() {
		SpellEntry spell = selectedSpell();
		// Falls back to 20 when the spell is unknown, and never returns less than 1.
		return spell == null ? 20 : Math.max(1, spell.maxLevel());
	}

	private boolean overSpellScrollbar(Layout l, double mouseX, double mouseY) {
		// The hit area is an 8 px strip at the list's right edge, as tall as the visible rows at
		// 20 px each.
		return inside(mouseX, mouseY, magicListX(l) + magicListW(l) - 8, magicListY(l), 8, magicVisibleRows(l) * 20);
	}

	private void updateSpellScrollFromMouse(Layout l, double mouseY) {
		int rows = magicVisibleRows(l);
		int total = filteredSpells.size();
		int maxScroll = Math.max(0, total - rows);
		// When everything fits there is nothing to scroll, so the offset and the completion list
		// are reset.
		if (maxScroll <= 0) {
			spellScroll.value = 0;
			if (completeLists.containsKey("spell")) {
				completeLists.get("spell").reset();
			}
			return;
		}
		int h = rows * 20 - 2;
		// Worked example: 10 rows and 40 spells give h = 198 and thumbH = max(16, 1980/40) = 49.
		// The ratio is (mouseY - top - 24.5) / 149 and maxScroll is 30, so the mouse at top+24.5
		// gives 0 and at top+173.5 gives 30.
		int thumbH = Math.max(16, h * rows / Math.max(rows, total));
		double ratio = (mouseY - magicListY(l) - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
		spellScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
	}

	/**
	 * All picker state is set before `rebuildWidgets`, because the widget builders read it.
	 * Opening the picker also closes the profile load panel, so only one of the two is open at a
	 * time.
	 */
	private void openAssetPicker(String kind) {
		assetPickerKind = kind == null ? "" : kind;
		assetFolder = "";
		assetAncestors = false;
		assetChoiceKey = null;
		assetSearch = "";
		assetScroll.value = 0;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		assetEntries.clear();
		assetEntries.addAll(loadAssetEntries(assetPickerKind));
		assetPickerOpen = true;
		profileLoadOpen = false;
		focusedField = "asset_search";
		rebuildWidgets();
	}

	/**
	 * Clearing the kind makes `browsesAssetFolders` false. `assetFolder` is kept here, but
	 * `openAssetPicker` resets it.
	 */
	private void closeAssetPicker() {
		assetPickerOpen = false;
		assetPickerKind = "";
		assetSearch = "";
		assetScroll.value = 0;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		assetScroll.dragging = false;
		focusedField = "";
		rebuildWidgets();
	}

	private void buildAssetPickerControls(Layout l) {
		AssetPickerBox box = assetPickerBox(l);
		if (browsesAssetFolders()) {
			addAssetPathControls(box);
		}
		// In texture mode the search row moves down to 46 to leave room for the path controls at
		// y+23.
		int searchY = box.y + (browsesAssetFolders() ? 46 : 24);
		// Typing leaves ancestor mode and jumps back to the first row.
		addTextField("asset_search", box.x + 8, searchY, box.w - 70, assetSearch, value -> {
			assetSearch = value;
			assetAncestors = false;
			assetScroll.value = 0;
			if (completeLists.containsKey("asset")) {
				completeLists.get("asset").reset();
			}
		});
		addAssetButton(box.x + box.w - 54, searchY - 1, 46,
				tr("editor.lorvifen_battleworks.mob_profile_editor.close"), this::closeAssetPicker);
	}

	/**
	 * The button is registered both as a normal button and in `assetControlActions`, so the
	 * picker's own click handler can fire it.
	 */
	private Button addAssetButton(int x, int y, int width, String label, Runnable action) {
		Button button = addButton(x, y, width, label, ignored -> action.run());
		assetControlActions.put(button, action);
		return button;
	}

	/**
	 * Consumes every click while the picker is open, since every path returns true. The order is:
	 * the path bar, then a click outside the box closes the picker, then active picker buttons,
	 * then "asset_" text fields 18 px tall, then the completion list. A click anywhere else inside
	 * the box is swallowed.
	 */
	private boolean handleAssetPickerClick(double mouseX, double mouseY) {
		if (browsesAssetFolders() && assetPathBar.click(mouseX, mouseY, 0)) {
			return true;
		}
		Layout l = layout();
		AssetPickerBox box = assetPickerBox(l);
		if (!inside(mouseX, mouseY, box.x, box.y, box.w, box.h)) {
			closeAssetPicker();
			return true;
		}
		for (StyledButton styled : styledButtons) {
			Runnable press = assetControlActions.get(styled.button);
			if (press != null && styled.button.active && inside(mouseX, mouseY, styled.x, styled.y, styled.width,
					styled.height())) {
				press.run();
				return true;
			}
		}
		for (TextBinding field : textFields) {
			if (fieldMatchesTextPass(field, "asset_")
					&& inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
				focusTextField(field, mouseX);
				return true;
			}
		}
		if (completeListClick(mouseX, mouseY, 0)) {
			return true;
		}
		return true;
	}

	private boolean overAssetScrollbar(AssetPickerBox box, double mouseX, double mouseY) {
		// The scrollbar strip is 8 px wide and sits 16 px in from the box's right edge.
		return inside(mouseX, mouseY, box.x + box.w - 16, assetListTop(box), 8,
				assetVisibleRows(box) * 20);
	}

	/**
	 * Uses the same thumb arithmetic as the spell scrollbar, measured against `filteredAssets` and
	 * `assetListTop`.
	 */
	private void updateAssetScrollFromMouse(Layout l, double mouseY) {
		AssetPickerBox box = assetPickerBox(l);
		int rows = assetVisibleRows(box);
		int total = filteredAssets().size();
		int maxScroll = Math.max(0, total - rows);
		if (maxScroll <= 0) {
			assetScroll.value = 0;
			if (completeLists.containsKey("asset")) {
				completeLists.get("asset").reset();
			}
			return;
		}
		int h = rows * 20 - 2;
		int thumbH = Math.max(16, h * rows / Math.max(rows, total));
		double ratio = (mouseY - assetListTop(box) - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
		assetScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
	}

	private void applyAssetSelection(String value) {
		// Only the texture kind writes to the profile. For any other kind, the trimmed value
		// changes nothing here.
		String clean = value == null ? "" : value.trim();
		if ("texture".equals(assetPickerKind)) {
			profile.appearance.textureId = clean;
		}
	}

	private AssetPickerBox assetPickerBox(Layout l) {
		// The width is 52 percent of mainW held between 475 and 650, then capped at mainW - 32,
		// and the box is right-aligned with a 16 px margin. For mainW = 1000 this gives w = 520 at
		// mainX + 464. The height stays between 400 and 465 even when contentH - 84 is smaller.
		int w = Math.min(650, Math.max(475, (int) Math.round(l.mainW * 0.52D)));
		w = Math.min(w, l.mainW - 32);
		int x = l.mainX + l.mainW - w - 16;
		int y = l.contentY + 42;
		int h = Math.max(400, Math.min(465, l.contentH - 84));
		return new AssetPickerBox(x, y, w, h);
	}

	private int assetVisibleRows(AssetPickerBox box) {
		// Rows fit between the list top and 10 px above the box bottom. For a 400 px texture box
		// this is (400 - 10 - 72) / 20 = 15 rows, and it is never fewer than 1.
		return Math.max(1, (box.y + box.h - 10 - assetListTop(box)) / 20);
	}

	private String assetPickerTitle() {
		if ("texture".equals(assetPickerKind)) {
			return tr("editor.lorvifen_battleworks.mob_profile_editor.find.texture");
		}
		if (assetPickerKind != null && assetPickerKind.startsWith("animation_clip_")) {
			return tr("editor.lorvifen_battleworks.mob_profile_editor.find.animation_clip");
		}
		return tr("editor.lorvifen_battleworks.mob_profile_editor.find");
	}

	private List<String> filteredAssets() {
		// Texture mode delegates to `textureChoices`, where the search is applied by the browse
		// rows. Other kinds use a case-insensitive substring filter, and an empty query returns
		// `assetEntries` itself rather than a copy.
		if (browsesAssetFolders()) {
			return textureChoices();
		}
		String query = assetSearch == null ? "" : assetSearch.trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty()) {
			return assetEntries;
		}
		return assetEntries.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
	}

	private boolean browsesAssetFolders() {
		return "texture".equals(assetPickerKind);
	}

	private int assetListTop(AssetPickerBox box) {
		return box.y + (browsesAssetFolders() ? 72 : 50);
	}

	/**
	 * Turns an id into a catalog path without the "textures/" prefix. For example,
	 * "minecraft:textures/entity/zombie.png" becomes "minecraft/entity/zombie.png", and an id
	 * without a colon gets the "minecraft" namespace.
	 */
	private static String textureCatalogPath(String id) {
		int colon = id.indexOf(':');
		String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
		String path = colon < 0 ? id : id.substring(colon + 1);
		if (path.startsWith("textures/")) {
			path = path.substring("textures/".length());
		}
		return namespace + "/" + path;
	}

	private List<String> textureChoices() {
		// Cached until folder, search or ancestor mode change.
		String state = assetFolder + "\n" + assetSearch + "\n" + assetAncestors;
		// Returns the cached list while folder, search and ancestor mode are unchanged.
		if (state.equals(assetChoiceKey)) {
			return assetChoices;
		}
		assetChoiceKey = state;
		// Ancestor mode lists the crumb paths of the current folder. Otherwise folder rows, which
		// have a null item, become path + "/" and file rows become the item id. The trailing slash
		// is how `chooseAsset` and `textureChoiceLabel` tell folders from files.
		assetChoices = assetAncestors
				? BattleworksFileRows.crumbs(assetFolder, "textures").stream()
						.map(crumb -> crumb.path() + "/").toList()
				: BattleworksFileRows.browse(assetEntries, MobEditorScreen::textureCatalogPath, id -> "",
								assetFolder, assetSearch)
						.stream().map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
		return assetChoices;
	}

	private String textureChoiceLabel(String value) {
		if (!browsesAssetFolders()) {
			return value;
		}
		// A folder shows its last path segment plus "/", or the root label when its path is empty.
		if (value.endsWith("/")) {
			String path = value.substring(0, value.length() - 1);
			String name = path.isEmpty()
					? tr("editor.lorvifen_battleworks.mob_profile_editor.folder.root")
					: path.substring(path.lastIndexOf('/') + 1);
			return name + "/";
		}
		String path = textureCatalogPath(value);
		// A file shows its catalog path relative to the current folder. With folder
		// "minecraft/entity", "minecraft:textures/entity/zombie.png" shows as "zombie.png". This
		// relies on the path starting with assetFolder + "/".
		return assetFolder.isEmpty() ? path : path.substring(assetFolder.length() + 1);
	}

	private void chooseAsset(String value) {
		// In texture mode a trailing slash means a folder, so the picker navigates into it and
		// stays open. Any other value is applied and closes the picker.
		if (browsesAssetFolders() && value.endsWith("/")) {
			navigateAssetFolder(value.substring(0, value.length() - 1));
			return;
		}
		applyAssetSelection(value);
		closeAssetPicker();
	}

	/**
	 * Navigating always leaves ancestor mode and clears the search, then rebuilds so the path
	 * controls match the new folder.
	 */
	private void navigateAssetFolder(String folder) {
		assetFolder = folder;
		assetAncestors = false;
		resetAssetBrowser();
	}

	private void resetAssetBrowser() {
		assetSearch = "";
		assetScroll.value = 0;
		assetScroll.dragging = false;
		if (completeLists.containsKey("asset")) {
			completeLists.get("asset").reset();
		}
		focusedField = "asset_search";
		rebuildWidgets();
	}

	private void addAssetPathControls(AssetPickerBox box) {
		String root = tr("editor.lorvifen_battleworks.mob_profile_editor.folder.root");
		List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(assetFolder, root);
		int x = box.x + 8;
		int y = box.y + 23;
		// The parent is the second-to-last crumb. With only the root crumb, index 0 points at the
		// root itself, and the button is disabled there anyway.
		String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
		x = assetPathButton(x, y,
				"\u2191 " + tr("editor.lorvifen_battleworks.mob_profile_editor.folder.parent"),
				!assetFolder.isEmpty(), () -> navigateAssetFolder(parent));
		// The path bar takes the width left after the parent button, stopping 12 px inside the
		// box's right edge.
		assetPathBar.layout(font, x + 4, y, box.x + box.w - 12 - x, root, assetFolder, this::navigateAssetFolder);
	}

	private int assetPathWidth(String caption) {
		// The button is the caption width plus 16 px of padding, and never narrower than 24 px.
		return Math.max(24, font.width(caption) + 16);
	}

	private int assetPathButton(int x, int y, String caption, boolean available, Runnable click) {
		int width = assetPathWidth(caption);
		addAssetButton(x, y, width, caption, click).active = available;
		return x + width + 4;
	}

	/**
	 * Textures come from the resource manager, and "animation_clip_" kinds get the fixed behaviour
	 * keys. Any other kind yields an empty list. Entries are de-duplicated by `addUnique` and
	 * sorted without regard to case.
	 */
	private List<String> loadAssetEntries(String kind) {
		List<String> entries = new ArrayList<>();
		if ("texture".equals(kind)) {
			for (Identifier location : npcTextureAssets()) {
				addUnique(entries, location.toString());
			}
		} else if (kind != null && kind.startsWith("animation_clip_")) {
			addUnique(entries, modelBehaviorKeys());
		}
		entries.sort(String.CASE_INSENSITIVE_ORDER);
		return entries;
	}

	private List<Identifier> npcTextureAssets() {
		// Lists every resource under "textures" whose path ends in ".png", sorted by its full
		// string form.
		return minecraft.getResourceManager()
				.listResources("textures", id -> id.getPath().endsWith(".png"))
				.keySet().stream().sorted(Comparator.comparing(Identifier::toString)).toList();
	}

	private Identifier parseIdentifier(String value) {
		// Returns null for null, blank or "http"-prefixed values, and for any value that
		// `Identifier.parse` rejects.
		if (value == null || value.isBlank() || value.startsWith("http")) {
			return null;
		}
		try {
			return Identifier.parse(value);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private List<String> modelBehaviorKeys() {
		return List.of("attack", "attack.light", "attack.heavy", "attack.combo.1", "attack.combo.2", "hurt", "death", "idle", "walk", "sprint");
	}

	private boolean isHumanoidAnimation(MobProfileDocument.MobAction action) {
		// The source defaults to "drm". Only a trimmed, lowercased "bettercombat" selects humanoid
		// animation.
		return "bettercombat".equals(actionString(action, "animationSource", "drm").trim().toLowerCase(Locale.ROOT));
	}

	private String humanoidAnimationSourceLabel(MobProfileDocument.MobAction action) {
		return tr(isHumanoidAnimation(action)
				? "editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source_bettercombat"
				: "editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source_drm");
	}

	/**
	 * Humanoid actions read `humanoidAnimation`, and the others read `animationBehavior` with the
	 * default "attack".
	 */
	private String hitboxAnimationId(MobProfileDocument.MobAction action) {
		return isHumanoidAnimation(action)
				? actionString(action, "humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right")
				: actionString(action, "animationBehavior", "attack");
	}

	/**
	 * Without a preview entity nothing happens. Non-humanoid actions stop any running preview, and
	 * humanoid ones play for at least 1 tick with speed defaulting to 1.0 and fade to 2 ticks.
	 */
	private void previewHumanoidAnimation(MobProfileDocument.MobAction action, int durationTicks) {
		LivingEntity entity = previewEntity();
		if (entity == null) {
			return;
		}
		if (!isHumanoidAnimation(action)) {
			DrmAnimationPreview.stop(entity);
		} else {
			DrmAnimationPreview.play(entity, hitboxAnimationId(action), Math.max(1, durationTicks),
					(float) actionDouble(action, "animationSpeed", 1.0D),
					(int) actionDouble(action, "animationFadeTicks", 2.0D));
		}
	}

	private String cleanAssetId(String value) {
		String clean = value == null ? "" : value.trim();
		// Unwraps a value shaped like "Identifier[minecraft:stone]" into "minecraft:stone".
		if (clean.startsWith("Identifier[") && clean.endsWith("]")) {
			clean = clean.substring("Identifier[".length(), clean.length() - 1);
		}
		return clean;
	}

	private void addUnique(List<String> target, List<String> values) {
		for (String value : values) {
			addUnique(target, value);
		}
	}

	/**
	 * Blank values and duplicates are skipped after cleaning. The duplicate check is a linear
	 * `contains` on the target list.
	 */
	private void addUnique(List<String> target, String value) {
		String clean = cleanAssetId(value);
		if (!clean.isBlank() && !target.contains(clean)) {
			target.add(clean);
		}
	}

	/**
	 * The spell list appears only in the patterns section, in editor mode, and when the selected
	 * pattern holds an "irons_spellbooks:cast_spell" action.
	 */
	private boolean spellListVisible() {
		return "patterns".equals(SECTIONS[activeSection]) && "editor".equals(patternMode)
				&& selectedSpellAction(selectedPattern()) != null;
	}

	/**
	 * Walks the events in order and returns the first matching action, skipping null events, null
	 * action lists and null actions. It returns null when nothing matches, as do the other
	 * selected…Action finders.
	 */
	private MobProfileDocument.MobAction selectedHumanoidAnimationAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) { return null; }
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) { continue; }
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "bettercombat:play_animation".equals(action.type)) { return action; }
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedCombatModAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) { return null; }
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) { continue; }
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && isCombatModAction(action.type)) { return action; }
			}
		}
		return null;
	}

	/**
	 * Collects the action types of registry descriptors in the "combat_mod" category, skipping
	 * null descriptors and blank types.
	 */
	private static List<String> combatModActionOptions() {
		List<String> result = new ArrayList<>();
		for (MobActionDescriptor descriptor : MobActionRegistry.descriptors("combat_mod")) {
			if (descriptor != null && !descriptor.actionType().isBlank()) { result.add(descriptor.actionType()); }
		}
		return result;
	}

	private static boolean isCombatModAction(String actionType) {
		// Action types unknown to the registry count as non-combat.
		MobActionDescriptor descriptor = MobActionRegistry.descriptor(actionType);
		return descriptor != null && "combat_mod".equals(descriptor.category());
	}

	private MobProfileDocument.MobAction selectedSpellAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "irons_spellbooks:cast_spell".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedBasicAttackAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "drm:basic_attack".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobAction selectedHitboxAction(MobProfileDocument.MobPattern pattern) {
		if (pattern == null || pattern.events == null) {
			return null;
		}
		for (MobProfileDocument.MobEvent event : pattern.events) {
			if (event == null || event.actions == null) {
				continue;
			}
			for (MobProfileDocument.MobAction action : event.actions) {
				if (action != null && "drm:hitbox_attack".equals(action.type)) {
					return action;
				}
			}
		}
		return null;
	}

	private MobProfileDocument.MobPattern selectedPattern() {
		if (profile.patterns == null || profile.patterns.isEmpty()) {
			return null;
		}
		// Writes the clamped index back, so a stale index past the end selects the last pattern.
		// With no patterns it returns null and leaves `activePattern` unchanged.
		activePattern = clamp(activePattern, 0, profile.patterns.size() - 1);
		return profile.patterns.get(activePattern);
	}

	private final class TextBinding {
		final String id;
		final int x;
		int y;
		final int width;
		final int maxLength;
		final TextSetter setter;
		/**
		 * Captures `labelOwner` at construction time, so a field keeps the owner that was current
		 * when it was built.
		 */
		final String owner = labelOwner;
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

	/**
	 * Screen-space bounds of the asset picker modal, computed from the layout by `assetPickerBox`.
	 */
	private record AssetPickerBox(int x, int y, int w, int h) {
	}
}
