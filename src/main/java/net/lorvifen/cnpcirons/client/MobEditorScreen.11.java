/*
 * Draws and drives the hitbox editor overlay of the mob profile editor. It draws a clipped preview
 * scene with the mob model, an optional target dummy and the hitbox volume, plus an info panel
 * with a timeline. Click handlers reuse the exact button rectangles that the drawing code lays
 * out. Timing values are read from and written into the selected action's keyed data. The
 * playback, transform-mode and selection fields persist across frames and tie rendering to input.
 * renderHitboxEditor runs every frame and closes the editor by itself once no pattern or action is
 * selected.
 */
package net.lorvifen.cnpcirons.client;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

final class MobEditorScreen extends DrmScreen {
  /**
   * Gates renderHitboxEditor. It is cleared there when the selected pattern or action becomes
   * null.
   */
  private boolean hitboxEditorOpen;
  /**
   * Set by every nudge or reset of a hitbox or action rotation or transform, so an edit also
   * selects the previewed volume.
   */
  private boolean hitboxPreviewSelected;
  private final PreviewPlayback hitboxPlayback = new PreviewPlayback();

  private boolean hitboxTargetDummyVisible;
  /**
   * Starts at 90 and is changed only by nudgeHitboxModelYaw, which clamps it to plus or minus 360
   * instead of wrapping.
   */
  private float hitboxPreviewModelYaw = 90F;
  private HitboxTransformMode hitboxModelTransformMode = HitboxTransformMode.MOVE;
  private HitboxTransformMode hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
  /**
   * Decides which transform mode activeHitboxContextMode reports: the volume mode for HITBOX, the
   * model mode for NPC and TARGET.
   */
  private HitboxSceneSelection hitboxTransformContextTarget = HitboxSceneSelection.NPC;
  private final HitboxTransformContextMenu hitboxTransformContextMenu = new HitboxTransformContextMenu();

  private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {}

  private enum HitboxSceneSelection {
    HITBOX,
    NPC,
    TARGET
  }

  private record HitboxEditorBox(int x, int y, int w, int h) {}

  /**
   * The initial text comes from the point's key, with 0 as the default. Text that parseDouble
   * rejects (null) leaves the point unchanged. Accepted values are stored clamped to [-32, 32], so
   * typing 40 stores 32.
   */
  private void addHitboxPointField(String id, int x, int y, int width, Map<String, Object> point, String key) {
    addTextField(id, x, y, width, format(mapDouble(point, key, 0D)), value -> {
      Double parsed = parseDouble(value);
      if (parsed != null) {
        point.put(key, clamp(parsed, -32D, 32D));
      }
    });
  }

