/*
 * Draws and hit-tests the hitbox editor's preview scene: a projected ground grid, the action's
 * hitbox shape, selection outlines, transform handles, a target dummy and a box around the mob
 * model. Every screen position comes from one origin and one unit derived from the scene rectangle
 * plus the pan and zoom fields. Drawing and mouse hit tests therefore line up only when they are
 * given the same scene rectangle. The volume preview paints the grid, then the shape, then the
 * selection outline, then the handles, so later layers sit on top. The scene selection and
 * transform mode fields decide which overlays appear, and the dummy fields feed both hit testing
 * and the evaluator's Target record.
 */
package net.lorvifen.cnpcirons.client;

import java.util.List;
import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

final class MobEditorScreen extends DrmScreen {
    /**
     * Loaded once, when the screen is constructed, and passed to scene picking together with the
     * layout's scene.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    private boolean hitboxEditorOpen;
    private boolean hitboxPreviewSelected;
    /**
     * Starts empty; combatSceneEntityAt reads its scene for picking.
     */
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();
    private boolean hitboxTargetDummyVisible;
    private float hitboxPreviewYaw = 0.0f;
    /**
     * Multiplies the base unit in hitboxPreviewUnit before the 10..92 limit, so zooming past that
     * range has no visible effect.
     */
    private double hitboxPreviewZoom = 1.0;
    /**
     * Pan values are screen pixels added to the origin, not world units.
     */
    private double hitboxPreviewPanX;
    private double hitboxPreviewPanY;
    /**
     * Only HITBOX lets the volume preview draw its selection outline and handles.
     */
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;
    /**
     * Dummy offsets are in the same world space that projectHitboxPoint receives for hitbox
     * points; Z starts at 1.0.
     */
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetY;
    private double hitboxTargetDummyOffsetZ = 1.0;
    /**
     * Scales both the dummy's drawn size and the width and height of the Target record.
     */
    private double hitboxTargetDummyScale = 1.0;
    /**
     * MOVE draws axis arrows; any other mode goes through drawHitboxShapeEditHandles.
     */
    private HitboxTransformMode hitboxVolumeTransformMode = HitboxTransformMode.MOVE;

    /**
     * Keeps double precision for line drawing; ix and iy round to the nearest pixel for integer
     * drawing calls.
     */
    private record ProjectedPoint(double x, double y) {
        int ix() {
            return (int) Math.round(this.x);
        }

        int iy() {
            return (int) Math.round(this.y);
        }
    }

    private record ProjectedSegment(ProjectedPoint a, ProjectedPoint b) {
    }

    /**
     * centerX and baseY mark the bottom centre, and the box extends upward by height.
     */
    private record ModelScreenBox(int centerX, int baseY, int width, int height) {
    }

    private enum HitboxSceneSelection {
        HITBOX,
        NPC,
        TARGET
    }

    private String hitboxModelTransformHandleAt(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        return "";
    }

    /**
     * The model sits on the preview origin, with a size derived from the unit and enforced
     * minimums. Example: a 300x300 scene at zoom 1 gives unit 40 and model pixels about 95.24, so
     * width is max(48, 90) = 90 and height is max(78, 205) = 205.
     */
    private ModelScreenBox hitboxModelScreenBox(int sceneX, int sceneY, int sceneW, int sceneH) {
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        int centerX = originX;
        int baseY = originY;
        double visualScale = hitboxPreviewModelPixels(unit);
        int width = Math.max(48, (int) Math.round(visualScale * 0.95));
        int height = Math.max(78, (int) Math.round(visualScale * 2.15));
        return new ModelScreenBox(centerX, baseY, width, height);
    }

    /**
     * A hidden dummy is never hit. The hit rectangle runs halfW to each side of the projected foot
     * point, height pixels above it and 14 pixels below it. Example: unit 40 and scale 1 give
     * render scale 72, halfW = max(18, 30.24) = 30.24 and height = max(40, 84.96) = 84.96.
     */
    private boolean hitboxTargetDummyHit(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        if (!hitboxTargetDummyVisible) {
            return false;
        }
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        ProjectedPoint target = projectHitboxPoint(originX, originY, unit, hitboxTargetDummyOffsetX, hitboxTargetDummyOffsetY, hitboxTargetDummyOffsetZ, hitboxPreviewYaw);
        int scale = hitboxTargetDummyRenderScale(unit);
        double halfW = Math.max(18.0, scale * 0.42);
        double height = Math.max(40.0, scale * 1.18);
        return mouseX >= target.x() - halfW && mouseX <= target.x() + halfW && mouseY >= target.y() - height && mouseY <= target.y() + 14.0;
    }

