/*
 * Drives the mob profile editor's shared dropdown ("flyout") and draws its text input fields. The
 * string in flyoutKind picks the branch used by three methods. flyoutOptions builds the
 * value/label list, flyoutValueSelected marks the current choice, and applyFlyoutSelection writes
 * a picked value back into the MobProfileDocument or into the screen's filter and selection state.
 * Text inputs are TextBinding entries in textFields, and each drawing pass selects its fields by
 * id prefix. Focus, caret and anchor fields are shared by the drawing code and the focused-field
 * renderer.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

final class MobEditorScreen extends DrmScreen {
    /**
     * The order matters because activeSection is an index into this array, and the shape code
     * compares the entry at that index with "hitboxes".
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};
    /**
     * Options appear in the shape flyout in this order; each is labelled through hitboxShapeLabel.
     */
    private static final List<String> HITBOX_SHAPE_OPTIONS = List.of("box", "capsule", "sphere", "cylinder", "sweep",
            "polygon");
    private final MobProfileDocument profile;
    /**
     * Each field's id prefix decides which drawing pass shows it; see fieldMatchesTextPass.
     */
    private final List<TextBinding> textFields = new ArrayList<>();
    /**
     * Keyed by list name; the "target" entry is reset whenever a target filter changes.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    private String mobEffectSearch = "";
    /**
     * "all" means no filtering; a blank flyout choice also falls back to "all".
     */
    private String targetEntityTypeFilter = "all";
    private String targetEntityModFilter = "all";
    /**
     * A value of -1 means the node context menu was opened on an event, so only the delete_event
     * option is offered; zero or more means a step node.
     */
    private int patternNodeContextStepIndex = -1;
    /**
     * An empty or unknown kind produces no options, so only the "none" placeholder is shown.
     */
    private String flyoutKind = "";
    /**
     * Holds the id of the TextBinding being edited, or "" when no field has focus.
     */
    private String focusedField = "";
    /**
     * Caret and anchor are character offsets, and the text between them is the selection; both are
     * clamped to the text length when drawn.
     */
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    private int activeSection;
    private int activePattern;
    /**
     * Reset to 0 when a different flow is selected, because the old step index belonged to the
     * previous flow.
     */
    private int activeManagerStep;
    private int activeHitbox;
    private boolean hitboxEditorOpen;
    private boolean hitboxPreviewSelected;
    private final PreviewPlayback hitboxPlayback = new PreviewPlayback();

    /**
     * Each branch appends options for one kind. If nothing is appended, a placeholder with an
     * empty value is added, so the list is never empty; most branches of applyFlyoutSelection
     * ignore a blank value.
     */
    private List<FlyoutOption> flyoutOptions() {
        List<FlyoutOption> options = new ArrayList<>();
        if ("target_type".equals(this.flyoutKind)) {
            // This is a fixed list; only "all" uses its own translated label, and the rest go
            // through targetEntityTypeDisplay.
            for (String value : List.of("all", "player", "hostile", "creature", "ambient", "water", "misc")) {
                options.add(new FlyoutOption(value, "all".equals(value)
                        ? tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.type.all")
                        : targetEntityTypeDisplay(value)));
            }
        } else if ("target_mod".equals(this.flyoutKind)) {
            options.add(new FlyoutOption("all", tr("editor.lorvifen_battleworks.mob_profile_editor.targeting.mod.all")));
            for (String mod : targetEntityModIds()) {
                options.add(new FlyoutOption(mod, mod));
            }
        } else if ("flow_mode".equals(this.flyoutKind)) {
            options.add(new FlyoutOption("weighted_random", patternFlowModeLabel("weighted_random")));
            options.add(new FlyoutOption("sequence", patternFlowModeLabel("sequence")));
            options.add(new FlyoutOption("chain_combo", patternFlowModeLabel("chain_combo")));
        } else if ("pattern_event_select".equals(this.flyoutKind)) {
            activePatternFlow();
            if (this.profile.patternManager != null && this.profile.patternManager.flows != null) {
                for (MobProfileDocument.PatternFlowPlan flow : this.profile.patternManager.flows) {
                    // Flows without an id are skipped because the id is the value stored into
                    // activeFlowId when chosen.
                    if (flow != null && flow.id != null && !flow.id.isBlank()) {
                        options.add(new FlyoutOption(flow.id, patternEventLabel(flow)));
                    }
                }
            }
        } else if ("pattern_event_type".equals(this.flyoutKind)) {
            MobProfileDocument.PatternFlowPlan activeFlow = activePatternFlow();
            for (String type : availablePatternEventTypes()) {
                // Event types already used are left out; applyFlyoutSelection checks again and
                // refuses a taken type.
                if (!patternEventTypeInUse(type, activeFlow)) {
                    options.add(new FlyoutOption(type, patternEventTypeLabel(type)));
                }
            }
        } else if ("pattern_maker_overview".equals(this.flyoutKind)) {
            activePatternFlow();
            List<String> lines = patternOverviewLines();
            for (int i = 0; i < lines.size(); i++) {
                // Overview lines are shown as read-only entries with values "overview_0",
                // "overview_1" and so on; selecting one does nothing.
                options.add(new FlyoutOption("overview_" + i, lines.get(i)));
            }
        } else if ("pattern_node_context".equals(this.flyoutKind)) {
            // A step node offers edit, delete and duplicate, while an event node offers only its
            // own delete.
            if (this.patternNodeContextStepIndex >= 0) {
                options.add(new FlyoutOption("edit", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_node.edit")));
                options.add(new FlyoutOption("delete", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete")));
                options.add(new FlyoutOption("duplicate", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_node.duplicate")));
            } else {
                options.add(new FlyoutOption("delete_event", tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete")));
            }
        } else if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            ensurePatternList();
            for (int i = 0; i < this.profile.patterns.size(); i++) {
                MobProfileDocument.MobPattern pattern = this.profile.patterns.get(i);
                if (pattern != null && pattern.id != null && !pattern.id.isBlank()) {
                    options.add(new FlyoutOption(pattern.id, patternListLabel(i, pattern)));
                }
            }
        } else if ("manager_step_pattern".equals(this.flyoutKind)) {
            ensurePatternList();
            for (MobProfileDocument.MobPattern pattern : this.profile.patterns) {
                if (pattern != null && pattern.id != null && !pattern.id.isBlank()) {
                    // The label uses the pattern's list position from indexOf, matching the
                    // numbering of the source-pattern branch.
                    options.add(new FlyoutOption(pattern.id, patternListLabel(this.profile.patterns.indexOf(pattern), pattern)));
                }
            }
        } else if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            ensureHitboxList();
            for (MobProfileDocument.HitboxDefinition hitbox : this.profile.hitboxes) {
                if (hitbox != null && hitbox.id != null && !hitbox.id.isBlank()) {
                    // The label is shown as "name / id", and the id is the value stored into the
                    // action's hitboxId.
                    options.add(new FlyoutOption(hitbox.id, hitbox.name + " / " + hitbox.id));
                }
            }
        } else if ("hitbox_library".equals(this.flyoutKind)) {
            ensureHitboxList();
            for (int i = 0; i < this.profile.hitboxes.size(); i++) {
                MobProfileDocument.HitboxDefinition hitbox = this.profile.hitboxes.get(i);
                if (hitbox != null && hitbox.id != null && !hitbox.id.isBlank()) {
                    options.add(new FlyoutOption(hitbox.id, hitboxListLabel(i, hitbox)));
                }
            }
        } else if ("hitbox_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            // Humanoid actions list the BETTER_COMBAT_ANIMATION_OPTIONS clips; other actions list
            // modelBehaviorKeys.
            List<String> animations = isHumanoidAnimation(action) ? BETTER_COMBAT_ANIMATION_OPTIONS : modelBehaviorKeys();
            for (String animation : animations) {
                options.add(new FlyoutOption(animation, animation));
            }
        } else if ("humanoid_animation_clip".equals(this.flyoutKind)) {
            for (String animation : BETTER_COMBAT_ANIMATION_OPTIONS) {
                options.add(new FlyoutOption(animation, animation));
            }
        } else if ("combat_mod_action".equals(this.flyoutKind)) {
            for (MobActionDescriptor descriptor : MobActionRegistry.descriptors("combat_mod")) {
                // Actions whose descriptor is unavailable are still listed but get a "mod missing"
                // suffix in the label.
                String availability = descriptor.isAvailable() ? ""
                        : " [" + tr("editor.lorvifen_battleworks.mob_profile_editor.action.mod_missing") + "]";
                options.add(new FlyoutOption(descriptor.actionType(), tr(descriptor.labelKey()) + availability));
            }
        } else if ("mob_effect_select".equals(this.flyoutKind)) {
            // The filter is case-insensitive. For example, a search of " Regen " becomes "regen"
            // and keeps every id whose full text or pathPart contains it; a blank search keeps all
            // ids.
            String query = this.mobEffectSearch == null ? "" : this.mobEffectSearch.trim().toLowerCase(Locale.ROOT);
            for (String effectId : mobEffectIds()) {
                String lower = effectId == null ? "" : effectId.toLowerCase(Locale.ROOT);
                String path = pathPart(effectId).toLowerCase(Locale.ROOT);
                if (!query.isBlank() && !lower.contains(query) && !path.contains(query)) {
                    continue;
                }
                options.add(new FlyoutOption(effectId, effectId));
            }
        } else if ("hitbox_shape_type".equals(this.flyoutKind)) {
            for (String shape : HITBOX_SHAPE_OPTIONS) {
                options.add(new FlyoutOption(shape, hitboxShapeLabel(shape)));
            }
        }
        // The placeholder's empty value makes selecting it a no-op, or a clear in branches that
        // accept "".
        if (options.isEmpty()) {
            options.add(new FlyoutOption("", tr("editor.lorvifen_battleworks.mob_profile_editor.none")));
        }
        return options;
    }

    /**
     * Returns true when an option value equals the current setting for the open kind. The value is
     * dereferenced, so it must not be null.
     */
    private boolean flyoutValueSelected(String value) {
        if ("target_type".equals(this.flyoutKind)) {
            return value.equals(this.targetEntityTypeFilter);
        }
        if ("target_mod".equals(this.flyoutKind)) {
            return value.equals(this.targetEntityModFilter);
        }
        if ("flow_mode".equals(this.flyoutKind)) {
            return value.equals(activePatternFlow().mode);
        }
        if ("pattern_event_select".equals(this.flyoutKind)) {
            return this.profile.patternManager != null && value.equals(this.profile.patternManager.activeFlowId);
        }
        if ("pattern_event_type".equals(this.flyoutKind)) {
            return value.equals(activePatternFlow().eventType);
        }
        if ("pattern_maker_overview".equals(this.flyoutKind)) {
            return false;
        }
        if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.MobPattern pattern = selectedPattern();
            return pattern != null && value.equals(pattern.id);
        }
        if ("manager_step_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(activePatternFlow());
            return step != null && value.equals(step.patternId);
        }
        if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(actionString(action, "hitboxId", ""));
        }
        if ("hitbox_library".equals(this.flyoutKind)) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            return hitbox != null && value.equals(hitbox.id);
        }
        if ("hitbox_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(hitboxAnimationId(action));
        }
        if ("humanoid_animation_clip".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHumanoidAnimationAction(selectedPattern());
            // The default clip is compared when the action has no "animation" param, so that clip
            // appears selected for an unset action.
            return action != null && value.equals(actionString(action, "animation", "bettercombat:one_handed_slash_horizontal_right"));
        }
        if ("combat_mod_action".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedCombatModAction(selectedPattern());
            return action != null && value.equals(action.type);
        }
        if ("mob_effect_select".equals(this.flyoutKind)) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            return hitbox != null && value.equals(hitbox.effectId);
        }
        // The same kind serves two places. In the hitboxes section it reads the library
        // definition's shape; elsewhere it reads the shape of the pattern's hitbox action.
        if ("hitbox_shape_type".equals(this.flyoutKind)) {
            if ("hitboxes".equals(SECTIONS[this.activeSection])) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                return hitbox != null && value.equals(hitbox.shape);
            }
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            return action != null && value.equals(hitboxShape(action));
        }
        return false;
    }

    /**
     * Writes the chosen value for the open flyout kind back into the profile or the screen state.
     * Null or blank values are either ignored or mapped to a default, depending on the kind.
     */
    private void applyFlyoutSelection(String value) {
        if ("target_type".equals(this.flyoutKind)) {
            this.targetEntityTypeFilter = value == null || value.isBlank() ? "all" : value;
            // The filter changes the list contents, so the scroll offset returns to the top and
            // the "target" list is reset.
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target")) {
                this.completeLists.get("target").reset();
            }
        } else if ("target_mod".equals(this.flyoutKind)) {
            this.targetEntityModFilter = value == null || value.isBlank() ? "all" : value;
            this.targetEntityScroll.value = 0;
            if (this.completeLists.containsKey("target")) {
                this.completeLists.get("target").reset();
            }
        } else if ("flow_mode".equals(this.flyoutKind)) {
            // A blank choice falls back to "weighted_random", so a flow always keeps a mode.
            activePatternFlow().mode = value == null || value.isBlank() ? "weighted_random" : value;
        } else if ("pattern_event_select".equals(this.flyoutKind)) {
            if (this.profile.patternManager != null && value != null && !value.isBlank()) {
                this.profile.patternManager.activeFlowId = value;
                this.activeManagerStep = 0;
            }
        } else if ("pattern_event_type".equals(this.flyoutKind)) {
            MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
            if (value == null || value.isBlank()) {
                return;
            }
            String nextType = value;
            // A type already used by another flow is refused with a status message, and the flow
            // keeps its current type.
            if (patternEventTypeInUse(nextType, flow)) {
                showStatus(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_type_taken", patternEventTypeLabel(nextType)));
                return;
            }
            flow.eventType = nextType;
        } else if ("pattern_maker_overview".equals(this.flyoutKind)) {
            return;
        } else if ("pattern_node_context".equals(this.flyoutKind)) {
            applyPatternNodeContextAction(value);
        } else if ("pattern_maker_source_pattern".equals(this.flyoutKind)) {
            int index = patternIndex(value);
            // patternIndex returns a negative value for an unknown id, which leaves the active
            // pattern unchanged.
            if (index >= 0) {
                this.activePattern = index;
                ensureActivePatternVisible();
            }
        } else if ("manager_step_pattern".equals(this.flyoutKind)) {
            MobProfileDocument.PatternStep step = selectedManagerStep(activePatternFlow());
            if (step != null) {
                // A null value, and also the empty placeholder value, clears the step's pattern
                // reference to "".
                step.patternId = value == null ? "" : value;
            }
        } else if ("pattern_hitbox_select".equals(this.flyoutKind)) {
            MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
            if (action != null && value != null && !value.isBlank()) {
                action.put("hitboxId", value);
                // The hitbox library selection also moves to the chosen hitbox, keeping both views
                // on the same definition.
                this.activeHitbox = hitboxIndex(value);
            }
        } else if ("hitbox_library".equals(this.flyoutKind)) {
            if (value == null || value.isBlank()) {
                return;
            }
            this.activeHitbox = hitboxIndex(value);
            // Switching definitions drops the preview selection and clears text focus.
            this.hitboxPreviewSelected = false;
            this.focusedField = "";
        } else {
            if ("hitbox_animation_clip".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
                if (action != null && value != null && !value.isBlank()) {
                    // Humanoid actions store the clip under "humanoidAnimation"; others store it
                    // under "animationBehavior". The preview then plays for the action's hitbox
                    // duration.
                    action.put(isHumanoidAnimation(action) ? "humanoidAnimation" : "animationBehavior", value);
                    previewHumanoidAnimation(action, hitboxDurationTicks(action, selectedPattern()));
                    return;
                }
                return;
            }
            if ("humanoid_animation_clip".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedHumanoidAnimationAction(selectedPattern());
                if (action == null || value == null || value.isBlank()) {
                    return;
                }
                action.put("animation", value);
                LivingEntity entity = previewEntity();
                if (entity != null) {
                    // If the action lacks these params, the fallbacks are 16 ticks, speed 1.0 and
                    // a 2-tick fade.
                    DrmAnimationPreview.play(entity, value, (int) actionDouble(action, "durationTicks", 16),
                        (float) actionDouble(action, "speedMultiplier", 1.0), (int) actionDouble(action, "fadeTicks", 2));
                }
            } else if ("combat_mod_action".equals(this.flyoutKind)) {
                MobProfileDocument.MobAction action = selectedCombatModAction(selectedPattern());
                if (action != null && value != null && isCombatModAction(value)) {
                    action.type = value;
                    // Params are cleared before the descriptor defaults are applied, so no params
                    // from the previous action type remain.
                    action.params.clear();
                    MobActionDescriptor descriptor = MobActionRegistry.descriptor(value);
                    if (descriptor != null) {
                        descriptor.applyDefaults(action);
                    }
                }
            } else if ("mob_effect_select".equals(this.flyoutKind)) {
                MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                if (hitbox != null) {
                    hitbox.effectId = value == null ? "" : value;
                    // Choosing an effect while the duration is zero or negative sets it to 100
                    // ticks; clearing the effect leaves the duration untouched.
                    if (!hitbox.effectId.isBlank() && hitbox.effectDurationTicks <= 0) {
                        hitbox.effectDurationTicks = 100;
                    }
                }
            } else if ("hitbox_shape_type".equals(this.flyoutKind)) {
                if ("hitboxes".equals(SECTIONS[this.activeSection])) {
                    MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
                    if (hitbox != null && value != null && !value.isBlank()) {
                        hitbox.shape = cleanHitboxShape(value);
                        // Sweep and polygon shapes get seeded points; any other shape empties the
                        // point list.
                        if ("sweep".equals(hitbox.shape)) {
                            seedSweepPoints(hitbox, false);
                        } else if ("polygon".equals(hitbox.shape)) {
                            seedPolygonPoints(hitbox, false);
                        } else if (hitbox.points != null) {
                            hitbox.points.clear();
                        }
                        // Each shape shows different inspector fields, so the inspector scroll
                        // returns to the top.
                        this.hitboxInspectorScroll.value = 0;
                    }
                    return;
                }
                MobProfileDocument.MobAction action = selectedHitboxAction(selectedPattern());
                if (action != null && value != null && !value.isBlank()) {
                    String shape = cleanHitboxShape(value);
                    action.put("shapeType", shape);
                    // Outside the hitboxes section, the shape is written to the action's
                    // "shapeType" param and shape-specific defaults are seeded.
                    seedHitboxShapeDefaults(action, shape);
                }
            }
        }
    }

    /**
     * Colours are signed ARGB ints. The fill covers the whole rectangle and the 1px outline is
     * drawn over its edge.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, -15262168);
        graphics.outline(x, y, width, height, -13417900);
    }

    private void drawHitboxPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, -15459548);
        graphics.outline(x, y, width, height, -13417900);
        // Adds a 1px highlight line just inside the top border.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 1715242696);
    }

    private void drawTextFields(GuiGraphicsExtractor graphics) {
        // The empty prefix selects the main pass, which skips all overlay fields.
        drawTextFields(graphics, "");
    }

    private void drawHitboxEditorTextFields(GuiGraphicsExtractor graphics) {
        if (this.hitboxEditorOpen) {
            drawTextFields(graphics, "hitbox_editor_");
        }
    }

    private void drawFlyoutTextFields(GuiGraphicsExtractor graphics) {
        if (flyoutOpen()) {
            drawTextFields(graphics, "flyout_");
        }
    }

    /**
     * Fields are always 18 px high. The main pass clips each field to its owner's label clip, or
     * to an element clip when that is null; overlay passes draw without an outer clip.
     */
    private void drawTextFields(GuiGraphicsExtractor graphics, String overlayPrefix) {
        for (TextBinding field : this.textFields) {
            if (!fieldMatchesTextPass(field, overlayPrefix)) {
                continue;
            }
            ClipRect clip = overlayPrefix == null || overlayPrefix.isBlank() ? labelClip(field.owner) : null;
            if (clip == null && (overlayPrefix == null || overlayPrefix.isBlank())) {
                clip = clipForElement(field.x, field.y, field.width, 18);
            }
            if (clip != null) {
                enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            }
            boolean focused = field.id.equals(this.focusedField);
            graphics.fill(field.x, field.y, field.x + field.width, field.y + 18, focused ? -15325896 : -15919328);
            graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4,
                    focused ? 1429896191 : 572480666);
            graphics.outline(field.x, field.y, field.width, 18, focused ? -7946241 : -10853005);
            String shownValue = field.value;
            // During hitbox playback, an unfocused animation-time field shows the live playback
            // time instead of its stored text; a focused field keeps showing what is being typed.
            if (!focused && this.hitboxPlayback.playing && "hitbox_editor_animation_time".equals(field.id)) {
                shownValue = format(this.hitboxPlayback.timeTicks);
            }
            if (focused) {
                drawFocusedTextFieldValue(graphics, field, shownValue);
            } else {
                // The 4 px inset keeps text from spilling over the field border.
                enableEditorScissor(graphics, field.x + 4, field.y + 2, field.x + field.width - 4, field.y + 18 - 2);
                graphics.text(this.font, shownValue, field.x + 6, field.y + 5, -1512203, false);
                graphics.disableScissor();
            }
            if (clip != null) {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Scrolls the text horizontally so the caret stays visible, and draws the selection highlight
     * and a blinking caret.
     */
    private void drawFocusedTextFieldValue(GuiGraphicsExtractor graphics, TextBinding field, String value) {
        String text = value == null ? "" : value;
        int caret = clamp(this.focusedFieldCaret, 0, text.length());
        int anchor = clamp(this.focusedFieldAnchor, 0, text.length());
        // The width is field width minus 12 for padding, never below 8. For example, a 100 px
        // field leaves 88 px.
        int available = Math.max(8, field.width - 12);
        int start = 0;
        while (start < caret && this.font.width(text.substring(start, caret) + "_") > available) {
            start++;
        }
        int end = start;
        // Extends the visible window to the right, one character at a time, while the text still
        // fits in the available width.
        while (end < text.length() && this.font.width(text.substring(start, end + 1)) <= available) {
            end++;
        }
        int textX = field.x + 6;
        // The selection is clamped to the visible window, so only its on-screen part is
        // highlighted.
        int selectionStart = Math.max(start, Math.min(caret, anchor));
        int selectionEnd = Math.min(end, Math.max(caret, anchor));
        if (selectionEnd > selectionStart) {
            int selectionX = textX + this.font.width(text.substring(start, selectionStart));
            int selectionW = Math.max(1, this.font.width(text.substring(selectionStart, selectionEnd)));
            graphics.fill(selectionX, field.y + 3, selectionX + selectionW, field.y + 18 - 3, -2008778838);
        }
        String visible = text.substring(start, end);
        graphics.text(this.font, visible, textX, field.y + 5, -1512203, false);
        // The caret is drawn for 450 ms and hidden for 450 ms, giving a 900 ms blink cycle.
        if ((System.currentTimeMillis() / 450L) % 2L == 0L) {
            int caretX = textX + this.font.width(text.substring(start, caret));
            graphics.fill(caretX, field.y + 3, caretX + 1, field.y + 18 - 3, -1512203);
        }
    }

    private record ClipRect(int x, int y, int w, int h) {
    }

    /**
     * value is what gets written back on selection; label is only displayed.
     */
    private record FlyoutOption(String value, String label) {
    }

    /**
     * Holds one editable text input. x, width and maxLength are fixed, while y and the current
     * value can change after creation.
     */
    private final class TextBinding {
        final String id;
        final int x;
        final int width;
        final int maxLength;
        int y;
        final TextSetter setter;
        /**
         * Captures labelOwner when the binding is created; the main drawing pass passes it to
         * labelClip to choose the clip region.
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
     * An overlay pass accepts only fields starting with its prefix. The main pass accepts fields
     * without any of the listed overlay prefixes, so each field belongs to at most one pass here.
     */
    private boolean fieldMatchesTextPass(TextBinding field, String overlayPrefix) {
        if (field == null || field.id == null) {
            return false;
        }
        String prefix = overlayPrefix == null ? "" : overlayPrefix;
        if (!prefix.isBlank()) {
            return field.id.startsWith(prefix);
        }
        return !field.id.startsWith("hitbox_editor_")
                && !field.id.startsWith("profile_load_")
                && !field.id.startsWith("save_as_")
                && !field.id.startsWith("flyout_")
                && !field.id.startsWith("asset_");
    }
}
