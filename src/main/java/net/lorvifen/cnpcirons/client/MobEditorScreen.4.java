/*
 * Builds the controls of a mob profile editor screen, writing each edit straight into the shared
 * profile document. The builders lay rows out top to bottom by advancing a local y, pairing each
 * widget with a RowText label placed to its left. Toggle handlers flip a flag and then call
 * rebuildWidgets, because every label and every conditional section is computed from the flags at
 * build time. The targeting and global-rules builders set labelOwner to "main" for their duration
 * and restore it in a finally block, so each RowText records which builder made it. Global rules
 * are fetched from the server once and saved back as a set of all three flags.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;

final class MobEditorScreen extends DrmScreen {
    /**
     * The document being edited; every field callback below assigns into it directly rather than
     * into a copy.
     */
    private final MobProfileDocument profile;
    /**
     * Label rows gathered while widgets are built; each row keeps the labelOwner that was current
     * when it was created.
     */
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Keyed by list name; the targeting code only uses "target" and checks containsKey first,
     * because that entry may not exist yet.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Read by RowText's field initializer, so it has to be set before a row is constructed.
     */
    private String labelOwner = "";
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private String targetEntitySearch = "";
    /**
     * Current state for the view-filter and sort buttons; each click swaps it for the value
     * returned by nextTargetEntityViewFilter or nextTargetEntitySortMode.
     */
    private String targetEntityViewFilter = "all";
    private String targetEntitySortMode = "id";
    /**
     * The target-entity list region, recorded in buildTargetingControls; that builder only
     * reserves vertical space for the list and adds no row widgets for it.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListW;
    private int targetEntityVisibleRows;
    /**
     * Guards the one-time global rules request made by buildGlobalRulesControls.
     */
    private boolean globalRulesRequested;

    /**
     * Receives the new text of a field; the lambdas passed in assign it to a profile field or a
     * screen field.
     */
    @FunctionalInterface
    private interface TextSetter {
        void set(String value);
    }

    /**
     * Shows a text field for the "player" and "url" modes. Any other mode shows the stored
     * textureId as read-only text, or the translated "none" label when it is blank, followed by a
     * find button that opens the "texture" asset picker. Switching mode only takes effect after
     * the rebuild, because the mode is checked when this method runs.
     */
    private void addTextureSourceControls(int x, int y, int fieldW) {
        addButton(x + 166, y, 94, textureModeLabel(profile.appearance.textureMode), b -> {
            profile.appearance.textureMode = nextTextureMode(profile.appearance.textureMode);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.texture_source"), -5326907));
        if ("player".equals(profile.appearance.textureMode)) {
            addTextField("texture_player", x + 270, y, Math.min(180, fieldW), profile.appearance.texturePlayer, value -> profile.appearance.texturePlayer = value);
        } else if ("url".equals(profile.appearance.textureMode)) {
            addTextField("texture_url", x + 270, y, Math.min(260, fieldW), profile.appearance.textureUrl, value -> profile.appearance.textureUrl = value);
        } else {
            int valueX = x + 270;
            int valueW = Math.min(260, fieldW);
            // The width argument limits the value text to the same clamped width as the text
            // fields, and the find button sits 8 pixels past it.
            rowTexts.add(new RowText(valueX, y + 6, profile.appearance.textureId.isBlank() ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : profile.appearance.textureId, -1512203, valueW));
            addButton(valueX + valueW + 8, y, 62, EditorControlStyle.findLabel(tr("editor.lorvifen_battleworks.mob_profile_editor.find")), b -> openAssetPicker("texture"));
        }
    }

    private void addAnimationClipRow(String fieldId, String pickerKind, int x, int y, int fieldW, String label, String value, TextSetter setter) {
        // Clamps the input to 120..210 pixels: fieldW 300 gives 246, which becomes 210; fieldW 150
        // gives 96, which becomes 120.
        int inputW = Math.max(120, Math.min(210, fieldW - 54));
        addTextField(fieldId, x + 166, y, inputW, value, setter);
        // The field starts at x+166, so x+174+inputW leaves an 8 pixel gap before the find button.
        addButton(x + 174 + inputW, y - 1, 46, EditorControlStyle.findLabel(tr("editor.lorvifen_battleworks.mob_profile_editor.find")), b -> openAssetPicker(pickerKind));
        rowTexts.add(new RowText(x, y + 5, label, -5326907));
    }

    private void buildTargetingControls(Layout l, int x, int y, int w) {
        // Rows created here are tagged "main". The previous owner is restored in finally, so an
        // exception cannot leave later rows tagged wrongly.
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        addSwitchButton(x + 166, y, 154, profile.targeting.scanWhenNoTarget ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.scan_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.scan_off"), profile.targeting.scanWhenNoTarget, b -> {
            profile.targeting.scanWhenNoTarget = !profile.targeting.scanWhenNoTarget;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.targeting"), -5326907));
        y += 30;
        // The range, line-of-sight, FOV, instant-angle and delay rows appear only while scanning
        // is on. Their bounds are passed to the field helpers: range 1..128, FOV 1..360, angle
        // 0..180, delay 0..600 ticks.
        if (profile.targeting.scanWhenNoTarget) {
            addNumberField("detect_range", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.detect_range"), profile.targeting.scanRange, 1, 128, this::setRange);
            y += 26;
            addSwitchButton(x + 166, y, 154, profile.targeting.lineOfSight ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.los_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.los_off"), profile.targeting.lineOfSight, b -> {
                profile.targeting.lineOfSight = !profile.targeting.lineOfSight;
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.line_of_sight"), -5326907));
            y += 26;
            addNumberField("target_fov", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.fov"), profile.targeting.awarenessFovDegrees, 1.0, 360.0, value -> profile.targeting.awarenessFovDegrees = value);
            y += 26;
            addNumberField("target_instant_angle", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.instant_angle"), profile.targeting.instantCombatAngleDegrees, 0.0, 180.0, value -> profile.targeting.instantCombatAngleDegrees = value);
            y += 26;
            addIntegerField("target_detect_delay", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.detect_delay"), profile.targeting.detectToCombatTicks, 0, 600, value -> profile.targeting.detectToCombatTicks = value);
            y += 32;
        }
        addSwitchButton(x + 166, y, 154, profile.targeting.targetEntityRulesEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_off"), profile.targeting.targetEntityRulesEnabled, b -> {
            profile.targeting.targetEntityRulesEnabled = !profile.targeting.targetEntityRulesEnabled;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.entity_ids"), -5326907));
        y += 30;
        if (profile.targeting.targetEntityRulesEnabled) {
            // Called before any list control is laid out, so that the entries exist before the
            // filters and the list are used.
            ensureTargetEntityEntries();
            int controlX = x + 166;
            // Clamps to 320..620 pixels: w 400 gives 234, which becomes 320.
            int listW = Math.min(620, Math.max(320, w - 166));
            // A new search text puts the scroll back at the top and resets the "target" list, so
            // an old offset cannot point past the end of the shorter filtered result.
            addTextField("target_entity_search", controlX, y, listW, targetEntitySearch, value -> {
                targetEntitySearch = value;
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
            });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.search"), -5326907));
            y += 24;
            // Splits the width into four buttons with three 6-pixel gaps: listW 320 gives 302/4 =
            // 75, and 4*75+18 = 318 fits inside 320. The width never falls below 68.
            int filterW = Math.max(68, (listW - 18) / 4);
            int filterY = y;
            // Each flyout opens 22 pixels below its button's top edge (20 plus a 2 pixel gap),
            // aligned to that button's x and width. filterY is copied into a separate variable
            // because y keeps changing and cannot be captured by the lambda.
            addButton(controlX, y, filterW, targetEntityTypeFilterLabel(), b -> openFlyout("target_type", controlX, filterY + 20 + 2, filterW));
            addButton(controlX + filterW + 6, y, filterW, targetEntityModFilterLabel(), b -> openFlyout("target_mod", controlX + filterW + 6, filterY + 20 + 2, filterW));
            addButton(controlX + (filterW + 6) * 2, y, filterW, targetEntityViewFilterLabel(), b -> {
                targetEntityViewFilter = nextTargetEntityViewFilter();
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
                rebuildWidgets();
            });
            addButton(controlX + (filterW + 6) * 3, y, filterW, targetEntitySortLabel(), b -> {
                targetEntitySortMode = nextTargetEntitySortMode();
                targetEntityScroll.value = 0;
                if (completeLists.containsKey("target")) completeLists.get("target").reset();
                rebuildWidgets();
            });
            y += 24;
            addButton(controlX, y, 98, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.select_visible"), b -> {
                selectVisibleTargetEntities();
                rebuildWidgets();
            });
            addButton(controlX + 106, y, 92, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.clear_selected"), b -> {
                clearTargetEntities();
                rebuildWidgets();
            });
            y += 34;
            targetEntityListX = controlX;
            targetEntityListY = y;
            targetEntityListW = listW;
            // Fits 20-pixel rows into the space left above the content bottom, with 128 pixels
            // kept for the rows below, and clamps the count to 4..8. For example, contentY 40,
            // contentH 400 and y 200 give (440-200-128)/20 = 5 rows, and y then advances by
            // 5*20+12 = 112. Negative space still gives 4 rows.
            targetEntityVisibleRows = Math.max(4, Math.min(8, (l.contentY + l.contentH - y - 128) / 20));
            y += targetEntityVisibleRows * 20 + 12;
        }
        addSwitchButton(x + 166, y, 154, profile.targeting.targetTagRulesEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags_off"), profile.targeting.targetTagRulesEnabled, b -> {
            profile.targeting.targetTagRulesEnabled = !profile.targeting.targetTagRulesEnabled;
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.tags"), -5326907));
        y += 30;
        if (profile.targeting.targetTagRulesEnabled) {
            int listW = Math.min(420, Math.max(180, w - 166));
            // The tag list is shown as one joined string, and every edit replaces the whole list
            // with the result of splitList.
            addTextField("target_include_tags", x + 166, y, listW, joinList(profile.targeting.targetIncludeTags), value -> profile.targeting.targetIncludeTags = splitList(value));
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.include_tags"), -5326907));
            y += 30;
            addTextField("target_exclude_tags", x + 166, y, listW, joinList(profile.targeting.targetExcludeTags), value -> profile.targeting.targetExcludeTags = splitList(value));
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.exclude_tags"), -5326907));
            y += 30;
            addSwitchButton(x + 166, y, 174, profile.targeting.targetTagsAttackSameFaction ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction_off"), profile.targeting.targetTagsAttackSameFaction, b -> {
                profile.targeting.targetTagsAttackSameFaction = !profile.targeting.targetTagsAttackSameFaction;
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.same_faction"), -5326907));
        }
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void buildGlobalRulesControls(int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        // Ask the server for the current rules once per screen instance.
        if (!globalRulesRequested) {
            globalRulesRequested = true;
            CnpcIronsNetwork.requestGlobalRules();
        }
        // These values are read once, for the labels and switch states; the handlers below read
        // the mirror again at click time instead of using these locals.
        boolean magicParryEnabled = MobEditorGlobalRules.isMagicParryEnabled();
        boolean lockOnEnabled = MobEditorGlobalRules.isLockOnEnabled();
        boolean hitboxDebugEnabled = MobEditorGlobalRules.isHitboxDebugEnabled();
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry"), -5326907));
        addSwitchButton(x + 166, y, 154, magicParryEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry_off"), magicParryEnabled, b -> {
            // Flips only the magic parry flag and sends it together with the other two flags as
            // currently read, because the mirror and the save call always take all three at once.
            boolean next = !MobEditorGlobalRules.isMagicParryEnabled();
            MobEditorGlobalRules.setClientMirror(next, MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled());
            CnpcIronsNetwork.saveGlobalRules(next, MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled());
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        // The description text is limited to the section width less 16 pixels, and never less than
        // 120.
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.magic_parry.desc"), -1512203, Math.max(120, w - 16)));
        y += 30;
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on"), -5326907));
        addSwitchButton(x + 166, y, 154, lockOnEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on_off"), lockOnEnabled, b -> {
            // Same pattern as the magic parry toggle, flipping only the lock-on flag.
            boolean next = !MobEditorGlobalRules.isLockOnEnabled();
            MobEditorGlobalRules.setClientMirror(MobEditorGlobalRules.isMagicParryEnabled(), next, MobEditorGlobalRules.isHitboxDebugEnabled());
            CnpcIronsNetwork.saveGlobalRules(MobEditorGlobalRules.isMagicParryEnabled(), next, MobEditorGlobalRules.isHitboxDebugEnabled());
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.lock_on.desc"), -1512203, Math.max(120, w - 16)));
        y += 30;
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug"), -5326907));
        addSwitchButton(x + 166, y, 154, hitboxDebugEnabled ? tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug_off"), hitboxDebugEnabled, b -> {
            // Same pattern, flipping only the hitbox debug flag.
            boolean next = !MobEditorGlobalRules.isHitboxDebugEnabled();
            MobEditorGlobalRules.setClientMirror(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), next);
            CnpcIronsNetwork.saveGlobalRules(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), next);
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.rules.saved"));
            rebuildWidgets();
        });
        y += 28;
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.rules.hitbox_debug.desc"), -1512203, Math.max(120, w - 16)));
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * A text label drawn at a position, with a color. Label rows and value or description rows use
     * two different color constants.
     */
    private final class RowText {
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Set by a field initializer from the enclosing screen's labelOwner at construction time.
         * Changing labelOwner later does not affect rows that already exist.
         */
        final String owner = labelOwner;

        RowText(int x, int y, String text, int color) {
            // Width 0 is used for plain labels; only value and description rows pass an explicit
            // width.
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            // Null text is stored as an empty string, so code reading the row never gets null.
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Screen regions passed into the builders. Targeting uses contentY+contentH as the bottom edge
     * when it sizes the entity list.
     */
    private record Layout(
            int left,
            int top,
            int width,
            int height,
            int mainX,
            int mainW,
            int contentY,
            int contentH
    ) {
    }
}