  /**
   * Each frame this draws the backdrop, header and close button, then the clipped scene, then the
   * timeline panel to its right. Models are updated and drawn only when
   * shouldRenderHitboxPreviewModels allows it. The volume, toolbar and view controls are always
   * drawn.
   */
  private void renderHitboxEditor(GuiGraphicsExtractor graphics, Layout l, int mouseX, int mouseY) {
    if (!hitboxEditorOpen) {
      return;
    }
    MobProfileDocument.MobPattern pattern = selectedPattern();
    MobProfileDocument.MobAction action = selectedHitboxAction(pattern);
    // Closing here, rather than drawing with nulls, means the overlay shuts itself once the
    // selection disappears.
    if (pattern == null || action == null) {
      hitboxEditorOpen = false;
      return;
    }
    // Runs before any drawing, so every later step reads the action in its normalized form.
    normalizeLegacyHitboxShapeForEditing(action);
    boolean renderModels = shouldRenderHitboxPreviewModels();

    if (renderModels) {
      updateHitboxAnimationPlayback(pattern, action);
    }

    HitboxEditorBox box = hitboxEditorBox(l);
    graphics.fill(l.mainX, l.contentY, l.mainX + l.mainW, l.contentY + l.contentH, 0xF4101116);
    drawHitboxPanel(graphics, box.x, box.y, box.w, box.h);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.editor"), box.x + 14, box.y + 12, 0xFF7FB8FF, false);
    completeLabel(graphics, pattern.name, box.x + 158, box.y + 12, 220, 0xFFAEB7C5, false);
    drawManualButton(graphics, box.x + box.w - 72, box.y + 10, 56, tr("editor.lorvifen_battleworks.mob_profile_editor.close"), inside(mouseX, mouseY, box.x + box.w - 72, box.y + 10, 56, 20));

    int sceneX = box.x + 16;
    int sceneY = box.y + 42;
    // The scene takes 58% of the box, but always leaves 392 px for the info side and is never
    // narrower than 380. Box width 1000 gives min(580, 608) = 580. Box width 700 gives min(406,
    // 308) = 308, which is raised to 380.
    int sceneW = Math.max(380, Math.min((int) (box.w * 0.58D), box.w - 392));
    int sceneH = box.h - 64;
    graphics.fill(sceneX, sceneY, sceneX + sceneW, sceneY + sceneH, 0xFF0B141C);
    graphics.outline(sceneX, sceneY, sceneW, sceneH, 0xFF334254);
    drawHitboxPreviewViewControls(graphics, sceneX, sceneY, sceneW, sceneH, pattern, action, mouseX, mouseY);

    int previewY = sceneY + 54;
    int previewH = Math.max(90, sceneH - 92);
    double previewTick = currentHitboxAnimationTick(pattern, action);
    int originX = hitboxPreviewOriginX(sceneX, sceneW);
    int originY = hitboxPreviewOriginY(sceneY, sceneH);
    double unit = hitboxPreviewUnit(sceneW, sceneH);
    // The scissor keeps the model, dummy, volume and toolbar inside the scene rectangle. It must
    // be disabled before the info panel is drawn, or that panel would be clipped away.
    enableEditorScissor(graphics, sceneX, sceneY, sceneX + sceneW, sceneY + sceneH);
    if (renderModels) {
      LivingEntity fallback = previewEntity();
      if (fallback != null) {
        int scale = hitboxFallbackModelRenderScale(unit);
        int modelX = originX;
        int modelY = originY;
        // The model is drawn at the preview origin, so the volume drawn later lines up with it.
        InventoryEntityPreview.render(graphics, modelX, modelY, scale, hitboxModelYaw() / 40F, 0F, fallback);
      } else {
        graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.model.preview_unavailable"), sceneX + 16, sceneY + 42, 0xFFAEB7C5, false);
      }
    }
    // The selection outline is drawn after the model and before the dummy and volume, so those
    // appear on top of it.
    drawHitboxModelSelection(graphics, sceneX, sceneY, sceneW, sceneH);
    if (renderModels) {
      renderHitboxTargetDummy(graphics, sceneX, sceneY, sceneW, sceneH, action);
    }
    // The pattern duration is floored at 1 so the volume preview never gets a zero length.
    drawHitboxVolumePreview(graphics, sceneX, sceneY, sceneW, sceneH, action, previewTick, Math.max(1, pattern.durationTicks));
    drawHitboxSceneToolbar(graphics, sceneX, sceneY, sceneW, sceneH, mouseX, mouseY);
    graphics.disableScissor();

    int infoX = sceneX + sceneW + 18;
    int infoY = sceneY;
    // The info panel fills what the scene leaves. With box width 700 and scene width 380, that is
    // 700 - 16 - 380 - 18 - 16 = 270 px.
    int infoW = box.x + box.w - infoX - 16;
    graphics.fill(infoX, infoY, infoX + infoW, infoY + sceneH, 0xFF131B25);
    graphics.outline(infoX, infoY, infoW, sceneH, 0xFF334254);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.timeline"), infoX + 10, infoY + 10, 0xFF7FB8FF, false);
    drawHitboxTimeline(graphics, infoX + 10, infoY + 34, infoW - 20, 54, pattern, action);
  }

