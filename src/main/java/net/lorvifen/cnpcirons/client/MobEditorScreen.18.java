/*
 * Backs a mob profile editor screen with two modal pop-ups: a profile load browser and a choice or
 * list flyout for picking editor values. The load browser asks the network layer for a list of
 * profile paths, shows it as a folder tree filtered by the current folder and search text, and
 * sends a load request for the chosen file. Folder entries carry a trailing "/" everywhere, which
 * is how choosing, labelling and selection tell folders from files. Flyouts are sized and placed
 * inside the editor bounds, rebuild the widgets after each change, and handle their own clicks
 * until closed.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobEditorScreen extends DrmScreen {
    private final BattleworksPathBar profilePathBar = new BattleworksPathBar();
    /**
     * Indexed by activeSection; clipForElement reads the section name from here to decide which
     * inspector rectangle applies.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

    private final MobProfileDocument profile;
    private final List<String> profileLoadEntries = new ArrayList<>();
    private String profileLoadSearch = "";
    private String profileLoadFolder = "";
    private boolean profileLoadAncestors;
    private String mobEffectSearch = "";
    private final List<TextBinding> textFields = new ArrayList<>();
    /**
     * Keyed by text field id; resetProfileFileBrowser removes the "profile_load_search" draft so a
     * stale search string does not come back after changing folders.
     */
    private final Map<String, String> textFieldDrafts = new LinkedHashMap<>();
    /**
     * Label lists kept per pop-up under the keys "load" and "flyout", created on demand, so every
     * reset checks whether the key exists first.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private String flyoutKind = "";
    private String focusedField = "";
    private final Scrollbar flyoutScroll = new Scrollbar();
    private final Scrollbar profileLoadScroll = new Scrollbar();
    private int activeSection;
    private int patternInspectorX;
    private int patternInspectorY;
    private int patternInspectorW;
    private int patternInspectorH;
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    private int flyoutX;
    private int flyoutY;
    private int flyoutW;
    private int flyoutH;
    private boolean profileLoadOpen;
    private boolean profileLoadWaiting;
    /**
     * Set once the path list has been asked for or received, so it records that a request happened
     * even after profileLoadWaiting is cleared.
     */
    private boolean profileLoadRequested;
    private String profileLoadSelectedPath = "";
    private int profileLoadScrollbarGrabOffset;
    private boolean globalRulesRequested;

    /**
     * Always returns true, so the load browser takes every click while open, including clicks
     * outside its box. Hit tests run in order: cancel, load, path bar, up button, search field,
     * then the file list.
     */
    private boolean handleProfileLoadClick(double mouseX, double mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
        if (!EditorJsonViewer.contains(box, mouseX, mouseY)) {
            return true;
        }
        if (inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())) {
            closeProfileLoadFlyout();
            rebuildWidgets();
            return true;
        }
        if (inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())) {
            loadSelectedProfile();
            return true;
        }
        // Built before the path bar click test because profileFilePathControls also calls
        // profilePathBar.layout, so the bar's hit areas match the current folder.
        List<ProfilePathControl> pathControls = profileFilePathControls(box);
        if (profilePathBar.click(mouseX, mouseY, 0)) {
            return true;
        }
        for (ProfilePathControl control : pathControls) {
            if (control.contains(mouseX, mouseY)) {
                // A disabled control, such as the up button at the root folder, still takes the
                // click so it does not reach the list below.
                if (control.enabled()) {
                    control.move().run();
                }
                return true;
            }
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "profile_load_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        completeListClick(mouseX, mouseY, 0);
        return true;
    }

    /**
     * Works like the load browser handler: any click inside or outside the save-as box is taken,
     * and only cancel, confirm and the "save_as_" text fields react.
     */
    private boolean handleSaveAsClick(double mouseX, double mouseY) {
        EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        if (!inside(mouseX, mouseY, box.x(), box.y(), box.width(), box.height())) {
            return true;
        }
        if (inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())) {
            closeSaveAsFlyout();
            rebuildWidgets();
            return true;
        }
        if (inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())) {
            confirmSaveAs();
            return true;
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "save_as_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        return true;
    }

    /**
     * Scroll position comes from the filtered entry count, not the full list, and the grab offset
     * keeps the thumb under the same point where the drag began.
     */
    private void updateProfileLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<String> entries = filteredProfileLoadEntries();
        profileLoadScroll.value = EditorJsonViewer.scrollFromMouse(box, entries.size(), mouseY, profileLoadScrollbarGrabOffset);
    }

    private void requestProfileLoadList() {
        profileLoadRequested = true;
        profileLoadWaiting = true;
        CnpcIronsNetwork.requestMobProfileJsonList();
    }

    /**
     * Clears the waiting flag, replaces entries with a case-insensitive sorted copy (null counts
     * as empty), and resets scroll before normalizing the selection against the new list.
     */
    void receiveJsonList(List<String> entries) {
        profileLoadWaiting = false;
        profileLoadRequested = true;
        profileLoadEntries.clear();
        if (entries != null) {
            profileLoadEntries.addAll(entries);
        }
        profileLoadEntries.sort(String.CASE_INSENSITIVE_ORDER);
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        // Runs after the sort so the default pick is the first file in display order.
        normalizeProfileLoadSelection();
        rebuildWidgets();
    }

    void receiveGlobalRules(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
        MobEditorGlobalRules.setClientMirror(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
        globalRulesRequested = true;
        rebuildWidgets();
    }

    private void closeProfileLoadFlyout() {
        profileLoadOpen = false;
        profileLoadWaiting = false;
        profileLoadFolder = "";
        profileLoadAncestors = false;
        profileLoadSearch = "";
        profileLoadSelectedPath = "";
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        profileLoadScroll.dragging = false;
        profileLoadScrollbarGrabOffset = 0;
        // Only a "profile_load_" field is blurred, so focus in other editor fields survives
        // closing the browser.
        if (focusedField != null && focusedField.startsWith("profile_load_")) {
            blurFocusedTextField();
        }
    }

    /**
     * In ancestor mode only the breadcrumb folders are listed, each with "/" added. Otherwise
     * browse rows for the current folder and search are listed, and rows with no item are folders,
     * so their path gets "/".
     */
    private List<String> filteredProfileLoadEntries() {
        if (profileLoadAncestors) {
            return BattleworksFileRows.crumbs(profileLoadFolder, "mobs").stream()
                    .map(crumb -> crumb.path() + "/")
                    .toList();
        }
        return BattleworksFileRows.browse(profileLoadEntries, path -> path, path -> "", profileLoadFolder, profileLoadSearch).stream()
                .map(row -> row.item() == null ? row.path() + "/" : row.item())
                .toList();
    }

    /**
     * Shows the last folder segment with "/" added, e.g. "a/b/" gives "b/" and "/" gives "mobs/".
     * File paths lose the current folder prefix, e.g. "x/y.json" inside folder "x" gives "y.json".
     */
    private String profileFileLabel(String path) {
        if (path.endsWith("/")) {
            String folder = path.substring(0, path.length() - 1);
            return (folder.isEmpty() ? "mobs" : folder.substring(folder.lastIndexOf('/') + 1)) + "/";
        }
        // The substring assumes the file path starts with the current folder followed by one
        // separator.
        return profileLoadFolder.isEmpty() ? path : path.substring(profileLoadFolder.length() + 1);
    }

    /**
     * A folder entry navigates into it without its trailing "/", while a file entry only becomes
     * the selection.
     */
    private void chooseProfileFile(String path) {
        if (path.endsWith("/")) {
            navigateProfileFiles(path.substring(0, path.length() - 1));
        } else {
            profileLoadSelectedPath = path;
        }
    }

    /**
     * If the selection is not in the filtered list or is a folder, the first file entry takes its
     * place, or "" when only folders or nothing remain.
     */
    private void normalizeProfileLoadSelection() {
        List<String> entries = filteredProfileLoadEntries();
        if (!entries.contains(profileLoadSelectedPath) || profileLoadSelectedPath.endsWith("/")) {
            profileLoadSelectedPath = entries.stream().filter(path -> !path.endsWith("/")).findFirst().orElse("");
        }
    }

    private void navigateProfileFiles(String folder) {
        profileLoadFolder = folder;
        profileLoadAncestors = false;
        resetProfileFileBrowser();
    }

    /**
     * Clears focus, search text and its draft, selection and scroll, so each folder opens as a
     * fresh view.
     */
    private void resetProfileFileBrowser() {
        focusedField = "";
        textFieldDrafts.remove("profile_load_search");
        profileLoadSearch = "";
        profileLoadSelectedPath = "";
        profileLoadScroll.value = 0;
        profileLoadScroll.dragging = false;
        EditorLabelList list = completeLists.get("load");
        if (list != null) {
            list.reset();
        }
        rebuildWidgets();
    }

    /**
     * Hit rectangle is half-open and a fixed 20 pixels tall, whatever height the caption is drawn
     * at.
     */
    private record ProfilePathControl(int x, int y, int width, String caption, boolean enabled, Runnable move) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + 20;
        }
    }

    @FunctionalInterface
    private interface TextSetter { void set(String value); }

    @FunctionalInterface
    private interface DoubleSetter { void set(double value); }

    @FunctionalInterface
    private interface IntSetter { void set(int value); }

    /**
     * Places the "up" control at the extension area's left edge and gives the path bar the rest of
     * the width after a 4-pixel gap.
     */
    private List<ProfilePathControl> profileFilePathControls(EditorFlyoutUi.LoadLayout layout) {
        List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(profileLoadFolder, "mobs");
        List<ProfilePathControl> controls = new ArrayList<>();
        int x = layout.extensionX();
        int y = layout.extensionY();
        // The parent is the second-to-last crumb, or the first crumb when there are fewer than
        // two. The control is disabled anyway when the folder is empty.
        String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
        String up = "\u2191 " + tr("editor.lorvifen_battleworks.mob_profile_editor.folder.parent");
        x = profileFilePathControl(controls, x, y, up, !profileLoadFolder.isEmpty(), () -> navigateProfileFiles(parent));
        profilePathBar.layout(font, x + 4, y, layout.extensionX() + layout.extensionWidth() - x - 4,
                "mobs", profileLoadFolder, this::navigateProfileFiles);
        return controls;
    }

    /**
     * Appends a control sized to its caption and returns the x for the next control, leaving 4
     * pixels of spacing.
     */
    private int profileFilePathControl(List<ProfilePathControl> controls, int x, int y, String caption,
                                       boolean active, Runnable choose) {
        int width = assetPathWidth(caption);
        controls.add(new ProfilePathControl(x, y, width, caption, active, choose));
        return x + width + 4;
    }

    /**
     * Matches without regard to case and returns the entry's own spelling, or null when the
     * selection is not in the current filtered view.
     */
    private String selectedProfileLoadEntry() {
        for (String entry : filteredProfileLoadEntries()) {
            if (entry.equalsIgnoreCase(profileLoadSelectedPath)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The waiting flag blocks repeat requests until receiveJsonList or closeProfileLoadFlyout
     * clears it. A null, blank or folder-free selection sends nothing.
     */
    private void loadSelectedProfile() {
        if (profileLoadWaiting) {
            return;
        }
        String selected = selectedProfileLoadEntry();
        if (selected != null && !selected.isBlank()) {
            profileLoadWaiting = true;
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.source.loading"));
            CnpcIronsNetwork.requestMobProfileJsonLoad(selected);
            rebuildWidgets();
            return;
        }
    }

    /**
     * Resets scroll and list state, clears the effect search only for "mob_effect_select", then
     * either hands the options to a choice menu or sizes and places the flyout panel.
     */
    private void openFlyout(String kind, int x, int y, int width) {
        flyoutKind = kind == null ? "" : kind;
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        if ("mob_effect_select".equals(flyoutKind)) {
            mobEffectSearch = "";
        }
        List<FlyoutOption> options = flyoutOptions();
        // Simple compact kinds open as a choice menu instead of the flyout panel
        if (compactFlyout(flyoutKind) && !"pattern_node_context".equals(flyoutKind) && !"hitbox_library".equals(flyoutKind)) {
            // flyoutKind is cleared so flyoutOpen stays false while the choice menu is shown. The
            // callback restores the snapshot just for applyFlyoutSelection, which reads
            // flyoutKind, and clears it again.
            String kindSnapshot = flyoutKind;
            String selected = options.stream()
                    .filter(option -> flyoutValueSelected(option.value()))
                    .map(FlyoutOption::value)
                    .findFirst()
                    .orElse("");
            flyoutKind = "";
            // The menu is opened 22 pixels above the requested y.
            EditorChoiceMenu.openAt(this, font, x, y - 22, width, options.stream()
                    .map(option -> new EditorChoiceMenu.Option(option.value(), option.label()))
                    .toList(), selected, editorWidth(), editorHeight(), renderScale(), id -> {
                flyoutKind = kindSnapshot;
                applyFlyoutSelection(id);
                flyoutKind = "";
                rebuildWidgets();
            });
            return;
        }
        // Widths are clamped per kind and kept 32 pixels narrower than the editor where possible.
        // For a requested width of 100, wide flyouts get max(330, min(650, 250)) = 330 and compact
        // ones get max(156, 132 + 24) = 156.
        int requestedW = Math.max(width, 132);
        if (animationFlyout(flyoutKind)) {
            flyoutW = clamp(requestedW, 220, 360);
            flyoutW = Math.min(flyoutW, Math.max(220, editorWidth() - 32));
        } else if (compactFlyout(flyoutKind)) {
            flyoutW = Math.max(156, Math.min(260, requestedW + 24));
            flyoutW = Math.min(flyoutW, Math.max(156, editorWidth() - 32));
        } else {
            flyoutW = Math.max(330, Math.min(650, (int) Math.round(requestedW * 2.5)));
            flyoutW = Math.min(flyoutW, Math.max(330, editorWidth() - 32));
        }
        if (compactFlyout(flyoutKind)) {
            // Rows are 20 pixels plus chrome for the action or search strip. For five options the
            // hitbox library gets 40 + 100 = 140, and other compact kinds get 12 + 100 = 112,
            // within the 76 to 260 range.
            int compactChrome = "hitbox_library".equals(flyoutKind) ? 40 : 12;
            flyoutH = Math.max(76, Math.min(260, compactChrome + Math.max(1, options.size()) * 20));
            flyoutH = Math.min(flyoutH, Math.max(76, editorHeight() - 74));
        } else {
            int searchChrome = "mob_effect_select".equals(flyoutKind) ? 40 : 12;
            flyoutH = Math.max(120, Math.min(465, searchChrome + Math.max(1, options.size()) * 20));
            flyoutH = Math.min(flyoutH, Math.max(120, editorHeight() - 74));
        }
        // Keeps a 16-pixel margin from the editor edges and at least 58 pixels from the top. When
        // the flyout is larger than the editor, the lower bound wins.
        flyoutX = clamp(x, 16, Math.max(16, editorWidth() - flyoutW - 16));
        flyoutY = clamp(y, 58, Math.max(58, editorHeight() - flyoutH - 16));
        rebuildWidgets();
    }

    private boolean flyoutOpen() {
        // A non-blank kind alone is not enough: closeFlyout zeroes the size, and the choice menu
        // path never sets it.
        return flyoutKind != null && !flyoutKind.isBlank() && flyoutW > 0 && flyoutH > 0;
    }

    private void closeFlyout() {
        flyoutKind = "";
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        flyoutW = 0;
        flyoutH = 0;
    }

    /**
     * The hitbox library adds three equal action buttons above the list. For flyoutW 260, actionW
     * = max(48, 232 / 3) = 77, placing the buttons at offsets 6, 87 and 168 with 4-pixel gaps.
     */
    private void renderFlyout(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!flyoutOpen()) {
            return;
        }
        List<FlyoutOption> options = flyoutOptions();
        drawPanel(graphics, flyoutX, flyoutY, flyoutW, flyoutH);
        boolean hitboxLibrary = "hitbox_library".equals(flyoutKind);
        if (hitboxLibrary) {
            int actionY = flyoutY + 8;
            int actionW = Math.max(48, (flyoutW - 28) / 3);
            drawManualButton(graphics, flyoutX + 6, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.new"), inside(mouseX, mouseY, flyoutX + 6, actionY, actionW, 20));
            drawManualButton(graphics, flyoutX + 10 + actionW, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.duplicate"), inside(mouseX, mouseY, flyoutX + 10 + actionW, actionY, actionW, 20));
            drawManualButton(graphics, flyoutX + 14 + actionW * 2, actionY, actionW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete"), inside(mouseX, mouseY, flyoutX + 14 + actionW * 2, actionY, actionW, 20));
        }
        int listX = flyoutX + 6;
        int listY = flyoutListY();
        int listW = flyoutW - 12;
        int selected = -1;
        // The loop does not stop at a match, so the last selected option is highlighted when
        // several match.
        for (int index = 0; index < options.size(); index++) {
            if (flyoutValueSelected(options.get(index).value)) {
                selected = index;
            }
        }
        // List height fills the panel below flyoutListY with a 6-pixel bottom margin and never
        // drops below 1.
        completeList("flyout", options.stream().map(FlyoutOption::label).toList(), listX, listY, listW, Math.max(1, flyoutY + flyoutH - listY - 6))
                .draw(graphics, font, selected, mouseX, mouseY);
    }

    /**
     * Any kind containing "animation_clip" counts, so several animation kinds share the 220 to 360
     * width range.
     */
    private boolean animationFlyout(String kind) {
        return kind != null && kind.contains("animation_clip");
    }

    private boolean compactFlyout(String kind) {
        return "hitbox_shape_type".equals(kind) || "hitbox_library".equals(kind) || "flow_mode".equals(kind)
                || "pattern_event_select".equals(kind)
                || "pattern_event_type".equals(kind)
                || "pattern_node_context".equals(kind)
                || "pattern_maker_source_pattern".equals(kind)
                || "pattern_action_type".equals(kind)
                || "manager_step_pattern".equals(kind)
                || "combat_mod_action".equals(kind);
    }

    private void enableEditorScissor(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2) {
        // The render scale is applied before the scissor so the clip rectangle lines up with the
        // scaled drawing.
        safeScale(renderScale());
        graphics.enableScissor(x1, y1, x2, y2);
    }

    /**
     * Only elements overlapping the active section's inspector are clipped, to its rectangle minus
     * the right 16 pixels. A zero inspector width or no overlap returns null, meaning no clip.
     */
    private ClipRect clipForElement(int x, int y, int w, int h) {
        String section = SECTIONS[activeSection];
        if ("patterns".equals(section) && patternInspectorW > 0 && intersects(x, y, w, h, patternInspectorX, patternInspectorY, patternInspectorW, patternInspectorH)) {
            return new ClipRect(patternInspectorX, patternInspectorY, Math.max(1, patternInspectorW - 16), patternInspectorH);
        }
        if ("hitboxes".equals(section) && hitboxInspectorW > 0 && intersects(x, y, w, h, hitboxInspectorX, hitboxInspectorY, hitboxInspectorW, hitboxInspectorH)) {
            return new ClipRect(hitboxInspectorX, hitboxInspectorY, Math.max(1, hitboxInspectorW - 16), hitboxInspectorH);
        }
        return null;
    }

    private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Uses strict comparisons, so rectangles that only share an edge do not intersect.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }

    /**
     * A click outside closes the flyout and is still consumed, so it does not reach widgets
     * underneath.
     */
    private boolean handleFlyoutClick(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, flyoutX, flyoutY, flyoutW, flyoutH)) {
            closeFlyout();
            rebuildWidgets();
            return true;
        }
        if ("hitbox_library".equals(flyoutKind)) {
            int actionY = flyoutY + 8;
            int actionW = Math.max(48, (flyoutW - 28) / 3);
            // Button hit height is taken from the space above the list minus 16, not the drawn
            // height of 20.
            if (inside(mouseX, mouseY, flyoutX + 6, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                createHitboxDefinition();
                // After adding a hitbox, scroll is clamped so it cannot pass the hitbox count
                // minus the visible rows.
                flyoutScroll.value = clamp(flyoutScroll.value, 0, Math.max(0, profile.hitboxes.size() - flyoutVisibleRows(flyoutOptions())));
                rebuildWidgets();
                return true;
            }
            if (inside(mouseX, mouseY, flyoutX + 10 + actionW, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                duplicateSelectedHitboxDefinition();
                rebuildWidgets();
                return true;
            }
            if (inside(mouseX, mouseY, flyoutX + 14 + actionW * 2, actionY, actionW, flyoutListY() - flyoutY - 16)) {
                deleteSelectedHitboxDefinition();
                rebuildWidgets();
                return true;
            }
        }
        for (TextBinding field : textFields) {
            if (fieldMatchesTextPass(field, "flyout_") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                focusTextField(field, mouseX);
                return true;
            }
        }
        completeListClick(mouseX, mouseY, 0);
        return true;
    }

    /**
     * Uses the same chrome values as openFlyout. With flyoutH 140 and chrome 40, five rows fit,
     * and three options show three rows. The result is always at least 1.
     */
    private int flyoutVisibleRows(List<FlyoutOption> options) {
        int chrome = "mob_effect_select".equals(flyoutKind) ? 40 : "hitbox_library".equals(flyoutKind) ? 40 : 12;
        return Math.max(1, Math.min(Math.max(1, options.size()), Math.max(1, (flyoutH - chrome) / 20)));
    }

    /**
     * Text field placement and write-back: setter pushes edits out, value holds the current text,
     * and y can change after construction.
     */
    private final class TextBinding {
        final String id;
        final int x;
        final int width;
        final int maxLength;
        int y;
        final TextSetter setter;
        /**
         * Field initializers run before the constructor body, so owner records labelOwner as it is
         * when the binding is created.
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
     * The value is matched and applied as the selection id, and the label is what the list shows.
     */
    private record FlyoutOption(String value, String label) {
    }

    private record ClipRect(int x, int y, int w, int h) {
    }
}
