/*
 * Runs the hitbox preview scene of the mob profile editor, where the user picks the hitbox volume,
 * the NPC model or the target dummy and moves, turns or scales it with toolbar buttons or a
 * right-click transform menu. Drawing and click handling both rebuild the same caption layout from
 * the scene bounds, so the hit areas always line up with what was drawn. Hitbox edits are made on
 * an action view and then copied back into the selected hitbox definition. The drag flags,
 * transform modes and selection are shared state that every handler clears or sets together, and
 * most handlers end with rebuildWidgets so the widgets reflect the new selection.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobEditorScreen extends DrmScreen {
    /**
     * Holds labels queued by drawHitboxFieldLabel when it is called without a graphics object, so
     * a layout pass can gather text without drawing.
     */
    private final List<RowText> rowTexts = new ArrayList<>();
    /**
     * Loaded once when the screen is built; resetHitboxPreviewSceneState restarts it and resets
     * its view but does not reload it.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Chooses the list start offset in flyoutListY; any kind other than the two it checks uses the
     * default offset.
     */
    private String flyoutKind = "";
    private int flyoutY;
    private int flyoutW;
    private boolean assetPickerOpen;
    private boolean profileLoadOpen;
    private boolean saveAsOpen;
    /**
     * These four drag flags are cleared together whenever the selection, transform mode or context
     * menu changes, so a drag in progress does not carry over to another object.
     */
    private boolean hitboxPreviewRotating;
    private boolean hitboxPreviewMoving;
    private boolean hitboxPreviewSelected;
    private boolean hitboxPreviewPanning;
    /**
     * The object being rotated by a drag, or null when none; resetHitboxPreviewSceneState clears
     * it.
     */
    private MobEditorScreen.HitboxSceneSelection hitboxEntityRotationDrag;
    private final PreviewPlayback hitboxPlayback = new PreviewPlayback();
    private boolean hitboxTargetDummyVisible;
    private float hitboxPreviewYaw;
    private float hitboxPreviewPitch;
    /**
     * Base facing of the NPC model; hitboxModelYaw adds the camera yaw to it, and
     * resetHitboxPreviewModelView puts it back to 90.
     */
    private float hitboxPreviewModelYaw = 90.0F;
    private double hitboxPreviewZoom = 1.0;
    private double hitboxPreviewPanX;
    private double hitboxPreviewPanY;
    private double hitboxPreviewModelOffsetX;
    private double hitboxPreviewModelOffsetY;
    private double hitboxPreviewModelOffsetZ;
    private double hitboxPreviewModelScale = 1.0;
    private MobEditorScreen.HitboxSceneSelection hitboxSceneSelection = MobEditorScreen.HitboxSceneSelection.HITBOX;
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetY;
    /**
     * Starts at 1.0, but resetHitboxTargetDummy sets it to 2.0.
     */
    private double hitboxTargetDummyOffsetZ = 1.0;
    private double hitboxTargetDummyScale = 1.0;
    private float hitboxTargetDummyYaw;
    /**
     * Name of the handle being dragged; empty means no handle drag.
     */
    private String hitboxPreviewMoveHandle = "";
    /**
     * The model and the volume keep separate modes, and MOVE is the resting mode that
     * clearHitboxActionGizmoIfActive checks against.
     */
    private HitboxTransformMode hitboxModelTransformMode = HitboxTransformMode.MOVE;
    private HitboxTransformMode hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
    /**
     * Fixed when the context menu opens, so a later menu choice still applies to that object even
     * if the selection changes meanwhile.
     */
    private MobEditorScreen.HitboxSceneSelection hitboxTransformContextTarget = MobEditorScreen.HitboxSceneSelection.NPC;
    private final HitboxTransformContextMenu hitboxTransformContextMenu = new HitboxTransformContextMenu();

    /**
     * A projected screen point kept as doubles; ix and iy round to the nearest pixel, so 12.5
     * becomes 13 and -2.5 becomes -2.
     */
    private record ProjectedPoint(double x, double y) {
        int ix() {
            return (int) Math.round(x);
        }

        int iy() {
            return (int) Math.round(y);
        }
    }

    /**
     * The NPC model's screen rectangle, given by its horizontal center and bottom edge; it spans
     * centerX - width/2 across and baseY - height up.
     */
    private record ModelScreenBox(int centerX, int baseY, int width, int height) {
    }

    private enum HitboxSceneSelection {
        HITBOX,
        NPC,
        TARGET
    }

    /**
     * Inner class, so each row records the screen's labelOwner at the moment it is created; a null
     * text becomes an empty string, and the shorter constructor leaves width at 0.
     */
    private final class RowText {
        final int x;
        int y;
        final String text;
        final int color;
        final String owner = labelOwner;
        int width;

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
     * Returns false without changing any state when the click misses the projected hitbox shape,
     * so the caller can treat the click as something else.
     */
    private boolean openHitboxVolumeContextMenu(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW,
            int sceneH, MobProfileDocument.MobAction action) {
        // Origin and unit come from the scene size, the same values used to project the shape, so
        // the hit test matches the drawn volume.
        int x = hitboxPreviewOriginX(sceneX, sceneW);
        int y = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        if (!hitboxProjectedShapeHit(mouseX, mouseY, x, y, unit, action)) {
            return false;
        }
        this.hitboxTransformContextTarget = HitboxSceneSelection.HITBOX;
        this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
        this.hitboxPreviewSelected = true;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewMoveHandle = "";
        // The editor size is passed along with the rounded mouse position, giving the menu the
        // bounds it must fit in.
        this.hitboxTransformContextMenu.open((int) Math.round(mouseX), (int) Math.round(mouseY), editorWidth(),
                editorHeight());
        rebuildWidgets();
        return true;
    }

    /**
     * A null action does nothing; otherwise the target saved when the menu opened picks the
     * branch, and every target other than HITBOX, including TARGET, falls into the model branch.
     */
    private void applyHitboxTransformAction(HitboxTransformAction action) {
        if (action == null)
            return;
        if (this.hitboxTransformContextTarget == HitboxSceneSelection.HITBOX) {
            MobProfileDocument.HitboxDefinition hitbox = selectedHitboxDefinition();
            MobProfileDocument.MobAction view = hitboxActionView(hitbox);
            // RESET first tries to restore the loaded hitbox; only when that returns false is the
            // transform reset to defaults, and in both cases the view is written back so the
            // definition keeps the result.
            if (action == HitboxTransformAction.RESET) {
                if (!restoreHitboxFromLoaded(view, hitbox)) {
                    resetHitboxActionTransform(view);
                }
                this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
                if (hitbox != null) {
                    copyHitboxActionViewToDefinition(view, hitbox);
                }
            } else if (action.mode() != null) {
                this.hitboxVolumeTransformMode = action.mode();
            }
            this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
            this.hitboxPreviewSelected = true;
        } else {
            if (action == HitboxTransformAction.RESET) {
                resetHitboxPreviewModelView();
                this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
            } else if (action.mode() != null) {
                this.hitboxModelTransformMode = action.mode();
            }
            this.hitboxSceneSelection = HitboxSceneSelection.NPC;
            this.hitboxPreviewSelected = false;
        }
        // Whatever the branch, drags are cancelled and the menu closes before the rebuild.
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewMoveHandle = "";
        this.hitboxTransformContextMenu.close();
        rebuildWidgets();
    }

    /**
     * Returns true only when the menu was open or a mode other than MOVE was active, which lets
     * the caller tell whether the input was consumed; panning and the selection are left as they
     * are.
     */
    private boolean clearHitboxActionGizmoIfActive() {
        boolean active = this.hitboxTransformContextMenu.isOpen()
                || this.hitboxModelTransformMode != HitboxTransformMode.MOVE
                || this.hitboxVolumeTransformMode != HitboxTransformMode.MOVE;
        if (!active)
            return false;
        this.hitboxTransformContextMenu.close();
        this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
        this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewMoveHandle = "";
        return true;
    }

    /**
     * Resets only the camera, drags, selection flag and modes; the model offsets and the target
     * dummy keep their values.
     */
    private void resetHitboxPreviewView() {
        this.hitboxPreviewYaw = 0.0F;
        this.hitboxPreviewPitch = 0.0F;
        this.hitboxPreviewZoom = 1.0;
        this.hitboxPreviewPanX = 0.0;
        this.hitboxPreviewPanY = 0.0;
        this.hitboxPreviewPanning = false;
        this.hitboxPreviewRotating = false;
        this.hitboxPreviewMoving = false;
        this.hitboxPreviewSelected = false;
        this.hitboxPreviewMoveHandle = "";
        this.hitboxTransformContextMenu.close();
        this.hitboxModelTransformMode = HitboxTransformMode.MOVE;
        this.hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
    }

    /**
     * Full reset: drops the rotation drag, resets camera, model and dummy, shows the dummy again,
     * selects the hitbox, and restarts the simulator and playback from the start.
     */
    private void resetHitboxPreviewSceneState() {
        this.hitboxEntityRotationDrag = null;
        resetHitboxPreviewView();
        resetHitboxPreviewModelView();
        resetHitboxTargetDummy();
        this.hitboxTargetDummyVisible = true;
        this.hitboxSceneSelection = MobEditorScreen.HitboxSceneSelection.HITBOX;
        this.combatSimulatorState.restart(false);
        this.combatSimulatorState.resetView();
        this.hitboxPlayback.restart(1.0, false);
    }

    private void resetHitboxPreviewModelView() {
        this.hitboxPreviewModelOffsetX = 0.0;
        this.hitboxPreviewModelOffsetY = 0.0;
        this.hitboxPreviewModelOffsetZ = 0.0;
        this.hitboxPreviewModelScale = 1.0;
        this.hitboxPreviewModelYaw = 90.0F;
    }

    /**
     * The model turns with the camera, so with the default 90 and a camera yaw of 30 the model is
     * drawn at 120.
     */
    private float hitboxModelYaw() {
        return this.hitboxPreviewModelYaw + this.hitboxPreviewYaw;
    }

    /**
     * The models are hidden while any overlay is open (profile load, save as, asset picker or a
     * flyout).
     */
    private boolean shouldRenderHitboxPreviewModels() {
        return !this.profileLoadOpen && !this.saveAsOpen && !this.assetPickerOpen && !flyoutOpen();
    }

    /**
     * Both paths use the same 5-pixel downward shift and 68-pixel width, so queued labels land
     * where drawn ones would.
     */
    private void drawHitboxFieldLabel(GuiGraphicsExtractor graphics, int x, int y, String label) {
        if (graphics == null) {
            this.rowTexts.add(new MobEditorScreen.RowText(x, y + 5, label, -5326907, 68));
            return;
        }
        completeLabel(graphics, label, x, y + 5, 68, -5326907, false);
    }

    /**
     * Draws a top-down footprint: a marker for the mob at the center near the bottom edge, and a
     * square for the hit area placed by offsetX and offsetZ and sized by radius.
     */
    private void drawHitboxFootprint(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
            MobProfileDocument.MobAction action) {
        int centerX = x + w / 2;
        int bottomY = y + h - 34;
        graphics.fill(centerX - 2, bottomY - 2, centerX + 3, bottomY + 3, -8406785);
        double radius = actionDouble(action, "radius", 1.5D);
        double offsetX = actionDouble(action, "offsetX", 0.0D);
        double offsetZ = actionDouble(action, "offsetZ", 1.0D);
        // Pixels per block is one eighth of the smaller side, kept between 14 and 34; for a 400 by
        // 240 area that is 240 / 8 = 30.
        int unit = Math.max(14, Math.min(34, Math.min(w, h) / 8));
        int hitX = centerX + clamp((int) Math.round(offsetX * unit), -w / 2 + 20, w / 2 - 20);
        // Forward offsetZ moves the square up the screen; with unit 30 the default 1.0 places its
        // center 30 pixels above bottomY, and the clamp keeps it at least 20 pixels from the
        // edges.
        int hitY = bottomY - clamp((int) Math.round(offsetZ * unit), -h / 2 + 20, h / 2 - 20);
        // With unit 30 the default radius 1.5 gives 45 pixels, kept between 6 and half the smaller
        // side minus 10 (110 for 400 by 240).
        int radiusPx = clamp((int) Math.round(radius * unit), 6, Math.min(w, h) / 2 - 10);
        graphics.fill(hitX - radiusPx, hitY - radiusPx, hitX + radiusPx, hitY + radiusPx, 865992560);
        graphics.outline(hitX - radiusPx, hitY - radiusPx, radiusPx * 2, radiusPx * 2, -6950801);
        graphics.fill(hitX - 2, hitY - 2, hitX + 3, hitY + 3, -6950801);
    }

    private record SceneCaption(int x, int y, int width, int height, String label) {
        /**
         * Half-open bounds: the right and bottom edges are outside, so touching captions never
         * both claim one point.
         */
        boolean contains(double mx, double my) {
            return mx >= this.x && mx < this.x + this.width && my >= this.y && my < this.y + this.height;
        }
    }

    // Lays out the hitbox / NPC / target selector captions, wrapping to a new row when the scene is too narrow.
    private List<SceneCaption> sceneCaptions(int sceneX, int sceneY, int sceneW) {
        ArrayList<SceneCaption> rows = new ArrayList<>();
        int x = sceneX + 10;
        int y = sceneY + 10;
        int rowH = 0;
        for (String key : List.of("select_hitbox", "select_npc", "select_target")) {
            String label = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox." + key);
            // Label width plus 12 padding, at least 36 and at most the scene width less 20; a
            // 50-pixel label gives 62, and a 100-wide scene caps any caption at 80.
            int width = Math.min(Math.max(36, this.font.width(label) + 12), Math.max(36, sceneW - 20));
            // Wraps only when the caption is not already first in its row, so a caption wider than
            // the scene is still placed instead of looping onto empty rows.
            if (x + width > sceneX + sceneW - 10 && x > sceneX + 10) {
                x = sceneX + 10;
                y += rowH + 4;
                rowH = 0;
            }
            // Height follows the wrapped label at width - 10, plus 10, with a minimum of 20; the
            // row height is the tallest caption in it.
            int height = Math.max(20, labelHeight(label, width - 10) + 10);
            rows.add(new SceneCaption(x, y, width, height, label));
            x += width + 4;
            rowH = Math.max(rowH, height);
        }
        return rows;
    }

    /**
     * Bottom edge of the lowest caption, or 0 for an empty list.
     */
    private int sceneCaptionBottom(List<SceneCaption> rows) {
        return rows.stream().mapToInt(row -> row.y + row.height).max().orElse(0);
    }

    private int flyoutListY() {
        if ("mob_effect_select".equals(this.flyoutKind)) {
            return this.flyoutY + 34;
        }
        if (!"hitbox_library".equals(this.flyoutKind)) {
            return this.flyoutY + 6;
        }
        // The hitbox library puts three action buttons above its list, each a third of the width
        // left after 28 pixels of margins and gaps, at least 48; a 190-wide flyout gives 54.
        int actionW = Math.max(48, (this.flyoutW - 28) / 3);
        int h = 20;
        for (String key : List.of("new", "duplicate", "delete")) {
            // The button row is as tall as the tallest wrapped button label plus 10, at least 20,
            // and the list starts 8 pixels below it.
            h = Math.max(h,
                    labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox." + key), actionW - 10) + 10);
        }
        return this.flyoutY + 8 + h + 8;
    }

    private void drawHitboxSceneToolbar(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH,
            int mouseX, int mouseY) {
        int x = sceneX + 10;
        List<SceneCaption> captions = sceneCaptions(sceneX, sceneY, sceneW);
        for (int i = 0; i < captions.size(); i++) {
            SceneCaption row = captions.get(i);
            // Index order follows the keys in sceneCaptions: 0 is hitbox, 1 is NPC, 2 is target.
            boolean selected = i == 0 ? this.hitboxSceneSelection == HitboxSceneSelection.HITBOX
                    : i == 1 ? this.hitboxSceneSelection == HitboxSceneSelection.NPC
                    : this.hitboxSceneSelection == HitboxSceneSelection.TARGET;
            drawSceneSegment(graphics, row.x, row.y, row.width, row.height, row.label, selected,
                    row.contains(mouseX, mouseY));
        }
        // The button row sits 6 pixels below the lowest caption, so it moves down when the
        // captions wrap.
        int by = sceneCaptionBottom(captions) + 6;
        int size = 22;
        // These x offsets and sizes must stay the same as those in handleHitboxSceneToolbarClick
        // or clicks will hit the wrong buttons.
        drawManualButton(graphics, x, by, size, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_left"),
                inside(mouseX, mouseY, x, by, size, 20));
        drawManualButton(graphics, x + 25, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_right"),
                inside(mouseX, mouseY, x + 25, by, size, 20));
        drawManualButton(graphics, x + 55, by, size, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_up"),
                inside(mouseX, mouseY, x + 55, by, size, 20));
        drawManualButton(graphics, x + 80, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_down"),
                inside(mouseX, mouseY, x + 80, by, size, 20));
        drawManualButton(graphics, x + 110, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_plus"),
                inside(mouseX, mouseY, x + 110, by, size, 20));
        drawManualButton(graphics, x + 135, by, size,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_minus"),
                inside(mouseX, mouseY, x + 135, by, size, 20));
        drawManualButton(graphics, x + 165, by, 52,
                tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arrow_reset"),
                inside(mouseX, mouseY, x + 165, by, 52, 20));
    }

    private void drawSceneSegment(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String label,
            boolean selected, boolean hovered) {
        // Selected takes priority over hovered when choosing the fill and border colors.
        int fill = selected ? -869709715 : hovered ? -1440732102 : -1441654493;
        int border = selected ? -7946241 : hovered ? -11311236 : -13682362;
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.outline(x, y, w, h, border);
        EditorLabelUi.drawControl(graphics, this.font, CnpcIronsText.literal(label), x, y, w, h, 5, true,
                selected ? -1512203 : -5326907, false);
    }

    /**
     * Repeats the drawing layout to hit-test captions first, then buttons; returns false only when
     * nothing was hit.
     */
    private boolean handleHitboxSceneToolbarClick(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW,
            int sceneH, MobProfileDocument.MobAction action, MobProfileDocument.HitboxDefinition definition) {
        int x = sceneX + 10;
        List<SceneCaption> captions = sceneCaptions(sceneX, sceneY, sceneW);
        // Indices 0 to 2 always exist because sceneCaptions adds one caption per key.
        if (captions.get(0).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.HITBOX;
            this.hitboxPreviewSelected = true;
            rebuildWidgets();
            return true;
        }
        if (captions.get(1).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.NPC;
            this.hitboxPreviewSelected = false;
            rebuildWidgets();
            return true;
        }
        if (captions.get(2).contains(mouseX, mouseY)) {
            this.hitboxSceneSelection = HitboxSceneSelection.TARGET;
            this.hitboxPreviewSelected = false;
            rebuildWidgets();
            return true;
        }
        int by = sceneCaptionBottom(captions) + 6;
        String command = "";
        if (inside(mouseX, mouseY, x, by, 22, 20)) {
            command = "yaw_left";
        } else if (inside(mouseX, mouseY, x + 25, by, 22, 20)) {
            command = "yaw_right";
        } else if (inside(mouseX, mouseY, x + 55, by, 22, 20)) {
            command = "up";
        } else if (inside(mouseX, mouseY, x + 80, by, 22, 20)) {
            command = "down";
        } else if (inside(mouseX, mouseY, x + 110, by, 22, 20)) {
            command = "plus";
        } else if (inside(mouseX, mouseY, x + 135, by, 22, 20)) {
            command = "minus";
        } else if (inside(mouseX, mouseY, x + 165, by, 52, 20)) {
            command = "reset";
        }
        if (command.isBlank())
            return false;
        // Reset on the hitbox first tries to restore the loaded state; if that fails, the nudge
        // below resets the transform instead.
        if ("reset".equals(command) && this.hitboxSceneSelection == HitboxSceneSelection.HITBOX
                && restoreHitboxFromLoaded(action, definition)) {
            rebuildWidgets();
            return true;
        }
        nudgeSelectedHitboxSceneObject(action, command);
        // Only hitbox edits are copied to the definition; NPC and target changes stay in preview
        // fields.
        if (definition != null && this.hitboxSceneSelection == HitboxSceneSelection.HITBOX) {
            copyHitboxActionViewToDefinition(action, definition);
        }
        rebuildWidgets();
        return true;
    }

    /**
     * The NPC reacts only to yaw and reset, so up, down, plus and minus do nothing while it is
     * selected.
     */
    private void nudgeSelectedHitboxSceneObject(MobProfileDocument.MobAction action, String command) {
        if (this.hitboxSceneSelection == HitboxSceneSelection.NPC) {
            if ("yaw_left".equals(command)) {
                nudgeHitboxModelYaw(-15.0);
            } else if ("yaw_right".equals(command)) {
                nudgeHitboxModelYaw(15.0);
            } else if ("reset".equals(command)) {
                resetHitboxPreviewModelView();
            }
            return;
        }
        if (this.hitboxSceneSelection == HitboxSceneSelection.TARGET) {
            if ("yaw_left".equals(command)) {
                // Dummy yaw steps by 15 degrees within -360 to 360, height by 0.25 within -32 to
                // 32, and scale by a factor of 1.08 within 0.25 to 4, so 3.9 scaled up gives
                // 4.212, clamped to 4.0.
                this.hitboxTargetDummyYaw = (float) clamp(this.hitboxTargetDummyYaw - 15.0, -360.0, 360.0);
            } else if ("yaw_right".equals(command)) {
                this.hitboxTargetDummyYaw = (float) clamp(this.hitboxTargetDummyYaw + 15.0, -360.0, 360.0);
            } else if ("up".equals(command)) {
                this.hitboxTargetDummyOffsetY = clamp(this.hitboxTargetDummyOffsetY + 0.25, -32.0, 32.0);
            } else if ("down".equals(command)) {
                this.hitboxTargetDummyOffsetY = clamp(this.hitboxTargetDummyOffsetY - 0.25, -32.0, 32.0);
            } else if ("plus".equals(command)) {
                this.hitboxTargetDummyScale = clamp(this.hitboxTargetDummyScale * 1.08, 0.25, 4.0);
            } else if ("minus".equals(command)) {
                this.hitboxTargetDummyScale = clamp(this.hitboxTargetDummyScale / 1.08, 0.25, 4.0);
            } else if ("reset".equals(command)) {
                resetHitboxTargetDummy();
            }
            return;
        }
        // With no action there is no hitbox to change, so hitbox commands are dropped.
        if (action == null)
            return;
        if ("yaw_left".equals(command)) {
            // The two numbers are the horizontal and vertical rotation steps, in degrees.
            nudgeHitboxActionRotation(action, -15.0, 0.0);
        } else if ("yaw_right".equals(command)) {
            nudgeHitboxActionRotation(action, 15.0, 0.0);
        } else if ("up".equals(command)) {
            nudgeHitboxActionRotation(action, 0.0, 15.0);
        } else if ("down".equals(command)) {
            nudgeHitboxActionRotation(action, 0.0, -15.0);
        } else if ("plus".equals(command)) {
            scaleHitboxAction(action, 1.08);
        } else if ("minus".equals(command)) {
            // 1 / 1.08
            scaleHitboxAction(action, 0.9259259259259258);
        } else if ("reset".equals(command)) {
            resetHitboxActionTransform(action);
        }
    }

    /**
     * Multiplies every size field that applies to the shape by the factor, each clamped to 0.05 to
     * 64, so radius 1.5 at 1.08 becomes 1.62.
     */
    private void scaleHitboxAction(MobProfileDocument.MobAction action, double factor) {
        if (action == null)
            return;
        String shape = hitboxShape(action);
        action.put("radius", clamp(actionDouble(action, "radius", 1.5) * factor, 0.05, 64.0));
        // Height, and for boxes width and depth, default to twice the radius when unset; that
        // radius is read again after the new radius has been stored.
        action.put("height",
                clamp(actionDouble(action, "height", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
        if ("box".equals(shape)) {
            action.put("width",
                    clamp(actionDouble(action, "width", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
            action.put("depth",
                    clamp(actionDouble(action, "depth", actionDouble(action, "radius", 1.5) * 2.0) * factor, 0.05, 64.0));
        }
        if ("capsule".equals(shape) || "sweep".equals(shape)) {
            // Only capsule and sweep shapes have a thickness, clamped to 0.05 to 16; the default
            // 0.75 at 1.08 becomes 0.81.
            action.put("thickness", clamp(actionDouble(action, "thickness", 0.75) * factor, 0.05, 16.0));
        }
    }

    private void resetHitboxTargetDummy() {
        this.hitboxTargetDummyOffsetX = 0.0;
        this.hitboxTargetDummyOffsetY = 0.0;
        this.hitboxTargetDummyOffsetZ = 2.0;
        this.hitboxTargetDummyScale = 1.0;
        this.hitboxTargetDummyYaw = 0.0F;
    }

    private void drawHitboxModelSelection(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH) {
        // Selection corners are drawn only for the NPC; the hitbox and the dummy mark their
        // selection elsewhere.
        if (this.hitboxSceneSelection != HitboxSceneSelection.NPC)
            return;
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        drawSceneSelectionCorners(graphics, box.centerX - box.width / 2, box.baseY - box.height, box.width, box.height,
                -8406785);
    }

    private ProjectedPoint hitboxModelYawHandlePoint(int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        // The yaw handle sits 24 pixels right of the model box at 55 percent of its height; a box
        // centered at 200, 40 wide, base 300 and 80 tall puts it at (244, 256).
        return new ProjectedPoint(box.centerX + box.width / 2.0 + 24.0, box.baseY - box.height * 0.55);
    }

    private ProjectedPoint hitboxModelScaleHandlePoint(int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        // The scale handle sits 12 pixels right of the box and 10 above its top; the same box puts
        // it at (232, 210).
        return new ProjectedPoint(box.centerX + box.width / 2.0 + 12.0, box.baseY - box.height - 10.0);
    }
}
