/*
 * Holds the editing state of a mob profile screen and changes the profile's pattern-manager flows,
 * their steps and its list of targeted entity ids in response to editor actions. A flow is found
 * by id. The profile's activeFlowId and the screen's activeManagerStep index together decide which
 * step is moved, deleted, duplicated or opened. The layout fields (x, y, width, rows, height) must
 * be filled in before the scrollbar hit tests can return true, and mouse-drag handlers map the
 * pointer Y onto a scroll value from 0 to maxScroll. The target-entity filters and sort mode step
 * through fixed or derived value lists.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class MobEditorScreen extends DrmScreen {
    /**
     * Indexed by activeSection; targetEntitySelectorVisible reads SECTIONS[activeSection], so
     * activeSection must stay within 0..5 or that lookup throws.
     */
    private static final String[] SECTIONS = { "rules", "overview", "stats", "targeting", "hitboxes", "patterns" };

    private final MobProfileDocument profile;
    /**
     * Entity ids with their types, read by targetEntityModIds after ensureTargetEntityEntries has
     * run.
     */
    private final List<TargetEntityEntry> targetEntityEntries = new ArrayList<>();
    /**
     * Keyed by list name; "pattern" and "target" are used below, and every access first checks
     * that the key exists.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar patternListScroll = new Scrollbar();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar hitboxListScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    /**
     * "all" disables a filter; each of these string states is advanced by its matching next*
     * method.
     */
    private String targetEntityTypeFilter = "all";
    private String targetEntityModFilter = "all";
    private String targetEntityViewFilter = "all";
    private String targetEntitySortMode = "id";

    /**
     * Context-menu target: an empty id with step index -1 means nothing is targeted, and a
     * negative step index means the menu belongs to the whole flow.
     */
    private String patternNodeContextFlowId = "";
    private int patternNodeContextStepIndex = -1;
    /**
     * Either "editor" or "manager"; adding or editing a step switches between them.
     */
    private String patternMode = "editor";
    private int activeSection;
    private int activePattern;
    private int activeManagerStep;
    /**
     * Layout geometry written outside these methods; while a width or row count is 0 the matching
     * scrollbar hit test stays false.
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
     * Drag target; an empty id makes patternFlowById return null, so movePatternMakerNode does
     * nothing.
     */
    private String patternMakerDragFlowId = "";
    private int patternMakerDragStepIndex = -1;
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    private int hitboxInspectorContentH;

    private record TargetEntityEntry(String id, String type) {
    }

    /**
     * Returns the first flow whose id equals flowId; a missing manager, a missing flow list or a
     * null or blank id gives null without scanning.
     */
    private MobProfileDocument.PatternFlowPlan patternFlowById(String flowId) {
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null
                || flowId == null || flowId.isBlank())
            return null;
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
            if (flow != null && flowId.equals(flow.id))
                return flow;
        return null;
    }

    // Outside sequence layouts a dragged step moves on its own; otherwise the whole flow moves.
    private void movePatternMakerNode(double dragX, double dragY) {
        // Deltas are added to the stored canvas position and clamped to ±4096, e.g. canvasX 4090
        // dragged by +20 ends at 4096. A step index of -1 or one past the end falls through to
        // moving the whole flow.
        MobProfileDocument.PatternFlowPlan flow = patternFlowById(this.patternMakerDragFlowId);
        if (flow == null)
            return;
        // A null mode counts as a free layout, so single steps can be dragged.
        boolean sequence = flow.mode != null && ("sequence".equals(flow.mode) || "chain_combo".equals(flow.mode));
        if (!sequence && this.patternMakerDragStepIndex >= 0 && flow.steps != null
                && this.patternMakerDragStepIndex < flow.steps.size()) {
            MobProfileDocument.PatternStep step = flow.steps.get(this.patternMakerDragStepIndex);
            if (step != null) {
                step.canvasX = clamp(step.canvasX + dragX, -4096.0D, 4096.0D);
                step.canvasY = clamp(step.canvasY + dragY, -4096.0D, 4096.0D);
            }
        } else {
            flow.canvasX = clamp(flow.canvasX + dragX, -4096.0D, 4096.0D);
            flow.canvasY = clamp(flow.canvasY + dragY, -4096.0D, 4096.0D);
        }
    }


    /**
     * Adds a new event flow, makes it active and clears the step selection. activePatternFlow is
     * called first and its result is dropped.
     */
    private void addPatternEventFlow() {
        activePatternFlow();
        if (this.profile.patternManager.flows == null)
            this.profile.patternManager.flows = new ArrayList<>();
        String eventType = nextAvailablePatternEventType();
        // A blank event type means none is left to assign, so only a status message is shown and
        // the flow list is unchanged.
        if (eventType.isBlank()) {
            showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_limit"));
            return;
        }
        MobProfileDocument.PatternFlowPlan flow = new MobProfileDocument.PatternFlowPlan();
        // The number is the flow count plus one, e.g. two flows give "event_3" and a name built
        // from "3". uniquePatternFlowId adds a suffix if deletions left that id already in use.
        int number = this.profile.patternManager.flows.size() + 1;
        flow.id = uniquePatternFlowId("event_" + number);
        flow.name = tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_name", Integer.toString(number));
        flow.eventType = eventType;
        this.profile.patternManager.flows.add(flow);
        this.profile.patternManager.activeFlowId = flow.id;
        // -1 means no step is selected; selectedManagerStep later clamps it to 0.
        this.activeManagerStep = -1;
    }

    /**
     * Removes the active flow, but only while more than one flow exists, so the list never drops
     * below one entry.
     */
    private void deletePatternEventFlow() {
        activePatternFlow();
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null || this.profile.patternManager.flows.size() <= 1)
            return;
        String activeId = this.profile.patternManager.activeFlowId;
        // Every flow sharing the active id is removed at once; a null activeFlowId matches
        // nothing.
        this.profile.patternManager.flows.removeIf(item -> item != null && activeId != null && activeId.equals(item.id));
        // Because of the size guard above, the list can only empty here when all flows shared the
        // active id; a fresh flow then keeps it non-empty.
        if (this.profile.patternManager.flows.isEmpty()) {
            MobProfileDocument.PatternFlowPlan replacement = new MobProfileDocument.PatternFlowPlan();
            this.profile.patternManager.flows.add(replacement);
        }
        // The first remaining flow becomes active; its id may be null when it is the fresh
        // replacement.
        this.profile.patternManager.activeFlowId = this.profile.patternManager.flows.get(0).id;
        this.activeManagerStep = -1;
    }

    /**
     * Lowercases the base and turns every character outside a-z, 0-9, "_", ".", ":" and "-" into
     * "_", e.g. "Event 3" becomes "event_3".
     */
    private String uniquePatternFlowId(String base) {
        String clean = base == null || base.isBlank() ? "event" : base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "_");
        Set<String> existing = new LinkedHashSet<>();
        if (this.profile.patternManager != null && this.profile.patternManager.flows != null)
            for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
                if (flow != null && flow.id != null)
                    existing.add(flow.id);
        if (!existing.contains(clean))
            return clean;
        // When the cleaned id is taken, tries clean_2 up to clean_999 and returns the first free
        // one; past that, clean_copy is returned as it is.
        for (int i = 2; i < 1000; ++i) {
            String candidate = clean + "_" + i;
            if (!existing.contains(candidate))
                return candidate;
        }
        return clean + "_copy";
    }

    /**
     * Clamps activeManagerStep into the step range, writes it back, and returns that step, e.g. -1
     * with three steps becomes 0. A null or empty flow resets the index to 0 and returns null.
     */
    private MobProfileDocument.PatternStep selectedManagerStep(MobProfileDocument.PatternFlowPlan flow) {
        if (flow == null || flow.steps == null || flow.steps.isEmpty()) {
            this.activeManagerStep = 0;
            return null;
        }
        this.activeManagerStep = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        return flow.steps.get(this.activeManagerStep);
    }

    /**
     * Appends a step that refers to the selected pattern and copies its chance and its weight
     * (raised to at least 1). The new step is selected and the screen switches to manager mode.
     */
    private void addManagerStepFromSelectedPattern() {
        MobProfileDocument.MobPattern pattern = selectedPattern();
        if (pattern == null)
            return;
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        MobProfileDocument.PatternStep step = new MobProfileDocument.PatternStep();
        step.patternId = pattern.id;
        step.weight = Math.max(1, pattern.weight);
        step.chancePercent = pattern.chancePercent;
        flow.steps.add(step);
        this.activeManagerStep = flow.steps.size() - 1;
        this.patternMode = "manager";
    }

    /**
     * Moves the active step by delta with both ends clamped, e.g. three steps, active 2 and delta
     * +1 gives to = 2, so nothing changes.
     */
    private void moveManagerStep(int delta) {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        if (flow.steps == null || flow.steps.size() < 2)
            return;
        int from = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        int to = clamp(from + delta, 0, flow.steps.size() - 1);
        if (from == to)
            return;
        // Removing first shifts later steps left, so inserting at `to` leaves the step exactly at
        // index `to` whichever way it moved.
        MobProfileDocument.PatternStep step = flow.steps.remove(from);
        flow.steps.add(to, step);
        this.activeManagerStep = to;
    }

    private void deleteManagerStep() {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        if (flow.steps == null || flow.steps.isEmpty())
            return;
        // Clamps before removing so an out-of-range selection still deletes a real step.
        this.activeManagerStep = clamp(this.activeManagerStep, 0, flow.steps.size() - 1);
        flow.steps.remove(this.activeManagerStep);
        // Keeps the selection in range, e.g. deleting index 2 of three steps selects the new last
        // index 1; an emptied list leaves 0.
        this.activeManagerStep = clamp(this.activeManagerStep, 0, Math.max(0, flow.steps.size() - 1));
    }

    /**
     * Applies a context-menu action to the targeted flow, which patternNodeContextFlow also makes
     * the active flow.
     */
    private void applyPatternNodeContextAction(String action) {
        MobProfileDocument.PatternFlowPlan flow = patternNodeContextFlow();
        if (flow == null)
            return;
        // A flow-level menu only acts on "delete" or "delete_event"; deletePatternEventFlow then
        // removes this flow because it was just made active.
        if (this.patternNodeContextStepIndex < 0) {
            if ("delete".equals(action) || "delete_event".equals(action))
                deletePatternEventFlow();
            this.patternNodeContextFlowId = "";
            this.patternNodeContextStepIndex = -1;
            return;
        }

        // With no steps this returns before the context fields are cleared, so they keep pointing
        // at this flow.
        if (flow.steps == null || flow.steps.isEmpty())
            return;
        // The context step becomes the active step so the edit, delete and duplicate branches all
        // act on it.
        this.activeManagerStep = clamp(this.patternNodeContextStepIndex, 0, flow.steps.size() - 1);
        if ("edit".equals(action)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(flow);
            // Opens the step's pattern in editor mode and reveals its row; a negative index leaves
            // mode and selection unchanged.
            int index = step == null ? -1 : patternIndex(step.patternId);
            if (index >= 0) {
                this.activePattern = index;
                this.patternMode = "editor";
                ensureActivePatternVisible();
            }
        } else if ("delete".equals(action)) {
            deleteManagerStep();
        } else if ("duplicate".equals(action) || "util".equals(action)) {
            MobProfileDocument.PatternStep source = selectedManagerStep(flow);
            if (source != null) {
                MobProfileDocument.PatternStep copy = new MobProfileDocument.PatternStep();
                copy.patternId = source.patternId;
                copy.weight = source.weight;
                copy.chancePercent = source.chancePercent;
                copy.cooldownTicks = source.cooldownTicks;
                copy.transitionDelayTicks = source.transitionDelayTicks;
                copy.canvasX = source.canvasX + 24.0D;
                copy.canvasY = source.canvasY + 24.0D;
                flow.steps.add(this.activeManagerStep + 1, copy);
                ++this.activeManagerStep;
            }
        }
        this.patternNodeContextFlowId = "";
        this.patternNodeContextStepIndex = -1;
    }

    /**
     * Finds the flow matching the context id and, as a side effect, stores it as the profile's
     * active flow; with no match it falls back to activePatternFlow().
     */
    private MobProfileDocument.PatternFlowPlan patternNodeContextFlow() {
        if (this.profile.patternManager == null || this.profile.patternManager.flows == null)
            return null;
        for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows)
            if (flow != null && this.patternNodeContextFlowId != null && this.patternNodeContextFlowId.equals(flow.id)) {
                this.profile.patternManager.activeFlowId = flow.id;
                return flow;
            }
        return activePatternFlow();
    }

    /**
     * Builds "id / name" and uses the id when the pattern is unknown or unnamed, e.g. "slam" with
     * no name gives "slam / slam".
     */
    private String managerStepLabel(MobProfileDocument.PatternStep step) {
        if (step == null || step.patternId == null || step.patternId.isBlank())
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty");
        MobProfileDocument.MobPattern pattern = this.profile.findPattern(step.patternId);
        String name = pattern == null || pattern.name == null || pattern.name.isBlank() ? step.patternId : pattern.name;
        return step.patternId + " / " + name;
    }

    private String managerStepPatternLabel(MobProfileDocument.PatternStep step) {
        if (step == null || step.patternId == null || step.patternId.isBlank())
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty");
        return step.patternId;
    }

    /**
     * Scrolls the "pattern" label list so the active pattern row shows; nothing happens if that
     * list is not registered.
     */
    private void ensureActivePatternVisible() {
        EditorLabelList list = this.completeLists.get("pattern");
        if (list != null)
            list.reveal(this.activePattern);
    }

    /**
     * The hit strip is 8 px wide, starts 16 px left of the list's right edge, and is as tall as
     * the visible rows at 24 px per pattern row.
     */
    private boolean overPatternListScrollbar(double mouseX, double mouseY) {
        return this.patternListW > 0 && this.patternListVisibleRows > 0
                && inside(mouseX, mouseY, this.patternListX + this.patternListW - 16, this.patternListY, 8, this.patternListVisibleRows * 24);
    }

    private boolean overPatternInspectorScrollbar(double mouseX, double mouseY) {
        return this.patternInspectorW > 0 && this.patternInspectorH > 0
                && inside(mouseX, mouseY, this.patternInspectorX + this.patternInspectorW - 16, this.patternInspectorY, 8, this.patternInspectorH);
    }

    /**
     * Same strip as the pattern list, but hitbox rows are 20 px tall.
     */
    private boolean overHitboxListScrollbar(double mouseX, double mouseY) {
        return this.hitboxListW > 0 && this.hitboxListVisibleRows > 0
                && inside(mouseX, mouseY, this.hitboxListX + this.hitboxListW - 16, this.hitboxListY, 8, this.hitboxListVisibleRows * 20);
    }

    private boolean overHitboxInspectorScrollbar(double mouseX, double mouseY) {
        return this.hitboxInspectorW > 0 && this.hitboxInspectorH > 0
                && inside(mouseX, mouseY, this.hitboxInspectorX + this.hitboxInspectorW - 16, this.hitboxInspectorY, 8, this.hitboxInspectorH);
    }

    /**
     * Maps the mouse Y so the thumb centre follows the pointer. E.g. 10 patterns with 4 rows:
     * maxScroll 6, h 94, thumbH max(16, 94*4/10) = 37, and the ratio (mouseY - y - 18.5) / 57
     * gives 0 at y+18.5 and 6 at y+75.5.
     */
    private void updatePatternListScrollFromMouse(double mouseY) {
        int total = this.profile.patterns == null ? 0 : this.profile.patterns.size();
        int rows = Math.max(1, this.patternListVisibleRows);
        int maxScroll = Math.max(0, total - rows);
        // When every row fits, the scroll is pinned to 0 so a stale offset cannot hide rows.
        if (maxScroll <= 0) {
            this.patternListScroll.value = 0;
            return;
        }
        int h = rows * 24 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.patternListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.patternListScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Same mapping as the pattern list with 20 px rows and the hitbox count.
     */
    private void updateHitboxListScrollFromMouse(double mouseY) {
        int total = this.profile.hitboxes == null ? 0 : this.profile.hitboxes.size();
        int rows = Math.max(1, this.hitboxListVisibleRows);
        int maxScroll = Math.max(0, total - rows);
        if (maxScroll <= 0) {
            this.hitboxListScroll.value = 0;
            return;
        }
        int h = rows * 20 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.hitboxListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.hitboxListScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Works in pixels rather than rows: maxScroll is content height minus view height. E.g. H 100
     * and content 250 give maxScroll 150, thumbH 40 and ratio (mouseY - y - 20) / 60.
     */
    private void updateHitboxInspectorScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, this.hitboxInspectorContentH - this.hitboxInspectorH);
        if (maxScroll <= 0) {
            this.hitboxInspectorScroll.value = 0;
            return;
        }
        int thumbH = Math.max(16, this.hitboxInspectorH * this.hitboxInspectorH / Math.max(this.hitboxInspectorH, this.hitboxInspectorContentH));
        double ratio = (mouseY - this.hitboxInspectorY - thumbH / 2.0D) / Math.max(1.0D, this.hitboxInspectorH - thumbH);
        this.hitboxInspectorScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private void updatePatternInspectorScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, this.patternInspectorContentH - this.patternInspectorH);
        if (maxScroll <= 0) {
            this.patternInspectorScroll.value = 0;
            return;
        }
        int thumbH = Math.max(16, this.patternInspectorH * this.patternInspectorH / Math.max(this.patternInspectorH, this.patternInspectorContentH));
        double ratio = (mouseY - this.patternInspectorY - thumbH / 2.0D) / Math.max(1.0D, this.patternInspectorH - thumbH);
        this.patternInspectorScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    private String targetEntityTypeFilterLabel() {
        return "all".equals(this.targetEntityTypeFilter)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_type_all")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_type", targetEntityTypeDisplay(this.targetEntityTypeFilter));
    }

    /**
     * Steps to the next type in the fixed order and wraps from "misc" to "all". An unknown value
     * has index -1, so (-1 + 1 + 7) % 7 = 0 also gives "all".
     */
    private String nextTargetEntityTypeFilter() {
        List<String> values = List.of("all", "player", "hostile", "creature", "ambient", "water", "misc");
        int index = values.indexOf(this.targetEntityTypeFilter);
        return values.get((index + 1 + values.size()) % values.size());
    }

    private String targetEntityModFilterLabel() {
        return "all".equals(this.targetEntityModFilter)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_mod_all")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_mod", this.targetEntityModFilter);
    }

    /**
     * The cycle is "all" followed by the sorted mod namespaces; a filter whose mod has disappeared
     * returns -1 from indexOf and moves to "all".
     */
    private String nextTargetEntityModFilter() {
        List<String> values = new ArrayList<>();
        values.add("all");
        values.addAll(targetEntityModIds());
        int index = values.indexOf(this.targetEntityModFilter);
        return values.get((index + 1 + values.size()) % values.size());
    }

    /**
     * Collects each distinct non-blank namespace of the entry ids, then sorts them
     * case-insensitively so the cycle order is stable.
     */
    private List<String> targetEntityModIds() {
        ensureTargetEntityEntries();
        Set<String> mods = new LinkedHashSet<>();
        for (TargetEntityEntry entry : this.targetEntityEntries) {
            String mod = namespace(entry.id);
            if (!mod.isBlank())
                mods.add(mod);
        }
        List<String> values = new ArrayList<>(mods);
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    /**
     * Lists every registered mob effect id as a string, sorted case-insensitively. A Throwable
     * during iteration is swallowed and the ids gathered so far are still sorted and returned.
     */
    private List<String> mobEffectIds() {
        List<String> values = new ArrayList<>();
        try {
            for (Identifier id : BuiltInRegistries.MOB_EFFECT.keySet()) {
                if (id != null)
                    values.add(id.toString());
            }
        } catch (Throwable ignored) {
        }
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return values;
    }

    private String targetEntityViewFilterLabel() {
        if ("selected".equals(this.targetEntityViewFilter))
            return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_selected");
        if ("unselected".equals(this.targetEntityViewFilter))
            return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_unselected");
        return tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.filter_view_all");
    }

    /**
     * Cycles all, then selected, then unselected, then back to all; any other value also goes to
     * all.
     */
    private String nextTargetEntityViewFilter() {
        if ("all".equals(this.targetEntityViewFilter))
            return "selected";
        if ("selected".equals(this.targetEntityViewFilter))
            return "unselected";
        return "all";
    }

    private String targetEntitySortLabel() {
        return "mod".equals(this.targetEntitySortMode)
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.sort_mod")
                : tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.sort_id");
    }

    /**
     * Any value other than "id" switches back to "id".
     */
    private String nextTargetEntitySortMode() {
        return "id".equals(this.targetEntitySortMode) ? "mod" : "id";
    }

    /**
     * The selector counts as shown only in the targeting section with entity rules enabled and
     * after layout has set a width and row count; its scrollbar logic depends on this.
     */
    private boolean targetEntitySelectorVisible() {
        return "targeting".equals(SECTIONS[this.activeSection])
                && this.profile.targeting != null
                && this.profile.targeting.targetEntityRulesEnabled
                && this.targetEntityListW > 0
                && this.targetEntityVisibleRows > 0;
    }

    private boolean overTargetEntityScrollbar(double mouseX, double mouseY) {
        return targetEntitySelectorVisible()
                && inside(mouseX, mouseY, this.targetEntityListX + this.targetEntityListW - 16, this.targetEntityListY, 8, this.targetEntityVisibleRows * 20);
    }

    /**
     * When the selector is hidden or all filtered rows fit, the scroll and the "target" label list
     * are reset instead of mapped. Otherwise rows are 20 px and the mapping matches the list
     * methods above.
     */
    private void updateTargetEntityScrollFromMouse(double mouseY) {
        if (!targetEntitySelectorVisible()) {
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target"))
                this.completeLists.get("target").reset();
            return;
        }
        int rows = this.targetEntityVisibleRows;
        int total = filteredTargetEntityEntries().size();
        int maxScroll = Math.max(0, total - rows);
        if (maxScroll <= 0) {
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target"))
                this.completeLists.get("target").reset();
            return;
        }
        int h = rows * 20 - 2;
        int thumbH = Math.max(16, h * rows / Math.max(rows, total));
        double ratio = (mouseY - this.targetEntityListY - thumbH / 2.0D) / Math.max(1.0D, h - thumbH);
        this.targetEntityScroll.value = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * Flips one id in the selection. The stored list is rebuilt from an insertion-ordered set, so
     * existing order is kept and new ids go to the end.
     */
    private void toggleTargetEntity(String id) {
        if (id == null || id.isBlank())
            return;
        Set<String> selected = targetEntityIdSet();
        if (selected.contains(id))
            selected.remove(id);
        else
            selected.add(id);
        this.profile.targeting.targetEntityIds = new ArrayList<>(selected);
        // A non-empty list switches entity rules on, while emptying it keeps the previous flag, so
        // this never turns rules off.
        this.profile.targeting.targetEntityRulesEnabled = !this.profile.targeting.targetEntityIds.isEmpty() || this.profile.targeting.targetEntityRulesEnabled;
    }

    /**
     * Adds every currently filtered entry to the selection without duplicates, then returns the
     * list to the top.
     */
    private void selectVisibleTargetEntities() {
        Set<String> selected = targetEntityIdSet();
        for (TargetEntityEntry entry : filteredTargetEntityEntries())
            selected.add(entry.id);
        this.profile.targeting.targetEntityIds = new ArrayList<>(selected);
        this.targetEntityScroll.value = 0;
        if (this.completeLists.containsKey("target"))
            this.completeLists.get("target").reset();
    }

    /**
     * Empties the selection and resets scrolling; targetEntityRulesEnabled is left as it was.
     */
    private void clearTargetEntities() {
        this.profile.targeting.targetEntityIds = new ArrayList<>();
        this.targetEntityScroll.value = 0;
        if (this.completeLists.containsKey("target"))
            this.completeLists.get("target").reset();
    }

    /**
     * Returns a new mutable, insertion-ordered copy of the stored ids, so duplicates collapse; a
     * null targeting or null list gives an empty set.
     */
    private Set<String> targetEntityIdSet() {
        Set<String> selected = new LinkedHashSet<>();
        if (this.profile.targeting != null && this.profile.targeting.targetEntityIds != null)
            selected.addAll(this.profile.targeting.targetEntityIds);
        return selected;
    }

}