  /**
   * Rows are 26 px apart. The rows for duration/time and shape/damage are always drawn, then rows
   * that depend on the shape, then offsets, pitch, effect and debuff. An unknown shape string gets
   * only the common rows.
   */
  private void drawHitboxEditorLabels(GuiGraphicsExtractor graphics, int leftLabelX, int rightLabelX, int y, MobProfileDocument.MobAction action) {
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.duration"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.time"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.shape"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.basic.damage"));
    y += 26;
    String shape = hitboxShape(action);
    if ("box".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.width"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.depth"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("capsule".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("sphere".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius"));
      y += 26;
    } else if ("cylinder".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.radius"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
    } else if ("sweep".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reach"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.thickness"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.steps"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_sh"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_eh"));
      y += 26;
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_sv"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.arc_ev"));
      y += 26;
      // Point-coordinate rows appear only when the action already has points. Sweep points get X,
      // Y and Z, while polygon points below get only X and Z.
      List<Map<String, Object>> points = hitboxPointList(action, false);
      if (!points.isEmpty()) {
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"));
        drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_y"));
        y += 26;
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"));
        y += 26;
      }
    } else if ("polygon".equals(shape)) {
      drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.height"));
      drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.yaw"));
      y += 26;
      List<Map<String, Object>> points = hitboxPointList(action, false);
      if (!points.isEmpty()) {
        drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_x"));
        drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.point_z"));
        y += 26;
      }
    }
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_x"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_y"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.offset_z"));
    drawHitboxFieldLabel(graphics, rightLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pitch"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.effect"));
    y += 26;
    drawHitboxFieldLabel(graphics, leftLabelX, y, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.debuff"));
  }

  /**
   * The bar sits 28 px above the scene bottom. handleHitboxPreviewControlClick recomputes the same
   * play, restart and reset-view rectangles, so both places must change together.
   */
  private void drawHitboxPreviewViewControls(GuiGraphicsExtractor graphics, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action, int mouseX, int mouseY) {
    int timeY = sceneY + sceneH - 28;
    graphics.fill(sceneX + 8, timeY - 4, sceneX + Math.min(sceneW - 8, 286), timeY + 20 + 4, 0xAA0D1219);
    graphics.outline(sceneX + 8, timeY - 4, Math.min(sceneW - 16, 278), 28, 0xFF2D3340);
    graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_time"), sceneX + 14, timeY + 5, 0xFFAEB7C5, false);
    int playX = sceneX + 130;
    drawManualButton(graphics, playX, timeY, 46, hitboxPlaybackButtonLabel(), inside(mouseX, mouseY, playX, timeY, 46, 20));
    drawManualButton(graphics, playX + 50, timeY, 48, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.restart"), inside(mouseX, mouseY, playX + 50, timeY, 48, 20));
    int resetViewX = sceneX + 232;
    int resetViewW = Math.max(42, font.width(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short")) + 12);
    drawManualButton(graphics, resetViewX, timeY, resetViewW, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short"), inside(mouseX, mouseY, resetViewX, timeY, resetViewW, 20));
    int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
    // The marker tick reads only timeTicks, defaulting to half the duration. For a 30-tick pattern
    // with no key that is 15, clamped into [0, 30].
    int hitTick = clamp((int) actionDouble(action, "timeTicks", Math.max(1D, duration / 2D)), 0, duration);
    String status = tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.animation_status", format(currentHitboxAnimationTick(pattern, action)), Integer.toString(duration), Integer.toString(hitTick));
    int statusX = resetViewX + resetViewW + 8;
    int statusW = sceneX + sceneW - statusX - 8;
    // The status text is dropped when less than 48 px remain. With scene width 380 and reset width
    // 42, statusX is sceneX + 282 and statusW is 90, so the text is shown.
    if (statusW >= 48) {
      completeLabel(graphics, status, statusX, timeY + 5, statusW, 0xFFE8ECF5, false);
    }
  }

  /**
   * Advances playback against the action's duration, which may differ from the pattern's.
   */
  private void updateHitboxAnimationPlayback(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    hitboxPlayback.update(hitboxDurationTicks(action, pattern));
  }

  private String hitboxPlaybackButtonLabel() {
    return hitboxPlayback.playing ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.pause") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.play");
  }

  private String hitboxTargetDummyLabel() {
    return hitboxTargetDummyVisible ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_off");
  }

  private String hitboxTargetDummyCompactLabel() {
    return hitboxTargetDummyVisible ? tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_on") : tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.target_steve_compact_off");
  }

  private void toggleHitboxAnimationPlayback(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    hitboxPlayback.playOrPause(hitboxDurationTicks(action, pattern));
  }

  private double currentHitboxAnimationTick(MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    return hitboxPlayback.current(hitboxDurationTicks(action, pattern));
  }

  /**
   * durationTicks on the action overrides the pattern length. A null pattern falls back to 30, and
   * a pattern with 0 or less falls back to 1. Both the fallback and the result are floored at 1.
   */
  private int hitboxDurationTicks(MobProfileDocument.MobAction action, MobProfileDocument.MobPattern pattern) {
    int fallback = Math.max(1, pattern == null ? 30 : pattern.durationTicks);
    return Math.max(1, (int) actionDouble(action, "durationTicks", fallback));
  }

  /**
   * Prefers hitTick, then timeTicks, then half the duration, floored at 1. The result is clamped
   * to [0, duration]. A duration of 1 with no keys gives max(1, 0.5) = 1.
   */
  private int hitboxHitTick(MobProfileDocument.MobAction action, int duration) {
    return clamp((int) actionDouble(action, "hitTick", actionDouble(action, "timeTicks", Math.max(1D, duration / 2D))), 0, Math.max(1, duration));
  }

  /**
   * Defaults to the hit tick, so with no active-window keys the window collapses onto the hit.
   */
  private int hitboxActiveStartTick(MobProfileDocument.MobAction action, int duration, int hitTick) {
    return clamp((int) actionDouble(action, "activeStartTick", hitTick), 0, Math.max(1, duration));
  }

  /**
   * The end is clamped from below by the computed start, so it is never before the start even if
   * the stored keys are reversed.
   */
  private int hitboxActiveEndTick(MobProfileDocument.MobAction action, int duration, int hitTick) {
    int start = hitboxActiveStartTick(action, duration, hitTick);
    return clamp((int) actionDouble(action, "activeEndTick", hitTick), start, Math.max(1, duration));
  }

  /**
   * Every value is derived from the source action, using the same defaults and clamps as the
   * readers above. It is then written to the target, with the hit tick stored under both timeTicks
   * and hitTick. A null source pattern falls back to 30 ticks through hitboxDurationTicks.
   */
  private void copyHitboxTiming(MobProfileDocument.MobAction source, MobProfileDocument.MobAction target, MobProfileDocument.MobPattern pattern) {
    if (target == null) {
      return;
    }
    int duration = hitboxDurationTicks(source, pattern);
    int hitTick = hitboxHitTick(source, duration);
    target.put("durationTicks", duration);
    target.put("timeTicks", hitTick);
    target.put("hitTick", hitTick);
    target.put("activeStartTick", hitboxActiveStartTick(source, duration, hitTick));
    target.put("activeEndTick", hitboxActiveEndTick(source, duration, hitTick));
  }

  /**
   * Returns true when a control consumed the click. The rectangles must match
   * drawHitboxPreviewViewControls, including the reset-view width taken from the translated label
   * plus 12, with a minimum of 42.
   */
  private boolean handleHitboxPreviewControlClick(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
    int timeY = sceneY + sceneH - 28;
    int playX = sceneX + 130;
    if (inside(mouseX, mouseY, playX, timeY, 46, 20)) {
      toggleHitboxAnimationPlayback(pattern, action);
      return true;
    }
    if (inside(mouseX, mouseY, playX + 50, timeY, 48, 20)) {
      // Restarts from the beginning using the action's duration, not the pattern's.
      hitboxPlayback.restart(hitboxDurationTicks(action, pattern), true);
      return true;
    }
    int resetViewX = sceneX + 232;
    int resetViewW = Math.max(42, font.width(tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.reset_view_short")) + 12);
    if (inside(mouseX, mouseY, resetViewX, timeY, resetViewW, 20)) {
      resetHitboxPreviewView();
      return true;
    }
    return false;
  }


  /**
   * The angles are clamped rather than wrapped, so a yaw of 350 nudged by 15 stops at 360.
   */
  private void nudgeHitboxDefinitionRotation(MobProfileDocument.HitboxDefinition hitbox, double yawDelta, double pitchDelta) {
    if (hitbox == null) {
      return;
    }
    hitbox.yaw = clamp(hitbox.yaw + yawDelta, -360D, 360D);
    hitbox.pitch = clamp(hitbox.pitch + pitchDelta, -360D, 360D);
    hitboxPreviewSelected = true;
  }

  private void resetHitboxDefinitionRotation(MobProfileDocument.HitboxDefinition hitbox) {
    if (hitbox == null) {
      return;
    }
    hitbox.yaw = 0D;
    hitbox.pitch = 0D;
    hitboxPreviewSelected = true;
  }

  /**
   * Reads the angles from the action with a default of 0, so an action without rotation keys
   * starts from zero. Results are clamped to plus or minus 360.
   */
  private void nudgeHitboxActionRotation(MobProfileDocument.MobAction action, double yawDelta, double pitchDelta) {
    if (action == null) {
      return;
    }
    action.put("rotationYaw", clamp(actionDouble(action, "rotationYaw", 0D) + yawDelta, -360D, 360D));
    action.put("rotationPitch", clamp(actionDouble(action, "rotationPitch", 0D) + pitchDelta, -360D, 360D));
    hitboxPreviewSelected = true;
  }

  private void resetHitboxActionRotation(MobProfileDocument.MobAction action) {
    if (action == null) {
      return;
    }
    action.put("rotationYaw", 0D);
    action.put("rotationPitch", 0D);
    hitboxPreviewSelected = true;
  }

  /**
   * Resets offsets to (0, 0, 1) rather than all zeros, and clears both rotation keys.
   */
  private void resetHitboxActionTransform(MobProfileDocument.MobAction action) {
    if (action == null) {
      return;
    }
    action.put("offsetX", 0D);
    action.put("offsetY", 0D);
    action.put("offsetZ", 1D);
    action.put("rotationYaw", 0D);
    action.put("rotationPitch", 0D);
    hitboxPreviewSelected = true;
  }

  private void nudgeHitboxModelYaw(double yawDelta) {
    hitboxPreviewModelYaw = (float) clamp(hitboxPreviewModelYaw + yawDelta, -360D, 360D);
  }

  /**
   * A left click (button 0) on a menu entry applies it and consumes the click. A left click
   * elsewhere closes the menu but returns false, so the click still reaches other handlers. A
   * right click (button 1) only closes the menu. A closed menu never consumes clicks.
   */
  private boolean handleHitboxTransformContextMenuClick(double mouseX, double mouseY, int button) {
    if (!hitboxTransformContextMenu.isOpen()) {
      return false;
    }
    if (button == 0) {
      HitboxTransformAction action = hitboxTransformContextMenu.actionAt(mouseX, mouseY);
      if (action != null) {
        applyHitboxTransformAction(action);
        return true;
      }
      hitboxTransformContextMenu.close();
      return false;
    }
    if (button == 1) {
      hitboxTransformContextMenu.close();
    }
    return false;
  }

  /**
   * Only HITBOX uses the volume mode. Both NPC and TARGET share the model mode.
   */
  private HitboxTransformMode activeHitboxContextMode() {
    return hitboxTransformContextTarget == HitboxSceneSelection.HITBOX ? hitboxVolumeTransformMode : hitboxModelTransformMode;
  }

  private boolean openHitboxModelContextMenu(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
    return false;
  }

}
