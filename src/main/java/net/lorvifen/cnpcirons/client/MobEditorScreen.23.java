/*
 * Builds the widget lists for a mob profile editor screen and runs its own text-field editing.
 * Each control becomes an invisible vanilla button or a TextBinding, and its look is recorded in
 * styledButtons and rowTexts so it can be drawn elsewhere. The pattern and hitbox inspector
 * helpers turn scrolled content coordinates into screen coordinates, skip rows the visibility
 * check rejects, and tag what they add with labelOwner, restoring the previous owner in a finally
 * block. Every text edit goes through replaceTextSelection, which updates the field, its draft and
 * the bound setter, and for search fields also resets scroll and list state, so typed text
 * survives a rebuild of the widgets.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

final class MobEditorScreen extends DrmScreen {
    /**
     * The document being edited; setters passed to the field helpers write straight into its
     * actions and patterns.
     */
    private final MobProfileDocument profile;
    /**
     * Drawing records for every button added, including disabled ones that have no widget behind
     * them.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Text fields for the current layout, searched by id in focusedTextField.
     */
    private final List<TextBinding> textFields = new ArrayList<>();
    /**
     * Holds the in-progress text of the focused field by id, so addTextField can show what the
     * user typed rather than the model value when the widgets are rebuilt.
     */
    private final Map<String, String> textFieldDrafts = new LinkedHashMap<>();
    /**
     * Labels to draw, each tagged with the labelOwner that was current when it was created.
     */
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Keyed by "spell", "asset", "target", "load" and "flyout"; every present entry is reset
     * whenever a search field changes.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Read by the RowText and TextBinding field initializers at construction, so it must be set
     * before a row is created, as the inspector helpers do.
     */
    private String labelOwner = "";
    private final Scrollbar spellScroll = new Scrollbar();
    private final Scrollbar assetScroll = new Scrollbar();
    private final Scrollbar targetEntityScroll = new Scrollbar();
    private final Scrollbar patternInspectorScroll = new Scrollbar();
    private final Scrollbar flyoutScroll = new Scrollbar();
    private final Scrollbar profileLoadScroll = new Scrollbar();
    /**
     * Empty when no field is focused; otherwise the id of the TextBinding that receives keyboard
     * edits.
     */
    private String focusedField = "";
    /**
     * The selection runs between caret and anchor in either order; when they are equal there is no
     * selection.
     */
    private int focusedFieldCaret;
    private int focusedFieldAnchor;
    /**
     * When set and nothing is selected, typed text replaces as many characters as it inserts
     * instead of pushing them to the right.
     */
    private boolean focusedFieldOverwrite;
    private int activeSection;
    private int activeHitbox;
    /**
     * Screen y of the pattern inspector's content origin, used with patternInspectorScroll to
     * place rows.
     */
    private int patternInspectorY;
    /**
     * The pattern row helpers add their rows only while this is positive.
     */
    private int patternInspectorH;
    private boolean hitboxEditorOpen;

    /**
     * Callback that receives the full cleaned text of a field after each edit.
     */
    @FunctionalInterface
    private interface TextSetter {
        void set(String value);
    }

    /**
     * Callback for a number field, given the parsed and clamped value.
     */
    @FunctionalInterface
    private interface DoubleSetter {
        void set(double value);
    }

    /**
     * Callback for an integer field, given the parsed and clamped value.
     */
    @FunctionalInterface
    private interface IntSetter {
        void set(int value);
    }

    /**
     * Vanilla button that draws nothing and plays no click sound, used only for hit testing and
     * press handling; the visible styling comes from the matching StyledButton entry.
     */
    private static final class InvisibleButton extends Button {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        InvisibleButton(int x, int y, int width, int height, OnPress press) {
            super(x, y, width, height, CnpcIronsText.literal(""), press, DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Left empty so the vanilla look never shows over the custom drawing.
         */
        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

        /**
         * Empty, so pressing these buttons makes no sound.
         */
        @Override
        public void playDownSound(SoundManager soundManager) {}

        /**
         * Built from the widget's current getters, so it follows any later change to the widget's
         * position.
         */
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(this.getX(), this.getY(), this.getWidth(), this.getHeight());
        }
    }

    /**
     * A label placed at a screen position; a width of 0 is the default when no width is given.
     */
    private final class RowText {
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Captured when the row is created, so later changes to labelOwner do not move a row to
         * another owner.
         */
        final String owner = MobEditorScreen.this.labelOwner;

        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        /**
         * A null text becomes an empty string, so drawing code never receives null.
         */
        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Editable field state: id, geometry, length limit, current text and the setter that is called
     * on every edit.
     */
    private final class TextBinding {
        final String id;
        final int x;
        final int width;
        final int maxLength;
        int y;
        final TextSetter setter;
        /**
         * Taken from labelOwner at construction, like RowText.owner.
         */
        final String owner = MobEditorScreen.this.labelOwner;
        /**
         * Changed in place by replaceTextSelection; addTextField always supplies a non-null start
         * value.
         */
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
         * Adds a labelled integer field inside the hitbox inspector, tagged "hitbox", and skips it
         * when hitboxInspectorRowVisible rejects the 18 pixel row; the finally block restores the
         * owner even on the early return.
         */
        private void addHitboxInspectorIntegerField(String id, int labelX, int fieldX, int contentY, int fieldW, String label, int value, int min, int max, IntSetter setter) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 18)) {
                    return;
                }
                addHitboxDefinitionIntegerField(id, labelX, fieldX, hitboxInspectorScreenY(contentY), fieldW, label, value, min, max, setter);
            } finally {
                labelOwner = previousOwner;
            }
        }

        /**
         * Adds a hitbox inspector button tagged "hitbox", checking a 20 pixel row height because
         * buttons are 20 pixels tall.
         */
        private void addHitboxInspectorButton(int x, int contentY, int width, String label, Button.OnPress press) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 20)) {
                    return;
                }
                addButton(x, hitboxInspectorScreenY(contentY), width, label, press);
            } finally {
                labelOwner = previousOwner;
            }
        }

        /**
         * Same as addHitboxInspectorButton but for a switch, which addSwitchButton widens to at
         * least 70 pixels.
         */
        private void addHitboxInspectorSwitch(int x, int contentY, int width, String label, boolean on, Button.OnPress press) {
            String previousOwner = labelOwner;
            labelOwner = "hitbox";
            try {
                if (!hitboxInspectorRowVisible(contentY, 20)) {
                    return;
                }
                addSwitchButton(x, hitboxInspectorScreenY(contentY), width, label, on, press);
            } finally {
                labelOwner = previousOwner;
            }
        }

    /**
     * Puts the label 5 pixels lower so it lines up with the text, and the field 166 pixels to the
     * right at a requested width of 122. Text that parseInteger rejects (returns null) leaves the
     * setter uncalled, so the model keeps its old value while the user types; a parsed value goes
     * through clamp with min and max, so with min 0 and max 200, typing 250 should store 200.
     */
    private void addIntegerField(String id, int x, int y, String label, int value, int min, int max, IntSetter setter) {
        rowTexts.add(new RowText(x, y + 5, label, 0xFFAEB7C5));
        addTextField(id, x + 166, y, 122, Integer.toString(value), value0 -> {
            Integer parsed = parseInteger(value0);
            if (parsed != null) {
                setter.set(clamp(parsed, min, max));
            }
        });
    }

    /**
     * Turns a content offset into a screen y; with patternInspectorY 100, contentY 52 and a scroll
     * of 30, the row lands at 122.
     */
    private int patternInspectorScreenY(int contentY) {
        return patternInspectorY + contentY - patternInspectorScroll.value;
    }

    /**
     * The result depends only on patternInspectorH being positive; contentY and height do not
     * change it.
     */
    private boolean patternInspectorRowVisible(int contentY, int height) {
        return patternInspectorH > 0;
    }

    /**
     * Pattern helpers below all follow one shape: set labelOwner to "pattern", check visibility,
     * convert contentY to a screen y, add the control, then restore the previous owner in finally.
     */
    private void addPatternRowText(int x, int contentY, String text, int color) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY - 2, 14)) {
                return;
            }
            rowTexts.add(new RowText(x, patternInspectorScreenY(contentY), text, color));
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternTextField(String id, int x, int contentY, int width, String value, TextSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addTextField(id, x, patternInspectorScreenY(contentY), width, value, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * The label and field layout comes from addNumberField; only the owner tag and the scroll
     * offset are added here.
     */
    private void addPatternNumberField(String id, int x, int contentY, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addNumberField(id, x, patternInspectorScreenY(contentY), label, value, min, max, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternIntegerField(String id, int x, int contentY, String label, int value, int min, int max, IntSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            addIntegerField(id, x, patternInspectorScreenY(contentY), label, value, min, max, setter);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Like addPatternNumberField but with separate label and field x positions and a chosen field
     * width. The field shows format(value), and only text that parseDouble accepts reaches the
     * setter, clamped to min..max.
     */
    private void addPatternNumberFieldAt(String id, int labelX, int fieldX, int contentY, int fieldW, String label, double value, double min, double max, DoubleSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            int y = patternInspectorScreenY(contentY);
            rowTexts.add(new RowText(labelX, y + 5, label, 0xFFAEB7C5));
            addTextField(id, fieldX, y, fieldW, format(value), value0 -> {
                Double parsed = parseDouble(value0);
                if (parsed != null) setter.set(clamp(parsed, min, max));
            });
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Integer twin of addPatternNumberFieldAt, showing the plain decimal value and ignoring text
     * that parseInteger rejects.
     */
    private void addPatternIntegerFieldAt(String id, int labelX, int fieldX, int contentY, int fieldW, String label, int value, int min, int max, IntSetter setter) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 18)) {
                return;
            }
            int y = patternInspectorScreenY(contentY);
            rowTexts.add(new RowText(labelX, y + 5, label, 0xFFAEB7C5));
            addTextField(id, fieldX, y, fieldW, Integer.toString(value), value0 -> {
                Integer parsed = parseInteger(value0);
                if (parsed != null) setter.set(clamp(parsed, min, max));
            });
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternButton(int x, int contentY, int width, String label, Button.OnPress press) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addButton(x, patternInspectorScreenY(contentY), width, label, press);
        } finally {
            labelOwner = previousOwner;
        }
    }

    /**
     * Draws a greyed button in the inspector; since no widget is registered, there is nothing to
     * receive clicks.
     */
    private void addPatternDisabledButton(int x, int contentY, int width, String label) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addDisabledButton(x, patternInspectorScreenY(contentY), width, label);
        } finally {
            labelOwner = previousOwner;
        }
    }

    private void addPatternSwitchButton(int x, int contentY, int width, String label, boolean on, Button.OnPress press) {
        String previousOwner = labelOwner;
        labelOwner = "pattern";
        try {
            if (!patternInspectorRowVisible(contentY, 20)) {
                return;
            }
            addSwitchButton(x, patternInspectorScreenY(contentY), width, label, on, press);
        } finally {
            labelOwner = previousOwner;
        }
    }

        /**
         * Applies EditorControlStyle.actionWidth for the label and delegates as a non-tab button
         * with section index -1.
         */
        private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
            width = EditorControlStyle.actionWidth(label, width);
            return addButton(x, y, width, label, press, false, -1);
        }

        /**
         * Buttons are always 20 pixels tall and at least 24 wide after actionWidth. The press is
         * wrapped by EditorChoiceMenu.action before it reaches the widget. A label that
         * EditorControlStyle.isFind accepts gets its description as the widget message, while the
         * StyledButton still keeps the raw label.
         */
        private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean tabButton, int sectionIndex) {
            width = EditorControlStyle.actionWidth(label, width);
            int safeWidth = Math.max(24, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            if (EditorControlStyle.isFind(label)) {
                button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
            }
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, tabButton, sectionIndex, false));
            return button;
        }

        /**
         * Uses a 70 pixel minimum so the on/off state has room, and flags the StyledButton as a
         * switch carrying the current state.
         */
        private Button addSwitchButton(int x, int y, int width, String label, boolean on, Button.OnPress press) {
            int safeWidth = Math.max(70, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false, -1, false, true, on, false));
            return button;
        }

        /**
         * Like addSwitchButton with a 44 pixel minimum, but the StyledButton is flagged as a
         * toggle instead of a switch.
         */
        private Button addToggleButton(int x, int y, int width, String label, boolean on, Button.OnPress press) {
            int safeWidth = Math.max(44, width);
            InvisibleButton button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, 20, EditorChoiceMenu.action(press)));
            button.setMessage(CnpcIronsText.literal(label == null ? "" : label));
            styledButtons.add(new StyledButton(button, x, y, safeWidth, label == null ? "" : label, false, -1, false, false, on, true));
            return button;
        }

    /**
     * Only records a StyledButton with a null widget and the disabled flag set; nothing is passed
     * to addRenderableWidget.
     */
    private void addDisabledButton(int x, int y, int width, String label) {
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), label == null ? "" : label, false, -1, true));
    }

    /**
     * The three list searches are limited to 64 characters and every other field to 160. Hitbox
     * ids use a 48 pixel minimum width, for example a requested 30 becomes 48, and all others use
     * 80. If this id is focused and has a draft, the draft replaces the passed value, so a rebuild
     * in the middle of an edit does not reset what was typed.
     */
    private void addTextField(String id, int x, int y, int width, String value, TextSetter setter) {
        int maxLength = "spell_search".equals(id) || "asset_search".equals(id) || "profile_load_search".equals(id) ? 64 : 160;
        int minWidth = isCompactHitboxTextField(id) ? 48 : 80;
        String safeValue = value == null ? "" : value;
        if (id != null && id.equals(focusedField) && textFieldDrafts.containsKey(id)) {
            safeValue = textFieldDrafts.get(id);
        }
        textFields.add(new TextBinding(id, x, y, Math.max(minWidth, width), safeValue, maxLength, setter));
    }

    /**
     * Matches by id prefix, so every field in the hitbox editor, definition, target and model
     * groups gets the narrower minimum width.
     */
    private boolean isCompactHitboxTextField(String id) {
        return id != null
                && (id.startsWith("hitbox_editor_")
                || id.startsWith("hitbox_definition_")
                || id.startsWith("hitbox_target_")
                || id.startsWith("hitbox_model_"));
    }

    /**
     * Linear search by id; returns null when nothing is focused or the focused id is missing from
     * the current layout.
     */
    private TextBinding focusedTextField() {
        for (TextBinding field : textFields) {
            if (field.id.equals(focusedField)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Copies the field's text into the draft so later rebuilds keep it, puts the caret where the
     * mouse clicked, and sets the anchor to the caret so focusing never starts with a selection.
     */
    private void focusTextField(TextBinding field, double mouseX) {
        if (field == null) {
            return;
        }
        focusedField = field.id;
        textFieldDrafts.put(field.id, field.value);
        focusedFieldCaret = textCaretAt(field, mouseX);
        focusedFieldAnchor = focusedFieldCaret;
        focusedFieldOverwrite = false;
    }

    /**
     * Treats text as starting 6 pixels inside the field and walks growing prefixes, placing the
     * caret before a character when the click falls left of that character's midpoint. With "ab",
     * prefix widths 6 and 12, and a click 4 pixels in: 4 is not below 3, then 4 is below 9, so it
     * returns 1, after the "a". A click past every midpoint returns the full length.
     */
    private int textCaretAt(TextBinding field, double mouseX) {
        if (field == null || field.value == null || field.value.isEmpty()) {
            return 0;
        }
        int relativeX = Math.max(0, (int) Math.round(mouseX - field.x - 6.0D));
        int previousWidth = 0;
        for (int index = 1; index <= field.value.length(); index++) {
            int width = font.width(field.value.substring(0, index));
            if (relativeX < previousWidth + ((width - previousWidth) / 2)) {
                return index - 1;
            }
            previousWidth = width;
        }
        return field.value.length();
    }

    /**
     * Drops the draft so the next rebuild shows the model value again, then clears focus,
     * selection and overwrite mode.
     */
    private void blurFocusedTextField() {
        if (!focusedField.isBlank()) {
            textFieldDrafts.remove(focusedField);
        }
        focusedField = "";
        focusedFieldCaret = 0;
        focusedFieldAnchor = 0;
        focusedFieldOverwrite = false;
    }

    private boolean hasTextSelection() {
        return focusedFieldCaret != focusedFieldAnchor;
    }

    /**
     * Replaces the selection, or inserts at the caret when there is none; an empty replacement
     * deletes the selection. Start and end are ordered and clamped so stale caret values cannot
     * index past the text.
     */
    private void replaceTextSelection(TextBinding field, String replacement) {
        if (field == null) {
            return;
        }
        String current = field.value == null ? "" : field.value;
        int start = clamp(Math.min(focusedFieldCaret, focusedFieldAnchor), 0, current.length());
        int end = clamp(Math.max(focusedFieldCaret, focusedFieldAnchor), start, current.length());
        String cleanReplacement = cleanTextInput(replacement);
        // Overwrite with no selection covers as many characters as are being inserted, but never
        // past the end of the text.
        if (focusedFieldOverwrite && start == end && !cleanReplacement.isEmpty()) {
            end = Math.min(current.length(), start + cleanReplacement.length());
        }

        // Room is maxLength minus what is left once the selection is removed; with a limit of 64,
        // 60 characters and 2 selected, 6 of a 10 character paste are kept.
        int available = Math.max(0, field.maxLength - (current.length() - (end - start)));
        if (cleanReplacement.length() > available) {
            cleanReplacement = cleanReplacement.substring(0, available);
        }
        String updated = current.substring(0, start) + cleanReplacement + current.substring(end);
        field.value = updated;
        // The caret moves to the end of the inserted text and the selection collapses; the draft
        // and the setter both receive the new text on every edit, not only on blur.
        focusedFieldCaret = start + cleanReplacement.length();
        focusedFieldAnchor = focusedFieldCaret;
        textFieldDrafts.put(field.id, updated);
        field.setter.set(updated);
        updateTextFieldDependentState(field.id);
    }

    /**
     * Removes control characters below 32, such as newlines and tabs, and DEL (127), so pasted
     * text stays on one line; null or empty input gives "".
     */
    private String cleanTextInput(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder clean = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character >= 32 && character != 127) {
                clean.append(character);
            }
        }
        return clean.toString();
    }

    /**
     * Runs only for the five search ids. Any search change resets all five scrollbars and every
     * list present in completeLists, not only the one tied to that search, then refilters.
     */
    private void updateTextFieldDependentState(String id) {
        if (!("spell_search".equals(id) || "asset_search".equals(id) || "target_entity_search".equals(id) || "profile_load_search".equals(id) || "flyout_mob_effect_search".equals(id))) {
            return;
        }
        spellScroll.value = 0;
        if (completeLists.containsKey("spell")) {
            completeLists.get("spell").reset();
        }
        assetScroll.value = 0;
        if (completeLists.containsKey("asset")) {
            completeLists.get("asset").reset();
        }
        targetEntityScroll.value = 0;
        if (completeLists.containsKey("target")) {
            completeLists.get("target").reset();
        }
        profileLoadScroll.value = 0;
        if (completeLists.containsKey("load")) {
            completeLists.get("load").reset();
        }
        flyoutScroll.value = 0;
        if (completeLists.containsKey("flyout")) {
            completeLists.get("flyout").reset();
        }
        updateFiltered();
    }

    /**
     * Does nothing without a selection; the bounds are clamped to the text so the substring cannot
     * go out of range.
     */
    private void copyTextSelection(TextBinding field) {
        if (field == null || !hasTextSelection()) {
            return;
        }
        int start = clamp(Math.min(focusedFieldCaret, focusedFieldAnchor), 0, field.value.length());
        int end = clamp(Math.max(focusedFieldCaret, focusedFieldAnchor), start, field.value.length());
        setClipboardText(field.value.substring(start, end));
    }

    /**
     * Gives an empty string when there is no client instance or keyboard handler, or when reading
     * throws a RuntimeException.
     */
    private String clipboardText() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft != null && minecraft.keyboardHandler != null ? minecraft.keyboardHandler.getClipboard() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Writes an empty string for null; a missing client or keyboard handler makes this a no-op.
     */
    private void setClipboardText(String value) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.keyboardHandler != null) {
                minecraft.keyboardHandler.setClipboard(value == null ? "" : value);
            }
        } catch (RuntimeException ignored) {
            // Clipboard failures are ignored.
        }
    }

    /**
     * Four rows 26 pixels apart. Each reads the stored action value with actionDouble, passing a
     * default as the third argument: the profile's base attack damage, the pattern range, 10
     * recovery ticks or 0 knockback. Each writes back under the same key. Recovery is cast from
     * double to int, so a stored 12.7 shows as 12.
     */
    private void addPatternBasicAttackControls(int x, int y, MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        addPatternNumberField("basic_damage", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.damage"), actionDouble(action, "damage", profile.base.attackDamage), 0D, 2048D, value -> action.put("damage", value));
        y += 26;
        addPatternNumberField("basic_range", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.range"), actionDouble(action, "range", pattern.range), 0D, 128D, value -> action.put("range", value));
        y += 26;
        addPatternIntegerField("basic_recovery", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.recovery"), (int) actionDouble(action, "recoveryTicks", 10D), 0, 200, value -> action.put("recoveryTicks", value));
        y += 26;
        addPatternNumberField("basic_knockback", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.knockback"), actionDouble(action, "knockback", 0D), 0D, 8D, value -> action.put("knockback", value));
    }

    /**
     * ensureHitboxReference runs first so hitboxForAction below sees a reference. The summary is
     * built from the hitbox looked up here, so it reflects the state at this build, and the
     * buttons that change it call rebuildWidgets.
     */
    private void addPatternHitboxControls(int x, int y, MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
        ensureHitboxReference(action, pattern);
        MobProfileDocument.HitboxDefinition hitbox = hitboxForAction(action);
        // A separate copy of y because y is reassigned later and the lambda can only capture an
        // effectively final value.
        int selectY = y;
        // The flyout opens directly under the button: the row's screen y plus the 20 pixel button
        // height plus a 2 pixel gap.
        addPatternButton(x + 116, y, 180, hitbox == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : hitbox.name,
                b -> openFlyout("pattern_hitbox_select", x + 116, patternInspectorScreenY(selectY) + 20 + 2, 180));
        // With no hitbox assigned, a new definition is created and its id stored in the action
        // before switching to the hitboxes section with it selected. Focus is cleared and the
        // hitbox editor and flyout are closed before the rebuild, so nothing from this inspector
        // stays open.
        addPatternButton(x + 302, y, 72, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.edit"), b -> {
            MobProfileDocument.HitboxDefinition selected = hitboxForAction(action);
            if (selected == null) {
                selected = createHitboxDefinition();
                action.put("hitboxId", selected.id);
            }
            activeHitbox = hitboxIndex(selected.id);
            activeSection = sectionIndex("hitboxes");
            focusedField = "";
            hitboxEditorOpen = false;
            closeFlyout();
            rebuildWidgets();
        });
        addPatternRowText(x, y + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reference"), 0xFF7FB8FF);
        y += 30;
        // Flips the source between "drm" and "bettercombat" based on its current state. When the
        // result is humanoid and no humanoid clip is set, a default clip is filled in so the
        // action never switches to that source with a blank clip.
        addPatternButton(x + 116, y, 180, humanoidAnimationSourceLabel(action), b -> {
            action.put("animationSource", isHumanoidAnimation(action) ? "drm" : "bettercombat");
            if (isHumanoidAnimation(action) && actionString(action, "humanoidAnimation", "").isBlank()) {
                action.put("humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right");
            }
            rebuildWidgets();
        });
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_source"), 0xFFAEB7C5);
        y += 30;
        int animationY = y;
        addPatternButton(x + 116, y, 180, hitboxAnimationId(action),
                b -> openFlyout("hitbox_animation_clip", x + 116, patternInspectorScreenY(animationY) + 20 + 2, 180));
        addPatternRowText(x, y + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation"), 0xFFAEB7C5);
        y += 30;
        // The upper bound is the pattern duration but at least 1, so a pattern with a duration of
        // 0 still allows ticks 0 and 1.
        addPatternIntegerField("hitbox_time_ticks", x, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.time"), scheduledHitboxTick(pattern, action), 0, Math.max(1, pattern.durationTicks), value -> setHitboxScheduleTick(pattern, action, value));
        y += 26;
        // Shows the scheduled tick, the duration (at least 1), the hitbox damage or the profile's
        // base damage when there is no hitbox, and the shape label or the "none" text.
        String summary = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.summary",
                Integer.toString(scheduledHitboxTick(pattern, action)),
                Integer.toString(Math.max(1, pattern.durationTicks)),
                format(hitbox == null ? profile.base.attackDamage : hitbox.attackDamage),
                hitbox == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.none") : hitboxShapeLabel(hitbox.shape));
        addPatternRowText(x, y + 6, summary, 0xFFE8ECF5);
    }

}
