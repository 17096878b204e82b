/*
 * An editor screen for battlework documents that routes many choices through one flyout picker,
 * held in the picker field and drawn over the editor. Openers such as chooseKeys,
 * openActionPicker, openReferencePicker and openSkillPicker fill a BattleworkChoicePicker with
 * choices and a callback. buildPicker then computes and caches the flyout layout and adds its
 * buttons and search field, and renderPicker draws the rows, scrollbar and empty state from that
 * cached layout. Row heights are measured once per choice list and reused for drawing, hit testing
 * and scrolling. When the template picker is open, the hovered template is requested from the
 * server at most every 300 ms and drawn in a side pane.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillDamage;
import net.lorvifen.cnpcirons.client.HitboxScenePreviewRenderer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.GuiPoseScissor;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

/**
 * Identity comparisons of picker against templatePicker and libraryPicker choose the layout
 * variant, minimum height and footer buttons for the open flyout.
 */
public final class BattleworkEditorScreen extends DrmScreen {
    private final int entityId;
    private BattleworkChoicePicker templatePicker;
    private BattleworkDocument templatePreviewDocument;
    /**
     * Id of the template last requested for preview. It starts blank, so the first row is
     * requested automatically as soon as the template picker is drawn.
     */
    private String templatePreviewReference = "";
    /**
     * System.nanoTime() value of the last preview request. It starts at zero, so the first request
     * is never held back by the throttle.
     */
    private long templatePreviewRequestedAt;
    private final BattleworkPreviewActor templatePreviewActor = new BattleworkPreviewActor();
    private BattleworkDocument document;
    private int selectedPattern;
    /**
     * -1 means no event is selected; selectedTimelineEvent returns null for any index outside the
     * current stage's event list.
     */
    private int selectedEvent = -1;
    /**
     * Pointer offset inside the scrollbar thumb, subtracted from the pointer y in
     * dragPickerScrollbar so the thumb keeps its grip point while dragged.
     */
    private int pickerGrab;
    /**
     * Status text; the skill damage field writes a message prefixed with "!" here when the new
     * value is rejected.
     */
    private String status = "";
    /**
     * The open picker, or null when no flyout is shown; the picker methods below assume it is
     * non-null.
     */
    private BattleworkChoicePicker picker;
    /**
     * Set by buildPicker and read through pickerLayout, so buildPicker must run before any render
     * or scroll method uses the flyout.
     */
    private EditorFlyoutUi.LoadLayout choiceLayout;
    /**
     * Cache key for measuredChoiceRows, compared by reference and not by contents.
     */
    private List<BattleworkChoicePicker.Choice> measuredChoices;
    private LabelFlowLayout.Rows measuredChoiceRows;
    private BattleworkChoicePicker libraryPicker;
    /**
     * Id of the highlighted library row; while it is blank the Load button is inactive and its
     * handler does nothing.
     */
    private String librarySelected = "";

    /**
     * Each key's array index becomes the choice id and is parsed back on selection. With keys
     * {"a","b"}, picking the second row gives id "1", so selected.accept(1) is called.
     */
    private void chooseKeys(String title, String[] keys, String prefix, Consumer<Integer> selected) {
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        for (int index = 0; index < keys.length; index++) {
            choices.add(this.describedChoice(Integer.toString(index), t(prefix + keys[index]), keys[index]));
        }
        this.openDropdownPicker(t(title), choices, id -> selected.accept(Integer.parseInt(id)));
    }

    /**
     * When the description lookup returns exactly the full help key, the lookup is treated as
     * having no text and the description is left blank.
     */
    private BattleworkChoicePicker.Choice describedChoice(String id, String name, String help) {
        String key = "editor.lorvifen_battleworks.choice.help." + help;
        String description = t("choice.help." + help);
        return new BattleworkChoicePicker.Choice(id, name, "", description.equals(key) ? "" : description);
    }

    /**
     * Tells the width helper whether a description column or a template preview pane shares the
     * flyout. Text, cards and hover areas then use the same list width as the layout. The null
     * checks let this run with no picker open.
     */
    private int pickerListWidth() {
        return BattleworkChoiceLayout.listWidth(
            this.pickerLayout().listWidth(),
            this.picker != null && this.pickerShowsDescriptions(),
            this.picker != null && this.picker == this.templatePicker
        );
    }

    private EditorFlyoutUi.LoadLayout pickerLayout() {
        return this.choiceLayout;
    }

