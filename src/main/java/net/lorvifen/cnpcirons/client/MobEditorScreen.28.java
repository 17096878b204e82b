/*
 * Holds the state and logic of a screen for editing a mob profile. It keeps a profile document and
 * a working spell-config draft, and builds a filterable list of target entity types from the
 * entity registry. It adjusts range and spell values within fixed bounds and loads or saves
 * profiles, either through the network for a target entity or as relative JSON paths. Loaded JSON
 * replaces the profile's sections and rebuilds the draft from them, and syncProfileFromDraft folds
 * the draft back into the profile before any save. The methods that open the load, save-as,
 * asset-picker and hitbox panels close the others, and each state change ends in rebuildWidgets so
 * the widgets show the new fields.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.EditorAccess;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.Minecraft;

/**
 * The profile is the document that gets saved, while draft holds the spell settings being edited;
 * syncProfileFromDraft copies draft into profile.ironsSpell before each save.
 */
final class MobEditorScreen extends DrmScreen {
    /**
     * A negative value means there is no target entity: loadFromTarget refuses to run, and save
     * writes only JSON or opens save-as.
     */
    private final int entityId;
    private final MobProfileDocument profile;
    /**
     * Declared final, so the methods below copy values into this object field by field rather than
     * replacing it.
     */
    private final NpcSpellConfig draft;
    /**
     * Known profile JSON paths. profileJsonPathExists compares against them ignoring case and
     * slash direction, and confirmSaveAs adds new paths and re-sorts the list.
     */
    private final List<String> profileLoadEntries = new ArrayList<>();
    /**
     * Filled once on first use by ensureTargetEntityEntries and then reused for every filter pass.
     */
    private final List<TargetEntityEntry> targetEntityEntries = new ArrayList<>();
    /**
     * Unsaved text per field key, such as "save_as_path", kept in insertion order.
     */
    private final Map<String, String> textFieldDrafts = new LinkedHashMap<>();
    /**
     * Completion lists by key; openMobProfileSource resets the one under "load" when it exists.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final Scrollbar profileLoadScroll = new Scrollbar();
    private String profileLoadSearch = "";
    /**
     * Empty means the profile has no backing JSON file, so save falls back to save-as when there
     * is also no entity.
     */
    private String currentProfileJsonPath = "";
    private String targetEntitySearch = "";
    /**
     * The value "all" turns the type filter off, as it does for the mod and view filters below.
     */
    private String targetEntityTypeFilter = "all";
    private String targetEntityModFilter = "all";
    /**
     * "selected" and "unselected" keep only checked or only unchecked ids; any other value shows
     * both.
     */
    private String targetEntityViewFilter = "all";
    /**
     * "mod" sorts by namespace and then by full id; any other value sorts by full id alone.
     */
    private String targetEntitySortMode = "id";
    private String patternMode = "editor";
    private String flyoutKind = "";
    private String focusedField = "";
    /**
     * The caret and anchor are equal when no text is selected, as saveAs sets them.
     */
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    private int activeSection;
    private int activePattern;
    private int activeManagerStep;
    private boolean assetPickerOpen;
    private boolean profileLoadOpen;
    private boolean profileLoadWaiting;
    private boolean profileLoadRequested;
    private String profileLoadSelectedPath = "";
    private boolean saveAsOpen;
    /**
     * Set by the first confirm on an existing path, so that only a second confirm overwrites it.
     */
    private boolean saveAsOverwriteArmed;
    private String saveAsPathDraft = "";
    private boolean hitboxEditorOpen;
    private final HitboxTransformContextMenu hitboxTransformContextMenu = new HitboxTransformContextMenu();

    private record TargetEntityEntry(String id, String type) {}

