/*
 * Edits a mob profile document in a screen split into six sections, with a sidebar for picking the
 * section and a content panel that draws what the active section needs. In the pattern manager
 * view, buildPatternMakerControls lays out the event list, the event and flow settings, the step
 * source row and the canvas. Each control writes straight into the active flow or step and then
 * calls rebuildWidgets. The canvas layout computed there is kept in a field and read back when
 * drawing. render scales the whole screen, draws the base panels and widgets, and then stacks the
 * hitbox editor, pickers, modals, flyouts and the context menu on top in a fixed order.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.EditorTopbarLayout;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobEditorScreen extends DrmScreen {
    /**
     * Order matters: activeSection indexes this array in renderContentPanel, so it must stay
     * between 0 and 5.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};
    private final MobProfileDocument profile;
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Keyed by list name; the "event" list built by the pattern maker is fetched by that key when
     * drawing the manager view.
     */
    private final Map<String, EditorLabelList> completeLists = new HashMap<>();
    /**
     * Used as the total content height for the modal scrollbar drawn while the hitbox editor is
     * open.
     */
    private int modalContentH;
    private final EditorLabelList sectionRows = new EditorLabelList().centered(true);
    /**
     * Region tag picked up by every RowText when it is constructed, so it must be set before texts
     * for a region are added.
     */
    private String labelOwner = "";
    private final MobPatternMakerCanvas patternMakerCanvas = new MobPatternMakerCanvas();
    /**
     * Loaded once when the screen is created; its collapsed flag for the sections panel decides
     * whether the sidebar lists rows.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Compared against "editor" and "manager" when drawing the patterns section.
     */
    private String patternMode = "editor";
    private int activeSection;
    private int activePattern;
    private int activeManagerStep;
    /**
     * The inspector bounds are all reset to zero each time the pattern maker controls are built.
     */
    private int patternInspectorX;
    private int patternInspectorY;
    private int patternInspectorW;
    private int patternInspectorH;
    private int patternInspectorContentH;
    /**
     * Starts empty and is replaced by each build of the pattern maker; drawing clips the canvas to
     * its bounds.
     */
    private MobPatternMakerCanvas.LayoutState patternMakerLayout = MobPatternMakerCanvas.LayoutState.empty();
    /**
     * Pan and zoom are handed to the canvas layout; the reset-view button sets them back to 0, 0
     * and 1.
     */
    private double patternMakerPanX;
    private double patternMakerPanY;
    private double patternMakerZoom = 1.0;
    /**
     * Switches the screen into hitbox editing, which hides the normal widgets and sidebar while
     * drawing.
     */
    private boolean hitboxEditorOpen;
    private final HitboxTransformContextMenu hitboxTransformContextMenu = new HitboxTransformContextMenu();

    private record SectionPanelRow(int x, int y, int width, String label, int sectionIndex, String patternMode, boolean active) {}

    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

    private record ClipRect(int x, int y, int w, int h) {}

    /**
     * A text drawn at a fixed position; a width of 0 comes from the four-argument constructor, and
     * null text is stored as an empty string.
     */
    private final class RowText {
        final int x;
        final int color;
        int y;
        int width;
        final String text;
        /**
         * Initialized from the enclosing screen when the object is created, so the owner is
         * whatever labelOwner held at that moment.
         */
        final String owner = MobEditorScreen.this.labelOwner;

        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Tags everything added here with owner "main", and the finally block restores the previous
     * owner even if a step throws. The event list is placed in a left column and the settings in a
     * column to its right.
     */
    private void buildPatternMakerControls(Layout l, int x, int y, int w) {
        String previousOwner = labelOwner;
        labelOwner = "main";
        try {
        MobProfileDocument.PatternFlowPlan flow = activePatternFlow();
        patternInspectorX = 0;
        patternInspectorY = 0;
        patternInspectorW = 0;
        patternInspectorH = 0;
        patternInspectorContentH = 0;

        int gap = 8;
        int right = x + w;
        // The events column is w/5 kept between 132 and 182; for w = 800 it is 160, so configX = x
        // + 168 and configW = max(320, 632) = 632.
        int eventsW = Math.min(182, Math.max(132, w / 5));
        int configX = x + eventsW + gap;
        int configW = Math.max(320, right - configX);
        rowTexts.add(new RowText(x, y + 2, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.events"), 0xFF7FB8FF));
        // A missing manager or flow list is treated as an empty list, so the event list still
        // builds.
        List<MobProfileDocument.PatternFlowPlan> flows = profile.patternManager == null || profile.patternManager.flows == null
                ? List.of()
                : profile.patternManager.flows;
        completeList("event", flows.stream().map(this::patternEventLabel).toList(),
                x, y + 20, eventsW, 114);

        rowTexts.add(new RowText(configX, y + 2, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.event_config"), 0xFF7FB8FF));
        int eventY = y + 20;
        // With configW = 632 the type button is max(124, 126) = 126 wide, capped at 172.
        int eventTypeW = Math.min(172, Math.max(124, configW / 5));
        int eventTypeButtonX = configX;
        // Flyouts open 22 pixels below the button's top edge, which is the 20-pixel button height
        // plus a 2-pixel gap.
        addButton(eventTypeButtonX, eventY, eventTypeW, patternEventTypeLabel(flow.eventType), b -> openFlyout("pattern_event_type", eventTypeButtonX, eventY + 20 + 2, 184));
        int newW = 86;
        int deleteW = 64;
        int overviewW = 84;
        // 86 + 8 + 64 + 8 + 84 gives 250 pixels reserved at the right edge for the three action
        // buttons.
        int actionButtonsW = newW + gap + deleteW + gap + overviewW;
        int valueX = eventTypeButtonX + eventTypeW + gap;
        // With x = 0 and w = 800, valueX = 168 + 126 + 8 = 302 and valueW = 800 - 302 - 8 - 250 =
        // 240, so the field is 172 wide.
        int valueW = Math.max(0, right - valueX - gap - actionButtonsW);
        // The condition value field is only shown when there is room left beside the action buttons.
        if (valueW >= 58) {
            int fieldW = Math.min(172, valueW);
            if ("self_health_below".equals(flow.eventType) || "target_health_below".equals(flow.eventType)) {
                // Text that parseDouble rejects leaves the previous percent unchanged; accepted
                // values are clamped to 0 to 100.
                addTextField("pattern_event_percent", valueX, eventY, Math.min(76, fieldW), format(flow.eventPercent), text -> {
                    Double parsed = parseDouble(text);
                    if (parsed != null) flow.eventPercent = clamp(parsed, 0D, 100D);
                });
            } else if ("self_has_tag".equals(flow.eventType) || "target_has_tag".equals(flow.eventType)) {
                addTextField("pattern_event_tag", valueX, eventY, fieldW, flow.eventTag, value -> flow.eventTag = value);
            } else if ("npc_weapon_changed".equals(flow.eventType)) {
                addTextField("pattern_event_item", valueX, eventY, fieldW, flow.eventItemId, value -> flow.eventItemId = value);
            } else {
                rowTexts.add(new RowText(valueX, eventY + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.no_condition_value"), 0xFFAEB7C5));
            }
        }
        // Action buttons are laid out from the right edge, so they line up flush with it whatever
        // space the value field took.
        int actionsX = right - actionButtonsW;
        addButton(actionsX, eventY, newW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.new_event"), b -> { addPatternEventFlow(); rebuildWidgets(); });
        actionsX += newW + gap;
        // Delete is clickable only when more than one flow exists; otherwise a disabled button
        // keeps the row layout the same.
        if (profile.patternManager != null && profile.patternManager.flows != null && profile.patternManager.flows.size() > 1) {
            addButton(actionsX, eventY, deleteW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"), b -> { deletePatternEventFlow(); rebuildWidgets(); });
        } else {
            addDisabledButton(actionsX, eventY, deleteW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.delete"));
        }
        actionsX += deleteW + gap;
        int overviewButtonX = actionsX;
        addButton(overviewButtonX, eventY, overviewW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.overview"),
                b -> openFlyout("pattern_maker_overview", overviewButtonX, eventY + 20 + 2, 360));

        rowTexts.add(new RowText(configX, y + 46, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.flow_config"), 0xFF7FB8FF));
        int flowY = y + 64;
        int cur = configX;
        // In chain combo mode the switch next to the mode button edits the combo failure policy
        // instead of the repeat guard.
        boolean chainCombo = "chain_combo".equals(flow.mode);
        int flowButtonX = cur;
        int flowW = 136;
        addButton(flowButtonX, flowY, flowW, patternFlowModeLabel(flow.mode), b -> openFlyout("flow_mode", flowButtonX, flowY + 20 + 2, 150));
        cur += flowW + gap;
        int guardW = 64;
        addSwitchButton(cur, flowY, guardW, chainCombo
                        ? tr("skip".equals(flow.comboFailurePolicy)
                        ? "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_skip"
                        : "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_cancel")
                        : tr(flow.avoidImmediateRepeat
                        ? "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.guard_on"
                        : "editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.guard_off"),
                chainCombo ? "skip".equals(flow.comboFailurePolicy) : flow.avoidImmediateRepeat, b -> {
                    if (chainCombo) {
                        // Any policy other than "skip" counts as cancel here and flips to "skip".
                        flow.comboFailurePolicy = "skip".equals(flow.comboFailurePolicy) ? "cancel" : "skip";
                    } else {
                        flow.avoidImmediateRepeat = !flow.avoidImmediateRepeat;
                    }
                    rebuildWidgets();
                });
        cur += guardW + gap;
        rowTexts.add(new RowText(cur, flowY + 6, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.cooldown_short"), 0xFFAEB7C5));
        // The field starts 28 pixels past the short cooldown label; parsed values are clamped to 0
        // to 2400 ticks, and rejected text is ignored.
        addTextField("manager_global_cooldown", cur + 28, flowY, 64, Integer.toString(flow.globalCooldownTicks), text -> {
            Integer parsed = parseInteger(text);
            if (parsed != null) flow.globalCooldownTicks = clamp(parsed, 0, 2400);
        });

        rowTexts.add(new RowText(configX, y + 90, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.step_source"), 0xFF7FB8FF));
        int stepY = y + 108;
        MobProfileDocument.MobPattern pattern = selectedPattern();
        int addStepW = 82;
        int resetW = 72;
        // The source button takes the space left after the add and reset buttons and two gaps,
        // kept between 124 and 240; configW = 632 gives 462, capped to 240.
        int patternW = Math.min(240, Math.max(124, configW - addStepW - resetW - gap * 2));
        cur = configX;
        int sourcePatternButtonX = cur;
        addButton(sourcePatternButtonX, stepY, patternW,
                pattern == null ? tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.step_empty") : patternListLabel(activePattern, pattern),
                b -> openFlyout("pattern_maker_source_pattern", sourcePatternButtonX, stepY + 20 + 2, patternW));
        cur += patternW + gap;
        addButton(cur, stepY, addStepW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.add_step"), b -> {
            addManagerStepFromSelectedPattern();
            rebuildWidgets();
        });
        cur += addStepW + gap;
        addButton(cur, stepY, resetW, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.reset_view"), b -> {
            patternMakerPanX = 0.0;
            patternMakerPanY = 0.0;
            patternMakerZoom = 1.0;
            rebuildWidgets();
        });

        // The canvas normally starts 134 pixels below y; the combo delay row pushes it 28 pixels
        // lower.
        int canvasY = y + 134;
        if (chainCombo) {
            MobProfileDocument.PatternStep comboStep = selectedManagerStep(flow);
            rowTexts.add(new RowText(configX, canvasY + 5, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern_maker.combo_delay"), 0xFFAEB7C5));
            if (comboStep != null) {
                // The delay label is always shown in chain combo mode, but the field appears only
                // when a step is selected; values are clamped to 0 to 1200 ticks.
                addTextField("manager_combo_delay", configX + 74, canvasY, 64, Integer.toString(comboStep.transitionDelayTicks), text -> {
                    Integer parsed = parseInteger(text);
                    if (parsed != null) comboStep.transitionDelayTicks = clamp(parsed, 0, 1200);
                });
            }
            canvasY += 28;
        }
        // The canvas fills down to 14 pixels above the content bottom but is never shorter than
        // 160; with contentY 60, contentH 400 and canvasY 234 it is 460 - 234 - 14 = 212.
        int canvasH = Math.max(160, l.contentY + l.contentH - canvasY - 14);
        // The stored layout is what renderContentPanel later clips to and draws.
        patternMakerLayout = patternMakerCanvas.layout(profile, profile.patternManager, profile.patternManager.activeFlowId,
                activeManagerStep, x, canvasY, w, canvasH, patternMakerPanX, patternMakerPanY, patternMakerZoom);
        } finally {
            labelOwner = previousOwner;
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse coordinates are converted into editor space before drawing, so hover checks match
        // the scaled layout.
        double scale = renderScale();
        int editorMouseX = (int) Math.round(toEditorMouse(mouseX));
        int editorMouseY = (int) Math.round(toEditorMouse(mouseY));
        // A scale within 0.0001 of 1 skips the matrix push and draws directly.
        if (Math.abs(scale - 1.0) < 0.0001) {
            renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
            EditorChoiceMenu.render(this, graphics);
            return;
        }
        // Push and pop wrap the scale so it does not carry over into drawing that happens after
        // this screen.
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        renderScreen(graphics, editorMouseX, editorMouseY, partialTick);
        EditorChoiceMenu.render(this, graphics);
        graphics.pose().popMatrix();
    }

    /**
     * Draw order is the stacking order: backdrop, frame, topbar, content, widgets, sidebar, then
     * the hitbox editor and the overlays, with the context menu last so it sits above everything.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Layout l = layout();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        graphics.fill(0, 0, screenWidth, screenHeight, 0xD0101116);
        graphics.fill(l.left, l.top, l.left + l.width, l.top + l.height, 0xFF121922);
        graphics.outline(l.left, l.top, l.width, l.height, 0xFF6A7689);
        renderTopbar(graphics);
        drawPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62);
        renderContentPanel(graphics, l, mouseX, mouseY);
        // While the hitbox editor is open, the normal text fields, widgets, scrollbars and sidebar
        // are skipped. Its own row texts and buttons are drawn after the editor instead.
        if (!hitboxEditorOpen) {
            drawTextFields(graphics);
            drawRowTexts(graphics);
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY);
            renderActiveScrollbars(graphics);
        }
        if (!hitboxEditorOpen) {
            renderSidebar(graphics, l, mouseX, mouseY);
        }
        renderHitboxEditor(graphics, l, mouseX, mouseY);
        drawHitboxEditorTextFields(graphics);
        if (hitboxEditorOpen) {
            drawRowTexts(graphics);
            drawStyledButtons(graphics, mouseX, mouseY);
            ClipRect clip = labelClip("modal");
            // The modal scrollbar sits on the right 6 pixels of the "modal" clip, with the clip
            // height as the visible span.
            drawScrollbar(graphics, clip.x + clip.w - 6, clip.y, clip.h, modalContentH, clip.h, modalScrollbar());
        }
        renderAssetPicker(graphics, l, mouseX, mouseY);
        renderFileModal(graphics, mouseX, mouseY);
        renderFlyout(graphics, mouseX, mouseY);
        drawFlyoutTextFields(graphics);
        hitboxTransformContextMenu.render(graphics, font, mouseX, mouseY, activeHitboxContextMode());
    }

    private void renderTopbar(GuiGraphicsExtractor graphics) {
        EditorTopbarLayout.drawDivider(graphics, editorWidth());
    }

    /**
     * A frame with no width or height draws nothing. When collapsed, only the title and the toggle
     * button are drawn.
     */
    private void renderSidebar(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        MobCombatSimulatorLayout.Rect frame = sectionsPanelFrame(l);
        if (frame.w() <= 0 || frame.h() <= 0) return;
        drawPanel(graphics, frame.x(), frame.y(), frame.w(), frame.h());
        completeLabel(graphics, tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title"), frame.x() + 10, frame.y() + 7, frame.w() - 42, 0xFF7FB8FF, false);
        boolean collapsed = combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS);
        drawSectionPanelButton(graphics, frame.right() - 22, frame.y() + 1, 20, collapsed ? "+" : "-", false, mouseX, mouseY);
        if (collapsed) return;
        List<SectionPanelRow> rows = sectionPanelRows(frame);
        // Ends as the index of the last active row, or -1 if none is active, which the list draws
        // as no selection.
        int selected = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).active()) selected = i;
        }
        sectionRows.entries(rows.stream().map(row -> List.of(CnpcIronsText.literal(row.label()))).toList());
        // The header is the wrapped title height plus 14 but at least 28, so long titles push the
        // rows down.
        int header = Math.max(28, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.sidebar.title"), frame.w() - 42) + 14);
        // The row area height is kept at 1 or more so a very short frame still gives valid bounds.
        sectionRows.bounds(font, frame.x() + 6, frame.y() + header, frame.w() - 12, Math.max(1, frame.h() - header - 6));
        sectionRows.draw(graphics, font, selected, mouseX, mouseY);
    }

    private void drawSectionPanelButton(GuiGraphicsExtractor graphics, int x, int y, int width, String label, boolean active, int mouseX, int mouseY) {
        // The button grows taller when the label wraps, never below 20; each color picks active
        // first, then hovered, then normal.
        int height = Math.max(20, labelHeight(label, width - 10) + 10);
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        int fill = active ? 0xFF253B5A : hovered ? 0xFF2C3440 : 0xFF20252D;
        int inner = active ? 0x663A7BFF : hovered ? 0x334E8DFF : 0x221F5C9A;
        int border = active ? 0xFF86BFFF : hovered ? 0xFF6A7689 : 0xFF48515F;
        graphics.fill(x, y, x + width, y + height, fill);
        // A 3-pixel tinted strip along the top inside edge.
        graphics.fill(x + 1, y + 1, x + width - 1, y + 4, inner);
        graphics.outline(x, y, width, height, border);
        EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(label),
                x, y, width, height, 5, true,
                active ? 0xFFFFFFFF : hovered ? 0xFFE8ECF5 : 0xFFD8DDE8, false);
    }

    private void renderTopPanel(GuiGraphicsExtractor graphics, Layout l) {
    }

    /**
     * Picks what to draw from the section name; rules and overview draw only the title.
     */
    private void renderContentPanel(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
        drawPanel(graphics, l.mainX, l.contentY, l.mainW, l.contentH);
        graphics.text(font, sectionTitle(activeSection), l.mainX + 12, l.contentY + 10, 0xFFE8ECF5, false);
        String section = SECTIONS[activeSection];
        if ("overview".equals(section)) {
        } else if ("stats".equals(section)) {
            renderModelPreview(graphics, l);
        } else if ("targeting".equals(section)) {
            renderTargetEntityList(graphics, mouseX, mouseY);
        } else if ("hitboxes".equals(section)) {
            renderHitboxesSection(graphics, l, mouseX, mouseY);
        } else if ("patterns".equals(section)) {
            if ("manager".equals(patternMode)) {
                ClipRect clip = labelClip("main");
                // The scissor is the overlap of the "main" label clip and the canvas bounds, given
                // as two corners, so the canvas never draws outside either one.
                enableEditorScissor(graphics, Math.max(clip.x, patternMakerLayout.x), Math.max(clip.y, patternMakerLayout.y),
                        Math.min(clip.x + clip.w, patternMakerLayout.x + patternMakerLayout.width),
                        Math.min(clip.y + clip.h, patternMakerLayout.y + patternMakerLayout.height));
                patternMakerCanvas.render(graphics, font, patternMakerLayout, mouseX, mouseY);
                graphics.disableScissor();
            }
            renderPatternScrollbars(graphics);
            if ("manager".equals(patternMode)) {
                EditorLabelList events = completeLists.get("event");
                // Drawn with -1 so no event row shows as selected.
                if (events != null) events.draw(graphics, font, -1, mouseX, mouseY);
            }
            // The spell list is shown only in editor mode and only when the selected pattern has a
            // spell action.
            if ("editor".equals(patternMode) && selectedSpellAction(selectedPattern()) != null) {
                renderSpellList(graphics, l, mouseX, mouseY);
            }
        }
    }
}
