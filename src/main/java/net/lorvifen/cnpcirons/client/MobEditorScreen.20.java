/*
 * Implements the mob profile editor screen: it draws per-frame lists of label rows, text fields
 * and styled buttons, and routes mouse presses to whichever overlay, panel or section owns the
 * point. The drawing loops and the click router share the same filters. The `hitboxEditorOpen`
 * flag picks between elements whose owner is "modal" and all others, and each element is scissored
 * to its owner's clip rect. Clicks are handled in a strict priority order: menus and modal dialogs
 * first, then the sections panel, text fields and the content of the active section, and generic
 * dispatch last. Most handlers mutate screen state and then call `rebuildWidgets` so the widget
 * lists match the new state.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

final class MobEditorScreen extends DrmScreen {
    /**
     * Order matters: `activeSection` indexes this array, section rows store indices into it, and
     * click handling compares `SECTIONS[activeSection]` against these literal names.
     */
    private static final String[] SECTIONS =
            {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

    private final MobProfileDocument profile;
    /**
     * Spell picks from the list write `spellId` and `level` here first, then copy them into the
     * selected pattern's spell action.
     */
    private final NpcSpellConfig draft;
    /**
     * Backs the visible spell list; a click maps to `filteredSpells.get(spellScroll.value + row)`.
     */
    private final List<SpellEntry> filteredSpells = new ArrayList<>();
    /**
     * These three lists are walked on every draw and click; each entry remembers the label owner
     * that was current when it was created.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<TextBinding> textFields = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();

    private final EditorLabelList sectionRows = new EditorLabelList().centered(true);
    private final Scrollbar spellScroll = new Scrollbar();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar patternListScroll = new Scrollbar();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar hitboxListScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    private final MobPatternMakerCanvas patternMakerCanvas = new MobPatternMakerCanvas();
    /**
     * Loaded once when the screen is built; panel collapse toggles in the sections panel write it
     * back through the same store.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Set by a right click on a canvas node just before the node context flyout opens; a step
     * index of -1 means an event node rather than a step.
     */
    private String patternNodeContextFlowId = "";
    private int patternNodeContextStepIndex = -1;

    /**
     * Either "editor" or "manager"; canvas hit testing, node dragging and panning only happen in
     * "manager" mode of the patterns section.
     */
    private String patternMode = "editor";
    private String focusedField = "";
    private int activeSection;
    private int activeManagerStep;
    private int activeHitbox;
    /**
     * Geometry of the target entity list, read by the click handler to turn a y position into a
     * row at 20 pixels per row.
     */
    private int targetEntityListX;
    private int targetEntityListY;
    private int targetEntityListW;
    private int targetEntityVisibleRows;
    private MobPatternMakerCanvas.LayoutState patternMakerLayout = MobPatternMakerCanvas.LayoutState.empty();
    private boolean patternMakerPanning;
    private boolean patternMakerNodeDragging;
    /**
     * An empty id and a step of -1 mean no node drag is in progress; a panning start resets them
     * to these values.
     */
    private String patternMakerDragFlowId = "";
    private int patternMakerDragStepIndex = -1;
    private boolean assetPickerOpen;
    /**
     * Identity map keyed by widget instance; being a key here is what separates asset controls
     * from other buttons when the styled buttons are drawn.
     */
    private final Map<Button, Runnable> assetControlActions = new IdentityHashMap<>();
    private boolean profileLoadOpen;
    private boolean saveAsOpen;

    private boolean hitboxEditorOpen;

    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewSelected;
    private boolean hitboxPreviewPanning;
    private boolean combatTimelineDragging;
    private boolean combatHitboxMarkerDragging;
    /**
     * -1 while no timeline marker is being dragged; otherwise it holds the event and repeat of the
     * grabbed marker.
     */
    private int combatHitboxMarkerEventIndex = -1;
    private int combatHitboxMarkerRepeatIndex;
    /**
     * Set to NPC or TARGET when a left click in the scene picks that entity, so that a later drag
     * can rotate it.
     */
    private HitboxSceneSelection hitboxEntityRotationDrag;
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    /**
     * Pointer position recorded when a scene rotate, pan or entity drag starts, used as the origin
     * for movement deltas.
     */
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;

    private enum HitboxSceneSelection { HITBOX, NPC, TARGET }
    private final Map<Button, DrmUiSkinRenderer.ToolbarIcon> navigationIcons = new IdentityHashMap<>();

    /**
     * A blank `patternMode` means that choosing the row keeps the current pattern mode.
     */
    private record SectionPanelRow(int x, int y, int width, String label, int sectionIndex, String patternMode,
            boolean active) {}
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}
    private record ClipRect(int x, int y, int w, int h) {}
    private record TargetEntityEntry(String id, String type) {}

    /**
     * `value` is the index of the first visible row; `dragging` also switches the fallback thumb
     * colour.
     */
    private static final class Scrollbar {
        int value;
        boolean dragging;
    }

    /**
     * `owner` is captured from `labelOwner` at construction, so rows must be created while the
     * intended owner is current. A width of 0 means stretch toward the editor's right edge.
     */
    private final class RowText {
        final int x; final int color; final String owner = labelOwner;
        int y; int width; final String text;

        RowText(int x, int y, String text, int color) { this(x, y, text, color, 0); }
        RowText(int x, int y, String text, int color, int width) {
            // Null text is stored as an empty string so drawing never has to check for null.
            this.x = x; this.y = y; this.text = text == null ? "" : text; this.color = color; this.width = width;
        }
    }

    private final class TextBinding {
        final String id; final int x; final int width; final int maxLength;
        /**
         * `value` is mutable while `setter` stays fixed; `owner` scopes click tests to that
         * owner's clip rect.
         */
        int y; final TextSetter setter; final String owner = labelOwner; String value;

        TextBinding(String id, int x, int y, int width, String value, int maxLength, TextSetter setter) {
            this.id = id; this.x = x; this.y = y; this.width = width; this.value = value;
            this.maxLength = maxLength; this.setter = setter;
        }
    }

    /**
     * Draws each queued label row under its owner's clip, or a 12-pixel-tall clip around the row
     * itself when the owner has none.
     */
    private void drawRowTexts(GuiGraphicsExtractor graphics) {
        for (RowText row : rowTexts) {
            // Shows only modal rows while the hitbox editor is open and only non-modal rows
            // otherwise.
            if (hitboxEditorOpen != row.owner.equals("modal")) continue;
            ClipRect clip = labelClip(row.owner);
            if (clip == null) clip = clipForElement(row.x, row.y, Math.max(48, editorWidth() - row.x), 12);
            if (clip != null) enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            if (row.width > 0) completeLabel(graphics, row.text, row.x, row.y, row.width, row.color, false);
            else completeLabel(graphics, row.text, row.x, row.y, Math.max(1, editorWidth() - row.x - 24), row.color, false);
            if (clip != null) graphics.disableScissor();
        }
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics,
                               int x, int y, int h, int totalRows, int visibleRows, Scrollbar state) {
        // No scrollbar is drawn when every row fits or there is no height to draw in.
        if (totalRows <= visibleRows || h <= 0) return;
        // The thumb is proportional but at least 16 pixels tall. For h=100, 5 visible of 20 rows:
        // 100*5/20=25, so the thumb is 25.
        int thumbH = Math.min(h, Math.max(16, h * visibleRows / Math.max(visibleRows, totalRows)));
        // Maps the scroll value onto the free track. With h=100 and thumb 25, value 15 of a
        // maximum 15 gives y+75, and value 0 gives y.
        int thumbY = y + (h - thumbH) * state.value / Math.max(1, totalRows - visibleRows);
        // The skin renderer returns true when it drew the scrollbar; the plain fills below are
        // only a fallback.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, y, 6, h, thumbY, thumbH, true, state.dragging)) return;
        graphics.fill(x, y, x + 6, y + h, 0xFF0D1219);
        graphics.fill(x + 1, thumbY, x + 5, thumbY + thumbH, state.dragging ? 0xFF95F06F : 0xFF7FB8FF);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawStyledButtons(graphics, mouseX, mouseY, false);
    }

    /**
     * Called in two passes: asset controls are drawn only when `assetControls` is true, and all
     * other buttons only when it is false.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean assetControls) {
        for (StyledButton button : styledButtons) {
            if (assetControls != assetControlActions.containsKey(button.button)) continue;
            if (hitboxEditorOpen != button.owner.equals("modal")) continue;
            int height = button.height();
            if (button.button != null) {
                // Keeps the underlying widget's height in step with the styled height so hit tests
                // match the drawing.
                button.button.setHeight(height);
            }
            // Asset controls are never clipped; other buttons use the owner clip or a clip around
            // the button itself.
            ClipRect clip = assetControls ? null : labelClip(button.owner);
            if (!assetControls && clip == null) clip = clipForElement(button.x, button.y, button.width, height);
            if (clip != null) enableEditorScissor(graphics, clip.x, clip.y, clip.x + clip.w, clip.y + clip.h);
            // The `finally` block also runs on the `continue` paths, so a scissor enabled here is
            // always disabled.
            try {
                boolean enabled = !button.disabled && (button.button == null || button.button.active);
                // Keyboard focus counts as hover, but only for enabled buttons.
                boolean hovered = enabled && (inside(mouseX, mouseY, button.x, button.y, button.width, height)
                        || button.button != null && button.button.isFocused());
                // When this call returns true it has already drawn the button, and the rest of the
                // styling is skipped.
                if (EditorControlUi.drawFindAction(graphics, font, button.x, button.y, button.width, height,
                        button.label, enabled, hovered, false)) continue;
                DrmUiSkinRenderer.ToolbarIcon navigation = navigationIcons.get(button.button);
                if (navigation != null) {
                    // The final flag is true only when no save-as, load, flyout, hitbox editor or
                    // asset picker overlay is open.
                    DrmUiSkinRenderer.drawClientToolbarButton(graphics, font,
                            button.x, button.y, button.width, height, navigation, button.label, enabled, hovered,
                            !saveAsOpen && !profileLoadOpen && !flyoutOpen() && !hitboxEditorOpen && !assetPickerOpen);
                    continue;
                }
                // Tabs look selected when their section is active; toggle-style buttons look
                // selected while switched on.
                boolean selected = button.tabButton && button.sectionIndex == activeSection
                        || button.toggleStyle && button.switchOn;
                if (button.switchStyle) {
                    // The switch sits 38 pixels in from the right edge, which is why the label
                    // width shrinks by 44 for switch buttons.
                    int sx = button.x + button.width - 38;
                    if (!DrmUiSkinRenderer.drawClientSwitch(graphics, sx, button.y, 32, height, button.switchOn, enabled)) {
                        graphics.fill(sx, button.y + 5, sx + 32, button.y + 15, 0xFF151B22);
                        // The fallback knob sits 20 pixels into the 32-pixel track when on and 3
                        // pixels when off.
                        int knob = sx + (button.switchOn ? 20 : 3);
                        graphics.fill(knob, button.y + 7, knob + 8, button.y + 13, enabled ? 0xFF95F06F : 0xFFAEB7C5);
                    }
                } else if (button.tabButton || button.toggleStyle) {
                    DrmUiSkinRenderer.drawClientEditorEntry(graphics, button.x, button.y, button.width, height,
                            selected, hovered);
                } else if (!DrmUiSkinRenderer.drawClientButton(graphics, button.x, button.y,
                        button.width, height, enabled, hovered)) {
                    graphics.fill(button.x, button.y, button.x + button.width, button.y + height,
                            hovered ? 0xFF2C3440 : 0xFF20252D);
                    graphics.outline(button.x, button.y, button.width, height,
                            enabled ? 0xFF334254 : 0xFF303742);
                }
                EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(button.label), button.x, button.y,
                        button.switchStyle ? button.width - 44 : button.width, height, 5, !button.switchStyle,
                        enabled ? 0xFFE8ECF5 : 0xFFAEB7C5, false);
            } finally {
                if (clip != null) graphics.disableScissor();
            }
        }
    }

    /**
     * Each stage either consumes the click or falls through, so earlier stages shadow later ones
     * wherever regions overlap.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) return true;
        // All later hit tests use these editor-space coordinates, not the raw screen values.
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        // Runs before every later stage, so any click not taken by the choice menu drops text
        // focus, even one a modal consumes.
        blurFocusedTextField();
        if (formBarClick(x, y, button)) return true;
        if (completeListClick(x, y, button)) return true;
        // While a save-as or load dialog is open, every click is consumed; only left clicks reach
        // the dialog handler.
        if (saveAsOpen) { return button == 0 ? handleSaveAsClick(x, y) : true; }
        if (profileLoadOpen) { return button == 0 ? handleProfileLoadClick(x, y) : true; }
        if (handleHitboxTransformContextMenuClick(x, y, button)) return true;
        if (button == 0 && flyoutOpen() && handleFlyoutClick(x, y)) return true;
        // Once the hitbox editor is open it receives every remaining click, whether or not it uses
        // it.
        if (hitboxEditorOpen) { return handleHitboxEditorClick(x, y, button); }
        // Non-left clicks are swallowed while the asset picker is open; a left click returns
        // whatever the picker handler decides.
        if (assetPickerOpen) { return button != 0 || handleAssetPickerClick(x, y); }
        Layout l = layout();
        if (!assetPickerOpen && handleSectionsPanelClick(l, x, y, button)) return true;
        for (TextBinding field : textFields) {
            if (!fieldMatchesTextPass(field, "")) continue;
            // A field whose owner has a clip rect can only be focused where that clip contains the
            // pointer, so scrolled-out fields ignore clicks.
            if (labelClip(field.owner) != null && !inside(x, y, labelClip(field.owner).x, labelClip(field.owner).y,
                    labelClip(field.owner).w, labelClip(field.owner).h)) continue;
            // Text fields are treated as 18 pixels tall for hit testing.
            if (!inside(x, y, field.x, field.y, field.width, 18)) continue;
            focusTextField(field, x); return true;
        }
        if (button == 0 && targetEntitySelectorVisible()) {
            if (overTargetEntityScrollbar(x, y)) {
                targetEntityScroll.dragging = true;
                updateTargetEntityScrollFromMouse(y);
                return true;
            }
            if (inside(x, y, targetEntityListX, targetEntityListY,
                    targetEntityListW - 12, targetEntityVisibleRows * 20)) {
                // Row index = scroll value + offset / 20. For example, value 3 and a click 45
                // pixels below the list top gives 3 + 2 = 5.
                int index = targetEntityScroll.value + (int) ((y - targetEntityListY) / 20.0);
                List<TargetEntityEntry> entries = filteredTargetEntityEntries();
                if (index >= 0 && index < entries.size()) {
                    toggleTargetEntity(entries.get(index).id);
                    rebuildWidgets();
                    return true;
                }
            }
        }
        // A right click on a canvas node makes its flow active, selects the step, records it as
        // the context target and opens a 136-pixel flyout at the pointer.
        if (button == 1 && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) {
            MobPatternMakerCanvas.Hit hit = patternMakerCanvas.hitAt(patternMakerLayout, x, y);
            if (hit != null) {
                if (profile.patternManager != null && hit.flowId != null && !hit.flowId.isBlank()) {
                    profile.patternManager.activeFlowId = hit.flowId;
                }
                // Event nodes select no step (-1); step nodes clamp negative indices to 0.
                activeManagerStep = hit.event ? -1 : Math.max(0, hit.stepIndex);
                patternNodeContextFlowId = hit.flowId;
                patternNodeContextStepIndex = activeManagerStep;
                openFlyout("pattern_node_context", (int) Math.round(x), (int) Math.round(y), 136);
                return true;
            }
        }
        // In manager mode a left click on a node starts a node drag, while a click on empty canvas
        // starts panning; the two flags are always set as opposites.
        if (button == 0 && "patterns".equals(SECTIONS[activeSection])) {
            if ("manager".equals(patternMode)) {
                MobPatternMakerCanvas.Hit hit = patternMakerCanvas.hitAt(patternMakerLayout, x, y);
                if (hit != null) {
                    if (profile.patternManager != null && hit.flowId != null && !hit.flowId.isBlank()) {
                        profile.patternManager.activeFlowId = hit.flowId;
                    }
                    activeManagerStep = hit.event ? -1 : Math.max(0, hit.stepIndex);
                    patternMakerNodeDragging = true;
                    patternMakerPanning = false;
                    patternMakerDragFlowId = hit.flowId == null ? "" : hit.flowId;
                    patternMakerDragStepIndex = hit.event ? -1 : Math.max(0, hit.stepIndex);
                    rebuildWidgets();
                    return true;
                }
                if (managerCanvasContains(x, y)) {
                    patternMakerPanning = true;
                    patternMakerNodeDragging = false;
                    patternMakerDragFlowId = "";
                    patternMakerDragStepIndex = -1;
                    return true;
                }
            }
            // The pattern list and inspector scrollbars are checked in both modes, after the
            // canvas has had its chance.
            if (overPatternListScrollbar(x, y)) {
                patternListScroll.dragging = true;
                updatePatternListScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            if (overPatternInspectorScrollbar(x, y)) {
                patternInspectorScroll.dragging = true;
                updatePatternInspectorScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
        }
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            // Computed up front so scene clicks beneath a floating panel are ignored further down.
            boolean overFloatingPanel = combatSimulatorLayout.overPanel(x, y);
            if (button == 0) {
                for (MobCombatSimulatorState.Panel panel : MobCombatSimulatorState.Panel.values()) {
                    MobCombatSimulatorLayout.Rect frame = combatSimulatorLayout.panel(panel);
                    // Only the 22-pixel header strip starts a panel drag, and its rightmost 24
                    // pixels are excluded.
                    if (frame.contains(x, y) && y < frame.y() + 22
                            && x < frame.right() - 24) {
                        combatSimulatorState.beginPanelDrag(panel, x, y, frame);
                        return true;
                    }
                }
            }
            if (button == 0 && overHitboxListScrollbar(x, y)) {
                hitboxListScroll.dragging = true;
                updateHitboxListScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            if (button == 0 && overHitboxInspectorScrollbar(x, y)) {
                hitboxInspectorScroll.dragging = true;
                updateHitboxInspectorScrollFromMouse(y);
                rebuildWidgets();
                return true;
            }
            MobCombatSimulatorLayout.Rect timeline = combatSimulatorLayout.content(MobCombatSimulatorState.Panel.TIMELINE);
            if (button == 0 && timeline.contains(x, y)) {
                MobProfileDocument.MobPattern pattern = previewPatternForHitbox(selectedHitboxDefinition());
                // Duration is at least 1, even with no pattern, so time setting and tick mapping
                // never divide by zero.
                int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
                MobCombatFrameEvaluator.Marker marker = MobCombatTimelineRenderer.hitboxMarkerAt(
                        timeline, pattern, x, y, combatSimulatorState.sceneFocused());
                // Grabbing a marker starts a marker drag instead of scrubbing, jumps time to the
                // marker's tick and selects its hitbox.
                if (marker != null) {
                    combatHitboxMarkerDragging = true;
                    combatHitboxMarkerEventIndex = marker.eventIndex();
                    combatHitboxMarkerRepeatIndex = marker.repeatIndex();
                    combatTimelineDragging = false;
                    combatSimulatorState.setTime(marker.tick(), duration);
                    int markerHitboxIndex = hitboxIndex(marker.hitboxId());
                    // An unknown hitbox id (index -1) leaves the current selection unchanged.
                    if (markerHitboxIndex >= 0) activeHitbox = markerHitboxIndex;
                    rebuildWidgets();
                    return true;
                }
                // A click on empty timeline jumps to the tick under the pointer and starts
                // scrubbing.
                combatSimulatorState.setTime(MobCombatTimelineRenderer.tickAt(timeline, x, duration), duration);
                combatTimelineDragging = true;
                return true;
            }
            if (!overFloatingPanel && combatSimulatorLayout.scene().contains(x, y)) {
                if (button == 0) {
                    MobCombatSceneInteraction.SceneEntity picked = combatSceneEntityAt(x, y);
                    // Any pick other than the actor or the target, including an empty one, selects
                    // the hitbox itself.
                    if (picked != MobCombatSceneInteraction.SceneEntity.ACTOR
                            && picked != MobCombatSceneInteraction.SceneEntity.TARGET) {
                        hitboxSceneSelection = HitboxSceneSelection.HITBOX;
                        hitboxPreviewSelected = true;
                        rebuildWidgets();
                        return true;
                    }
                    // Picking an entity selects it, deselects the hitbox and arms rotation of that
                    // entity from this pointer position.
                    hitboxSceneSelection = picked == MobCombatSceneInteraction.SceneEntity.ACTOR
                            ? HitboxSceneSelection.NPC : HitboxSceneSelection.TARGET;
                    hitboxEntityRotationDrag = hitboxSceneSelection;
                    hitboxPreviewSelected = false;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    rebuildWidgets();
                    return true;
                }
                // Right drag rotates the preview and middle drag pans it; both only record the
                // starting point here.
                if (button == 1) {
                    hitboxPreviewRotating = true;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    return true;
                }
                if (button == 2) {
                    hitboxPreviewPanning = true;
                    lastPreviewMouseX = x;
                    lastPreviewMouseY = y;
                    return true;
                }
            }
        }
        if (button == 0 && spellListVisible()) {
            if (overSpellScrollbar(l, x, y)) { spellScroll.dragging = true; updateSpellScrollFromMouse(l, y); return true; }
            if (inside(x, y, magicListX(l), magicListY(l), magicListW(l) - 12,
                    magicVisibleRows(l) * 20)) {
                int index = spellScroll.value + (int) ((y - magicListY(l)) / 20.0);
                if (index >= 0 && index < filteredSpells.size()) { SpellEntry spell = filteredSpells.get(index);
                    // The current level is clamped into 1..maxLevel of the newly chosen spell, so
                    // switching spells can lower it.
                    draft.spellId = spell.id(); draft.level = clamp(draft.level, 1, spell.maxLevel());
                    MobProfileDocument.MobAction action = selectedSpellAction(selectedPattern());
                    // The pick is mirrored into the selected pattern's spell action when one
                    // exists; otherwise only the draft changes.
                    if (action != null) { action.put("spellId", draft.spellId); action.put("level", draft.level); }
                    rebuildWidgets(); return true; }
            }
        }
        // Clicks no stage above claimed go to the generic widget dispatch.
        return dispatchMouseClicked(x, y, button);
    }

    /**
     * Returns false only when the click is outside the panel; any click inside it is consumed,
     * even when it hits nothing.
     */
    private boolean handleSectionsPanelClick(Layout l, double mouseX, double mouseY, int button) {
        MobCombatSimulatorLayout.Rect frame = sectionsPanelFrame(l);
        if (!frame.contains(mouseX, mouseY)) return false;
        if (button != 0) return true;
        // The 20×20 button at the top right toggles collapse, and the new layout is saved right
        // away.
        if (inside(mouseX, mouseY, frame.right() - 22, frame.y() + 1, 20, 20)) {
            combatSimulatorState.togglePanel(MobCombatSimulatorState.Panel.SECTIONS);
            MobCombatSimulatorLayoutStore.save(combatSimulatorState);
            rebuildWidgets();
            return true;
        }
        if (mouseY < frame.y() + 22
                && mouseX < frame.right() - 24) {
            combatSimulatorState.beginPanelDrag(MobCombatSimulatorState.Panel.SECTIONS, mouseX, mouseY, frame);
            return true;
        }
        // A collapsed panel still consumes clicks on its body but has no rows to select.
        if (combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS)) return true;
        // The row list handles the click itself first; only if it declines is the row under the
        // pointer looked up and applied.
        if (sectionRows.mouseClicked(mouseX, mouseY, button)) return true;
        int index = sectionRows.at(mouseX, mouseY);
        List<SectionPanelRow> rows = sectionPanelRows(frame);
        if (index >= 0 && index < rows.size()) {
            SectionPanelRow row = rows.get(index);
            activeSection = row.sectionIndex();
            if (!row.patternMode().isBlank()) patternMode = row.patternMode();
            // Clearing the focused field and closing any flyout keeps state from the previous
            // section from carrying into the new one.
            focusedField = "";
            closeFlyout();
            rebuildWidgets();
        }
        return true;
    }

}