    /**
     * Applies the type, mod, view and search filters in that order, then sorts the survivors. For
     * example, with search "zom" and the mod filter "minecraft", "minecraft:zombie" passes because
     * its path part contains the needle.
     */
    private List<TargetEntityEntry> filteredTargetEntityEntries() {
        ensureTargetEntityEntries();
        // A null search counts as empty, which turns the text filter off; matching ignores case.
        String needle = targetEntitySearch == null ? "" : targetEntitySearch.trim().toLowerCase(Locale.ROOT);
        Set<String> selected = targetEntityIdSet();
        List<TargetEntityEntry> filtered = new ArrayList<>();
        for (TargetEntityEntry entry : targetEntityEntries) {
            String modId = namespace(entry.id);
            // Because && binds tighter than ||, an entry is skipped when an active type filter
            // differs from its type or an active mod filter differs from its namespace.
            if (!"all".equals(targetEntityTypeFilter) && !targetEntityTypeFilter.equals(entry.type)
                    || !"all".equals(targetEntityModFilter) && !targetEntityModFilter.equals(modId)) {
                continue;
            }
            boolean checked = selected.contains(entry.id);
            if ("selected".equals(targetEntityViewFilter) && !checked
                    || "unselected".equals(targetEntityViewFilter) && checked) {
                continue;
            }
            String idText = entry.id.toLowerCase(Locale.ROOT);
            String pathText = pathPart(entry.id).toLowerCase(Locale.ROOT);
            // The needle may match the full id, the part after the colon, or the namespace.
            if (!needle.isEmpty() && !idText.contains(needle) && !pathText.contains(needle) && !modId.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            filtered.add(entry);
        }
        if ("mod".equals(targetEntitySortMode)) {
            filtered.sort(java.util.Comparator.comparing((TargetEntityEntry entry) -> namespace(entry.id))
                    .thenComparing(entry -> entry.id));
        } else {
            filtered.sort(java.util.Comparator.comparing(entry -> entry.id));
        }
        return filtered;
    }

    /**
     * The loaded list always holds at least "minecraft:player", so after the first call this check
     * stays false and the registry is scanned only once.
     */
    private void ensureTargetEntityEntries() {
        if (!targetEntityEntries.isEmpty()) {
            return;
        }
        targetEntityEntries.addAll(loadTargetEntityEntries());
    }

    /**
     * Seeds the player entry first; a registry entry with the same id overwrites it in the map and
     * still gets the "player" label. With no level loaded, every registry type is kept without the
     * living-entity test. A RuntimeException stops the scan but keeps the entries gathered so far.
     * The result is sorted by id.
     */
    private static List<TargetEntityEntry> loadTargetEntityEntries() {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("minecraft:player", "player");
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.world.level.Level level = minecraft == null ? null : minecraft.level;
        try {
            for (net.minecraft.resources.Identifier id : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.keySet()) {
                net.minecraft.world.entity.EntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(id);
                // Skips null ids and, when a level exists, types that do not create a
                // LivingEntity.
                if (id == null || level != null && !isLivingEntityType(type, level)) {
                    continue;
                }
                entries.put(id.toString(), targetEntityTypeLabel(type, id.toString()));
            }
        } catch (RuntimeException ignored) {
        }
        List<TargetEntityEntry> result = new ArrayList<>();
        entries.keySet().stream()
                .sorted(java.util.Comparator.naturalOrder())
                .forEach(id -> result.add(new TargetEntityEntry(id, entries.getOrDefault(id, "misc"))));
        return result;
    }

    /**
     * Creates a temporary entity of the type with the COMMAND spawn reason and checks whether it
     * is a LivingEntity. The finally block discards the entity even when the check fails, and any
     * Throwable during creation counts as not living.
     */
    private static boolean isLivingEntityType(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        if (type == null || level == null) {
            return false;
        }
        net.minecraft.world.entity.Entity entity = null;
        try {
            entity = DrmEntityPreview.create(type, level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            return entity instanceof net.minecraft.world.entity.LivingEntity;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (entity != null) {
                try {
                    entity.discard();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Maps the type's mob category to a label key: MONSTER gives "hostile", CREATURE "creature",
     * AMBIENT "ambient", and the three water categories "water". Any other category, a null type
     * or a failing lookup gives "misc".
     */
    private static String targetEntityTypeLabel(net.minecraft.world.entity.EntityType<?> type, String id) {
        if ("minecraft:player".equals(id)) {
            return "player";
        }
        if (type == null) {
            return "misc";
        }
        try {
            net.minecraft.world.entity.MobCategory category = type.getCategory();
            if (category == net.minecraft.world.entity.MobCategory.MONSTER) {
                return "hostile";
            }
            if (category == net.minecraft.world.entity.MobCategory.CREATURE) {
                return "creature";
            }
            if (category == net.minecraft.world.entity.MobCategory.AMBIENT) {
                return "ambient";
            }
            if (category == net.minecraft.world.entity.MobCategory.WATER_CREATURE
                    || category == net.minecraft.world.entity.MobCategory.WATER_AMBIENT
                    || category == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE) {
                return "water";
            }
        } catch (Throwable ignored) {
        }
        return "misc";
    }

    /**
     * Builds the translation key from the label; a null or blank type becomes "misc", and "
     * Hostile " becomes "hostile".
     */
    private String targetEntityTypeDisplay(String type) {
        String clean = type == null || type.isBlank() ? "misc" : type.trim().toLowerCase(Locale.ROOT);
        return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.type." + clean);
    }

    /**
     * The namespace is the text before the first colon, and only when that text is not empty:
     * "minecraft:zombie" gives "minecraft", while ":x" and "zombie" give "".
     */
    private static String namespace(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : "";
    }

    /**
     * The path is the text after the first colon, or the whole id when there is no colon or
     * nothing follows it: "minecraft:zombie" gives "zombie", and "minecraft:" stays "minecraft:".
     */
    private static String pathPart(String id) {
        if (id == null) {
            return "";
        }
        int colon = id.indexOf(':');
        return colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id;
    }

    /**
     * Clamps to 1 to 128 and copies the result into aggroRange and draft.range, so all three stay
     * equal. For example, 127.5 plus 2 becomes 128.
     */
    private void changeRange(double delta) {
        profile.targeting.scanRange = clamp(profile.targeting.scanRange + delta, 1.0D, 128.0D);
        profile.combat.aggroRange = profile.targeting.scanRange;
        draft.range = profile.targeting.scanRange;
    }

    private void setRange(double value) {
        profile.targeting.scanRange = clamp(value, 1.0D, 128.0D);
        profile.combat.aggroRange = profile.targeting.scanRange;
        draft.range = profile.targeting.scanRange;
    }

    /**
     * The upper bound is the selected spell's maxLevel, at least 1, or 20 when no spell is
     * selected. For example, level 5 with delta -10 becomes 1.
     */
    private void changeLevel(int delta) {
        SpellEntry spell = selectedSpell();
        int max = spell == null ? 20 : Math.max(1, spell.maxLevel());
        draft.level = clamp(draft.level + delta, 1, max);
    }

    /**
     * Windup ticks stay within 0 to 200.
     */
    private void changeWindup(int delta) {
        draft.windupTicks = NpcSpellConfig.clampInt(draft.windupTicks + delta, 0, 200);
    }

    /**
     * Cooldown ticks stay within 0 to 2400.
     */
    private void changeCooldown(int delta) {
        draft.cooldownTicks = NpcSpellConfig.clampInt(draft.cooldownTicks + delta, 0, 2400);
    }

    /**
     * Chance stays within 0 to 100 percent.
     */
    private void changeChance(int delta) {
        draft.chancePercent = NpcSpellConfig.clampInt(draft.chancePercent + delta, 0, 100);
    }

    /**
     * Fixes the magic provider and enables the draft only when both the profile and magic
     * auto-cast are enabled.
     */
    private void refreshDraftAvailability() {
        profile.combat.magicProvider = "irons_spellbooks";
        profile.combat.useIronSpells = profile.combat.magicAutoCastEnabled;
        draft.enabled = profile.enabled && profile.combat.magicAutoCastEnabled;
        draft.autoCastInRange = profile.combat.magicAutoCastEnabled;
    }

    /**
     * A null source clears the draft. Otherwise a copy is clamped, so the source is not changed,
     * and its values are copied into the existing draft object.
     */
    private void copyDraftFromConfig(NpcSpellConfig source) {
        if (source == null) {
            clearDraft();
            return;
        }
        NpcSpellConfig copy = source.copy();
        copy.clamp();
        draft.enabled = copy.enabled;
        draft.spellId = copy.spellId;
        draft.level = copy.level;
        draft.cooldownTicks = copy.cooldownTicks;
        draft.chancePercent = copy.chancePercent;
        draft.range = copy.range;
        draft.fallbackVanillaAttack = copy.fallbackVanillaAttack;
        draft.windupTicks = copy.windupTicks;
        draft.showCastingAnimation = copy.showCastingAnimation;
        draft.replaceMeleeAttack = copy.replaceMeleeAttack;
        draft.autoCastInRange = copy.autoCastInRange;
        draft.approachTarget = copy.approachTarget;
        draft.clamp();
    }

    /**
     * Each value is read from the action, with the current draft value as the default. The level
     * is capped at 20 here whatever the spell's maxLevel is, and doubles are cut to int, so 12.9
     * becomes 12.
     */
    private void syncDraftFromSpellAction(MobProfileDocument.MobAction action) {
        if (action == null) {
            return;
        }
        draft.spellId = actionString(action, "spellId", draft.spellId);
        draft.level = clamp((int) actionDouble(action, "level", draft.level), 1, 20);
        draft.cooldownTicks = clamp((int) actionDouble(action, "cooldownTicks", draft.cooldownTicks), 0, 2400);
        draft.windupTicks = clamp((int) actionDouble(action, "windupTicks", draft.windupTicks), 0, 200);
        draft.chancePercent = clamp((int) actionDouble(action, "chancePercent", draft.chancePercent), 0, 100);
        draft.range = clamp(actionDouble(action, "range", draft.range), 1.0D, 128.0D);
        draft.showCastingAnimation = actionBoolean(action, "showCastingAnimation", draft.showCastingAnimation);
        draft.clamp();
    }

    private void openEditors() {
        EditorAccess.openSelector(this, entityId);
    }

    /**
     * Resets the load panel's request, selection, search and scroll state, closes every other
     * panel and menu, and focuses the search field with the caret at 0.
     */
    private void openMobProfileSource() {
        profileLoadOpen = true;
        profileLoadRequested = false;
        profileLoadWaiting = false;
        profileLoadSelectedPath = "";
        profileLoadSearch = "";
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) completeLists.get("load").reset();
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        assetPickerOpen = false;
        hitboxEditorOpen = false;
        closeFlyout();
        hitboxTransformContextMenu.close();
        focusedField = "profile_load_search";
        focusedFieldCaret = 0;
        focusedFieldAnchor = 0;
        rebuildWidgets();
    }
    /**
     * Clears the JSON path before the request, so a later save does not write to the previously
     * loaded file unless the reply sets a new path.
     */
    private void loadFromTarget() {
        if (entityId < 0) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.load_no_target"));
            return;
        }
        currentProfileJsonPath = "";
        CnpcIronsNetwork.requestMobProfile(entityId);
    }

    /**
     * A null or blank reply only ends the waiting state and reports failure. Otherwise every
     * section, including passives and ironsSpell, replaces the current one, and enabled is forced
     * to true. The draft is rebuilt from ironsSpell, the selected pattern's spell action is
     * layered on top, availability is reapplied and then everything is clamped. Hitbox snapshots
     * are taken before the preview state is reset.
     */
    void receiveJsonData(String path, String json) {
        if (json == null || json.isBlank()) {
            profileLoadWaiting = false;
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.load_failed"));
            rebuildWidgets();
            return;
        }
        MobProfileDocument loaded = MobProfileDocument.fromJson(json);
        profile.profileId = loaded.profileId;
        profile.displayName = loaded.displayName;
        profile.enabled = true;
        profile.drmNpcModel = loaded.drmNpcModelSnapshot();
        profile.base = loaded.base;
        profile.appearance = loaded.appearance;
        profile.combat = loaded.combat;
        profile.targeting = loaded.targeting;
        profile.movement = loaded.movement;
        profile.hitReaction = loaded.hitReaction;
        profile.afterActions = loaded.afterActions;
        profile.patternFlow = loaded.patternFlow;
        profile.patternManager = loaded.patternManager;
        profile.hitboxes = loaded.hitboxes;
        profile.patterns = loaded.patterns;
        profile.passives = loaded.passives;
        profile.ironsSpell = loaded.ironsSpell;
        // The path is stored without leading slashes and with forward slashes.
        currentProfileJsonPath = cleanJsonPath(path);
        copyDraftFromConfig(profile.ironsSpell);
        MobProfileDocument.MobAction spellAction = selectedSpellAction(selectedPattern());
        if (spellAction != null) {
            syncDraftFromSpellAction(spellAction);
        }
        refreshDraftAvailability();
        profile.clamp();
        captureLoadedHitboxSnapshots();
        resetHitboxPreviewSceneState();
        closeProfileLoadFlyout();
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.loaded", path == null ? "" : path));
        rebuildWidgets();
    }

    /**
     * Pushes the draft into the profile first. With a target entity the profile is sent to it and
     * is also written to JSON when a path is known; without one, the profile is written to the
     * known path, or save-as opens.
     */
    private void save() {
        syncProfileFromDraft();
        if (entityId >= 0) {
            CnpcIronsNetwork.saveMobProfile(entityId, profile);
            if (!currentProfileJsonPath.isBlank()) {
                saveProfileJson(currentProfileJsonPath);
            }
            return;
        }
        if (!currentProfileJsonPath.isBlank()) {
            saveProfileJson(currentProfileJsonPath);
        } else {
            saveAs();
        }
    }

    /**
     * Suggests a free path and requests the path list, so the overwrite check in confirmSaveAs can
     * see existing files. The caret goes to the end of the text with no selection.
     */
    private void saveAs() {
        syncProfileFromDraft();
        saveAsPathDraft = suggestedSaveAsPath();
        saveAsOverwriteArmed = false;
        saveAsOpen = true;
        profileLoadOpen = false;
        assetPickerOpen = false;
        hitboxEditorOpen = false;
        closeFlyout();
        hitboxTransformContextMenu.close();
        profileLoadRequested = true;
        requestProfileLoadList();
        focusedField = "save_as_path";
        textFieldDrafts.put(focusedField, saveAsPathDraft);
        focusedFieldCaret = saveAsPathDraft.length();
        focusedFieldAnchor = focusedFieldCaret;
        rebuildWidgets();
    }

    private void confirmSaveAs() {
        // Does nothing while the path list is still loading.
        if (!saveAsOpen || profileLoadWaiting) {
            return;
        }
        String raw = saveAsPathDraft == null ? "" : saveAsPathDraft.trim();
        if (raw.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.no_json_path"));
            return;
        }
        String path = EditorJsonViewer.normalizeRelativeJsonPath(raw, defaultProfileJsonPath());
        // An existing path needs a second confirmation before it is overwritten.
        if (profileJsonPathExists(path) && !saveAsOverwriteArmed) {
            // Writes the normalized path back into the field, so the user sees which file the
            // second confirm will overwrite.
            saveAsOverwriteArmed = true;
            saveAsPathDraft = path;
            textFieldDrafts.put("save_as_path", path);
            rebuildWidgets();
            return;
        }
        syncProfileFromDraft();
        // The profile id follows the chosen file name.
        profile.profileId = profileIdFromJsonPath(path);
        currentProfileJsonPath = path;
        // A new path is added and sorted without regard to case, so later existence checks and the
        // load list include it.
        if (!profileJsonPathExists(path)) {
            profileLoadEntries.add(path);
            profileLoadEntries.sort(String.CASE_INSENSITIVE_ORDER);
        }
        CnpcIronsNetwork.saveMobProfileJson(entityId, path, profile);
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.json_save_requested", path));
        closeSaveAsFlyout();
        rebuildWidgets();
    }

    /**
     * Clears the overwrite flag so the next save-as starts unarmed, and blurs the focus only if it
     * is on a save-as field.
     */
    private void closeSaveAsFlyout() {
        saveAsOpen = false;
        saveAsOverwriteArmed = false;
        saveAsPathDraft = "";
        profileLoadWaiting = false;
        if (focusedField != null && focusedField.startsWith("save_as_")) {
            blurFocusedTextField();
        }
    }

    /**
     * With no current path the suggestion is the default name, such as "boss.json". With a current
     * path of "mobs/boss.json" it is "mobs/boss_copy.json", then "_copy_2", "_copy_3" and so on
     * while a name is taken. With no current path and "boss.json" taken, the loop yields
     * "boss_copy_2.json".
     */
    private String suggestedSaveAsPath() {
        String source = currentProfileJsonPath.isBlank()
                ? defaultProfileJsonPath()
                : EditorJsonViewer.normalizeRelativeJsonPath(currentProfileJsonPath, defaultProfileJsonPath());
        String base = source.toLowerCase(Locale.ROOT).endsWith(".json")
                ? source.substring(0, source.length() - ".json".length())
                : source;
        String candidate = currentProfileJsonPath.isBlank() ? base + ".json" : base + "_copy.json";
        int suffix = 2;
        while (profileJsonPathExists(candidate)) {
            candidate = base + "_copy_" + suffix + ".json";
            suffix += 1;
        }
        return candidate;
    }

    /**
     * Trims both sides, turns backslashes into slashes and ignores case, so "Mobs\\Boss.json"
     * matches "mobs/boss.json".
     */
    private boolean profileJsonPathExists(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        for (String entry : profileLoadEntries) {
            if (entry != null && entry.trim().replace('\\', '/').equalsIgnoreCase(clean)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips ".json" from the file name in any case and cleans the rest, falling back to the
     * current profile id.
     */
    private String profileIdFromJsonPath(String path) {
        String name = EditorJsonViewer.fileName(path);
        if (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            name = name.substring(0, name.length() - ".json".length());
        }
        return cleanEditorId(name, profile.profileId);
    }

    /**
     * Shows where the draft path would be stored, under a fixed config folder; a blank draft shows
     * only the folder.
     */
    private String saveAsStorageDisplay() {
        String raw = saveAsPathDraft == null ? "" : saveAsPathDraft.trim();
        String path = raw.isBlank() ? "" : EditorJsonViewer.normalizeRelativeJsonPath(raw, defaultProfileJsonPath());
        return "config/lorvifen_rpg_maker/mobs/patterns/" + path;
    }

    /**
     * A path that is blank after cleaning only reports an error; otherwise the cleaned path
     * becomes the current path and the save is requested.
     */
    private void saveProfileJson(String path) {
        String clean = cleanJsonPath(path);
        if (clean.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.no_json_path"));
            return;
        }
        currentProfileJsonPath = clean;
        CnpcIronsNetwork.saveMobProfileJson(entityId, clean, profile);
        showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.status.json_save_requested", clean));
    }

    /**
     * Cleans the profile id with "mob_profile" as the fallback and adds ".json" when it is
     * missing.
     */
    private String defaultProfileJsonPath() {
        String id = cleanEditorId(profile.profileId, "mob_profile");
        if (!id.endsWith(".json")) {
            id += ".json";
        }
        return id;
    }

    /**
     * Turns backslashes into slashes and removes every leading slash, so "\\mobs\\a.json" becomes
     * "mobs/a.json" and "//a.json" becomes "a.json".
     */
    private String cleanJsonPath(String path) {
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean;
    }

    /**
     * Sets the profile flags first, then derives the draft's flags and range from them.
     * replaceMeleeAttack is always false. A copy of the clamped draft is stored, so later edits
     * reach profile.ironsSpell only at the next sync.
     */
    private void syncProfileFromDraft() {
        profile.enabled = true;
        profile.combat.magicProvider = "irons_spellbooks";
        profile.combat.useIronSpells = profile.combat.magicAutoCastEnabled;
        profile.combat.useVanillaMelee = profile.combat.basicAttackEnabled;
        draft.enabled = profile.enabled && profile.combat.magicAutoCastEnabled;
        draft.replaceMeleeAttack = false;
        draft.fallbackVanillaAttack = profile.combat.basicAttackEnabled;
        draft.autoCastInRange = profile.combat.magicAutoCastEnabled;
        draft.approachTarget = profile.movement.approachTarget;
        draft.range = profile.targeting.scanRange;
        draft.clamp();
        profile.ironsSpell = draft.copy();
        profile.clamp();
    }

    /**
     * Drops the file link and replaces every section with a new default instance and empty lists.
     * ironsSpell is taken from the cleared draft.
     */
    private void resetProfile() {
        currentProfileJsonPath = "";
        profile.profileId = "inline_mob_profile";
        profile.displayName = tr("editor.lorvifen_battleworks.mob_profile_editor.default.profile_name");
        profile.enabled = true;
        profile.base = new MobProfileDocument.Base();
        profile.appearance = new MobProfileDocument.Appearance();
        profile.combat = new MobProfileDocument.Combat();
        profile.targeting = new MobProfileDocument.Targeting();
        profile.movement = new MobProfileDocument.Movement();
        profile.hitReaction = new MobProfileDocument.HitReaction();
        profile.afterActions = new MobProfileDocument.AfterActions();
        profile.patternFlow = new MobProfileDocument.PatternFlow();
        profile.patternManager = new MobProfileDocument.PatternManager();
        profile.hitboxes = new ArrayList<>();
        profile.patterns = new ArrayList<>();
        profile.passives = new ArrayList<>();
        clearDraft();
        profile.ironsSpell = draft.copy();
        resetHitboxPreviewSceneState();
        rebuildWidgets();
    }

    /**
     * An empty document with a fixed id and a translated display name, enabled and clamped.
     */
    static MobProfileDocument defaultProfile() {
        MobProfileDocument document = MobProfileDocument.empty();
        document.profileId = "default_mob_profile";
        document.displayName = tr("editor.lorvifen_battleworks.mob_profile_editor.default.profile_name");
        document.enabled = true;
        document.clamp();
        return document;
    }

    /**
     * Takes the default document's sections and clears the spell draft. The editor's position also
     * goes back to the "stats" section, the first pattern and step, and editor mode, with no file
     * linked.
     */
    private void useDefaultProfile() {
        MobProfileDocument loaded = defaultProfile();
        profile.profileId = loaded.profileId;
        profile.displayName = loaded.displayName;
        profile.enabled = true;
        profile.drmNpcModel = loaded.drmNpcModelSnapshot();
        profile.base = loaded.base;
        profile.appearance = loaded.appearance;
        profile.combat = loaded.combat;
        profile.targeting = loaded.targeting;
        profile.movement = loaded.movement;
        profile.hitReaction = loaded.hitReaction;
        profile.afterActions = loaded.afterActions;
        profile.patternFlow = loaded.patternFlow;
        profile.patternManager = loaded.patternManager;
        profile.hitboxes = loaded.hitboxes;
        profile.patterns = loaded.patterns;
        clearDraft();
        profile.ironsSpell = draft.copy();
        activeSection = sectionIndexOf("stats");
        activePattern = 0;
        activeManagerStep = 0;
        patternMode = "editor";
        assetPickerOpen = false;
        currentProfileJsonPath = "";
        flyoutKind = "";
        focusedField = "";
        resetHitboxPreviewSceneState();
        rebuildWidgets();
    }

}
