/*
 * Implements the mob profile editor's mouse-wheel, character and key handling, and the helpers
 * that add labelled rows and text fields to the hitbox inspector. Modal states (the choice menu,
 * save-as, profile load, asset picker, hitbox editor and flyout) are checked before the section
 * content, so an open modal swallows input meant for the form behind it. Wheel handling converts
 * screen coordinates with toEditorMouse and hit-tests them against geometry cached in fields. Row
 * labels and text bindings record the current labelOwner when they are built, so helpers set it to
 * "hitbox" briefly and always restore it.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.SpellEntry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

final class MobEditorScreen extends DrmScreen {
    /**
     * Handlers compare the name at SECTIONS[activeSection], so behaviour follows the section name.
     * Renaming an entry silently disables every branch that tests for the old name.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};

    private final MobProfileDocument profile;
    private final List<SpellEntry> filteredSpells = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Keyed by list name. Wheel events go to each list that completeListActive reports as active,
     * and the "target" list only gets them while the pointer is inside the "main" clip.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Pixel offset of the hitbox editor modal, kept between 0 and modalContentH minus the modal
     * clip height.
     */
    private int modalScroll;
    private int modalContentH;

    private final EditorLabelList sectionRows = new EditorLabelList().centered(true);
    /**
     * Captured by RowText and TextBinding through their field initialisers, so it must be set
     * before they are constructed.
     */
    private String labelOwner = "";
    /**
     * Pixel offset of the main form, moved 30 px per wheel notch and capped at mainFormContentH
     * minus the clip height.
     */
    private int mainFormScroll;
    private int mainFormContentH;
    /**
     * For the row lists, value is a first-row index stepped by one per notch. The two inspector
     * bars step in pixels instead.
     */
    private final Scrollbar spellScroll = new Scrollbar();
    private final Scrollbar assetScroll = new Scrollbar();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar patternListScroll = new Scrollbar();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar hitboxListScroll = new Scrollbar();
    private final Scrollbar hitboxInspectorScroll = new Scrollbar();
    private final Scrollbar flyoutScroll = new Scrollbar();
    private final Scrollbar profileLoadScroll = new Scrollbar();
    /**
     * Loaded once when the screen is built, so zoom and scene focus start from the stored state.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Either "editor" or "manager". Only "manager" enables canvas zoom on the wheel and the Delete
     * shortcut.
     */
    private String patternMode = "editor";
    /**
     * Caret and anchor mark the two ends of the selection. Ctrl+A sets them to the full length and
     * 0, and moving without Shift sets both to the same index.
     */
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    private boolean focusedFieldOverwrite;
    private int activeSection;
    /**
     * A negative value makes Delete remove the whole event flow instead of a single step.
     */
    private int activeManagerStep;
    /**
     * The list and inspector rectangles are recorded elsewhere. mouseScrolled only reads them for
     * hit tests, so they are stale until that code runs.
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
     * Kept between 0.55 and 1.8 by wheel zoom on the manager canvas.
     */
    private double patternMakerZoom = 1D;
    private int hitboxListX;
    private int hitboxListY;
    private int hitboxListW;
    private int hitboxListVisibleRows;
    private int hitboxInspectorX;
    private int hitboxInspectorY;
    private int hitboxInspectorW;
    private int hitboxInspectorH;
    private int hitboxInspectorContentH;
    private int flyoutX;
    private int flyoutY;
    private int flyoutW;
    private int flyoutH;
    private boolean assetPickerOpen;
    private boolean profileLoadOpen;
    private boolean saveAsOpen;
    private boolean hitboxEditorOpen;
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    private boolean hitboxPreviewPanning;
    private boolean hitboxTimelineDragging;
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    /**
     * Each wheel notch multiplies this by 1.12 (up) or 0.89 (down), clamped to 0.5–1.8, so 1.0
     * becomes 1.12 and then 1.2544.
     */
    private double hitboxPreviewZoom = 1D;
    /**
     * Cleared together with the drag flags when Escape closes the hitbox editor.
     */
    private String hitboxPreviewMoveHandle = "";

    private record Layout(int left, int top, int width, int height,
                          int mainX, int mainW, int contentY, int contentH) {
    }

    @FunctionalInterface
    private interface IntSetter {
        void set(int value);
    }

    /**
     * A label queued for drawing. Its owner is frozen from labelOwner at construction, which is
     * how the hitbox inspector's labels are told apart from main-form labels.
     */
    private final class RowText {
        final int x;
        int y;
        int width;
        final String text;
        final int color;
        final String owner = labelOwner;

        RowText(int x, int y, String text, int color) {
            // A width of 0 is the default when the caller gives none.
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            // Null text becomes an empty string, so drawing code never sees null.
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    private record FlyoutOption(String value, String label) {
    }

    /**
     * Wheel events go to the first region that claims them, in order: choice menu, sections panel,
     * completion lists, main form, then modals, the hitbox section and the pattern section.
     * Anything left over falls through to dispatchMouseScrolled.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double delta) {
        if (EditorChoiceMenu.wheel(this, delta)) return true;
        if (mainFormVisible() && sectionsPanelFrame(layout()).contains(toEditorMouse(mouseX), toEditorMouse(mouseY))) {
            sectionRows.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
            return true;
        }
        for (Map.Entry<String, EditorLabelList> entry : completeLists.entrySet()) {
            if (!completeListActive(entry.getKey())) continue;
            // The target completion list is only scrolled while the pointer is within the main
            // form's clip.
            if (entry.getKey().equals("target")
                    && !inside(toEditorMouse(mouseX), toEditorMouse(mouseY), labelClip("main").x, labelClip("main").y, labelClip("main").w, labelClip("main").h)) continue;
            if (entry.getValue().wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) return true;
        }
        // The main form scrolls only when no modal or flyout is open. It must show a form section,
        // or the patterns manager with the pointer off its canvas.
        if (!saveAsOpen && !profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen() && (Set.of("overview","stats","rules","targeting").contains(SECTIONS[activeSection]) || "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode) && !managerCanvasContains(toEditorMouse(mouseX), toEditorMouse(mouseY)))) {
            ClipRect clip = labelClip("main");
            double px = toEditorMouse(mouseX), py = toEditorMouse(mouseY);
            if (clip != null && inside(px, py, clip.x, clip.y, clip.w, clip.h) && mainFormContentH > clip.h) {
                // With delta 1, contentH 500 and clip height 200, the scroll drops by 30 and stays
                // within 0..300. rebuildWidgets then moves the widgets to match.
                mainFormScroll = clamp(mainFormScroll - (int)Math.round(delta * 30D), 0, mainFormContentH - clip.h);
                rebuildWidgets();
                return true;
            }
        }
        Layout l = layout();
        double x = toEditorMouse(mouseX), y = toEditorMouse(mouseY);
        // The save-as flyout takes every wheel event so nothing behind it scrolls.
        if (saveAsOpen) return true;
        if (profileLoadOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
            if (inside(x, y, box.listX(), box.listY(), box.listWidth(), box.listHeight())) {
                int rows = EditorJsonViewer.visibleRows(box);
                // Each notch moves by one row, using signum rather than magnitude. The upper bound
                // is the count of filtered entries minus the visible rows, and never below 0.
                profileLoadScroll.value = clamp(profileLoadScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredProfileLoadEntries().size() - rows));
            }
            return true;
        }
        if (!profileLoadOpen && !assetPickerOpen && !hitboxEditorOpen && !flyoutOpen() && sectionRows.wheel(x, y, delta)) return true;
        // Wheel events over the sections panel are consumed even when sectionRows did not scroll.
        if (sectionsPanelFrame(l).contains(x, y)) return true;
        if (assetPickerOpen) {
            AssetPickerBox box = assetPickerBox(l);
            if (inside(x, y, box.x, box.y, box.w, box.h)) {
                int rows = assetVisibleRows(box);
                assetScroll.value = clamp(assetScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredAssets().size() - rows));
                return true;
            }
        }
        if (flyoutOpen() && inside(x, y, flyoutX, flyoutY, flyoutW, flyoutH)) {
            List<FlyoutOption> options = flyoutOptions();
            int rows = flyoutVisibleRows(options);
            flyoutScroll.value = clamp(flyoutScroll.value - (int)Math.signum(delta), 0, Math.max(0, options.size() - rows));
            return true;
        }
        // Scrolling inside the modal clip moves the modal content first. The preview scene below
        // is only reached when the pointer is outside that clip.
        if (hitboxEditorOpen) {
            ClipRect clip = labelClip("modal");
            if (inside(x, y, clip.x, clip.y, clip.w, clip.h)) {
                modalScroll = clamp(modalScroll - (int)Math.round(delta * 30D), 0, Math.max(0, modalContentH - clip.h));
                rebuildWidgets();
                return true;
            }
        }
        if (hitboxEditorOpen) {
            HitboxEditorBox box = hitboxEditorBox(l);
            int sceneX = box.x + 16, sceneY = box.y + 42;
            // The scene width is 58% of the box, at most the box width minus 392, and never under
            // 380. For w=1000 that gives min(580, 608) = 580. For w=600, min(348, 208) = 208,
            // which is raised to 380.
            int sceneW = Math.max(380, Math.min((int)(box.w * 0.58D), box.w - 392)), sceneH = box.h - 64;
            if (inside(x, y, sceneX, sceneY, sceneW, sceneH)) {
                double zoomStep = delta > 0D ? 1.12D : 0.89D;
                hitboxPreviewZoom = clamp(hitboxPreviewZoom * zoomStep, 0.5D, 1.8D);
                return true;
            }
            // While the hitbox editor is open the wheel is always consumed, even outside the
            // scene.
            return true;
        }
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            // Floating simulator panels sit above the scene, so zoom applies only when the pointer
            // is off every panel.
            boolean overFloatingPanel = combatSimulatorLayout.overPanel(x, y);
            if (!overFloatingPanel && combatSimulatorLayout.scene().contains(x, y)) {
                combatSimulatorState.zoom(delta > 0D ? 1.12D : 0.89D);
                return true;
            }
            if (inside(x, y, hitboxListX, hitboxListY, hitboxListW, hitboxListVisibleRows * 20)) {
                hitboxListScroll.value = clamp(hitboxListScroll.value - (int)Math.signum(delta), 0, Math.max(0, profile.hitboxes.size() - hitboxListVisibleRows));
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, hitboxInspectorX, hitboxInspectorY, hitboxInspectorW, hitboxInspectorH)) {
                // This step always evaluates to 20 pixels per notch.
                int step = Math.max(16, 10 + 10);
                hitboxInspectorScroll.value = clamp(hitboxInspectorScroll.value - (int)Math.signum(delta) * step, 0, Math.max(0, hitboxInspectorContentH - hitboxInspectorH));
                rebuildWidgets();
                return true;
            }
        }
        if (spellListVisible() && inside(x, y, magicListX(l), magicListY(l), magicListW(l), magicVisibleRows(l) * 20)) {
            // The spell list scrolls one row per notch, across filteredSpells.
            spellScroll.value = clamp(spellScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredSpells.size() - magicVisibleRows(l)));
            return true;
        }
        if (targetEntitySelectorVisible() && inside(x, y, targetEntityListX, targetEntityListY, targetEntityListW, targetEntityVisibleRows * 20)) {
            targetEntityScroll.value = clamp(targetEntityScroll.value - (int)Math.signum(delta), 0, Math.max(0, filteredTargetEntityEntries().size() - targetEntityVisibleRows));
            return true;
        }
        if ("patterns".equals(SECTIONS[activeSection])) {
            if ("manager".equals(patternMode) && managerCanvasContains(x, y)) {
                double zoomStep = delta > 0D ? 1.12D : 0.89D;
                patternMakerZoom = clamp(patternMakerZoom * zoomStep, 0.55D, 1.8D);
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, patternListX, patternListY, patternListW, patternListVisibleRows * 24)) {
                int total = profile.patterns == null ? 0 : profile.patterns.size();
                // A null pattern list counts as empty, so the upper bound is 0.
                patternListScroll.value = clamp(patternListScroll.value - (int)Math.signum(delta), 0, Math.max(0, total - patternListVisibleRows));
                rebuildWidgets();
                return true;
            }
            if (inside(x, y, patternInspectorX, patternInspectorY, patternInspectorW, patternInspectorH)) {
                int step = Math.max(16, 10 + 10);
                patternInspectorScroll.value = clamp(patternInspectorScroll.value - (int)Math.signum(delta) * step, 0, Math.max(0, patternInspectorContentH - patternInspectorH));
                rebuildWidgets();
                return true;
            }
        }
        // Anything no region claimed goes to the generic widget dispatch.
        return dispatchMouseScrolled(x, y, delta);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // An open choice menu consumes characters first.
        if (EditorChoiceMenu.character(this)) return true;
        TextBinding field = focusedTextField();
        // Only characters from space upward, other than DEL (127), are inserted. They replace the
        // current selection.
        if (field != null && codePoint >= ' ' && codePoint != 127) {
            replaceTextSelection(field, Character.toString(codePoint));
            return true;
        }
        // The save-as and profile-load modals consume stray characters when no field has focus.
        if (saveAsOpen || profileLoadOpen) return true;
        if (hitboxEditorOpen) return true;
        return dispatchCharTyped(codePoint, modifiers);
    }

    // GLFW key codes: 256 escape, 257/335 enter, 259 backspace, 261 delete, 262/263 arrows, 268/269 home/end, 260 insert
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // An open choice menu has first claim on keys.
        if (EditorChoiceMenu.key(this, keyCode)) return true;
        // Escape closes whichever of the two flyouts is open. Save-as is checked first.
        if (saveAsOpen || profileLoadOpen) {
            if (keyCode == 256) {
                if (saveAsOpen) closeSaveAsFlyout();
                else closeProfileLoadFlyout();
                rebuildWidgets();
                return true;
            }
        }
        // Enter and keypad Enter confirm the save-as flyout or load the selected profile.
        if (saveAsOpen && (keyCode == 257 || keyCode == 335)) { confirmSaveAs(); return true; }
        if (profileLoadOpen && (keyCode == 257 || keyCode == 335)) { loadSelectedProfile(); return true; }
        // While a text field has focus, every key is consumed by the branches below, even keys
        // that do nothing.
        TextBinding field = focusedTextField();
        if (field != null) {
            if (keyCode == 256) { blurFocusedTextField(); return true; }
            if (keyCode == 257 || keyCode == 335) { blurFocusedTextField(); return true; }
            // GLFW modifier bits: 2 is Control and 1 is Shift.
            boolean control = (modifiers & 2) != 0;
            boolean shift = (modifiers & 1) != 0;
            // Ctrl+A selects all: anchor 0, caret at the end.
            if (control && keyCode == 65) {
                focusedFieldAnchor = 0;
                focusedFieldCaret = field.value.length();
                return true;
            }
            if (control && keyCode == 67) { copyTextSelection(field); return true; }
            if (control && keyCode == 88) {
                copyTextSelection(field);
                // Cut copies first and then clears the text only when there is a selection.
                if (hasTextSelection()) replaceTextSelection(field, "");
                return true;
            }
            if (control && keyCode == 86) {
                replaceTextSelection(field, clipboardText());
                return true;
            }
            if (keyCode == 259) {
                if (hasTextSelection()) replaceTextSelection(field, "");
                else if (focusedFieldCaret > 0) { focusedFieldAnchor = focusedFieldCaret - 1; replaceTextSelection(field, ""); }
                return true;
            }
            if (keyCode == 261) {
                if (hasTextSelection()) replaceTextSelection(field, "");
                else if (focusedFieldCaret < field.value.length()) { focusedFieldAnchor = focusedFieldCaret + 1; replaceTextSelection(field, ""); }
                return true;
            }
            if (keyCode == 263 || keyCode == 262) {
                int direction = keyCode == 263 ? -1 : 1;
                // Without Shift, an existing selection collapses to its left or right edge.
                // Control jumps to 0 or the text length. Otherwise the caret moves by one. For
                // example, caret 5 and anchor 2 with Left gives 2.
                int next = !shift && hasTextSelection()
                        ? (direction < 0 ? Math.min(focusedFieldCaret, focusedFieldAnchor) : Math.max(focusedFieldCaret, focusedFieldAnchor))
                        : control
                        ? (direction < 0 ? 0 : field.value.length())
                        : clamp(focusedFieldCaret + direction, 0, field.value.length());
                focusedFieldCaret = next;
                // Shift keeps the anchor, so the selection grows or shrinks. Without Shift the
                // anchor follows the caret.
                if (!shift) focusedFieldAnchor = next;
                return true;
            }
            if (keyCode == 268 || keyCode == 269) {
                focusedFieldCaret = keyCode == 268 ? 0 : field.value.length();
                if (!shift) focusedFieldAnchor = focusedFieldCaret;
                return true;
            }
            // Insert only flips the overwrite flag.
            if (keyCode == 260) {
                focusedFieldOverwrite = !focusedFieldOverwrite;
                return true;
            }
            return true;
        }
        // Simulator shortcuts apply only on the hitboxes section with no field, modal or flyout
        // active.
        boolean simulatorShortcut = field == null && !hitboxEditorOpen && !assetPickerOpen && !profileLoadOpen
                && !saveAsOpen && !flyoutOpen() && "hitboxes".equals(SECTIONS[activeSection]);
        // Escape leaves scene focus before it can reach the generic close path.
        if (simulatorShortcut && keyCode == 256 && combatSimulatorState.sceneFocused()) {
            combatSimulatorState.exitSceneFocus();
            rebuildWidgets();
            return true;
        }
        // 70 is the F key
        if (simulatorShortcut && keyCode == 70) {
            combatSimulatorState.toggleSceneFocused();
            rebuildWidgets();
            return true;
        }
        // Closing the hitbox editor also clears every drag flag and the move handle, so no drag
        // carries over to the next opening.
        if (hitboxEditorOpen && keyCode == 256) {
            hitboxEditorOpen = false;
            hitboxPreviewMoving = false;
            hitboxPreviewRotating = false;
            hitboxPreviewPanning = false;
            hitboxTimelineDragging = false;
            hitboxPreviewMoveHandle = "";
            rebuildWidgets();
            return true;
        }
        // Other keys are swallowed while the hitbox editor is open.
        if (hitboxEditorOpen) return true;
        // In the patterns manager, Delete removes the active step, or the event flow when no step
        // is active.
        if (keyCode == 261 && "patterns".equals(SECTIONS[activeSection]) && "manager".equals(patternMode)) {
            if (activeManagerStep >= 0) deleteManagerStep();
            else deletePatternEventFlow();
            rebuildWidgets();
            return true;
        }
        // Enter is consumed here so it never reaches widgets or closes the screen.
        if (keyCode == 257 || keyCode == 335) return true;
        boolean handled = dispatchKeyPressed(keyCode, scanCode, modifiers);
        // Escape closes the screen only if no widget handled it.
        if (!handled && keyCode == 256) { requestClose(); handled = true; }
        return handled;
    }

    /**
     * Queues a label and a value, plus "-" and "+" buttons at the right edge that run the callback
     * and then rebuild. The value sits at width minus 196, kept within 166..300, so width 400 puts
     * it at x+204.
     */
    private void addStepper(int x, int y, int width, String label, String value, Runnable minus, Runnable plus) {
        rowTexts.add(new RowText(x, y + 6, label, 0xFFAEB7C5));
        int valueX = x + Math.min(300, Math.max(166, width - 196));
        rowTexts.add(new RowText(valueX, y + 6, value, 0xFFE8ECF5));
        addButton(x + width - 82, y, 36, "-", b -> { minus.run(); rebuildWidgets(); });
        addButton(x + width - 40, y, 36, "+", b -> { plus.run(); rebuildWidgets(); });
    }

    /**
     * Text that does not parse leaves the value unchanged. Parsed values are clamped into [min,
     * max] before the setter runs.
     */
    private void addNumberField(String id, int x, int y, String label, double value, double min, double max, DoubleSetter setter) {
        rowTexts.add(new RowText(x, y + 5, label, 0xFFAEB7C5));
        addTextField(id, x + 166, y, 122, format(value), text -> {
            Double parsed = parseDouble(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Same parse-and-clamp rule as addNumberField, but with the label and field positions and the
     * field width chosen by the caller.
     */
    private void addHitboxDefinitionDoubleField(String id, int labelX, int fieldX, int y, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        rowTexts.add(new RowText(labelX, y + 5, label, 0xFFAEB7C5));
        addTextField(id, fieldX, y, fieldW, format(value), text -> {
            Double parsed = parseDouble(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Integer version. The text must parse as an integer and is clamped into [min, max].
     */
    private void addHitboxDefinitionIntegerField(String id, int labelX, int fieldX, int y, int fieldW, String label, int value, int min, int max, IntSetter setter) {
        rowTexts.add(new RowText(labelX, y + 5, label, 0xFFAEB7C5));
        addTextField(id, fieldX, y, fieldW, Integer.toString(value), text -> {
            Integer parsed = parseInteger(text);
            if (parsed != null) setter.set(clamp(parsed, min, max));
        });
    }

    /**
     * Converts an inspector content offset to screen Y. For example, top 100, offset 60 and scroll
     * 20 give 140.
     */
    private int hitboxInspectorScreenY(int contentY) {
        return hitboxInspectorY + contentY - hitboxInspectorScroll.value;
    }

    /**
     * The result depends only on the inspector having a positive height. Rows are added whatever
     * their offset and rely on clipping.
     */
    private boolean hitboxInspectorRowVisible(int contentY, int height) {
        return hitboxInspectorH > 0;
    }

    /**
     * labelOwner is restored in finally so a failure cannot leave later labels marked as
     * hitbox-owned.
     */
    private void addHitboxInspectorSection(int contentY, String label) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 16)) {
                rowTexts.add(new RowText(hitboxInspectorX + 10, hitboxInspectorScreenY(contentY) + 3, label == null ? "" : label, 0xFF7FB8FF));
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The visibility check uses contentY minus 2, and the text is placed at contentY itself.
     */
    private void addHitboxInspectorRowText(int x, int contentY, String text, int color) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY - 2, 16)) {
                rowTexts.add(new RowText(x, hitboxInspectorScreenY(contentY), text, color));
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Both the label and the field binding are tagged "hitbox", because TextBinding also captures
     * labelOwner.
     */
    private void addHitboxInspectorTextField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, String value, TextSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 18)) {
                int y = hitboxInspectorScreenY(contentY);
                rowTexts.add(new RowText(labelX, y + 5, label, 0xFFAEB7C5));
                addTextField(id, fieldX, y, fieldW, value, setter);
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The double field is built at the scrolled screen Y, with owner set to "hitbox" for the
     * duration of the call.
     */
    private void addHitboxInspectorDoubleField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "hitbox";
        try {
            if (hitboxInspectorRowVisible(contentY, 18)) {
                addHitboxDefinitionDoubleField(id, labelX, fieldX, hitboxInspectorScreenY(contentY), fieldW, label, value, min, max, setter);
            }
        } finally {
            labelOwner = previousOwner;
        }
    }

    @FunctionalInterface
    private interface DoubleSetter {
        void set(double value);
    }

    @FunctionalInterface
    private interface TextSetter {
        void set(String value);
    }

    /**
     * Holds one text field's live edit state. The caret and anchor apply to whichever binding has
     * focus. The owner is frozen from labelOwner at construction, like RowText.
     */
    private final class TextBinding {
        final String id;
        final int x;
        int y;
        final int width;
        String value;
        final int maxLength;
        final TextSetter setter;
        final String owner = labelOwner;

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
     * Hit-test rectangle in editor coordinates, from hitboxEditorBox.
     */
    private record HitboxEditorBox(int x, int y, int w, int h) {
    }

    /**
     * Asset picker rectangle used to route wheel events to assetScroll.
     */
    private record AssetPickerBox(int x, int y, int w, int h) {
    }

    /**
     * Clip region from labelClip. The main form and modal scroll limits are computed against its
     * height.
     */
    private record ClipRect(int x, int y, int w, int h) {
    }
}
