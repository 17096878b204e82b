/*
 * Mob profile editor screen covering the asset picker, the load and save-as file flyouts, and the
 * hitbox editor modal. Mouse presses set boolean mode flags and the preview handle, and the render
 * methods read those same flags. The hitbox click handler tries regions in a fixed priority order
 * and swallows every click while the editor is open. Timeline drags turn a mouse x into a tick and
 * store it on the owning event, or on the action when no event holds it. Each flyout draw is
 * bracketed by begin and end calls in a finally block, and scissor regions are always disabled the
 * same way.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.List;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Holds all editor state as mutable fields, so the click handlers and the render methods must
 * agree on which flags mean which mode is open.
 */
final class MobEditorScreen extends DrmScreen {
    private final BattleworksPathBar profilePathBar = new BattleworksPathBar();
    private final BattleworksPathBar assetPathBar = new BattleworksPathBar();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<TextBinding> textFields = new ArrayList<>();
    /**
     * Current profile-load search text; while it is blank and its field is unfocused, a hint is
     * drawn in its place.
     */
    private String profileLoadSearch = "";
    /**
     * Id of the focused text field, compared against ids such as profile_load_search.
     */
    private String focusedField = "";
    private boolean assetPickerOpen;
    private boolean profileLoadOpen;
    /**
     * While set, both the load and save-as flyouts suppress the primary button hover and show a
     * loading or checking message.
     */
    private boolean profileLoadWaiting;
    /**
     * Path of the highlighted load entry; if the filtered list does not contain it, indexOf yields
     * -1 and no row gets the selected index.
     */
    private String profileLoadSelectedPath = "";
    private boolean saveAsOpen;
    /**
     * When set, the save-as primary button reads as overwrite and a warning line appears under the
     * name field.
     */
    private boolean saveAsOverwriteArmed;
    private String saveAsPathDraft = "";
    private boolean hitboxEditorOpen;
    /**
     * These drag flags are set on mouse press in the hitbox scene and are all cleared together
     * when the editor closes.
     */
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    private boolean hitboxPreviewSelected;
    private boolean hitboxPreviewPanning;
    private boolean hitboxTimelineDragging;
    private final PreviewPlayback hitboxPlayback = new PreviewPlayback();
    /**
     * Press position recorded whenever a rotate, move or pan begins, so later movement can be
     * measured from it.
     */
    private double lastPreviewMouseX;
    private double lastPreviewMouseY;
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;
    /**
     * Blank when nothing is being moved; target drags use target_plane, other drags store the
     * handle string found under the cursor.
     */
    private String hitboxPreviewMoveHandle = "";
    private final HitboxTransformContextMenu hitboxTransformContextMenu = new HitboxTransformContextMenu();

    /**
     * Rectangle for one path-bar button with a fixed height of 20; move is the action tied to the
     * button.
     */
    private record ProfilePathControl(int x, int y, int width, String caption, boolean enabled, Runnable move) {
        /**
         * Half-open hit test: with x=10 and width=30, mx from 10 up to but not including 40 counts
         * as inside.
         */
        boolean contains(final double mx, final double my) {
            return mx >= this.x && mx < this.x + this.width && my >= this.y && my < this.y + 20;
        }
    }

    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

    private record AssetPickerBox(int x, int y, int w, int h) {}

    private record HitboxEditorBox(int x, int y, int w, int h) {}

    private record ClipRect(int x, int y, int w, int h) {}

    private enum HitboxSceneSelection { HITBOX, NPC, TARGET }

    /**
     * Screen-space text field tied to a setter; y is the only position value that can change after
     * construction.
     */
    private final class TextBinding {
        final String id;
        final int x;
        final int width;
        final int maxLength;
        int y;
        final TextSetter setter;
        /**
         * Captures the screen's labelOwner at construction time, which later lets click handling
         * tell modal fields apart from panel fields.
         */
        final String owner = MobEditorScreen.this.labelOwner;
        String value;

