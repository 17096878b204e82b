/*
 * Builds the pattern section of a mob profile editor: a pattern list on the left and a scrollable
 * inspector for the selected pattern on the right, with an optional spell rail narrowing both.
 * Every field and button writes straight into the shared `profile` document through its lambda.
 * Any change to structure or choice then calls `rebuildWidgets`, so the whole layout is computed
 * again from the edited state. Inspector rows use y values measured from the inspector's top. The
 * total height is saved at the end of each pass so the scroll offset can be clamped on the next
 * one. Action parameter rows are generated from a descriptor's parameter list, with the widget
 * picked by parameter kind.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.cnpcirons.MagicProviderRegistry;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    /**
     * The document being edited in place; `buildPatternsControls` replaces its null pattern
     * collections with empty ones before reading them.
     */
    private final MobProfileDocument profile;
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Scroll offset of the inspector column, always clamped to between 0 and
     * `patternInspectorContentH - patternInspectorH`.
     */
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    /**
     * "manager" sends `buildPatternsControls` to `buildPatternMakerControls`; only "editor" can
     * show the spell rail.
     */
    private String patternMode = "editor";
    /**
     * Category last chosen by one of the category or branch buttons; the buttons write it before
     * rebuilding.
     */
    private String patternActionCategory = "attack";
    /**
     * List and inspector geometry is saved on every build so code running outside the build can
     * use the current bounds.
     */
    private int patternListX;
    private int patternListY;
    private int patternListW;
    private int patternListVisibleRows;
    private int patternInspectorX;
    private int patternInspectorY;
    private int patternInspectorW;
    private int patternInspectorH;
    /**
     * Written at the end of a build, so the clamp near the start of the next build uses the
     * previous pass's height.
     */
    private int patternInspectorContentH;


    /**
     * `contentY` and `contentH` mark the usable vertical region; list rows and inspector height
     * are both fitted to its bottom edge.
     */
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {
    }

    /**
     * A queued text label. Only `y` and `width` can change after construction.
     */
    private final class RowText {
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Field initializers run as each instance is built, so this keeps the value `labelOwner`
         * had when the label was created.
         */
        final String owner = labelOwner;

        /**
         * Width 0 is passed when the caller gives no width.
         */
        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            // Null text is stored as an empty string, so later reads never see null.
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Lays out the add button, pattern list and inspector for the selected pattern, advancing `cy`
     * row by row and recording the final height for scrolling.
     */
    private void buildPatternsControls(Layout l, int x, int y, int w) {
        // The three collections are filled in first because every branch below reads them.
        if (profile.patterns == null) {
            profile.patterns = new ArrayList<>();
        }
        if (profile.patternFlow == null) {
            profile.patternFlow = new MobProfileDocument.PatternFlow();
        }
        if (profile.patternManager == null) {
            profile.patternManager = new MobProfileDocument.PatternManager();
        }
        if ("manager".equals(patternMode)) {
            buildPatternMakerControls(l, x, y, w);
            return;
        }

        // The rail needs both editor mode and a spell action on the selected pattern.
        boolean spellRailVisible = "editor".equals(patternMode) && selectedSpellAction(selectedPattern()) != null;
        // Width w=900 gives w/3=300, kept between 236 and 320, so 300; w=600 gives 200, raised to
        // 236.
        int spellRailW = spellRailVisible ? Math.min(320, Math.max(236, w / 3)) : 0;
        // With w=900 and the rail shown: 900−300−20=580, never below 320.
        int patternWorkW = Math.max(320, w - (spellRailVisible ? spellRailW + 20 : 0));
        // With a work width of 580: 580/5=116, raised to 174 and capped at 220. That gives
        // listW=174, inspectorX=x+192 and inspectorW=max(236, 580−174−18)=388.
        int listW = Math.min(220, Math.max(174, patternWorkW / 5));
        int inspectorX = x + listW + 18;
        int inspectorW = Math.max(236, patternWorkW - listW - 18);

        addButton(x, y, listW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.add"), b -> {
            addEmptyPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        rowTexts.add(new RowText(inspectorX + 8, y + 6,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.count", Integer.toString(profile.patterns.size())), 0xFFAEB7C5));
        // The list starts 28 pixels lower, below the add button row.
        y += 28;

        patternListX = x;
        patternListY = y;
        patternListW = listW;
        // Rows are 24 pixels high. A region bottom 400 pixels under y gives (400−16)/24=16, capped
        // to 12; a short region still gets 4.
        patternListVisibleRows = Math.max(4, Math.min(12, (l.contentY + l.contentH - y - 16) / 24));
        ArrayList<String> patternLabels = new ArrayList<>();
        for (int index = 0; index < profile.patterns.size(); index++) {
            patternLabels.add(patternListLabel(index, profile.patterns.get(index)));
        }
        completeList("pattern", patternLabels, x, y, listW, patternListVisibleRows * 24);

        patternInspectorX = inspectorX;
        patternInspectorY = y;
        patternInspectorW = inspectorW;
        // At least 140 pixels, even if this runs past the content region.
        patternInspectorH = Math.max(140, l.contentY + l.contentH - patternInspectorY - 14);
        patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
        // `cy` is relative to the inspector top, not the screen; the flyout handlers below convert
        // it with `patternInspectorScreenY`.
        int cy = 0;

        MobProfileDocument.MobPattern pattern = selectedPattern();
        // Without a selected pattern, only a placeholder is shown, and the content height is set
        // so the scroll clamps to 0.
        if (pattern == null) {
            addPatternRowText(inspectorX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.empty"), 0xFFAEB7C5);
            patternInspectorContentH = cy + 32;
            patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
            return;
        }
        // Runs before any of the `selected*Action` lookups below read the pattern's actions.
        normalizeExclusiveActions(pattern);

        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.selected"), 0xFF7FB8FF);
        cy += 24;

        addPatternButton(inspectorX, cy, 62, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duplicate"), b -> {
            duplicateSelectedPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        addPatternButton(inspectorX + 70, cy, 54, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"), b -> {
            deleteSelectedPattern();
            ensureActivePatternVisible();
            rebuildWidgets();
        });
        addPatternSwitchButton(inspectorX + 136, cy, 116,
                pattern.enabled
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.enabled")
                        : tr("editor.lorvifen_battleworks.mob_profile_editor.disabled"),
                pattern.enabled,
                b -> {
                    pattern.enabled = !pattern.enabled;
                    // Enabling a pattern also turns the profile on, but disabling one never turns
                    // the profile off.
                    profile.enabled = profile.enabled || pattern.enabled;
                    rebuildWidgets();
                });
        cy += 30;

        // With inspectorW=388: contentW=364, labelFieldGap=min(116, max(84, 121))=116 and
        // wideW=min(300, 364−116−8)=240.
        int contentW = Math.max(120, inspectorW - 16 - 8);
        int labelFieldGap = Math.min(116, Math.max(84, contentW / 3));
        int wideX = inspectorX + labelFieldGap;
        int wideW = Math.min(300, Math.max(96, contentW - labelFieldGap - 8));
        // With contentW=364: metricLabelW=max(66, 60)=66 and metricFieldW=min(96,
        // (364−132−38)/2=97)=96.
        int metricLabelW = Math.min(82, Math.max(66, contentW / 6));
        int metricFieldW = Math.max(62, Math.min(96, (contentW - metricLabelW * 2 - 38) / 2));
        int metricGap = 34;
        // Two label/field pairs need 66·2+96·2+34+12=370, and 364<370, so this case is compact.
        // The right pair then moves under the left one at the same x, and smallW=min(92,
        // 364−66−8)=92.
        boolean compactPattern = contentW < metricLabelW * 2 + metricFieldW * 2 + metricGap + 12;
        int leftLabelX = inspectorX;
        int leftFieldX = inspectorX + metricLabelW;
        int rightLabelX = compactPattern ? inspectorX : leftFieldX + metricFieldW + metricGap;
        int rightFieldX = rightLabelX + metricLabelW;
        int smallW = compactPattern ? Math.max(58, Math.min(92, contentW - metricLabelW - 8)) : metricFieldW;

        addPatternTextField("pattern_id", wideX, cy, wideW, pattern.id, value -> pattern.id = value);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.id"), 0xFFAEB7C5);
        cy += 30;
        addPatternTextField("pattern_name", wideX, cy, wideW, pattern.name, value -> pattern.name = value);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.name"), 0xFFAEB7C5);

        cy += 30;
        addPatternNumberFieldAt("pattern_range", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.range"),
                pattern.range,
                0.0,
                128.0,
                value -> pattern.range = value);
        // In the compact layout each right-column field gets its own row, so `cy` moves down
        // between the two halves of a pair.
        if (compactPattern) {
            cy += 26;
        }
        addPatternIntegerFieldAt("pattern_weight", rightLabelX, compactPattern ? leftFieldX : rightFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.weight"), pattern.weight, 0, 1000,
                value -> pattern.weight = value);

        cy += 26;
        addPatternIntegerFieldAt("pattern_duration", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duration"),
                pattern.durationTicks, 1, 1200, value -> pattern.durationTicks = value);
        if (compactPattern) {
            cy += 26;
        }
        addPatternIntegerFieldAt("pattern_cooldown", rightLabelX, compactPattern ? leftFieldX : rightFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.cooldown"), pattern.cooldownTicks, 0, 2400,
                value -> pattern.cooldownTicks = value);

        cy += 26;
        addPatternIntegerFieldAt("pattern_chance", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.chance"), pattern.chancePercent, 0, 100,
                value -> pattern.chancePercent = value);
        if (compactPattern) {
            cy += 26;
        }
        // The button sits one pixel higher than the fields so it lines up with the label at cy+5.
        addPatternButton(compactPattern ? leftFieldX : rightFieldX, cy - 1, Math.max(92, smallW + 28), movementPolicyLabel(pattern.movementPolicy), b -> {
            pattern.movementPolicy = nextMovementPolicy(pattern.movementPolicy);
            rebuildWidgets();
        });
        addPatternRowText(rightLabelX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.movement"), 0xFFAEB7C5);

        cy += 28;
        addPatternNumberFieldAt("pattern_move_speed", leftLabelX, leftFieldX, cy, smallW,
                tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.move_speed"),
                pattern.movementSpeed,
                0.0,
                32.0,
                value -> pattern.movementSpeed = value);
        // The event summary only fits in the wide two-column layout.
        if (!compactPattern) {
            addPatternRowText(rightLabelX, cy + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.event_summary"), 0xFFAEB7C5);
            addPatternRowText(rightFieldX, cy + 6, patternEventSummary(pattern), 0xFFE8ECF5);
        }

        cy += 34;
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_actions"), 0xFF7FB8FF);
        cy += 24;

        MobProfileDocument.MobAction basicAction = selectedBasicAttackAction(pattern);
        MobProfileDocument.MobAction hitboxAction = selectedHitboxAction(pattern);
        MobProfileDocument.MobAction spellAction = selectedSpellAction(pattern);
        // Whether the spell category exists at all, which also sets the button count to 4 or 3.
        boolean spellAvailable = MagicProviderRegistry.isAvailable("irons_spellbooks");
        String actionCategory = activePatternActionCategory(basicAction, hitboxAction, spellAction, spellAvailable);
        int actionAreaW = Math.max(120, contentW);
        int categoryCount = spellAvailable ? 4 : 3;
        // With contentW=364 and 4 categories: (364−18)/4=86, between 62 and 102.
        int actionW = Math.max(62, Math.min(102, (actionAreaW - (categoryCount - 1) * 6) / categoryCount));
        int actionX = inspectorX;
        // A leading "> " marks the active category or branch.
        addPatternButton(actionX, cy, actionW, ("attack".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_attack"), b -> {
            patternActionCategory = "attack";
            // Entering the attack category only installs a basic attack when neither a melee nor a
            // hitbox action exists, so an existing hitbox action is kept.
            if (selectedBasicAttackAction(pattern) == null && selectedHitboxAction(pattern) == null) {
                setExclusiveAction(pattern, "drm:basic_attack");
            }
            rebuildWidgets();
        });
        int categoryX = actionX + actionW + 6;
        if (spellAvailable) {
            addPatternButton(categoryX, cy, actionW, ("spell".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_spell"), b -> {
                patternActionCategory = "spell";
                // Unlike attack, choosing spell always calls `setExclusiveAction`.
                setExclusiveAction(pattern, "irons_spellbooks:cast_spell");
                rebuildWidgets();
            });
            categoryX += actionW + 6;
        }

        // Passive and movement only switch the shown category and leave the actions unchanged.
        addPatternButton(categoryX, cy, actionW, ("passive".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_passive"), b -> {
            patternActionCategory = "passive";
            rebuildWidgets();
        });
        categoryX += actionW + 6;
        addPatternButton(categoryX, cy, actionW, ("movement".equals(actionCategory) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_movement"), b -> {
            patternActionCategory = "movement";
            rebuildWidgets();
        });

        if ("attack".equals(actionCategory)) {
            cy += 30;
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.attack_branch"), 0xFF7FB8FF);
            cy += 22;
            int branchCount = 3;
            // With contentW=364: (364−12)/3=117, between 72 and 128.
            int branchW = Math.max(72, Math.min(128, (actionAreaW - (branchCount - 1) * 6) / branchCount));
            int branchX = actionX;
            addPatternButton(branchX, cy, branchW, (basicAction != null ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_melee"), b -> {
                patternActionCategory = "attack";
                setExclusiveAction(pattern, "drm:basic_attack");
                rebuildWidgets();
            });
            branchX += branchW + 6;
            // Area and hitbox-animation share one hitbox action and are told apart only by whether
            // `hitboxAttackSubtype` is "area".
            addPatternButton(branchX, cy, branchW, (hitboxAction != null && "area".equals(hitboxAttackSubtype(hitboxAction)) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_area"), b -> {
                patternActionCategory = "attack";
                ensureAreaAttackAction(pattern);
                rebuildWidgets();
            });
            branchX += branchW + 6;
            addPatternButton(branchX, cy, branchW, (hitboxAction != null && !"area".equals(hitboxAttackSubtype(hitboxAction)) ? "> " : "") + tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.action_hitbox_anim"), b -> {
                patternActionCategory = "attack";
                ensureHitboxAnimationAction(pattern);
                rebuildWidgets();
            });

            // The sub-control helpers do not return a y, so fixed heights (104 and 148) are
            // reserved after them. Both blocks appear if both actions are present.
            if (basicAction != null) {
                cy += 34;
                addPatternBasicAttackControls(inspectorX, cy, basicAction, pattern);
                cy += 104;
            }
            if (hitboxAction != null) {
                cy += 34;
                addPatternHitboxControls(inspectorX, cy, hitboxAction, pattern);
                cy += 148;
            }
        } else if ("spell".equals(actionCategory) && spellAction != null) {
            cy += 30;
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_spell"), 0xFF7FB8FF);
            cy += 24;
            addPatternSpellControls(inspectorX, cy, inspectorW, spellAction);
            // Fixed 176-pixel space reserved for the spell controls.
            cy += 176;
        }

        cy += 12;
        MobProfileDocument.MobAction humanoidAnimation = selectedHumanoidAnimationAction(pattern);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_humanoid_animation"), 0xFF7FB8FF);
        addPatternButton(inspectorX + 164, cy, 132,
                tr(humanoidAnimation == null ? "editor.lorvifen_battleworks.mob_profile_editor.pattern.humanoid_animation_off" : "editor.lorvifen_battleworks.mob_profile_editor.pattern.humanoid_animation_on"),
                b -> {
                    // This re-reads the pattern at click time instead of using
                    // `humanoidAnimation`, which was captured at build time.
                    if (selectedHumanoidAnimationAction(pattern) == null) {
                        ensureHumanoidAnimationAction(pattern);
                    } else {
                        removeActionType(pattern, "bettercombat:play_animation");
                    }
                    rebuildWidgets();
                });
        cy += 28;
        if (humanoidAnimation != null) {
            int humanoidAnimationY = cy;
            addPatternButton(inspectorX + 116, cy, 180,
                    actionString(humanoidAnimation, "animation", "bettercombat:one_handed_slash_horizontal_right"),
                    b -> openFlyout("humanoid_animation_clip", inspectorX + 116, patternInspectorScreenY(humanoidAnimationY) + 20 + 2, 180));
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"), 0xFFAEB7C5);
            cy += 26;
            // The stored value is read as a double and truncated to int, with 16 ticks when it is
            // missing.
            addPatternIntegerField("humanoid_animation_duration", inspectorX, cy,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.animation_duration"),
                    (int) actionDouble(humanoidAnimation, "durationTicks", 16),
                    1,
                    1200,
                    value -> humanoidAnimation.put("durationTicks", value));
            cy += 26;
            addPatternNumberField("humanoid_animation_speed", inspectorX, cy,
                    tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.animation_speed"),
                    actionDouble(humanoidAnimation, "speedMultiplier", 1.0),
                    0.05,
                    8.0,
                    value -> humanoidAnimation.put("speedMultiplier", value));
            cy += 30;
        }

        cy += 8;
        MobProfileDocument.MobAction combatModAction = selectedCombatModAction(pattern);
        addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.section_combat_mod"), 0xFF7FB8FF);
        addPatternButton(inspectorX + 164, cy, 132,
                tr(combatModAction == null ? "editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_off" : "editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_on"),
                b -> {
                    if (selectedCombatModAction(pattern) == null) {
                        ensureCombatModAction(pattern);
                    } else {
                        removeCombatModActions(pattern);
                    }
                    rebuildWidgets();
                });
        cy += 28;

        if (combatModAction != null) {
            int combatModY = cy;
            MobActionDescriptor combatDescriptor = MobActionRegistry.descriptor(combatModAction.type);
            // Without a descriptor the raw action type is shown as the label.
            String combatLabel = combatDescriptor == null ? combatModAction.type : tr(combatDescriptor.labelKey());
            addPatternButton(inspectorX + 116, cy, 220, combatLabel,
                    b -> openFlyout("combat_mod_action", inspectorX + 116, patternInspectorScreenY(combatModY) + 20 + 2, 220));
            addPatternRowText(inspectorX, cy + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.combat_mod_ability"), 0xFFAEB7C5);
            cy += 26;
            // When the descriptor's required mod is unavailable, a warning row is added, but the
            // parameter controls still follow.
            if (combatDescriptor != null && !combatDescriptor.isAvailable()) {
                addPatternRowText(inspectorX, cy + 5,
                        tr("editor.lorvifen_battleworks.mob_profile_editor.action.required_mod", combatDescriptor.requiredModId()),
                        0xFFFFC76F);
                cy += 24;
            }
            // The parameter rows are variable in number, so `cy` continues from the y this call
            // returns.
            cy = addPatternActionParameterControls(combatModAction, combatDescriptor, inspectorX, cy, contentW, "combat_mod");
            cy += 4;
        }

        // 16 pixels of bottom padding; this height drives this clamp and the one at the start of
        // the next build.
        patternInspectorContentH = cy + 16;
        patternInspectorScroll.value = clamp(patternInspectorScroll.value, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
    }

    /**
     * Adds one 26-pixel row per descriptor parameter and returns the y below the last row. It
     * returns `y` unchanged when action or descriptor is null. Defaults are applied to the action
     * first, so every key has a value before the fields read it.
     */
    private int addPatternActionParameterControls(MobProfileDocument.MobAction action, MobActionDescriptor descriptor, int x, int y, int width, String prefix) {
        if (action == null || descriptor == null) {
            return y;
        }
        descriptor.applyDefaults(action);
        int fieldX = x + 116;
        // Width 364 gives 364−116=248, capped to 220; the field width never drops below 90.
        int fieldW = Math.max(90, Math.min(220, width - 116));
        for (MobActionDescriptor.Parameter parameter : descriptor.parameters()) {
            if (parameter == null) {
                continue;
            }
            String label = tr(parameter.labelKey());
            // Characters other than letters, digits and underscore become underscores, so key
            // "a.b" under prefix "combat_mod" becomes "combat_mod_a_b".
            String fieldId = prefix + "_" + parameter.key().replaceAll("[^A-Za-z0-9_]", "_");
            // INTEGER and DECIMAL rows cast `defaultValue` to Number, so those parameters need a
            // numeric default. Integer bounds and values are rounded from doubles, so 2.5 becomes
            // 3.
            if (parameter.kind() == MobActionDescriptor.ParameterKind.INTEGER) {
                addPatternIntegerFieldAt(fieldId, x, fieldX, y, fieldW, label,
                        (int) Math.round(actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue())),
                        (int) Math.round(parameter.min()),
                        (int) Math.round(parameter.max()),
                        value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.DECIMAL) {
                addPatternNumberFieldAt(fieldId, x, fieldX, y, fieldW, label,
                        actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue()),
                        parameter.min(),
                        parameter.max(),
                        value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.BOOLEAN) {
                // The default counts as true only when `defaultValue` is the Boolean true;
                // anything else gives false.
                boolean current = actionBoolean(action, parameter.key(), parameter.defaultValue() instanceof Boolean bool && bool);
                addPatternRowText(x, y + 5, label, 0xFFAEB7C5);
                addPatternSwitchButton(fieldX, y, fieldW,
                        tr(current ? "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_on" : "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_off"),
                        current,
                        b -> {
                            // Writes the negation of the value captured when the row was built;
                            // the rebuild then shows the new state.
                            action.put(parameter.key(), !current);
                            rebuildWidgets();
                        });
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.OPTION) {
                String current = actionString(action, parameter.key(), String.valueOf(parameter.defaultValue()));
                addPatternRowText(x, y + 5, label, 0xFFAEB7C5);
                addPatternButton(fieldX, y, fieldW, current, b -> {
                    // Options [a, b, c] with current c: index 2, so (2+1+3)%3=0, which gives a.
                    List<String> options = parameter.options();
                    if (!options.isEmpty()) {
                        // Cycle to the next option; an unknown current value starts at the first one
                        int index = options.indexOf(current);
                        action.put(parameter.key(), options.get((index + 1 + options.size()) % options.size()));
                        rebuildWidgets();
                    }
                });
            } else {
                // Any other parameter kind falls back to a free-text field that stores the raw
                // string.
                addPatternRowText(x, y + 5, label, 0xFFAEB7C5);
                addPatternTextField(fieldId, fieldX, y, fieldW, actionString(action, parameter.key(), String.valueOf(parameter.defaultValue())), value -> action.put(parameter.key(), value));
            }
            y += 26;
        }
        return y;
    }


}