    /**
     * Uses the raw dummy scale, without the 0.25 floor applied in hitboxTargetPreview, before
     * clamp with bounds 18 and 132.
     */
    private int hitboxTargetDummyRenderScale(double unit) {
        return clamp((int) Math.round(unit * 1.8 * hitboxTargetDummyScale), 18, 132);
    }

    /**
     * Pads the model box by 12 pixels at the sides and top. Below the base it reaches a fixed 18
     * pixels instead.
     */
    private boolean hitboxModelHit(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH) {
        ModelScreenBox box = hitboxModelScreenBox(sceneX, sceneY, sceneW, sceneH);
        int pad = 12;
        return mouseX >= box.centerX - box.width / 2.0 - (double)pad
                && mouseX <= box.centerX + box.width / 2.0 + (double)pad
                && mouseY >= box.baseY - box.height - (double)pad
                && mouseY <= box.baseY + 18.0;
    }

    /**
     * Each corner arm is a third of the shorter side, limited to 8..18 pixels. All eight 3-pixel
     * shadow strokes are drawn before the 1-pixel colour strokes, so the colour always lies over
     * the shadow.
     */
    private void drawSceneSelectionCorners(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        int corner = Math.max(8, Math.min(18, Math.min(w, h) / 3));
        int shadow = -872085492;
        this.drawCrispLine(graphics, x, y, x + corner, y, shadow, 3);
        this.drawCrispLine(graphics, x, y, x, y + corner, shadow, 3);
        this.drawCrispLine(graphics, x + w, y, x + w - corner, y, shadow, 3);
        this.drawCrispLine(graphics, x + w, y, x + w, y + corner, shadow, 3);
        this.drawCrispLine(graphics, x, y + h, x + corner, y + h, shadow, 3);
        this.drawCrispLine(graphics, x, y + h, x, y + h - corner, shadow, 3);
        this.drawCrispLine(graphics, x + w, y + h, x + w - corner, y + h, shadow, 3);
        this.drawCrispLine(graphics, x + w, y + h, x + w, y + h - corner, shadow, 3);
        this.drawCrispLine(graphics, x, y, x + corner, y, color, 1);
        this.drawCrispLine(graphics, x, y, x, y + corner, color, 1);
        this.drawCrispLine(graphics, x + w, y, x + w - corner, y, color, 1);
        this.drawCrispLine(graphics, x + w, y, x + w, y + corner, color, 1);
        this.drawCrispLine(graphics, x, y + h, x + corner, y + h, color, 1);
        this.drawCrispLine(graphics, x, y + h, x, y + h - corner, color, 1);
        this.drawCrispLine(graphics, x + w, y + h, x + w - corner, y + h, color, 1);
        this.drawCrispLine(graphics, x + w, y + h, x + w, y + h - corner, color, 1);
    }

    /**
     * Previews the action at its hit tick. The duration comes from hitboxDurationTicks with a null
     * second argument.
     */
    private void drawHitboxVolumePreview(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobAction action) {
        int duration = this.hitboxDurationTicks(action, null);
        this.drawHitboxVolumePreview(graphics, x, y, w, h, action, this.hitboxHitTick(action, duration), duration);
    }