    /**
     * A hierarchical picker whose parent is blank is showing its top category level; rows there
     * are categories, marked with ">" and drawn without descriptions.
     */
    private boolean pickerCategoryRoot() {
        return this.picker.hierarchy && this.picker.parent.isBlank();
    }

    private boolean pickerShowsDescriptions() {
        return this.picker.showDescriptions && !this.pickerCategoryRoot();
    }

    /**
     * Height is the sum of row heights plus 3 px gaps, with a minimum of 27 px per row less the
     * trailing gap. For example, two 24 px rows give 54 px. In the template picker the minimum is
     * 5*27-3 = 132, so the flyout body is max(132, 51) = 132. The extension strip is reserved for
     * a back button, filter button or context line, and the footer for reload, filter, or library
     * buttons.
     */
    private EditorFlyoutUi.LoadLayout createPickerLayout() {
        int availableWidth = BattleworkChoiceLayout.width(this.editorWidth()) - 24;
        int listWidth = BattleworkChoiceLayout.listWidth(
            availableWidth,
            this.pickerShowsDescriptions(),
            this.picker == this.templatePicker
        );
        // Hierarchy and mod-filter pickers are measured on their filtered view; other pickers are
        // measured on their full choice list.
        List<BattleworkChoicePicker.Choice> choices = this.picker.hierarchy || this.picker.modFilter
            ? this.picker.filtered() : this.picker.choices;
        int contentHeight = 0;
        for (BattleworkChoicePicker.Choice choice : choices) {
            contentHeight += this.pickerRowHeight(choice, listWidth, availableWidth) + 3;
            // Measuring stops once 360 px is reached, since a taller list only needs scrolling and
            // further rows cannot change the flyout size.
            if (contentHeight >= 360) {
                break;
            }
        }
        // The template and library pickers keep a taller body (5 and 4 rows) so their preview pane
        // and footer have room even with few choices.
        int minimumRows = this.picker == this.templatePicker ? 5 : this.picker == this.libraryPicker ? 4 : 1;
        return BattleworkChoiceLayout.of(
            this.editorWidth(), this.editorHeight(), Math.max(minimumRows * 27 - 3, contentHeight - 3),
            this.picker.hierarchy && !this.pickerCategoryRoot() || this.picker.modFilter
                || this.picker.context != null,
            this.picker.reload != null || this.picker.filterOpen || this.picker == this.libraryPicker
        );
    }

    private String pickerFilterApplyLabel(BattleworkChoicePicker current) {
        return current.applyGroupsLabel.isBlank() ? t("skill.apply") : current.applyGroupsLabel;
    }

    /**
     * Buttons are right-aligned in the footer. When nextLabel is given, the width of that later
     * button plus a 4 px gap is reserved to its right, so a pair is added left button first. For
     * example, Load is placed with "cancel" as nextLabel, then Cancel fills the right edge.
     */
    private Button addFooterAction(EditorFlyoutUi.LoadLayout fly, String label, String nextLabel, Button.OnPress press) {
        int right = fly.listX() + fly.listWidth();
        if (!nextLabel.isBlank()) {
            right -= this.compactButtonWidth(fly.listWidth() / 2, nextLabel) + 4;
        }
        return this.addRightAction(right, fly.footerY(), fly.listWidth() / 2, label, press);
    }

    /**
     * The button is compacted to at most the available width and its right edge is placed at
     * right.
     */
    private Button addRightAction(int right, int y, int available, String label, Button.OnPress press) {
        int width = this.compactButtonWidth(available, label);
        return this.addButton(right - width, y, width, label, press);
    }

