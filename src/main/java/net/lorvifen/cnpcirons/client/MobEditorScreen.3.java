/*
 * Builds the controls and text rows of a mob profile editor screen. Each build method lays out
 * widgets top to bottom by advancing a local y, and their callbacks write straight into the shared
 * MobProfileDocument. Static labels are collected in rowTexts, each tagged with whatever
 * labelOwner is set at the moment it is created. Edits that change which controls exist, or what a
 * label says, call rebuildWidgets after changing the state. The after-action editor shows one step
 * at a time, chosen by activeAfterStep, which is clamped against the step list on every build.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    /**
     * Screen geometry passed into the build methods; mainX/mainW and contentY/contentH mark the
     * main column and the scrollable content band inside the outer left/top/width/height frame.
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
    ) {}

    private record ModelPreviewBox(int x, int y, int w, int h) {}

    /**
     * Static text placed by the build methods. Being an inner class, owner reads the screen's
     * labelOwner at construction time, so a row keeps the owner that was active when it was added,
     * not when it is drawn.
     */
    private final class RowText {
        final int x;
        final int color;
        final String owner = labelOwner;
        int y;
        int width;
        final String text;

        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        /**
         * A null text becomes "", so the text field always holds a string. The four-argument
         * constructor passes width 0.
         */
        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    private final MobProfileDocument profile;
    /**
     * Filled by the build methods as they lay out rows. Each entry carries its own coordinates and
     * owner tag.
     */
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Keyed by list name: the callbacks here look up "spell" and "flyout" and reset that list when
     * its search text changes.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Tag copied into each new RowText. The build methods set it to "main" for their section and
     * restore the previous value in a finally block.
     */
    private String labelOwner = "";
    private final Scrollbar spellScroll = new Scrollbar();
    private final Scrollbar flyoutScroll = new Scrollbar();
    private String spellSearch = "";
    private String mobEffectSearch = "";
    private String flyoutKind = "";
    /**
     * Index into profile.afterActions.steps of the step being edited. It may be left out of range
     * by other edits, so buildAfterActionsControls clamps it before any use.
     */
    private int activeAfterStep;
    private int flyoutX;
    private int flyoutY;
    private int flyoutW;

    /**
     * Only the "mob_effect_select" flyout gets a search field, inset 8 pixels on each side of the
     * flyout box. Typing resets the flyout scroll to the top and resets the "flyout" list, so an
     * old scroll offset is not applied to the newly filtered results.
     */
    private void buildFlyoutControls() {
        if ("mob_effect_select".equals(flyoutKind)) {
            addTextField("flyout_mob_effect_search", flyoutX + 8, flyoutY + 8, flyoutW - 16, mobEffectSearch, value -> {
                mobEffectSearch = value == null ? "" : value;
                flyoutScroll.value = 0;
                if (completeLists.containsKey("flyout")) {
                    completeLists.get("flyout").reset();
                }
            });
        }
    }

    /**
     * Places the search box about 28 pixels above the spell list but never higher than contentY +
     * 58, with width at least 100. The callback stores the text, null as "", scrolls back to 0,
     * resets the "spell" list and then calls updateFiltered so the list follows the new filter.
     */
    private void buildSpellListControls(Layout layout) {
        int x = magicListX(layout);
        int y = Math.max(layout.contentY + 58, magicListY(layout) - 28);
        int w = Math.max(100, magicListW(layout) - 12);
        addTextField("spell_search", x, y, w, spellSearch, value -> {
            spellSearch = value == null ? "" : value;
            spellScroll.value = 0;
            if (completeLists.containsKey("spell")) {
                completeLists.get("spell").reset();
            }
            updateFiltered();
        });
    }

    /**
     * The profile id and display name are shown as text rows with value widths capped at 360 and
     * 420 pixels. The summary rows start 60 pixels lower, and the after-actions block starts 86
     * pixels below the summary.
     */
    private void buildOverviewControls(int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        // The finally block puts back the caller's labelOwner even if a build step throws. Without
        // it, later rows would stay tagged "main".
        try {
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.profile_id"), 0xFFAEB7C5));
            rowTexts.add(new RowText(x + 170, y + 6, profile.profileId, 0xFFE8ECF5, Math.min(360, w - 180)));
            y += 24;
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.field.display_name"), 0xFFAEB7C5));
            rowTexts.add(new RowText(x + 170, y + 6, profile.displayName, 0xFFE8ECF5, Math.min(420, w - 180)));
            y += 36;
            addSummaryRows(x, y, Math.min(560, w));
            buildAfterActionsControls(x, y + 86, w);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Builds the editor for the after-action steps. The enable switch is always shown; when it is
     * on, the step navigation and the fields of the selected step follow. Every field closure
     * captures the step object itself, so its edits land in that step even if the list is
     * reordered later.
     */
    private void buildAfterActionsControls(int x, int y, int w) {
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.title"), 0xFF7FB8FF));
        addSwitchButton(x + 166, y, 154,
            tr(profile.afterActions.enabled
                ? "editor.lorvifen_battleworks.mob_profile_editor.after.enabled"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.disabled"),
            profile.afterActions.enabled,
            button -> {
                profile.afterActions.enabled = !profile.afterActions.enabled;
                rebuildWidgets();
            });
        y += 30;
        if (!profile.afterActions.enabled) {
            return;
        }
        // A null step list is replaced with an empty one before any index math or button closure
        // uses it.
        if (profile.afterActions.steps == null) {
            profile.afterActions.steps = new ArrayList<>();
        }
        // Keeps the selection valid after deletes or an external change. With 3 steps and
        // activeAfterStep 5 it becomes 2; with no steps the upper bound is max(0, -1) = 0.
        activeAfterStep = clamp(activeAfterStep, 0, Math.max(0, profile.afterActions.steps.size() - 1));
        int actionX = x + 166;
        addButton(actionX, y, 28, "<", button -> {
            activeAfterStep = Math.max(0, activeAfterStep - 1);
            rebuildWidgets();
        });
        addButton(actionX + 34, y, 28, ">", button -> {
            activeAfterStep = Math.min(Math.max(0, profile.afterActions.steps.size() - 1), activeAfterStep + 1);
            rebuildWidgets();
        });
        addButton(actionX + 68, y, 52, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.new"), button -> {
            // A new step starts as kind "action" with a unique id such as "after_step_2". Registry
            // defaults are applied when a descriptor exists for its action type. The new step,
            // being last, becomes the selected one.
            MobProfileDocument.AfterActionStep newStep = MobProfileDocument.AfterActionStep.of("action");
            newStep.id = uniqueAfterStepId("after_step");
            MobActionDescriptor descriptor = MobActionRegistry.descriptor(newStep.action.type);
            if (descriptor != null) {
                descriptor.applyDefaults(newStep.action);
            }
            profile.afterActions.steps.add(newStep);
            activeAfterStep = profile.afterActions.steps.size() - 1;
            rebuildWidgets();
        });
        // Removes the selected step and clamps the index again. With steps [a, b, c] and index 2,
        // c is removed and the index becomes clamp(2, 0, 1) = 1. With an empty list only the
        // rebuild happens.
        addButton(actionX + 126, y, 52, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.delete"), button -> {
            if (!profile.afterActions.steps.isEmpty()) {
                profile.afterActions.steps.remove(activeAfterStep);
                activeAfterStep = clamp(activeAfterStep, 0, Math.max(0, profile.afterActions.steps.size() - 1));
            }
            rebuildWidgets();
        });
        addButton(actionX + 184, y, 28, "^", button -> moveAfterStep(-1));
        addButton(actionX + 218, y, 28, "v", button -> moveAfterStep(1));
        // The counter shows a one-based position, so index 0 of 4 reads as 1 and 4, and an empty
        // list reads as 0 and 0.
        rowTexts.add(new RowText(x, y + 6,
            tr("editor.lorvifen_battleworks.mob_profile_editor.after.steps",
                Integer.toString(profile.afterActions.steps.isEmpty() ? 0 : activeAfterStep + 1),
                Integer.toString(profile.afterActions.steps.size())),
            0xFFAEB7C5));
        y += 28;
        if (profile.afterActions.steps.isEmpty()) {
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.empty"), 0xFFAEB7C5));
            return;
        }
        MobProfileDocument.AfterActionStep step = profile.afterActions.steps.get(activeAfterStep);
        addTextField("after_step_id", x + 166, y, Math.min(220, Math.max(120, w - 180)), step.id, value -> step.id = value);
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.step_id"), 0xFFAEB7C5));
        y += 26;
        addSwitchButton(x + 166, y, 104,
            tr(step.enabled ? "editor.lorvifen_battleworks.mob_profile_editor.after.step_enabled"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.step_disabled"),
            step.enabled,
            button -> {
                step.enabled = !step.enabled;
                rebuildWidgets();
            });
        addButton(x + 276, y, 142, afterStepKindLabel(step.kind), button -> {
            step.kind = nextAfterStepKind(step.kind);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.step_kind"), 0xFFAEB7C5));
        y += 26;
        // The delay is entered as an integer with the range 0 to 36000 passed to the field.
        addIntegerField("after_step_delay", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.delay"),
            step.delayTicks, 0, 36000, value -> step.delayTicks = value);
        y += 26;
        addButton(x + 166, y, 160, afterConditionLabel(step.condition), button -> {
            step.condition = nextAfterCondition(step.condition);
            rebuildWidgets();
        });
        addSwitchButton(x + 332, y, 86,
            tr(step.invertCondition ? "editor.lorvifen_battleworks.mob_profile_editor.after.condition_inverted"
                : "editor.lorvifen_battleworks.mob_profile_editor.after.condition_normal"),
            step.invertCondition,
            button -> {
                step.invertCondition = !step.invertCondition;
                rebuildWidgets();
            });
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition"), 0xFFAEB7C5));
        y += 26;
        // Only the numeric conditions get a 0–100 value field, and only the tag and mod conditions
        // get a text field. The others, such as "always", add no extra row.
        if ("killer_health_below".equals(step.condition) || "random_chance".equals(step.condition)) {
            addNumberField("after_step_condition_value", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_value"),
                step.conditionValue, 0.0D, 100.0D, value -> step.conditionValue = value);
            y += 26;
        } else if ("killer_has_tag".equals(step.condition) || "npc_has_tag".equals(step.condition) || "mod_loaded".equals(step.condition)) {
            addTextField("after_step_condition_text", x + 166, y, Math.min(252, Math.max(120, w - 180)), step.conditionText, value -> step.conditionText = value);
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_text"), 0xFFAEB7C5));
            y += 26;
        }
        addTextField("after_step_success", x + 166, y, 120, step.nextOnSuccess, value -> step.nextOnSuccess = value);
        addTextField("after_step_failure", x + 298, y, 120, step.nextOnFailure, value -> step.nextOnFailure = value);
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.branches"), 0xFFAEB7C5));
        y += 26;
        // Any kind other than experience, item or event falls through to the action editor, the
        // same default that afterStepKindLabel and nextAfterStepKind use.
        if ("experience".equals(step.kind)) {
            addIntegerField("after_step_experience", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.after.experience"),
                step.experience, 0, 1000000, value -> step.experience = value);
        } else if ("item".equals(step.kind)) {
            addTextField("after_step_item", x + 166, y, 180, step.reward.itemId, value -> step.reward.itemId = value);
            addTextField("after_step_count", x + 352, y, 66, Integer.toString(step.reward.count),
                value -> {
                    // Text that parseInteger rejects leaves the count unchanged. A parsed value is
                    // clamped to 1–4096, so "0" stores 1 and "9999" stores 4096.
                    Integer parsed = parseInteger(value);
                    if (parsed != null) {
                        step.reward.count = clamp(parsed.intValue(), 1, 4096);
                    }
                });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.item"), 0xFFAEB7C5));
            y += 26;
            addButton(x + 166, y, 120, tr("killer".equals(step.reward.recipient)
                    ? "editor.lorvifen_battleworks.mob_profile_editor.after.to_killer"
                    : "editor.lorvifen_battleworks.mob_profile_editor.after.to_drop"),
                button -> {
                    // Any recipient other than "killer" is shown and treated as drop, so the first
                    // press on an unset recipient sets "killer".
                    step.reward.recipient = "killer".equals(step.reward.recipient) ? "drop" : "killer";
                    rebuildWidgets();
                });
        } else if ("event".equals(step.kind)) {
            addTextField("after_step_event", x + 166, y, Math.min(252, Math.max(120, w - 180)), step.eventId, value -> step.eventId = value);
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.events"), 0xFFAEB7C5));
        } else {
            addTextField("after_step_action_type", x + 166, y, 196, step.action.type, value -> step.action.type = value);
            addButton(x + 368, y, 50, ">", button -> {
                cycleAfterActionType(step);
                rebuildWidgets();
            });
            rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.after.actions"), 0xFFAEB7C5));
            y += 26;
            // The parameter rows come last and return the y below them.
            y = addAfterActionParameterControls(step.action, MobActionRegistry.descriptor(step.action.type), x, y, w);
        }
    }

    /**
     * Adds one row per descriptor parameter, typed by its kind, and returns the y below the last
     * row. When the action or descriptor is null, nothing is added and y is returned unchanged.
     * Defaults are applied to the action before the current values are read, so each field starts
     * from a filled-in value.
     */
    private int addAfterActionParameterControls(MobProfileDocument.MobAction action, MobActionDescriptor descriptor, int x, int y, int width) {
        if (action == null || descriptor == null) {
            return y;
        }
        descriptor.applyDefaults(action);
        // A descriptor whose required mod is not loaded still gets its parameter rows, under a
        // warning line that names the required mod.
        if (!descriptor.isAvailable()) {
            rowTexts.add(new RowText(x, y + 5,
                tr("editor.lorvifen_battleworks.mob_profile_editor.action.required_mod", descriptor.requiredModId()),
                0xFFFFC76F));
            y += 24;
        }
        int fieldX = x + 166;
        // With width 300 the field is min(252, max(120, 120)) = 120 wide; with width 500 it is
        // capped at 252.
        int fieldW = Math.min(252, Math.max(120, width - 180));
        for (MobActionDescriptor.Parameter parameter : descriptor.parameters()) {
            // Builds a widget id from the key, with every character outside letters, digits and
            // underscore turned into "_": key "fire.rate" gives "after_param_fire_rate".
            String id = "after_param_" + parameter.key().replaceAll("[^A-Za-z0-9_]", "_");
            String label = tr(parameter.labelKey());
            if (parameter.kind() == MobActionDescriptor.ParameterKind.INTEGER) {
                // The stored value is read as a double and rounded, so 2.6 shows as 3. The bounds
                // are rounded the same way.
                addIntegerField(id, x, y, label,
                    (int) Math.round(actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue())),
                    (int) Math.round(parameter.min()), (int) Math.round(parameter.max()), value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.DECIMAL) {
                addNumberField(id, x, y, label,
                    actionDouble(action, parameter.key(), ((Number) parameter.defaultValue()).doubleValue()),
                    parameter.min(), parameter.max(), value -> action.put(parameter.key(), value));
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.BOOLEAN) {
                // A default that is not a Boolean counts as false. The toggle writes !current, the
                // value captured when the row was built, then rebuilds so the label matches.
                boolean current = actionBoolean(action, parameter.key(), parameter.defaultValue() instanceof Boolean bool && bool);
                rowTexts.add(new RowText(x, y + 5, label, 0xFFAEB7C5));
                addSwitchButton(fieldX, y, fieldW,
                    tr(current ? "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_on"
                        : "editor.lorvifen_battleworks.mob_profile_editor.action.boolean_off"),
                    current,
                    button -> {
                        action.put(parameter.key(), !current);
                        rebuildWidgets();
                    });
            } else if (parameter.kind() == MobActionDescriptor.ParameterKind.OPTION) {
                // Pressing the button moves to the next option, wrapping around. A current value
                // not in the list has index -1, so it moves to the first option. With no options
                // the press does nothing.
                String current = actionString(action, parameter.key(), String.valueOf(parameter.defaultValue()));
                rowTexts.add(new RowText(x, y + 5, label, 0xFFAEB7C5));
                addButton(fieldX, y, fieldW, current, button -> {
                    List<String> options = parameter.options();
                    if (!options.isEmpty()) {
                        int index = options.indexOf(current);
                        action.put(parameter.key(), options.get((index + 1 + options.size()) % options.size()));
                        rebuildWidgets();
                    }
                });
            } else {
                rowTexts.add(new RowText(x, y + 5, label, 0xFFAEB7C5));
                addTextField(id, fieldX, y, fieldW,
                    actionString(action, parameter.key(), String.valueOf(parameter.defaultValue())),
                    value -> action.put(parameter.key(), value));
            }
            y += 26;
        }
        return y;
    }

    /**
     * Returns the trimmed request if unused, else appends _2, _3 and so on. With ids {after_step,
     * after_step_2} present, "after_step" gives "after_step_3". A null or blank request uses
     * "after_step", and steps or ids that are null are skipped.
     */
    private String uniqueAfterStepId(String requested) {
        String base = requested == null || requested.isBlank() ? "after_step" : requested.trim();
        String candidate = base;
        int suffix = 2;
        Set<String> ids = new LinkedHashSet<>();
        if (profile.afterActions != null && profile.afterActions.steps != null) {
            for (MobProfileDocument.AfterActionStep step : profile.afterActions.steps) {
                if (step != null && step.id != null) {
                    ids.add(step.id);
                }
            }
        }
        while (ids.contains(candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    /**
     * Moves the selected step by delta and keeps it selected. With [a, b, c], index 0 and delta
     * +1, a is removed and inserted at 1, giving [b, a, c] and index 1. At either end the target
     * clamps to the current index, so only a rebuild happens.
     */
    private void moveAfterStep(int delta) {
        if (profile.afterActions == null || profile.afterActions.steps == null || profile.afterActions.steps.isEmpty()) {
            return;
        }
        int target = clamp(activeAfterStep + delta, 0, profile.afterActions.steps.size() - 1);
        if (target != activeAfterStep) {
            MobProfileDocument.AfterActionStep step = profile.afterActions.steps.remove(activeAfterStep);
            profile.afterActions.steps.add(target, step);
            activeAfterStep = target;
        }
        rebuildWidgets();
    }

    /**
     * Moves the step to the next registered action type, wrapping from the last type to the first.
     * A type not in the registry leaves current at -1, which picks index 0. The old parameters are
     * cleared before the new defaults are applied, so no keys from the previous type remain.
     */
    private void cycleAfterActionType(MobProfileDocument.AfterActionStep step) {
        if (step == null || step.action == null) {
            return;
        }
        List<MobActionDescriptor> descriptors = MobActionRegistry.descriptors();
        if (descriptors.isEmpty()) {
            return;
        }
        int current = -1;
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).actionType().equals(step.action.type)) {
                current = i;
                break;
            }
        }
        MobActionDescriptor next = descriptors.get((current + 1 + descriptors.size()) % descriptors.size());
        step.action.type = next.actionType();
        step.action.params.clear();
        next.applyDefaults(step.action);
    }

    /**
     * Unknown or null kinds use the "action" label, matching the fallback used when the step is
     * built.
     */
    private String afterStepKindLabel(String kind) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.after.kind_"
            + ("experience".equals(kind) || "item".equals(kind) || "event".equals(kind) ? kind : "action"));
    }

    /**
     * Cycles action → event → item → experience → action. Any other value, null included, restarts
     * at "action".
     */
    private String nextAfterStepKind(String kind) {
        if ("action".equals(kind)) {
            return "event";
        }
        if ("event".equals(kind)) {
            return "item";
        }
        if ("item".equals(kind)) {
            return "experience";
        }
        return "action";
    }

    private String afterConditionLabel(String condition) {
        // Only null maps to "always". Any other string is put into the key as it is.
        String clean = condition == null ? "always" : condition;
        return tr("editor.lorvifen_battleworks.mob_profile_editor.after.condition_" + clean);
    }

    /**
     * Cycles through the eight conditions in list order. A null or unknown condition has index -1
     * and so gives "always", and "mod_loaded" (index 7) wraps to (7 + 1 + 8) % 8 = 0, "always".
     */
    private String nextAfterCondition(String condition) {
        List<String> options = List.of("always", "killer_present", "killer_player", "killer_health_below",
            "killer_has_tag", "npc_has_tag", "random_chance", "mod_loaded");
        int index = options.indexOf(condition);
        return options.get((index + 1 + options.size()) % options.size());
    }

    /**
     * The four stat rows take 26 pixels each, so the hit-reaction block starts at y + 122. The
     * model section is placed 12 pixels below wherever the hit-reaction block ends, since that
     * height depends on its mode.
     */
    private void buildSetupControls(Layout layout, int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
            buildBaseControls(x, y);
            int nextY = buildHitReactionControls(x, y + 122);
            buildModelControls(layout, x, nextY + 12, w);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void buildBaseControls(int x, int y) {
        // Each stat field gets its own range: health 1–4096, walk speed 0–32, armor 0–2048 and AI
        // tick 1–200.
        addNumberField("stat_health", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.health"), profile.base.health, 1.0D, 4096.0D,
            value -> profile.base.health = value);
        y += 26;
        addNumberField("stat_walk_speed", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.default_speed"),
            profile.base.walkSpeed, 0.0D, 32.0D, value -> profile.base.walkSpeed = value);
        y += 26;
        addNumberField("stat_armor", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.armor"), profile.base.armor, 0.0D, 2048.0D,
            value -> profile.base.armor = value);
        y += 26;
        addIntegerField("stat_ai_tick", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.stat.ai_tick"), profile.base.aiTick, 1, 200,
            value -> profile.base.aiTick = value);
    }

    /**
     * Returns the y just below its last row so the caller can stack the next section. Only the
     * "stagger" mode adds the four extra rows for ticks, cooldown, minimum damage and interrupt.
     * Any other mode ends after the mode button, 52 pixels below the title.
     */
    private int buildHitReactionControls(int x, int y) {
        rowTexts.add(new RowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.title"), 0xFF7FB8FF));
        y += 24;
        addButton(x + 166, y, 154, hitReactionModeLabel(profile.hitReaction.mode), button -> {
            profile.hitReaction.mode = nextHitReactionMode(profile.hitReaction.mode);
            rebuildWidgets();
        });
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.mode"), 0xFFAEB7C5));
        y += 28;
        if ("stagger".equals(profile.hitReaction.mode)) {
            addIntegerField("hit_reaction_stagger_ticks", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.stagger_ticks"), profile.hitReaction.staggerTicks, 1, 200,
                value -> profile.hitReaction.staggerTicks = value);
            y += 26;
            addIntegerField("hit_reaction_cooldown", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.cooldown"), profile.hitReaction.cooldownTicks, 0, 1200,
                value -> profile.hitReaction.cooldownTicks = value);
            y += 26;
            addNumberField("hit_reaction_min_damage", x, y,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.min_damage"), profile.hitReaction.minimumDamage, 0.0D, 2048.0D,
                value -> profile.hitReaction.minimumDamage = value);
            y += 26;
            addSwitchButton(x + 166, y, 154,
                tr(profile.hitReaction.interruptPattern
                    ? "editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt_on"
                    : "editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt_off"),
                profile.hitReaction.interruptPattern,
                button -> {
                    profile.hitReaction.interruptPattern = !profile.hitReaction.interruptPattern;
                    rebuildWidgets();
                });
            rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hit_reaction.interrupt"), 0xFFAEB7C5));
            y += 28;
        }
        return y;
    }

    /**
     * Shows model ownership as text only, with no editable fields. The hint's width stops 18
     * pixels before the preview box's left edge but is never less than 180 pixels.
     */
    private void buildModelControls(Layout layout, int x, int y, int w) {
        ModelPreviewBox previewBox = modelPreviewBox(layout);
        rowTexts.add(new RowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.summary.model"), 0xFFAEB7C5));
        rowTexts.add(new RowText(x + 166, y + 6,
            tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm"), 0xFFE8ECF5));
        rowTexts.add(new RowText(x, y + 34,
            tr("editor.lorvifen_battleworks.mob_profile_editor.model.owned_by_drm_hint"), 0xFFAEB7C5,
            Math.max(180, previewBox.x - x - 18)));
    }
}
