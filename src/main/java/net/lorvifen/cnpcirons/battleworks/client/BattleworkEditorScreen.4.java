/*
 * Builds the widgets of a battle-pattern editor from a mutable BattleworkDocument. The widgets
 * select a hitbox, timeline event, action, combo or condition by index and lay out labelled fields
 * whose callbacks write straight back into the document objects. Selection and page state live in
 * int fields that persist between builds, and each builder clamps its index against the current
 * list size before reading from the list. Layout runs top to bottom: most field helpers return the
 * next y, and that value is threaded through successive calls. Buttons that change selection, page
 * or a toggled value call rebuild() after changing state.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFx;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.gui.components.Button;

public final class BattleworkEditorScreen extends DrmScreen {

    /**
     * Pairs a button label with its press handler; buildHitboxEditor passes these as varargs to
     * addSidebarActions to make the list's add and delete buttons.
     */
    private record SidebarAction(String label, Button.OnPress press) {}
    /**
     * Shape ids cycled by the chooser in buildHitboxShape. Any shape not matched there by name,
     * such as polygon, falls through to the height-only branch.
     */
    private static final String[] SHAPES = {
        "box", "sphere", "cylinder",
        "capsule", "sweep", "polygon"
    };
    private BattleworkDocument document;
    private int selectedHitbox;
    /**
     * Starts at -1; buildPatternEvent maps any negative value to 0 before clamping, so the first
     * event is selected on first display.
     */
    private int selectedEvent = -1;
    private int selectedCombo;
    private int selectedCondition;
    /**
     * 0 shows timing fields, 1 shows the action type, chance and reference, 3 shows conditions,
     * and any other value (e.g. 2) shows the type-specific modifier fields.
     */
    private int patternEventSection;
    /**
     * Index into the four-entry pages array of buildHitboxEditor: 0 shape, 1 transform, 2 effect,
     * any other value points.
     */
    private int hitboxInspectorPage;
    private boolean hitboxAnimationPage;
    /**
     * Clamped on every transform build, because only sweep hitboxes have a third section.
     */
    private int hitboxTransformSection;
    private int selectedAction;
    /**
     * Lays out the inspector for the selected event of the pattern's current stage; which fields
     * appear depends on patternEventSection and on the selected action's type string.
     */
    private void buildPatternEvent(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        // An empty stage gets only a label, and the method returns before any index is read.
        BattleworkDocument.Stage s = stage(p); if (s.events.isEmpty()) { label(l.inspector.x() + 12, y + 8, t("event.empty"), BattleworkEditorUi.secondary()); return; }
        // Worked example: with 3 events, -1 becomes 0 and a stale 5 becomes 2.
        selectedEvent = clamp(selectedEvent < 0 ? 0 : selectedEvent, 0, s.events.size() - 1);
        BattleworkDocument.TimelineEvent e = s.events.get(selectedEvent);
        // Conditions are handled before the action lookup, so they stay editable on an event that
        // has no actions.
        if (patternEventSection == 3) {
            buildEventConditions(l, e, x, y, w);
            return;
        }
        // Math.max keeps the upper bound at 0 for an empty list; the empty check below then
        // returns before get() is reached.
        selectedAction = clamp(selectedAction, 0, Math.max(0, e.actions.size() - 1));
        if (e.actions.isEmpty()) {
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("workbench.add_action"), b -> chooseActionType(true));
            return;
        }
        BattleworkDocument.Action a = e.actions.get(selectedAction);
        if (patternEventSection == 0) {
            // Each intField returns the next row's y. The chance field is last in its section, so
            // its result is not kept.
            y = intField("event_at", t("field.event_at"), x, y, w, e.at, value -> e.at = value);
            y = intField("event_interval", t("field.interval"), x, y, w, e.interval, value -> e.interval = value);
            y = intField("event_count", t("field.count"), x, y, w, e.count, value -> e.count = value);
            numberField("event_chance", t("field.chance"), x, y, w, e.chancePercent, value -> e.chancePercent = value);
        } else if (patternEventSection == 1) {
            // The type picker sets the type, then lets BattleworkActionCatalog.initialize prepare
            // the action's params, and only then fills animation defaults with putIfAbsent, so
            // values already present are kept. Target-movement setup runs last for every chosen
            // type.
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 144, BattleworkTrackRenderer.actionName(a.type), b -> openActionTypePicker(t("field.action"), type -> {
                a.type = type;
                BattleworkActionCatalog.initialize(a);
                if ("lorvifen_battleworks:animation".equals(type)) {
                    a.params.putIfAbsent("provider", BattleworkAnimationCatalog.sourceProvider(previewEntity()));
                    a.params.putIfAbsent("animation", "");
                }
                initializeTargetMovementAction(a, type);
            })); addButton(l.inspector.right() - 128, y, 54, t("add"), b -> chooseActionType(true)); addButton(l.inspector.right() - 70, y, 58, t("delete"), b -> deleteEvent());
            y += 24;
            // A blank entry resets the chance to 100. Unparsable or non-finite text leaves the old
            // value. Finite values are clamped to 0–100, e.g. "150" stores 100.0 and "-5" stores
            // 0.0.
            y = field("action_chance", t("field.action_chance"), x, y, w, compact(a.chancePercent), 16, value -> {
                if (value.isBlank()) { a.chancePercent = 100.0; return; }
                try { double chance = Double.parseDouble(value.trim()); if (Double.isFinite(chance)) a.chancePercent = Math.max(0.0, Math.min(100.0, chance)); } catch (NumberFormatException ignored) {}
            });
            // Type dispatch order: FX types, movement, target movement, extended actions,
            // animation, then the reference-based types.
            if (BattleworkFx.TYPES.contains(a.type)) {
                buildFxFields(l, a, x, y, w);
            } else if ("lorvifen_battleworks:movement".equals(a.type)) {
                buildMovementAction(l, a, x, y, w);
            } else if (targetMovementAction(a.type)) {
                buildTargetMovementAction(l, a, x, y, w);
            } else if (extendedAction(a.type)) {
                buildExtendedActionFields(l, a, x, y, w, false);
            } else if ("lorvifen_battleworks:animation".equals(a.type)) {
                y = animationSourceLabel(l, y);
                // A clip chosen in the picker sets provider, clip and one-shot playback together,
                // then stops any running hitbox animation preview.
                addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.choose_clip"), b -> openNpcAnimationPicker((provider, clip) -> {
                    a.params.put("provider", provider);
                    a.params.put("animation", clip);
                    a.params.put("playback", "once");
                    stopHitboxAnimation();
                }));
                y += 24;
                // A typed animation id gets its provider from the preview entity's source provider
                // combined with the typed value, so the provider and the id are set together.
                field("event_ref", t("field.animation_id"), x, y, w, a.text("animation", ""), 160, value -> {
                    a.params.put("provider", BattleworkAnimationCatalog.selectionProvider(
                        BattleworkAnimationCatalog.sourceProvider(previewEntity()), value));
                    a.params.put("animation", value);
                    stopHitboxAnimation();
                });
            } else {
                // skill maps to skillId, hitbox and hitbox_at_position map to hitboxId, and other
                // types get a blank key, which the isBlank check treats as having no reference.
                String refKey = "lorvifen_battleworks:skill".equals(a.type) ? "skillId"
                    : "lorvifen_battleworks:hitbox".equals(a.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(a.type) ? "hitboxId" : "";
                if (!refKey.isBlank()) {
                    y = field("event_ref", t("field.reference"), x, y, w, a.text(refKey, ""), 160, value -> a.params.put(refKey, value));
                    // Placed on the row after the reference field, because field returned the
                    // advanced y.
                    addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, EditorControlStyle.findLabel(t("workbench.browse")),
                        b -> openReferencePicker(a, refKey));
                    if ("lorvifen_battleworks:hitbox".equals(a.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(a.type)) {
                        y += 24;
                        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("workbench.edit_hitbox"), b -> openStageHitbox());
                    }
                    // y is advanced here rather than after the hitbox button, so that button, when
                    // present, adds its own row first.
                    y += 24;
                    y = buildActionDamage(l, a, x, y, w);
                    if ("lorvifen_battleworks:hitbox_at_position".equals(a.type)) {
                        field("action_position_id", t("action_field.position_id"), x, y, w,
                            a.text("positionId", "main"), 96, value -> a.params.put("positionId", value));
                    }
                    // Only skill actions get cast-animation fields, drawn at the y returned by
                    // buildActionDamage.
                    if ("lorvifen_battleworks:skill".equals(a.type)) buildCastAnimation(l, a, x, y, w);
                } else labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_reference"), BattleworkEditorUi.secondary());
            }
        } else if (BattleworkFx.TYPES.contains(a.type)) {
            // Sections other than 0, 1 and 3 reach this chain; extended actions get their fields
            // with the flag true here, unlike the false used in section 1.
            buildFxFields(l, a, x, y, w);
        } else if ("lorvifen_battleworks:movement".equals(a.type)) {
            buildMovementAction(l, a, x, y, w);
        } else if (targetMovementAction(a.type)) {
            buildTargetMovementAction(l, a, x, y, w);
        } else if (extendedAction(a.type)) {
            buildExtendedActionFields(l, a, x, y, w, true);
        } else {
            boolean skill = "lorvifen_battleworks:skill".equals(a.type);
            if ("lorvifen_battleworks:animation".equals(a.type)) {
                // Displaying this section writes one-shot playback into the params, so viewing an
                // animation action sets its playback to "once".
                a.params.put("playback", "once");
                labelLimited(l.inspector.x() + 12, y + 4, l.inspector.width() - 24,
                    t("animation.one_shot_policy"), BattleworkEditorUi.secondary());
                y += 20;
                // Speed defaults to 1.0 and duration to 20 ticks when the params lack them.
                y = numberField("event_animation_speed", t("field.animation_speed"), x, y, w,
                    a.decimal("speed", 1.0), value -> a.params.put("speed", value));
                intField("event_animation_duration", t("field.duration"), x, y, w,
                    a.integer("durationTicks", 20), value -> a.params.put("durationTicks", value));
            } else {
                boolean damage = "lorvifen_battleworks:hitbox".equals(a.type) || "lorvifen_battleworks:hitbox_at_position".equals(a.type);
                if (skill) {
                    y = buildActionDamage(l, a, x, y, w);
                    y = field("event_options", t("skill.options"), x, y, w,
                        BattleworkSkillActions.optionsText(a), 2048,
                        value -> a.params.put("options", value));
                } else if (damage) {
                    y = buildActionDamage(l, a, x, y, w);
                    // The target cooldown field appears only for the cooldown policy and defaults
                    // to 10 ticks.
                    y = actionOption(l, a, "hitPolicy", "unlimited", new String[] { "unlimited", "once_per_pattern", "once_per_repeat", "cooldown" }, y);
                    if ("cooldown".equals(a.text("hitPolicy", "unlimited"))) intField("hit_target_cooldown", t("action_field.target_cooldown"), x, y, w, a.integer("targetCooldownTicks", 10), value -> a.params.put("targetCooldownTicks", value));
                } else labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("event.no_modifiers"), BattleworkEditorUi.secondary());
            }
        }
    }
    /**
     * Edits the pattern's follow-up combos one at a time and, below them, the pattern's tag list.
     */
    private void buildPatternCombo(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int x, int y, int w) {
        // The inspector width minus a 12-pixel margin on each side and a 4-pixel gap, halved:
        // width 200 gives 86, so the second button starts at x+102 and ends at x+188.
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x() + 12, y, half, t("combo.add"), b -> {
            // A new combo points at the pattern's own id with a 25% chance and no delay, and
            // becomes the selected combo.
            p.combos.add(new BattleworkDocument.Combo(p.id, 25.0, 0));
            selectedCombo = p.combos.size() - 1;
            rebuild();
        });
        addButton(l.inspector.x() + 16 + half, y, half, t("combo.delete"), b -> {
            // Removing from an empty list is skipped; after any delete the selection returns to
            // the first combo.
            if (!p.combos.isEmpty()) p.combos.remove(clamp(selectedCombo, 0, p.combos.size() - 1));
            selectedCombo = 0;
            rebuild();
        });
        y += 24;
        if (!p.combos.isEmpty()) {
            selectedCombo = clamp(selectedCombo, 0, p.combos.size() - 1);
            BattleworkDocument.Combo c = p.combos.get(selectedCombo);
            // Prev and next clamp rather than wrap: prev on the first combo and next on the last
            // leave the selection unchanged.
            y = navigationRow(l, y, t("combo.index", selectedCombo + 1, p.combos.size()),
                b -> {
                    selectedCombo = clamp(selectedCombo - 1, 0, p.combos.size() - 1);
                    rebuild();
                },
                b -> {
                    selectedCombo = clamp(selectedCombo + 1, 0, p.combos.size() - 1);
                    rebuild();
                });
            y = field("combo_pattern", t("field.pattern_id"), x, y, w, c.patternId, 64, value -> c.patternId = value);
            y = numberField("combo_chance", t("field.chance"), x, y, w, c.chancePercent, value -> c.chancePercent = value);
            y = intField("combo_delay", t("field.delay"), x, y, w, c.delayTicks, value -> c.delayTicks = value);
        }
        // The tags field is shown whether or not combos exist. Text is split on commas, trimmed
        // and stripped of blanks, so "a, ,b" stores [a, b]. The list is displayed joined with ",
        // ", so an unedited value parses back to the same list.
        field("pattern_tags", t("field.tags"), x, y, w, String.join(", ", p.tags), 256,
            value -> p.tags = new ArrayList<>(List.of(value.split(","))).stream()
                .map(String::trim).filter(text -> !text.isBlank()).toList());
    }
    /**
     * Event conditions use the shared condition editor, which changes the event's list in place.
     */
    private void buildEventConditions(BattleworkEditorLayout l, BattleworkDocument.TimelineEvent event, int x, int y, int w) {
        buildConditions(l, event.conditions, x, y, w);
    }

    /**
     * Edits one condition of the given list at a time. The list is changed in place, and
     * selectedCondition is shared by every caller.
     */
    private void buildConditions(BattleworkEditorLayout l, List<BattleworkDocument.Condition> conditions, int x, int y, int w) {
        int half = (l.inspector.width() - 28) / 2;
        addButton(l.inspector.x() + 12, y, half, t("condition.add"), button -> {
            conditions.add(new BattleworkDocument.Condition());
            selectedCondition = conditions.size() - 1;
            rebuild();
        });
        addButton(l.inspector.x() + 16 + half, y, half, t("condition.delete"), button -> {
            if (!conditions.isEmpty()) conditions.remove(clamp(selectedCondition, 0, conditions.size() - 1));
            // After a delete the selection steps back one, e.g. deleting index 2 selects index 1;
            // at 0 it stays 0.
            selectedCondition = Math.max(0, selectedCondition - 1);
            rebuild();
        });
        y += 24;
        if (conditions.isEmpty()) {
            labelLimited(l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t("condition.empty"),
                BattleworkEditorUi.secondary());
            return;
        }
        // Clamping also covers a selection carried over from a longer list.
        selectedCondition = clamp(selectedCondition, 0, conditions.size() - 1);
        BattleworkDocument.Condition condition = conditions.get(selectedCondition);
        y = navigationRow(l, y, t("condition.index", selectedCondition + 1, conditions.size()),
            button -> {
                selectedCondition = clamp(selectedCondition - 1, 0, conditions.size() - 1);
                rebuild();
            },
            button -> {
                selectedCondition = clamp(selectedCondition + 1, 0, conditions.size() - 1);
                rebuild();
            });
        // Types offered by the cycle chooser; each is shown through a translation key with the
        // "condition.type." prefix.
        String[] types = new String[] { "state", "action_succeeded", "action_failed",
            "skill_available", "phase", "on_ground", "boss_health", "target_health",
            "missing_boss_health", "summon_count", "projectile_count",
            "position_exists", "target_distance", "target_vertical", "random" };
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
            t("condition.type") + ": " + t("condition.type." + condition.type),
            button -> chooseCycle(types, condition.type, "condition.type.", id -> {
                condition.type = id;
                rebuild();
            }));
        y += 24;
        // Keyed types need an identifier. state, summon_count and projectile_count also get the
        // operator and value fields below.
        boolean keyed = Set.of("state", "action_succeeded", "action_failed", "skill_available",
            "summon_count", "projectile_count", "position_exists").contains(condition.type);
        if (keyed) y = field("condition_key", t("condition.key"), x, y, w, condition.key, 192,
            value -> condition.key = value);
        // phase uses a min–max range. The pass/fail types in the next set get no comparison. All
        // remaining types compare against a number with an operator.
        if ("phase".equals(condition.type)) {
            y = intField("condition_min_phase", t("condition.min_phase"), x, y, w, condition.minPhase,
                value -> condition.minPhase = value);
            y = intField("condition_max_phase", t("condition.max_phase"), x, y, w, condition.maxPhase,
                value -> condition.maxPhase = value);
        } else if (!Set.of("action_succeeded", "action_failed", "skill_available",
            "on_ground", "position_exists").contains(condition.type)) {
            // The current operator is captured so the cycle chooser starts from it.
            String current = condition.operator;
            addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("condition.operator") + ": " + t("condition.operator." + current),
                button -> chooseCycle(new String[] { "eq", "neq", "gt", "gte", "lt", "lte" },
                    current, "condition.operator.", id -> {
                        condition.operator = id;
                        rebuild();
                    }));
            y += 24;
            y = numberField("condition_value", t("condition.value"), x, y, w, condition.value,
                value -> condition.value = value);
        }
        // The negate toggle appears for every condition type.
        compactSwitch(l.inspector, y, t("condition.negate"), condition.negate, button -> {
            condition.negate = !condition.negate;
            rebuild();
        });
    }
    /**
     * Builds the hitbox list, preview controls, playback timeline and inspector, skipping each
     * panel whose layout flag marks it collapsed.
     */
    private void buildHitboxEditor(BattleworkEditorLayout l) {
        if (!l.listCollapsed) {
        label(l.list.x() + 10, l.list.y() + 9, t("hitboxes.title"), BattleworkEditorUi.secondary()); int listY = addSidebarActions(l.list, l.list.y() + 28, new SidebarAction(t("add"), b -> addHitbox()), new SidebarAction(t("delete"), b -> deleteHitbox()));
        // Rows are 22 pixels apart starting below the sidebar actions; the index is copied to a
        // final local so each handler selects its own row.
        for (int index = 0; index < document.hitboxes.size(); index++) { int selected = index; BattleworkDocument.Hitbox value = document.hitboxes.get(index); addListChoice(l.list.x() + 8, listY + index * 22, l.list.width() - 16, value.name, selectedHitbox == index, b -> selectHitbox(selected)); }
        }
        // With no hitboxes only the preview controls are added, and the method returns before any
        // hitbox is read.
        if (document.hitboxes.isEmpty()) { if (!l.sceneCollapsed) addHitboxPreviewControls(l); return; } BattleworkDocument.Hitbox hitbox = document.hitboxes.get(selectedHitbox);
        // Called whenever a hitbox exists, whichever panels are collapsed; its references feed the
        // timeline controls.
        List<BattleworkHitboxPatternPreview.Reference> references = ensureHitboxPlaybackContext(hitbox);
        if (!l.sceneCollapsed) addHitboxPreviewControls(l);
        if (!l.timelineCollapsed) {
            buildHitboxPlaybackControls(l, references);
        }
        // The inspector is built last, so collapsing it leaves the list, preview and timeline
        // intact.
        if (l.inspectorCollapsed) return;
        labelLimited(l.inspector.x() + 10, l.inspector.y() + 9, l.inspector.width() - 42,
            t("inspector.hitbox"), BattleworkEditorUi.secondary());
        int half = (l.inspector.width() - 28) / 2;
        addTab(l.inspector.x() + 12, l.inspector.y() + 30, half, t("animation.geometry"), !hitboxAnimationPage,
            b -> {
                hitboxAnimationPage = false;
                rebuild();
            });
        addTab(l.inspector.x() + 16 + half, l.inspector.y() + 30, half, t("animation.title"), hitboxAnimationPage,
            b -> {
                hitboxAnimationPage = true;
                rebuild();
            });
        // Content starts 60 pixels below the inspector's top, under the title at 9 and the tab row
        // at 30.
        BattleworkEditorLayout.Form form = l.inspectorForm(); int x = form.controlX(); int w = form.controlWidth(), y = l.inspector.y() + 60;
        if (hitboxAnimationPage) {
            buildHitboxAnimation(l, hitbox, x, y, w);
            return;
        }
        String[] pages = new String[] { "shape", "transform", "effect", "points" };
        // The page chooser stores the picked index into hitboxInspectorPage, which selects one of
        // the four builders below.
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24, t("page." + pages[hitboxInspectorPage]),
            b -> chooseKeys("workbench.properties", pages, "page.", value -> hitboxInspectorPage = value));
        y += 26;
        if (hitboxInspectorPage == 0) buildHitboxShape(l, hitbox, x, y, w);
        else if (hitboxInspectorPage == 1) buildHitboxTransform(l, hitbox, x, y, w);
        else if (hitboxInspectorPage == 2) buildHitboxEffect(l, hitbox, x, y, w);
        else buildHitboxPoints(l, hitbox, x, y, w);
    }
    /**
     * Lays out identity, shape, damage and the dimension fields that apply to the current shape.
     */
    private void buildHitboxShape(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        y = section(l, y, "hitbox_definition");
        y = field("hitbox_id", t("field.id"), x, y, w, h.id, 64, value -> h.id = value);
        y = field("hitbox_name", t("field.name"), x, y, w, h.name, 96, value -> h.name = value);
        BattleworkEditorLayout.Form shapeForm = l.inspectorForm();
        labelLimited(shapeForm.labelX(), y + 5, shapeForm.labelTextWidth(), t("field.hitbox_shape"), BattleworkEditorUi.primary());
        // Shape ids appear raw, with an empty label prefix; choosing one calls rebuild() so the
        // dimension fields match the new shape.
        addChoice(x, y, w, h.shape, b -> chooseCycle(SHAPES, h.shape, "", id -> { h.shape = id; rebuild(); }));
        y += 24;
        y = numberField("damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
        y = section(l, y + 2, "hitbox_dimensions");
        // sphere needs only a radius, cylinder a radius and height, capsule a thickness and
        // height, and sweep a radius (shown as reach) and thickness; any other shape gets height
        // only.
        if ("box".equals(h.shape)) {
            y = numberField("width", t("field.width"), x, y, w, h.width, value -> h.width = value);
            y = numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
            numberField("depth", t("field.depth"), x, y, w, h.depth, value -> h.depth = value);
        } else if ("sphere".equals(h.shape)) numberField("radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
        else if ("cylinder".equals(h.shape)) {
            y = numberField("radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
            numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
        } else if ("capsule".equals(h.shape)) {
            y = numberField("thickness", t("field.thickness"), x, y, w, h.thickness, value -> h.thickness = value);
            numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
        } else if ("sweep".equals(h.shape)) {
            y = numberField("radius", t("field.reach"), x, y, w, h.radius, value -> h.radius = value);
            numberField("thickness", t("field.thickness"), x, y, w, h.thickness, value -> h.thickness = value);
        } else numberField("height", t("field.height"), x, y, w, h.height, value -> h.height = value);
    }
    /**
     * Splits transform editing into sub-pages; sweep hitboxes get an extra page for the sweep arc.
     */
    private void buildHitboxTransform(BattleworkEditorLayout l, BattleworkDocument.Hitbox h, int x, int y, int w) {
        boolean sweep = "sweep".equals(h.shape);
        String[] sections = sweep
            ? new String[] { "hitbox_position", "hitbox_rotation", "hitbox_sweep" }
            : new String[] { "hitbox_position", "hitbox_rotation" };
        // Worked example: section 2 left over from a sweep hitbox becomes 1 when a box hitbox is
        // shown.
        hitboxTransformSection = clamp(hitboxTransformSection, 0, sections.length - 1);
        y = subPageButtons(l, y, sections, hitboxTransformSection,
            value -> hitboxTransformSection = value);
        y = section(l, y, sections[hitboxTransformSection]);
        if (hitboxTransformSection == 0) {
            y = numberField("offset_x", t("field.offset_x"), x, y, w, h.offsetX, value -> h.offsetX = value);
            y = numberField("offset_y", t("field.offset_y"), x, y, w, h.offsetY, value -> h.offsetY = value);
            y = numberField("offset_z", t("field.offset_z"), x, y, w, h.offsetZ, value -> h.offsetZ = value);
            // The locked-target-only toggle sits on the position page and calls rebuild() after
            // flipping the flag.
            addSwitch(l.inspector.x() + 12, y, l.inspector.width() - 24, t("field.locked_only"), h.lockedTargetOnly, b -> { h.lockedTargetOnly = !h.lockedTargetOnly; rebuild(); });
        } else if (hitboxTransformSection == 1) {
            y = numberField("yaw", t("field.yaw"), x, y, w, h.yaw, value -> h.yaw = value);
            numberField("pitch", t("field.pitch"), x, y, w, h.pitch, value -> h.pitch = value);
        } else {
            // The sweep page sets the step count and the arc's start and end yaw and pitch.
            y = intField("sweep_steps", t("field.sweep_steps"), x, y, w, h.sweepSteps, value -> h.sweepSteps = value);
            y = numberField("arc_start_yaw", t("field.arc_start_yaw"), x, y, w, h.arcStartYaw, value -> h.arcStartYaw = value);
            y = numberField("arc_end_yaw", t("field.arc_end_yaw"), x, y, w, h.arcEndYaw, value -> h.arcEndYaw = value);
            y = numberField("arc_start_pitch", t("field.arc_start_pitch"), x, y, w, h.arcStartPitch, value -> h.arcStartPitch = value);
            numberField("arc_end_pitch", t("field.arc_end_pitch"), x, y, w, h.arcEndPitch, value -> h.arcEndPitch = value);
        }
    }
}