    /**
     * The layout is recomputed and the row cache dropped first, because list and description
     * widths may have changed since the last build.
     */
    private void buildPicker() {
        this.choiceLayout = this.createPickerLayout();
        this.measuredChoices = null;
        this.measuredChoiceRows = null;
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        BattleworkChoicePicker current = this.picker;
        // Inside a category, a back button and the category name take the extension strip; the
        // name gets the strip width left over after the button and a 4 px gap.
        if (current.hierarchy && !this.pickerCategoryRoot()) {
            String back = t("action_category.back");
            int width = this.compactButtonWidth(fly.searchWidth() / 2, back);
            this.addButton(fly.extensionX(), fly.extensionY(), width, back, b -> {
                current.backToParents();
                this.rebuild();
            });
            this.labelLimited(
                fly.extensionX() + width + 4, fly.extensionY() + 6, fly.searchWidth() - width - 4,
                current.groupName.apply(current.parent), BattleworkEditorUi.secondary()
            );
        }
        // The toggle reads "back" while the filter list is open; otherwise it shows the picker's
        // own filter label, or the default mod-filter text when that label is blank.
        if (current.modFilter) {
            this.addButton(fly.extensionX(), fly.extensionY(), 150,
                current.filterLabel.isBlank() ? t(current.filterOpen ? "skill.back" : "skill.mod_filter")
                    : current.filterOpen ? t("skill.back") : current.filterLabel, b -> {
                    current.toggleFilter();
                    this.rebuild();
                });
            // While the filter list is open, "all" clears the chosen groups and resets scroll, and
            // the footer apply button closes the filter list.
            if (current.filterOpen) {
                this.addButton(fly.extensionX() + 158, fly.extensionY(), 100,
                    current.allGroupsLabel.isBlank() ? t("skill.all_mods") : current.allGroupsLabel, b -> {
                        current.groups.clear();
                        current.scroll = 0;
                        this.rebuild();
                    });
                this.addFooterAction(fly, this.pickerFilterApplyLabel(current), "", b -> {
                    current.toggleFilter();
                    this.rebuild();
                });
            }
        }
        // Every edit resets scroll to 0 so the narrowed list starts at its top.
        this.addField(
            "picker_search", fly.searchX(), fly.searchY(), fly.searchWidth(), current.query,
            160, value -> {
                current.query = value;
                current.scroll = 0;
            }
        );
        if (current == this.libraryPicker) {
            String cancel = t("load.cancel");
            // The id is captured and both picker fields are cleared before the callback runs, so
            // the flyout is already closed when the selection is applied and rebuilt.
            Button load = this.addFooterAction(fly, t("library.load"), cancel, b -> {
                if (this.librarySelected.isBlank()) {
                    return;
                }
                String id = this.librarySelected;
                this.picker = null;
                this.libraryPicker = null;
                current.selected.accept(id);
                this.rebuild();
            });
            // The button is greyed out when nothing is selected, and its handler checks the
            // selection again.
            load.active = !this.librarySelected.isBlank();
            this.addFooterAction(fly, cancel, "", b -> {
                this.picker = null;
                this.libraryPicker = null;
                this.rebuild();
            });
        }
        if (current.reload != null) {
            // With the filter list open, the apply button sits to the right of refresh, so its
            // label is passed as nextLabel to reserve that space. Reload runs before refresh so
            // the choice list is rebuilt from reloaded data.
            this.addFooterAction(fly, t("load.refresh"), current.filterOpen ? this.pickerFilterApplyLabel(current) : "", b -> {
                current.reload.run();
                current.refresh();
                this.rebuild();
            });
        }
        // The close button sits 32 px in from the flyout's right edge and 12 px below its top.
        this.addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> {
            this.picker = null;
            this.rebuild();
        });
    }

    private void renderPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        EditorFlyoutUi.drawPanel(graphics, fly.x(), fly.y(), fly.width(), fly.height());
        BattleworkEditorUi.text(
            graphics, this.font, this.picker.title, fly.titleX(), fly.titleY(),
            BattleworkEditorUi.primary(), BattleworkEditorUi.shadow()
        );
        if (!this.picker.modFilter && this.picker.context != null && fly.extensionHeight() > 0) {
            BattleworkEditorUi.text(
                graphics, this.font, this.picker.context.get(), fly.extensionX(), fly.extensionY() + 1,
                fly.searchWidth(), 20, BattleworkEditorUi.secondary(), false
            );
        }
        // The clamped scroll is written back, so a scroll left over from a longer list is
        // corrected after filtering shrinks it.
        List<BattleworkChoicePicker.Choice> choices = this.picker.filtered();
        LabelFlowLayout.Rows metrics = this.pickerRows(choices);
        int scroll = metrics.clampScroll(this.picker.scroll, fly.listHeight());
        this.picker.scroll = scroll;
        GuiPoseScissor.push(graphics, fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight());
        try {
            // Drawing starts at the first row that reaches the scrolled viewport and stops at the
            // first row whose top lies below the list.
            for (int index = metrics.firstIntersecting(scroll); index < choices.size(); index++) {
                BattleworkChoicePicker.Choice choice = choices.get(index);
                int y = fly.listY() + metrics.top(index) - scroll;
                int h = metrics.height(index);
                if (y >= fly.listY() + fly.listHeight()) {
                    break;
                }
                // The hover area is clipped to the visible part of the row. A 30 px row starting
                // 10 px above the list is hoverable only over its lower 20 px, so the hidden part
                // cannot be hovered.
                boolean hover = inside(
                    mouseX, mouseY, fly.listX(), Math.max(y, fly.listY()), this.pickerListWidth() - 8,
                    Math.min(y + h, fly.listY() + fly.listHeight()) - Math.max(y, fly.listY())
                );
                DrmUiSkinRenderer.drawClientListCard(
                    graphics, fly.listX(), y, this.pickerListWidth() - 8, h, this.picker == this.libraryPicker && choice.id().equals(this.librarySelected), hover
                );
                // Text starts 8 px in, or 28 px when a 14 px checkbox is drawn at 6 px for the
                // filter list.
                int inset = 8;
                if (this.picker.filterOpen) {
                    DrmUiSkinRenderer.drawClientCheckbox(
                        graphics, fly.listX() + 6, y + (h - 14) / 2, 14, 14, this.picker.isChecked(choice.id())
                    );
                    inset = 28;
                }
                // Label width leaves 16 px of padding plus 16 more at the category root, where the
                // ">" marker occupies the right side.
                BattleworkEditorUi.text(
                    graphics, this.font, choice.label(), fly.listX() + inset, y + 4,
                    this.pickerListWidth() - inset - 16 - (this.pickerCategoryRoot() ? 16 : 0),
                    h - 8, BattleworkEditorUi.primary(), false
                );
                // Descriptions fill the column between the list width plus 12 px and the flyout
                // list's right edge.
                if (this.pickerShowsDescriptions()) {
                    BattleworkEditorUi.text(
                        graphics, this.font, this.pickerHelp(choice), fly.listX() + this.pickerListWidth() + 12,
                        y + 4, fly.listWidth() - this.pickerListWidth() - 16, h - 8,
                        BattleworkEditorUi.secondary(), false
                    );
                }
                if (this.pickerCategoryRoot()) {
                    BattleworkEditorUi.text(
                        graphics, this.font, ">", fly.listX() + this.pickerListWidth() - 24, y + 4,
                        12, h - 8, BattleworkEditorUi.secondary(), false
                    );
                }
            }
        } finally {
            // These run in finally so the scissor set by GuiPoseScissor.push is removed even if
            // drawing a row throws.
            graphics.nextStratum();
            graphics.disableScissor();
        }
        // The preview is drawn after the list scissor is removed, because it lies outside the
        // list's clip area.
        if (this.picker == this.templatePicker) {
            this.renderTemplatePreview(graphics, mouseX, mouseY);
        }
        if (choices.isEmpty()) {
            BattleworkEditorUi.centeredEmpty(
                graphics, this.font,
                new BattleworkEditorLayout.Rect(fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight()),
                t("workbench.no_results"),
                this.picker.emptyHint == null ? t("workbench.manual_id") : this.picker.emptyHint.get()
            );
        }
        // The scrollbar is drawn only when the rows are taller than the visible list.
        if (metrics.totalHeight() > fly.listHeight()) {
            EditorFlyoutUi.Scrollbar bar = this.pickerBar();
            DrmUiSkinRenderer.drawClientScrollbar(
                graphics, bar.x(), bar.y(), bar.width(), bar.height(), bar.thumbY(), bar.thumbHeight(), true,
                this.picker.draggingScrollbar
            );
        }
    }

    private void renderTemplatePreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        List<BattleworkChoicePicker.Choice> choices = this.picker.filtered();
        // The hovered row comes from the pointer's offset into the scrolled content; outside the
        // rows the index is out of range and nothing is requested.
        int row = this.pickerRows(choices).at(mouseY - fly.listY() + this.picker.scroll);
        // When no filtered choice matches the last requested template, including the first time
        // and after filtering removes it, row 0 is previewed without hovering.
        boolean firstTemplate = !choices.isEmpty()
            && choices.stream().noneMatch(choice -> choice.id().equals(this.templatePreviewReference));
        if (firstTemplate) {
            row = 0;
        }
        // Preview requests are throttled to one every 300 ms.
        if ((firstTemplate || inside(mouseX, mouseY, fly.listX(), fly.listY(), this.pickerListWidth() - 8, fly.listHeight()))
            && row >= 0 && row < choices.size()
            && !choices.get(row).id().equals(this.templatePreviewReference)
            && System.nanoTime() - this.templatePreviewRequestedAt > 300_000_000L) {
            this.templatePreviewReference = choices.get(row).id();
            // The old preview and actor are cleared immediately, so the pane shows the unavailable
            // text until a new document is set.
            this.templatePreviewDocument = null;
            this.templatePreviewActor.clear();
            this.templatePreviewRequestedAt = System.nanoTime();
            JsonObject request = new JsonObject();
            request.addProperty("template", this.templatePreviewReference);
            BattleworkNetwork.requestTools(this.entityId, "preview_template", request.toString());
        }
        // The preview pane takes the flyout width to the right of the list column and a 12 px gap,
        // at full list height.
        BattleworkEditorLayout.Rect bounds = new BattleworkEditorLayout.Rect(
            fly.listX() + this.pickerListWidth() + 12, fly.listY(),
            fly.listWidth() - this.pickerListWidth() - 12, fly.listHeight()
        );
        if (this.templatePreviewDocument == null) {
            BattleworkEditorUi.text(graphics, this.font, t("preview.model_unavailable"), bounds.x() + 8, bounds.y() + 8, bounds.width() - 16, bounds.height() - 16, BattleworkEditorUi.secondary(), false);
            return;
        }
        this.enableEditorScissor(graphics, bounds);
        try {
            HitboxScenePreviewRenderer.render(
                graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                this.templatePreviewActor.resolve(-1, this.templatePreviewDocument), null, 180f, -12f, 1.0, true, false
            );
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * The fallback order is the choice's own description, then filter-list help, then a generic
     * select help when the choice has no group, else the group's display name.
     */
    private String pickerHelp(BattleworkChoicePicker.Choice choice) {
        String help = choice.description();
        return !help.isBlank() ? help : this.picker.filterOpen ? t("choice.help.mod")
            : choice.group().isBlank() ? t("choice.help.select", choice.label())
            : this.picker.groupName.apply(choice.group());
    }

    /**
     * Rows are at least 24 px and otherwise 8 px taller than the taller of label and description.
     * The widths match renderPicker, so a one-line label with no description gives max(24, line
     * height + 8) = 24.
     */
    private int pickerRowHeight(BattleworkChoicePicker.Choice choice, int listWidth, int availableWidth) {
        int inset = this.picker.filterOpen ? 28 : 8;
        return Math.max(
            24,
            Math.max(
                BattleworkEditorUi.height(this.font, choice.label(), listWidth - inset - 16 - (this.pickerCategoryRoot() ? 16 : 0)),
                this.pickerShowsDescriptions() ? BattleworkEditorUi.height(this.font, this.pickerHelp(choice), availableWidth - listWidth - 16) : 0
            ) + 8
        );
    }

    private LabelFlowLayout.Rows pickerRows() {
        return this.pickerRows(this.picker.filtered());
    }

    /**
     * Rows are remeasured only when a different list instance arrives; the same instance reuses
     * the cached rows with a 3 px gap. buildPicker clears the cache so widths are remeasured after
     * a layout change.
     */
    private LabelFlowLayout.Rows pickerRows(List<BattleworkChoicePicker.Choice> choices) {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        if (choices != this.measuredChoices) {
            int listWidth = this.pickerListWidth();
            this.measuredChoiceRows = new LabelFlowLayout.Rows(choices.stream().map(
                choice -> this.pickerRowHeight(choice, listWidth, fly.listWidth())
            ).toList(), 3);
            this.measuredChoices = choices;
        }
        return this.measuredChoiceRows;
    }

    /**
     * The thumb height is h*h/total, clamped to between 12 px and h. For h = 200 and total = 800
     * the thumb is 50 px, and at scroll = max it sits at the bottom. Math.max(1, …) avoids
     * division by zero for empty or unscrollable lists.
     */
    private EditorFlyoutUi.Scrollbar pickerBar() {
        EditorFlyoutUi.LoadLayout fly = this.pickerLayout();
        LabelFlowLayout.Rows rows = this.pickerRows();
        int h = fly.listHeight();
        int max = rows.maxScroll(h);
        int thumb = Math.min(h, Math.max(12, h * h / Math.max(1, rows.totalHeight())));
        return new EditorFlyoutUi.Scrollbar(
            fly.listX() + this.pickerListWidth() - 6, fly.listY(), 4, h,
            fly.listY() + (h - thumb) * this.picker.scroll / Math.max(1, max), thumb, max > 0
        );
    }

    /**
     * Reverses pickerBar's mapping: the thumb travel of height minus thumb height spans scroll
     * 0..max. The result is rounded and clamped into that range.
     */
    private void dragPickerScrollbar(double y) {
        EditorFlyoutUi.Scrollbar bar = this.pickerBar();
        int max = this.pickerRows().maxScroll(bar.height());
        this.picker.scroll = clamp(
            (int) Math.round((y - bar.y() - this.pickerGrab) * max / Math.max(1, bar.height() - bar.thumbHeight())),
            0, max
        );
    }

    /**
     * Ids are indexes into the full timeline row list, stage rows included, so parsing the id maps
     * straight back to rows. The "append" entry is handled separately and opens the action type
     * chooser.
     */
    private void openActionPicker() {
        BattleworkDocument.Pattern pattern = this.document.patterns.get(this.selectedPattern);
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        List<BattleworkActionTimeline.Row> rows = BattleworkActionTimeline.rows(pattern);
        for (int index = 0; index < rows.size(); index++) {
            BattleworkActionTimeline.Row row = rows.get(index);
            if (row.stageRow()) {
                continue;
            }
            // Labels read stage name, action name, then the row's tick with a "t" suffix.
            choices.add(new BattleworkChoicePicker.Choice(
                Integer.toString(index),
                BattleworkTrackRenderer.stageName(row.stageIndex()) + " · "
                    + this.actionDisplayName(row.action()) + " · " + row.tick(0) + "t"
            ));
        }
        choices.add(new BattleworkChoicePicker.Choice("append", t("workbench.append_action")));
        this.openPicker(
            t("workbench.actions"),
            choices,
            id -> {
                if ("append".equals(id)) {
                    this.chooseActionType(true);
                    return;
                }
                this.selectTrackRow(rows.get(Integer.parseInt(id)), false);
                this.revealTrack();
            }
        );
    }

    private void openReferencePicker(BattleworkDocument.Action action, String key) {
        if ("skillId".equals(key)) {
            // The selected event is looked up again when a skill is chosen, and nothing changes if
            // the action is no longer part of it.
            this.openSkillPicker(id -> {
                BattleworkDocument.TimelineEvent event = this.selectedTimelineEvent();
                if (event == null || !event.actions.contains(action)) {
                    return;
                }
                BattleworkSkillSelection.replace(event, action, id);
                this.stopHitboxAnimation();
            });
            return;
        }
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        // Only hitbox references produce choices. Other keys open an empty picker that shows the
        // no-results hint.
        if ("hitboxId".equals(key)) {
            for (BattleworkDocument.Hitbox hitbox : this.document.hitboxes) {
                choices.add(new BattleworkChoicePicker.Choice(hitbox.id, hitbox.name));
            }
            choices.add(new BattleworkChoicePicker.Choice("+new", t("workbench.new_hitbox")));
        }
        this.openPicker(t("field.reference"), choices, id -> {
            // The new id uses the smallest n from 1 whose "hitbox_n" is unused; with hitbox_1 and
            // hitbox_3 present it becomes hitbox_2. The created hitbox is added before its id is
            // stored in the action.
            if ("+new".equals(id)) {
                BattleworkDocument.Hitbox created = new BattleworkDocument.Hitbox();
                int n = 1;
                Set<String> ids = new HashSet<>();
                for (BattleworkDocument.Hitbox h : this.document.hitboxes) {
                    ids.add(h.id);
                }
                while (ids.contains("hitbox_" + n)) {
                    n++;
                }
                created.id = "hitbox_" + n;
                created.name = t("defaults.hitbox") + " " + n;
                this.document.hitboxes.add(created);
                id = created.id;
            }
            action.params.put(key, id);
            this.stopHitboxAnimation();
        });
    }

    /**
     * Adds damage fields for the action below y and returns the y for the next field. Non-finite
     * input is ignored and negative values are raised to 0.
     */
    private int buildActionDamage(BattleworkEditorLayout l, BattleworkDocument.Action action, int x, int y, int w) {
        if ("lorvifen_battleworks:hitbox".equals(action.type)
            || "lorvifen_battleworks:hitbox_at_position".equals(action.type)) {
            // This field edits the shared Hitbox object, so the value applies to every action that
            // references the same hitbox id.
            BattleworkDocument.Hitbox hitbox = this.document.findHitbox(action.text("hitboxId", ""));
            if (hitbox != null) {
                y = this.numberField(
                    "action_base_damage", t("field.shared_hitbox_damage"), x, y, w, hitbox.damage,
                    value -> {
                        if (Double.isFinite(value)) {
                            hitbox.damage = Math.max(0.0, value.doubleValue());
                        }
                    }
                );
            }
            // The multiplier is stored on the action itself and defaults to 1.0 when missing.
            return this.numberField(
                "damage_multiplier", t("field.damage_multiplier"), x, y, w,
                action.decimal("damageMultiplier", 1.0), value -> {
                    if (Double.isFinite(value)) {
                        action.params.put("damageMultiplier", Math.max(0.0, value.doubleValue()));
                    }
                }
            );
        }
        if ("lorvifen_battleworks:skill".equals(action.type)) {
            String id = action.text("skillId", "");
            // Fallback skill ids get no level field; any level entered is stored as at least 1.
            if (!BattleworkSkillActions.FALLBACK_IDS.contains(id)) {
                y = this.intField(
                    "event_level", t("field.level"), x, y, w, action.integer("level", 1),
                    value -> action.params.put("level", Math.max(1, value.intValue()))
                );
            }
            String hint = "skill.damage_unavailable";
            // Reading the damage can throw for invalid options, which swaps the hint for an
            // options message. A failing write sets the status instead, since it happens later
            // inside the field callback.
            if (BattleworkSkillDamage.supported(id)) {
                try {
                    double damage = BattleworkSkillDamage.value(action);
                    return this.numberField("skill_damage", t("field.damage"), x, y, w, damage, value -> {
                        try {
                            BattleworkSkillDamage.set(action, value);
                        } catch (IllegalArgumentException exception) {
                            this.status = "!" + t("skill.options_invalid");
                        }
                    });
                } catch (IllegalArgumentException exception) {
                    hint = "skill.options_invalid";
                }
            }
            this.labelLimited(
                l.inspector.x() + 12, y + 6, l.inspector.width() - 24, t(hint),
                BattleworkEditorUi.secondary()
            );
            return y + 24;
        }
        return y;
    }

    private void openSkillPicker(Consumer<String> selected) {
        // The skill picker uses the mod filter with choices grouped by provider name, and shows a
        // skill-unavailable hint when the list is empty.
        this.picker = new BattleworkChoicePicker(t("skill.choose"), BattleworkSkillCatalog::choices, selected);
        this.picker.modFilter = true;
        this.picker.groupName = BattleworkSkillCatalog::providerName;
        this.picker.emptyHint = () -> t("skill.unavailable");
        this.rebuild();
    }

    /**
     * Returns null when the document has no patterns or selectedEvent is outside the stage's
     * events; selectedPattern itself must index an existing pattern.
     */
    private BattleworkDocument.TimelineEvent selectedTimelineEvent() {
        if (this.document.patterns.isEmpty()) {
            return null;
        }
        List<BattleworkDocument.TimelineEvent> events = this.stage(this.document.patterns.get(this.selectedPattern)).events;
        return this.selectedEvent >= 0 && this.selectedEvent < events.size() ? events.get(this.selectedEvent) : null;
    }

    /**
     * A hitbox action whose hitbox id is missing falls through to the generic action type name.
     * Movement actions default to the walk label.
     */
    private String actionDisplayName(BattleworkDocument.Action action) {
        if (action == null) {
            return t("workbench.empty_action");
        }
        if ("lorvifen_battleworks:movement".equals(action.type)) {
            return t("movement." + action.text("movementType", "walk"));
        }
        if ("lorvifen_battleworks:skill".equals(action.type)) {
            return BattleworkSkillCatalog.displayName(action.text("skillId", ""));
        }
        if ("lorvifen_battleworks:hitbox".equals(action.type)) {
            BattleworkDocument.Hitbox hitbox = this.document.findHitbox(action.text("hitboxId", ""));
            if (hitbox != null) {
                return hitbox.name;
            }
        }
        if ("lorvifen_battleworks:animation".equals(action.type)) {
            return action.text("animation", t("workbench.action.animation"));
        }
        return BattleworkTrackRenderer.actionName(action.type);
    }
}