        TextBinding(final String id, final int x, final int y, final int width, final String value, final int maxLength, final TextSetter setter) {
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
     * Always returns true, so no click ever passes through the hitbox editor. Only the close
     * button works when there is no pattern or hitbox action.
     */
    private boolean handleHitboxEditorClick(final double mouseX, final double mouseY, final int button) {
        Layout l = layout();
        HitboxEditorBox box = hitboxEditorBox(l);
        MobProfileDocument.MobPattern pattern = selectedPattern();
        MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
        // Close button in the editor's top-right corner
        if (inside(mouseX, mouseY, box.x + box.w - 72, box.y + 10, 56, 20)) {
            // Clears every drag and selection flag so no stale rotate, pan or move carries on
            // after the editor is reopened.
            this.hitboxEditorOpen = false;
            this.hitboxPreviewMoving = false;
            this.hitboxPreviewSelected = false;
            this.hitboxPreviewMoveHandle = "";
            this.hitboxPreviewRotating = false;
            this.hitboxPreviewPanning = false;
            this.hitboxTimelineDragging = false;
            this.rebuildWidgets();
            return true;
        }
        // With no pattern or action, everything except the close button is swallowed by the final
        // return.
        if (pattern != null && action != null) {
            int sceneX = box.x + 16;
            int sceneY = box.y + 42;
            // Scene width is 58% of the box, capped so 392 px remain for the info column and
            // floored at 380. For w=1000: min(580, 608)=580. For w=780: min(452, 388)=388.
            int sceneW = Math.max(380, Math.min((int) (box.w * 0.58), box.w - 392));
            int sceneH = box.h - 64;
            int infoX = sceneX + sceneW + 18;
            int infoY = sceneY;
            // The info column takes whatever is left to the right of the scene, minus a 16 px
            // margin.
            int infoW = box.x + box.w - infoX - 16;
            // A click inside the modal clip is consumed even if it misses every field and button,
            // so it never reaches the scene underneath.
            ClipRect modalClip = this.labelClip("modal");
            if (inside(mouseX, mouseY, modalClip.x, modalClip.y, modalClip.w, modalClip.h)) {
                for (TextBinding field : this.textFields) {
                    if (field.owner.equals("modal") && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                        this.focusTextField(field, mouseX);
                        return true;
                    }
                }
                for (StyledButton styled : this.styledButtons) {
                    if (styled.owner.equals("modal") && DrmInput.mouseClicked(styled.button, mouseX, mouseY, button)) {
                        return true;
                    }
                }
                return true;
            }
            // Left-click order: scene toolbar, then preview controls, then the timeline bar, then
            // the editor's text fields, then the scene itself.
            if (button == 0
                && this.handleHitboxSceneToolbarClick(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action, null)) {
                return true;
            }
            if (button == 0
                && this.handleHitboxPreviewControlClick(
                    mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, pattern, action
                )) {
                return true;
            }
            int timelineX = infoX + 10;
            int timelineY = infoY + 34;
            int barX = timelineX + 12;
            int barY = timelineY + 20;
            int barW = infoW - 44;
            // The hit area reaches 8 px above the bar and is 24 px tall, which makes the thin bar
            // easier to grab.
            if (button == 0 && inside(mouseX, mouseY, barX, barY - 8, barW, 24)) {
                this.hitboxTimelineDragging = true;
                this.updateHitboxTimelineFromMouse(pattern, action, mouseX, barX, barW);
                // The playback cursor is moved to the tick just written, and its length uses a
                // floor of 1 so a zero-duration pattern still has a range.
                this.hitboxPlayback
                    .setTime(this.scheduledHitboxTick(pattern, action), Math.max(1.0, pattern.durationTicks));
                this.rebuildWidgets();
                return true;
            }
            if (button == 0) {
                // Only non-modal fields whose id matches the hitbox_editor_ pass are checked here;
                // modal fields were already handled above.
                for (TextBinding field : this.textFields) {
                    if (!field.owner.equals("modal")
                        && this.fieldMatchesTextPass(field, "hitbox_editor_")
                        && inside(mouseX, mouseY, field.x, field.y, field.width, 18)) {
                        this.focusTextField(field, mouseX);
                        return true;
                    }
                }
            }
            if (inside(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                // A right click first tries the model context menu and then the hitbox volume
                // menu. If neither opens, it starts rotating the view.
                if (button == 1 && this.openHitboxModelContextMenu(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                    return true;
                }
                if (button == 1
                    && this.openHitboxVolumeContextMenu(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action)) {
                    return true;
                }
                // Buttons other than left and right do nothing inside the scene but are still
                // consumed by the return true below.
                if (button != 0) {
                    if (button == 1) {
                        this.hitboxTransformContextMenu.close();
                        this.hitboxPreviewRotating = true;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        return true;
                    }
                } else {
                    // Left-click priority inside the scene: hitbox move handle, target dummy,
                    // model transform handle, model body, clearing an active gizmo, and finally
                    // panning.
                    String moveHandle = this.hitboxMoveHandleAt(
                        mouseX, mouseY, sceneX, sceneY, sceneW, sceneH, action
                    );
                    if (!moveHandle.isBlank()) {
                        // Picking a hitbox handle selects the hitbox. Unlike the other branches it
                        // skips rebuildWidgets.
                        this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
                        this.hitboxPreviewSelected = true;
                        this.hitboxPreviewMoving = true;
                        this.hitboxPreviewMoveHandle = moveHandle;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        return true;
                    }
                    if (this.hitboxTargetDummyHit(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                        this.hitboxSceneSelection = HitboxSceneSelection.TARGET;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = true;
                        // The target dummy is dragged through the fixed target_plane handle rather
                        // than a handle found under the cursor.
                        this.hitboxPreviewMoveHandle = "target_plane";
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        this.rebuildWidgets();
                        return true;
                    }
                    String modelHandle = this.hitboxModelTransformHandleAt(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH);
                    if (!modelHandle.isBlank()) {
                        this.hitboxSceneSelection = HitboxSceneSelection.NPC;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = true;
                        this.hitboxPreviewMoveHandle = modelHandle;
                        this.lastPreviewMouseX = mouseX;
                        this.lastPreviewMouseY = mouseY;
                        this.rebuildWidgets();
                        return true;
                    }
                    if (this.hitboxModelHit(mouseX, mouseY, sceneX, sceneY, sceneW, sceneH)) {
                        this.hitboxSceneSelection = HitboxSceneSelection.NPC;
                        this.hitboxPreviewSelected = false;
                        this.hitboxPreviewMoving = false;
                        this.hitboxPreviewMoveHandle = "";
                        // Clicking the model body selects the NPC and resets the model's preview
                        // view instead of starting a drag.
                        this.resetHitboxPreviewModelView();
                        this.rebuildWidgets();
                        return true;
                    }
                    // If a gizmo was active, this click only dismisses it and does not begin a
                    // pan.
                    if (this.clearHitboxActionGizmoIfActive()) {
                        this.rebuildWidgets();
                        return true;
                    }
                    // Clicking empty scene space starts panning the view
                    this.hitboxPreviewSelected = false;
                    this.hitboxPreviewPanning = true;
                    this.hitboxPreviewMoveHandle = "";
                    this.lastPreviewMouseX = mouseX;
                    this.lastPreviewMouseY = mouseY;
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    private HitboxEditorBox hitboxEditorBox(final Layout l) {
        // Tries to inset 24 px from the main area with a 780 floor, but never exceeds the 12 px
        // inset unless that is below 520. For mainW=900 the width is min(876, 888)=876. For
        // mainW=600 it is min(780, 588)=588. Height follows the same rule.
        int w = Math.min(Math.max(780, l.mainW - 24), Math.max(520, l.mainW - 12));
        int h = Math.min(Math.max(460, l.contentH - 24), Math.max(300, l.contentH - 12));
        // Centers the box in the main content area.
        int x = l.mainX + (l.mainW - w) / 2;
        int y = l.contentY + (l.contentH - h) / 2;
        return new HitboxEditorBox(x, y, w, h);
    }

    /**
     * Reads the tick from the owning event when one exists, otherwise from the action's own
     * timeTicks. The default is half the duration, so a 40-tick pattern gives 20. Both are clamped
     * to 0..max(1, duration).
     */
    private int scheduledHitboxTick(final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action) {
        MobProfileDocument.MobEvent event = this.hitboxEventForAction(pattern, action);
        if (event != null) {
            return clamp(event.timeTicks, 0, Math.max(1, pattern.durationTicks));
        } else {
            int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
            return clamp((int) this.actionDouble(action, "timeTicks", Math.max(1.0, duration / 2.0)), 0, duration);
        }
    }

    /**
     * Writes the clamped tick to whichever place scheduledHitboxTick reads from, so the two stay
     * consistent.
     */
    private void setHitboxScheduleTick(
        final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action, final int requestedTick
    ) {
        if (pattern != null && action != null) {
            int scheduledTick = clamp(requestedTick, 0, Math.max(1, pattern.durationTicks));
            MobProfileDocument.MobEvent event = this.hitboxEventForAction(pattern, action);
            if (event != null) {
                event.timeTicks = scheduledTick;
                // Copies the event time onto every hitbox attack action in that event, not only
                // the one being edited.
                this.syncHitboxActionTicks(event);
            } else {
                action.put("timeTicks", scheduledTick);
            }
        }
    }

    /**
     * Returns the first event whose action list contains the action, as judged by contains.
     * Returns null for null inputs or when no event matches.
     */
    private MobProfileDocument.MobEvent hitboxEventForAction(
        final MobProfileDocument.MobPattern pattern, final MobProfileDocument.MobAction action
    ) {
        if (pattern != null && action != null && pattern.events != null) {
            for (MobProfileDocument.MobEvent event : pattern.events) {
                if (event != null && event.actions != null && event.actions.contains(action)) {
                    return event;
                }
            }

            return null;
        }
        return null;
    }

    /**
     * Moves one repeat of an event to cursorTick by changing the event's base time, then returns
     * where that repeat now sits. Example: repeatEveryTicks=10, repeatIndex=2, cursor=35 gives
     * offset 20, base 15, and returns 35. With cursor=15 the base clamps to 0 and the method
     * returns 20.
     */
    private int updateScheduledHitboxMarker(
        final MobProfileDocument.MobPattern pattern, final int eventIndex, final int repeatIndex, final int cursorTick
    ) {
        if (pattern != null && pattern.events != null && eventIndex >= 0 && eventIndex < pattern.events.size()) {
            MobProfileDocument.MobEvent event = pattern.events.get(eventIndex);
            // A null event or an out-of-range index changes nothing and only returns the clamped
            // cursor.
            if (event == null) {
                return clamp(cursorTick, 0, Math.max(1, pattern.durationTicks));
            } else {
                int repeatOffset = Math.max(0, repeatIndex) * Math.max(0, event.repeatEveryTicks);
                event.timeTicks = clamp(cursorTick - repeatOffset, 0, Math.max(1, pattern.durationTicks));
                this.syncHitboxActionTicks(event);
                return clamp(event.timeTicks + repeatOffset, 0, Math.max(1, pattern.durationTicks));
            }
        } else {
            return clamp(cursorTick, 0, Math.max(1, pattern == null ? 1 : pattern.durationTicks));
        }
    }

    /**
     * Only actions whose type is drm:hitbox_attack receive the event time; other actions in the
     * event are left unchanged.
     */
    private void syncHitboxActionTicks(final MobProfileDocument.MobEvent event) {
        if (event != null && event.actions != null) {
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action != null && "drm:hitbox_attack".equals(action.type)) {
                    action.put("timeTicks", event.timeTicks);
                }
            }
        }
    }

    /**
     * Maps the mouse position along the bar to a tick. With barX=100, barW=200, mouseX=150 and a
     * duration of 40, the ratio is 0.25 and the tick is 10. Positions past either end clamp to 0
     * or to the full duration.
     */
    private void updateHitboxTimelineFromMouse(
        final MobProfileDocument.MobPattern pattern,
        final MobProfileDocument.MobAction action,
        final double mouseX,
        final int barX,
        final int barW
    ) {
        if (pattern != null && action != null) {
            int duration = Math.max(1, pattern.durationTicks);
            double clampedX = clamp(mouseX, barX, barX + Math.max(1, barW));
            double ratio = clamp01((clampedX - barX) / Math.max(1.0, barW));
            this.setHitboxScheduleTick(pattern, action, clamp((int) Math.round(duration * ratio), 0, duration));
        }
    }

    /**
     * Draws in order: panel, path bar, title, list, folder row marks, text fields and buttons. The
     * path bar and row marks appear only when folder browsing applies.
     */
    private void renderAssetPicker(final GuiGraphicsExtractor graphics, final Layout l, final int mouseX, final int mouseY) {
        if (this.assetPickerOpen) {
            AssetPickerBox box = this.assetPickerBox(l);
            this.drawPanel(graphics, box.x, box.y, box.w, box.h);
            if (this.browsesAssetFolders()) {
                this.assetPathBar.draw(graphics, mouseX, mouseY);
            }
            completeLabel(graphics, this.assetPickerTitle(), box.x + 8, box.y + 8, box.w - 16, -8406785, false);
            List<String> entries = this.filteredAssets();
            int top = this.assetListTop(box);
            EditorLabelList list = completeList("asset", entries.stream().map(this::textureChoiceLabel).toList(), box.x + 8, top, box.w - 16, box.y + box.h - 8 - top);
            list.draw(graphics, this.font, -1, mouseX, mouseY);
            if (this.browsesAssetFolders()) {
                // Clips the row marks to the list area so scrolled rows do not draw outside it;
                // the finally block always disables the scissor.
                enableEditorScissor(graphics, box.x + 8, top, box.x + box.w - 8, box.y + box.h - 8);

                try {
                    for (LabelFlowLayout.Cell cell : list.visibleRows()) {
                        // Entries ending in a slash are drawn as folders. The y offset centers an
                        // 11 px band inside each cell.
                        BattleworksFileRows.draw(
                            graphics::fill,
                            cell.x() + 7,
                            cell.y() + (cell.height() - 11) / 2,
                            cell.x() + cell.width(),
                            entries.get(cell.index()).endsWith("/")
                        );
                    }
                } finally {
                    graphics.disableScissor();
                }
            }

            this.drawTextFields(graphics, "asset_");
            this.drawStyledButtons(graphics, mouseX, mouseY, true);
        }
    }

    /**
     * Only one flyout is drawn at a time. Load wins if both flags are set.
     */
    private void renderFileModal(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (this.profileLoadOpen || this.saveAsOpen) {
            // begin and end must pair; the finally block runs end even if drawing throws.
            EditorFlyoutUi.begin(graphics, this.editorWidth(), this.editorHeight());

            try {
                if (this.profileLoadOpen) {
                    this.renderProfileLoadFlyout(graphics, mouseX, mouseY);
                    this.drawTextFields(graphics, "profile_load_");
                    this.drawProfileLoadSearchHint(graphics);
                } else {
                    this.renderSaveAsFlyout(graphics, mouseX, mouseY);
                    this.drawTextFields(graphics, "save_as_");
                }
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
    }

    /**
     * Draws the load dialog shell, the path-bar buttons, the filtered entry list with folder
     * marks, a status line, and the load and cancel buttons.
     */
    private void renderProfileLoadFlyout(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(this.editorWidth(), this.editorHeight());
        EditorJsonViewer.drawShell(graphics, box);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.source.load_existing"), box.titleX(), box.titleY(), -8406785, false);
        List<ProfilePathControl> pathControls = this.profileFilePathControls(box);
        this.profilePathBar.draw(graphics, mouseX, mouseY);

        for (ProfilePathControl control : pathControls) {
            boolean active = control.enabled();
            // Disabled path buttons never show hover and are drawn with the dimmer caption color.
            DrmUiSkinRenderer.drawClientButton(
                graphics, control.x(), control.y(), control.width(), 20, active, active && control.contains(mouseX, mouseY)
            );
            EditorLabelUi.drawControl(graphics, this.font, CnpcIronsText.literal(control.caption()), control.x(), control.y(), control.width(), 20, 5, true, active ? -1512203 : -5326907, false);
        }

        List<String> entries = this.filteredProfileLoadEntries();
        EditorLabelList list = completeList("load", entries.stream().map(this::profileFileLabel).toList(), box.listX(), box.listY(), box.listWidth(), box.listHeight());
        // The selected index comes from the filtered entries, so a selection hidden by the search
        // shows no highlight.
        list.padding(19, 19).draw(graphics, this.font, entries.indexOf(this.profileLoadSelectedPath), mouseX, mouseY);
        enableEditorScissor(graphics, box.listX(), box.listY(), box.listX() + box.listWidth(), box.listY() + box.listHeight());

        try {
            for (LabelFlowLayout.Cell cell : list.visibleRows()) {
                BattleworksFileRows.draw(
                    graphics::fill, cell.x() + 7, cell.y() + (cell.height() - 11) / 2, cell.x() + cell.width(), entries.get(cell.index()).endsWith("/")
                );
            }
        } finally {
            graphics.disableScissor();
        }

        // The loading message takes precedence over the empty-list message.
        if (this.profileLoadWaiting || entries.isEmpty()) {
            completeLabel(
                graphics,
                tr(
                    this.profileLoadWaiting
                        ? "editor.lorvifen_battleworks.mob_profile_editor.source.loading"
                        : "editor.lorvifen_battleworks.mob_profile_editor.source.empty"
                ),
                box.listX() + 10,
                box.listY() + 10,
                box.listWidth() - 20,
                -5326907,
                false
            );
        }

        // canLoad only controls the load button's hover highlight here; a load needs no pending
        // request and a resolved selection.
        boolean canLoad = !this.profileLoadWaiting && this.selectedProfileLoadEntry() != null;
        this.drawManualButton(
            graphics,
            box.primaryX(),
            box.footerY(),
            box.primaryWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.load"),
            canLoad && inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())
        );
        this.drawManualButton(
            graphics,
            box.cancelX(),
            box.footerY(),
            box.cancelWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.source.cancel"),
            inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())
        );
    }

    /**
     * Recomputes the same layout as the load flyout so the hint sits inside the search field's
     * box.
     */
    private void drawProfileLoadSearchHint(final GuiGraphicsExtractor graphics) {
        if (this.profileLoadSearch.isBlank() && !"profile_load_search".equals(this.focusedField)) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(this.editorWidth(), this.editorHeight());
            graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.source.search"), box.searchX() + 6, box.searchY() + 5, -9338733, false);
        }
    }

    /**
     * Draws the save-as dialog: title, name and storage labels, storage path, a status line, and
     * the primary and cancel buttons.
     */
    private void renderSaveAsFlyout(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        EditorFlyoutUi.SaveAsLayout box = EditorFlyoutUi.jsonSaveAsLayout(this.editorWidth(), this.editorHeight());
        EditorFlyoutUi.drawPanel(graphics, box.x(), box.y(), box.width(), box.height());
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.title"), box.titleX(), box.titleY(), -8406785, false);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.name"), box.nameLabelX(), box.nameLabelY(), -1512203, false);
        graphics.text(this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.storage"), box.pathLabelX(), box.pathLabelY(), -1512203, false);
        completeLabel(graphics, this.saveAsStorageDisplay(), box.pathX(), box.pathY(), box.pathWidth(), -5326907, false);
        // The checking message replaces the overwrite warning while a request is pending.
        if (this.profileLoadWaiting) {
            graphics.text(
                this.font, tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.checking"), box.nameX(), box.nameY() + 24, -5326907, false
            );
        } else if (this.saveAsOverwriteArmed) {
            completeLabel(
                graphics,
                tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.overwrite_warning"),
                box.nameX(),
                box.nameY() + 24,
                box.nameWidth(),
                -14481,
                false
            );
        }

        String primaryLabel = this.saveAsOverwriteArmed
            ? tr("editor.lorvifen_battleworks.mob_profile_editor.save_as.overwrite")
            : tr("editor.lorvifen_battleworks.mob_profile_editor.toolbar.save_as");
        // Saving needs a non-blank path draft and no pending request; otherwise the primary button
        // shows no hover.
        boolean canSave = !this.profileLoadWaiting && !this.saveAsPathDraft.trim().isBlank();
        this.drawManualButton(
            graphics,
            box.primaryX(),
            box.footerY(),
            box.primaryWidth(),
            primaryLabel,
            canSave && inside(mouseX, mouseY, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())
        );
        this.drawManualButton(
            graphics,
            box.cancelX(),
            box.footerY(),
            box.cancelWidth(),
            tr("editor.lorvifen_battleworks.mob_profile_editor.source.cancel"),
            inside(mouseX, mouseY, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())
        );
    }
}