    /**
     * Duration is raised to at least 1 before the hit tick and the active window are computed. The
     * shape is drawn at full colour only when currentTick falls inside the inclusive window from
     * activeStart to activeEnd; otherwise its colour goes through scaleAlpha with 0.42.
     */
    private void drawHitboxVolumePreview(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobAction action, double currentTick, int durationTicks) {
        double offsetX = actionDouble(action, "offsetX", 0.0);
        double offsetY = hitboxPreviewCenterY(action);
        double offsetZ = actionDouble(action, "offsetZ", 1.0);
        actionDouble(action, "rotationYaw", 0.0);
        actionDouble(action, "rotationPitch", 0.0);
        String shape = hitboxShape(action);
        int originX = hitboxPreviewOriginX(x, w);
        int originY = hitboxPreviewOriginY(y, h);
        double unit = hitboxPreviewUnit(w, h);
        int baseColor = hitboxShapeColor(shape);
        int duration = Math.max(1, durationTicks);
        int hitTick = hitboxHitTick(action, duration);
        int activeStart = hitboxActiveStartTick(action, duration, hitTick);
        int activeEnd = hitboxActiveEndTick(action, duration, hitTick);
        boolean active = currentTick >= activeStart && currentTick <= activeEnd;
        int color = active ? baseColor : scaleAlpha(baseColor, 0.42);
        this.drawHitboxGroundGrid(graphics, x, y, w, h, originX, originY, unit, hitboxPreviewYaw);
        this.drawHitboxProjectedShape(graphics, originX, originY, unit, action, color);
        // The outline also appears while the editor is open, but handles need the preview itself
        // to be selected.
        boolean showHitboxSelection = hitboxSceneSelection == HitboxSceneSelection.HITBOX && (hitboxPreviewSelected || hitboxEditorOpen);
        if (showHitboxSelection) {
            this.drawHitboxSelectionGlow(graphics, originX, originY, unit, action);
        }
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected) {
            // Move handles use offsetY from hitboxPreviewCenterY, which is raised by half the
            // entity height, so the arrows start at the volume's centre height rather than at
            // offsetY.
            if (hitboxVolumeTransformMode == HitboxTransformMode.MOVE) {
                this.drawHitboxMoveHandles(graphics, originX, originY, unit, offsetX, offsetY, offsetZ, hitboxPreviewYaw);
            } else {
                this.drawHitboxShapeEditHandles(graphics, originX, originY, unit, action, color);
            }
        }
    }
    /**
     * Base size is a seventh and a half of the shorter scene side, at least 16, then multiplied by
     * zoom and limited to 10..92. Example: a 300-pixel scene at zoom 3 gives 40 * 3 = 120, which
     * is cut to 92.
     */
    private double hitboxPreviewUnit(int w, int h) {
        return Math.max(10.0, Math.min(92.0, Math.max(16.0, (double)Math.min(w, h) / 7.5) * hitboxPreviewZoom));
    }

    private double hitboxPreviewModelPixels(double unit) {
        // Model pixels grow linearly with the unit, never below 12.
        return Math.max(12.0, unit * 2.380952380952381);
    }

    /**
     * The renderer's base scale is the shorter render dimension divided by 3.15, at least 18, and
     * both dimensions are raised to 1 first. The result is the ratio of model pixels to that base,
     * never below 0.05. Example: 300x300 with unit 40 gives about 95.24 / 95.24 = 1.0.
     */
    private double hitboxPreviewModelRenderScale(int renderW, int previewH, double unit) {
        double rendererBaseScale = Math.max(18.0, (double) Math.min(Math.max(1, renderW), Math.max(1, previewH)) / 3.15);
        return Math.max(0.05, hitboxPreviewModelPixels(unit) / rendererBaseScale);
    }

    /**
     * A fixed fraction of the unit, passed through clamp with bounds 12 and 96.
     */
    private int hitboxFallbackModelRenderScale(double unit) {
        return clamp((int) Math.round(unit * 0.64), 12, 96);
    }

    /**
     * Uses 2.0 when there is no preview entity. A real entity's height is kept at 0.1 or more.
     */
    private double hitboxPreviewEntityHeight() {
        LivingEntity preview = this.previewEntity();
        if (preview != null) {
            return Math.max(0.1, preview.getBbHeight());
        }
        return 2.0;
    }

    /**
     * Uses 0.6 when there is no preview entity, and never less than 0.1 otherwise.
     */
    private double hitboxPreviewEntityWidth() {
        LivingEntity preview = this.previewEntity();
        if (preview != null) {
            return Math.max(0.1, preview.getBbWidth());
        }
        return 0.6;
    }

    /**
     * Scale is floored at 0.25 here, so the evaluator's dummy is never smaller than 0.15 by 0.45,
     * even when the drawn dummy is.
     */
    private MobCombatFrameEvaluator.Target hitboxTargetPreview() {
        double targetScale = Math.max(0.25, hitboxTargetDummyScale);
        return new MobCombatFrameEvaluator.Target(
                hitboxTargetDummyVisible,
                hitboxTargetDummyOffsetX,
                hitboxTargetDummyOffsetY,
                hitboxTargetDummyOffsetZ,
                0.6 * targetScale,
                1.8 * targetScale);
    }

    /**
     * Picks with the same entity size and dummy record the evaluator would use, so clicking
     * matches the simulated bodies.
     */
    private MobCombatSceneInteraction.SceneEntity combatSceneEntityAt(double mouseX, double mouseY) {
        return MobCombatSceneInteraction.pickEntity(
                combatSimulatorLayout.scene(),
                combatSimulatorState,
                mouseX,
                mouseY,
                hitboxPreviewEntityWidth(),
                hitboxPreviewEntityHeight(),
                hitboxTargetPreview());
    }

    /**
     * Raises the hitbox centre by half the mob's height. Example: offsetY 0 with the 2.0 fallback
     * height gives 1.0.
     */
    private double hitboxPreviewCenterY(MobProfileDocument.MobAction action) {
        return actionDouble(action, "offsetY", 0.0) + hitboxPreviewEntityHeight() * 0.5;
    }

    /**
     * The ground line sits 44 pixels above the scene bottom, but never less than 48 below its top.
     * Example: h = 300 gives y + 256, and h = 60 gives y + 48.
     */
    private int hitboxSceneGroundY(int y, int h) {
        return y + Math.max(48, h - 44);
    }

    /**
     * Horizontal centre of the scene, shifted by pan.
     */
    private int hitboxPreviewOriginX(int sceneX, int sceneW) {
        return (int) Math.round((double)sceneX + (double)sceneW / 2.0 + hitboxPreviewPanX);
    }

    private int hitboxPreviewOriginY(int sceneY, int sceneH) {
        return (int) Math.round((double)this.hitboxSceneGroundY(sceneY, sceneH) + hitboxPreviewPanY);
    }

    /**
     * The grid covers -6..6 on X and Z at ground height. The filled quad comes first so the 13
     * lines in each direction draw over it. The centre line and every third line get their own
     * colours. The 1-pixel strip 26 pixels above the scene bottom is drawn in screen space and
     * ignores yaw.
     */
    private void drawHitboxGroundGrid(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int originX, int originY, double unit, double yaw) {
        ProjectedPoint floorA = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, -6.0, yaw);
        ProjectedPoint floorB = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, -6.0, yaw);
        ProjectedPoint floorC = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, 6.0, yaw);
        ProjectedPoint floorD = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, 6.0, yaw);
        this.drawProjectedQuad(graphics, floorA, floorB, floorC, floorD, 302978848);
        graphics.fill(x + 8, y + h - 26, x + w - 8, y + h - 25, 572270387);
        for (int i = -6; i <= 6; ++i) {
            int lineColor = i == 0 ? -1705810052 : (i % 3 == 0 ? 1480478563 : 808929369);
            ProjectedPoint a = projectHitboxPoint(originX, originY, unit, -6.0, 0.0, (double)i, yaw);
            ProjectedPoint b = projectHitboxPoint(originX, originY, unit, 6.0, 0.0, (double)i, yaw);
            ProjectedPoint c = projectHitboxPoint(originX, originY, unit, (double)i, 0.0, -6.0, yaw);
            ProjectedPoint d = projectHitboxPoint(originX, originY, unit, (double)i, 0.0, 6.0, yaw);
            this.drawGridLine(graphics, a, b, lineColor);
            this.drawGridLine(graphics, c, d, lineColor);
        }
    }

    /**
     * Any name not listed, including "box", gets the last colour.
     */
    private int hitboxShapeColor(String shape) {
        if ("capsule".equals(shape)) {
            return -12182;
        }
        if ("sphere".equals(shape)) {
            return -9377537;
        }
        if ("cylinder".equals(shape)) {
            return -6437377;
        }
        if ("sweep".equals(shape)) {
            return -25750;
        }
        if ("polygon".equals(shape)) {
            return -8080;
        }
        return -6950801;
    }

    /**
     * Thickness defaults to 0.35 times the radius, at least 0.25. Only sweeps get a translucent
     * under-stroke of thickness * unit * 0.2 pixels, limited to 3..18. Example: radius 1.5 and
     * unit 40 give thickness 0.525 and a 4.2-pixel stroke.
     */
    private void drawHitboxProjectedShape(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action, int color) {
        double radius = actionDouble(action, "radius", 1.5);
        double thickness = actionDouble(action, "thickness", Math.max(0.25, radius * 0.35));
        double fillWidth = "sweep".equals(hitboxShape(action)) ? Math.max(3.0, Math.min(18.0, thickness * unit * 0.2)) : 0.0;
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            if (fillWidth > 0.0) {
                this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), fillWidth, this.scaleAlpha(color, 0.18));
            }
            this.drawLine(graphics, segment.a(), segment.b(), color);
        }
    }

    /**
     * Draws forward along Z for 1.4 units, and side along X and up along Y for 1.2 units each, all
     * from the ground origin.
     */
    private void drawProjectedAxis(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double yaw) {
        ProjectedPoint root = projectHitboxPoint(originX, originY, unit, 0.0, 0.0, 0.0, yaw);
        ProjectedPoint forward = projectHitboxPoint(originX, originY, unit, 0.0, 0.0, 1.4, yaw);
        ProjectedPoint side = projectHitboxPoint(originX, originY, unit, 1.2, 0.0, 0.0, yaw);
        ProjectedPoint up = projectHitboxPoint(originX, originY, unit, 0.0, 1.2, 0.0, yaw);
        this.drawLine(graphics, root, forward, -8406785);
        this.drawLine(graphics, root, side, -34953);
        this.drawLine(graphics, root, up, -1512203);
    }

    /**
     * Each arrow reaches 0.75 world units along its axis from the volume centre. It uses the same
     * colour as that axis in drawProjectedAxis.
     */
    private void drawHitboxMoveHandles(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz, double yaw) {
        ProjectedPoint center = projectHitboxPoint(originX, originY, unit, cx, cy, cz, yaw);
        ProjectedPoint xHandle = projectHitboxPoint(originX, originY, unit, cx + 0.75, cy, cz, yaw);
        ProjectedPoint yHandle = projectHitboxPoint(originX, originY, unit, cx, cy + 0.75, cz, yaw);
        ProjectedPoint zHandle = projectHitboxPoint(originX, originY, unit, cx, cy, cz + 0.75, yaw);
        this.drawCenterPivot(graphics, center);
        this.drawMoveArrow(graphics, center, xHandle, -34953);
        this.drawMoveArrow(graphics, center, yHandle, -1512203);
        this.drawMoveArrow(graphics, center, zHandle, -8406785);
    }

    private void drawHitboxSelectionGlow(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        this.drawHitboxClickOverlay(graphics, originX, originY, unit, action);
    }

    /**
     * Hulls of three or more points are outlined as one closed polygon. Sweeps, and hulls that are
     * too small, are instead outlined segment by segment with the same shadow and edge pair.
     */
    private void drawHitboxClickOverlay(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        int shadow = this.scaleAlpha(-16447476, 0.72);
        int edge = this.scaleAlpha(-8406785, 0.96);
        List<ProjectedPoint> hull = this.hitboxProjectedClickHull(originX, originY, unit, action);
        if (hull.size() >= 3 && !"sweep".equals(hitboxShape(action))) {
            this.drawProjectedHullOutline(graphics, hull, shadow, edge);
            return;
        }
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), 3.0, shadow);
            this.drawStrokeLine(graphics, segment.a().x(), segment.a().y(), segment.b().x(), segment.b().y(), 1.5, edge);
        }
    }

    /**
     * The modulo links the last point back to the first, which closes the outline.
     */
    private void drawProjectedHullOutline(GuiGraphicsExtractor graphics, List<ProjectedPoint> hull, int shadow, int edge) {
        for (int i = 0; i < hull.size(); ++i) {
            ProjectedPoint a = hull.get(i);
            ProjectedPoint b = hull.get((i + 1) % hull.size());
            this.drawStrokeLine(graphics, a.x(), a.y(), b.x(), b.y(), 3.0, shadow);
            this.drawStrokeLine(graphics, a.x(), a.y(), b.x(), b.y(), 1.5, edge);
        }
    }

    /**
     * Draws a 13-pixel white crosshair, then a 5x5 square, then a 3x3 square on top of it.
     */
    private void drawCenterPivot(GuiGraphicsExtractor graphics, ProjectedPoint center) {
        int x = center.ix();
        int y = center.iy();
        this.drawCrispLine(graphics, x - 6, y, x + 6, y, -1, 2);
        this.drawCrispLine(graphics, x, y - 6, x, y + 6, -1, 2);
        graphics.fill(x - 2, y - 2, x + 3, y + 3, -15722464);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, -1);
    }

    private void drawMoveArrow(GuiGraphicsExtractor graphics, ProjectedPoint from, ProjectedPoint to, int color) {
        this.drawCrispLine(graphics, from.ix(), from.iy(), to.ix(), to.iy(), this.scaleAlpha(color, 0.94), 3);
        this.drawArrowHead(graphics, from, to, color);
    }

    /**
     * Builds two barbs from the tip: 8 pixels back along the unit direction and 4.2 pixels to
     * either side along its perpendicular. Arrows shorter than 0.001 pixels are skipped so the
     * division cannot blow up. Example: from (0,0) to (10,0), the barbs end at (2,4) and (2,-4)
     * after rounding.
     */
    private void drawArrowHead(GuiGraphicsExtractor graphics, ProjectedPoint from, ProjectedPoint to, int color) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001) {
            return;
        }
        double ux = dx / len;
        double uy = dy / len;
        double px = -uy;
        double py = ux;
        double size = 8.0;
        double spread = 4.2;
        int x1 = (int) Math.round(to.x() - ux * size + px * spread);
        int y1 = (int) Math.round(to.y() - uy * size + py * spread);
        int x2 = (int) Math.round(to.x() - ux * size - px * spread);
        int y2 = (int) Math.round(to.y() - uy * size - py * spread);
        this.drawCrispLine(graphics, to.ix(), to.iy(), x1, y1, color, 3);
        this.drawCrispLine(graphics, to.ix(), to.iy(), x2, y2, color, 3);
    }

    /**
     * The centre is the volume point at zero local offset under the action's own yaw and pitch.
     * ROTATE links it to the rotation handle. RESIZE draws six face handles, but only for box
     * shapes. Any other mode draws nothing here.
     */
    private void drawHitboxShapeEditHandles(GuiGraphicsExtractor graphics, int originX, int originY, double unit, MobProfileDocument.MobAction action, int color) {
        if (action == null) {
            return;
        }
        ProjectedPoint rotate = hitboxRotationHandlePoint(originX, originY, unit, action);
        ProjectedPoint center = this.projectHitboxVolumePoint(
                originX, originY, unit,
                actionDouble(action, "offsetX", 0.0),
                hitboxPreviewCenterY(action),
                actionDouble(action, "offsetZ", 1.0),
                0.0, 0.0, 0.0,
                actionDouble(action, "rotationYaw", 0.0),
                actionDouble(action, "rotationPitch", 0.0));
        if (hitboxVolumeTransformMode == HitboxTransformMode.ROTATE) {
            this.drawLine(graphics, center, rotate, this.scaleAlpha(-8406785, 0.72));
            this.drawSquareHandle(graphics, rotate, 6, -8406785);
            return;
        }
        if (hitboxVolumeTransformMode != HitboxTransformMode.RESIZE) {
            return;
        }
        if (!"box".equals(hitboxShape(action))) {
            return;
        }
        for (String handle : List.of("resize_width_pos", "resize_width_neg", "resize_depth_pos", "resize_depth_neg", "resize_height_pos", "resize_height_neg")) {
            this.drawSquareHandle(graphics, boxResizeHandlePoint(originX, originY, unit, action, handle), 5, color);
        }
    }

    /**
     * Draws a diamond with half-size max(2, size / 2), so size 5 gives 2 and size 6 gives 3. A
     * 3-pixel outline one pixel larger goes first, then 2-pixel colour edges, then a 3x3 centre
     * dot.
     */
    private void drawSquareHandle(GuiGraphicsExtractor graphics, ProjectedPoint point, int size, int color) {
        int half = Math.max(2, size / 2);
        int x = point.ix();
        int y = point.iy();
        int outline = -871360480;
        this.drawCrispLine(graphics, x, y - half - 1, x + half + 1, y, outline, 3);
        this.drawCrispLine(graphics, x + half + 1, y, x, y + half + 1, outline, 3);
        this.drawCrispLine(graphics, x, y + half + 1, x - half - 1, y, outline, 3);
        this.drawCrispLine(graphics, x - half - 1, y, x, y - half - 1, outline, 3);
        this.drawCrispLine(graphics, x, y - half, x + half, y, color, 2);
        this.drawCrispLine(graphics, x + half, y, x, y + half, color, 2);
        this.drawCrispLine(graphics, x, y + half, x - half, y, color, 2);
        this.drawCrispLine(graphics, x - half, y, x, y - half, color, 2);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
    }

}
