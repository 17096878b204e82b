/*
 * Draws a hitbox preview scene into a buffer object in two passes: translucent filled surfaces
 * first, then lines for the axes, bounding boxes and hitbox outlines. The overloads of renderScene
 * all end in the widest one; the shorter ones pass selectedActive true and a yaw of 0. Every
 * hitbox shape is built from local offsets that local() places around the frame's center, using
 * the actor yaw plus the spec's own yaw and pitch. The placed points are then emitted through
 * line() or filledQuad(). Due hitbox frames take precedence: when any of them can be drawn, the
 * selected preview hitbox is skipped in both passes. Each pass fetches its vertex consumer by
 * calling getBuffer on the buffer reflectively, and a failed lookup only skips that pass.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static helpers and no state, so its methods can be called from any caller without
 * setup.
 */
final class MobHitboxWireframeRenderer {
    /**
     * Each ring drawn by circle() has this many straight segments, each spanning 9 degrees.
     */
    private static final int CIRCLE_SEGMENTS = 40;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private MobHitboxWireframeRenderer() {
    }

    /**
     * Draws with selectedActive set to true and an actor yaw of 0 degrees.
     */
    static void renderScene(
        PoseStack pose,
        PreviewGeometry buffer,
        double actorWidth,
        double actorHeight,
        MobCombatFrameEvaluator.Target target,
        MobCombatFrameEvaluator.PreviewHitbox selected,
        java.util.List<MobCombatFrameEvaluator.HitboxFrame> dueHitboxes,
        boolean showGrid,
        boolean showBounds
    ) {
        renderScene(pose, buffer, actorWidth, actorHeight, target, selected, dueHitboxes, showGrid, showBounds, true);
    }

    /**
     * Draws with an actor yaw of 0 degrees, so only each spec's own rotation turns the shapes.
     */
    static void renderScene(
        PoseStack pose,
        PreviewGeometry buffer,
        double actorWidth,
        double actorHeight,
        MobCombatFrameEvaluator.Target target,
        MobCombatFrameEvaluator.PreviewHitbox selected,
        java.util.List<MobCombatFrameEvaluator.HitboxFrame> dueHitboxes,
        boolean showGrid,
        boolean showBounds,
        boolean selectedActive
    ) {
        renderScene(pose, buffer, actorWidth, actorHeight, target, selected, dueHitboxes, showGrid, showBounds, selectedActive, 0.0);
    }

    static void renderScene(
        PoseStack pose,
        PreviewGeometry buffer,
        double actorWidth,
        double actorHeight,
        MobCombatFrameEvaluator.Target target,
        MobCombatFrameEvaluator.PreviewHitbox selected,
        java.util.List<MobCombatFrameEvaluator.HitboxFrame> dueHitboxes,
        boolean showGrid,
        boolean showBounds,
        boolean selectedActive,
        double actorYawDegrees
    ) {
        // If at least one due frame has both a spec and a center, the selected hitbox is left out
        // of both the fill pass and the line pass.
        boolean renderedDue = hasRenderableHitbox(dueHitboxes);
        // The fill buffer is fetched only if something will be filled or the grid is shown. The
        // selected hitbox counts here only when no due frame is drawn, and only if its shape is
        // box or polygon.
        boolean hasFill = hasFillableHitbox(dueHitboxes)
            || !renderedDue && selected != null && selected.center() != null && isFillable(selected.spec());
        if (hasFill || showGrid) {
            // A null consumer here drops the grid and all fills, but the line pass below still
            // runs with its own consumer.
            VertexConsumer fillConsumer = fillConsumer(buffer);
            if (fillConsumer != null) {
                if (showGrid) {
                    // Passing 5 gives grid lines at whole-unit positions from -5 to 5 in both
                    // directions, which makes 22 thin quads.
                    gridSurface(pose, fillConsumer, 5, 0x34546778);
                }
                if (renderedDue) {
                    for (MobCombatFrameEvaluator.HitboxFrame frame : dueHitboxes) {
                        if (frame != null && frame.spec() != null && frame.center() != null) {
                            // Each fill color has the same RGB bytes as the matching outline color
                            // further down, but a much lower alpha byte. fillShape ignores shapes
                            // other than box and polygon, so those shapes get only an outline.
                            fillShape(pose, fillConsumer, frame.center(), actorYawDegrees, frame.spec(), frame.hit() ? 0x2AFF5A52 : 0x26FFB14A);
                        }
                    }
                } else if (selected != null && selected.center() != null && selected.spec() != null) {
                    // The inactive variant keeps the same RGB as the inactive outline but has an
                    // alpha byte of 0x10, so it is the faintest fill.
                    fillShape(pose, fillConsumer, selected.center(), actorYawDegrees, selected.spec(), selectedActive ? 0x24FFD34D : 0x107A8794);
                }
            }
        }

        // The line buffer is fetched after the fill pass is done. If it cannot be obtained, the
        // axes, bounds and outlines are all skipped.
        VertexConsumer consumer = consumer(buffer);
        if (consumer == null) {
            return;
        }
        axes(pose, consumer);
        if (showBounds) {
            // The actor footprint is a square of actorWidth, centered on the origin in X and Z,
            // rising from y 0 to actorHeight. The actor yaw is not applied to it.
            bounds(pose, consumer, -actorWidth * 0.5, 0.0, -actorWidth * 0.5, actorWidth * 0.5, actorHeight, actorWidth * 0.5, 0x6697A6B8);
        }
        if (showBounds && target != null && target.visible()) {
            double half = target.width() * 0.5;
            // The target box is centered on the target's x and z, and its base sits at target.y().
            // It is drawn only when showBounds is on and the target reports itself visible.
            bounds(pose, consumer, target.x() - half, target.y(), target.z() - half, target.x() + half, target.y() + target.height(), target.z() + half, 0xD05ABEFF);
        }
        if (dueHitboxes != null) {
            for (MobCombatFrameEvaluator.HitboxFrame frame : dueHitboxes) {
                if (frame != null && frame.spec() != null && frame.center() != null) {
                    // Frames with a hit flag get one outline color and the others a second color.
                    // Both colors are fully opaque.
                    shape(pose, consumer, frame.center(), actorYawDegrees, frame.spec(), frame.hit() ? 0xFFFF5A52 : 0xFFFFB14A);
                }
            }
        }
        if (!renderedDue && selected != null && selected.center() != null && selected.spec() != null) {
            shape(pose, consumer, selected.center(), actorYawDegrees, selected.spec(), selectedActive ? 0xD8FFD34D : 0x707A8794);
        }
    }

    /**
     * Only box and polygon shapes produce fills; this is the same set that isFillable accepts. A
     * null shapeType is treated as box, and any other shape draws nothing here.
     */
    private static void fillShape(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        if (consumer == null || spec == null) {
            return;
        }
        String shape = spec.shapeType == null ? "box" : spec.shapeType;
        if ("box".equals(shape)) {
            filledBox(pose, consumer, center, npcYaw, spec, color);
        } else if ("polygon".equals(shape)) {
            filledPolygon(pose, consumer, center, npcYaw, spec, color);
        }
    }

    /**
     * Extrudes the point outline into a prism. Each point's y is added to both the bottom offset
     * and the top offset, which sit at minus and plus half the height.
     */
    private static void filledPolygon(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        java.util.List<MobHitboxExecutor.HitPoint> points = spec.points == null ? java.util.List.of() : spec.points;
        // With fewer than 3 points no area can be enclosed, so a filled box built from the spec's
        // dimensions is drawn in its place.
        if (points.size() < 3) {
            filledBox(pose, consumer, center, npcYaw, spec, color);
            return;
        }
        // If the height is missing or not positive, twice the reach is used instead. For example,
        // radius 0.3 and height 0 give a halfH of 0.3.
        double halfH = dimension(spec.height, Math.max(0.05, spec.radius) * 2.0) * 0.5;
        Vec3[] bottom = new Vec3[points.size()];
        Vec3[] top = new Vec3[points.size()];
        for (int index = 0; index < points.size(); index++) {
            MobHitboxExecutor.HitPoint point = points.get(index);
            bottom[index] = local(center, npcYaw, spec, point.x, -halfH + point.y, point.z);
            top[index] = local(center, npcYaw, spec, point.x, halfH + point.y, point.z);
        }
        for (int index = 0; index < points.size(); index++) {
            // Taking the index modulo the size closes the outline, so the last point links back to
            // point 0. A pentagon therefore gets 5 side quads.
            int next = (index + 1) % points.size();
            // Side faces alternate between brightness 0.72 and 0.84 by index parity, so
            // neighboring walls can be told apart.
            filledQuad(pose, consumer, bottom[index], bottom[next], top[next], top[index], shadeColor(color, 0.72 + (index % 2) * 0.12, 0.58));
        }
        // The caps are built as a fan from point 0. Each triangle is sent as a quad whose fourth
        // vertex repeats its third, so n points give n-2 quads per cap. The bottom lists its
        // vertices in the reverse order of the top, so the two caps wind in opposite directions.
        for (int index = 1; index < points.size() - 1; index++) {
            filledQuad(pose, consumer, bottom[0], bottom[index + 1], bottom[index], bottom[index], shadeColor(color, 0.52, 0.42));
            filledQuad(pose, consumer, top[0], top[index], top[index + 1], top[index + 1], shadeColor(color, 1.0, 0.72));
        }
    }

    private static void filledBox(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        // The reach has a floor of 0.05, so a zero or negative radius still gives a visible
        // fallback size. For example, radius 0.4 with width 0 gives halfW = 0.4.
        double reach = Math.max(0.05, spec.radius);
        double halfW = dimension(spec.width, reach * 2.0) * 0.5;
        double halfH = dimension(spec.height, reach * 2.0) * 0.5;
        double halfD = dimension(spec.depth, reach * 2.0) * 0.5;
        // Corners 0 to 3 form the bottom ring and 4 to 7 the top ring. Each top corner sits
        // directly above the bottom corner with the same index before rotation.
        Vec3[] corners = new Vec3[] {
            local(center, npcYaw, spec, -halfW, -halfH, -halfD),
            local(center, npcYaw, spec, halfW, -halfH, -halfD),
            local(center, npcYaw, spec, halfW, -halfH, halfD),
            local(center, npcYaw, spec, -halfW, -halfH, halfD),
            local(center, npcYaw, spec, -halfW, halfH, -halfD),
            local(center, npcYaw, spec, halfW, halfH, -halfD),
            local(center, npcYaw, spec, halfW, halfH, halfD),
            local(center, npcYaw, spec, -halfW, halfH, halfD),
        };
        // The first face is the bottom, listed in reverse order, and the second is the top. The
        // remaining four are the side walls.
        int[][] faces = new int[][] {
            {0, 3, 2, 1},
            {4, 5, 6, 7},
            {0, 1, 5, 4},
            {1, 2, 6, 5},
            {2, 3, 7, 6},
            {3, 0, 4, 7},
        };
        // These arrays line up index for index with the faces. The bottom is the darkest and most
        // transparent at 0.48 brightness and 0.38 alpha, and the top is full brightness.
        double[] shades = new double[] {0.48, 1.0, 0.72, 0.86, 0.62, 0.78};
        double[] alphaScales = new double[] {0.38, 0.78, 0.52, 0.64, 0.46, 0.58};
        for (int index = 0; index < faces.length; index++) {
            int[] face = faces[index];
            filledQuad(
                pose,
                consumer,
                corners[face[0]],
                corners[face[1]],
                corners[face[2]],
                corners[face[3]],
                shadeColor(color, shades[index], alphaScales[index])
            );
        }
    }

    private static void gridSurface(PoseStack pose, VertexConsumer consumer, int extent, int color) {
        // The grid quads are lifted 0.002 above y 0 rather than lying exactly on it.
        double y = 0.002;
        for (int i = -extent; i <= extent; i++) {
            // Only the line through the origin is treated as major. It is drawn twice as wide
            // (half-width 0.018 against 0.009) and uses its own color in place of the color
            // argument.
            boolean major = i == 0;
            double halfWidth = major ? 0.018 : 0.009;
            int lineColor = major ? 0x7A8296AA : color;
            filledQuad(pose, consumer, new Vec3(i - halfWidth, y, -extent), new Vec3(i - halfWidth, y, extent), new Vec3(i + halfWidth, y, extent), new Vec3(i + halfWidth, y, -extent), lineColor);
            filledQuad(pose, consumer, new Vec3(-extent, y, i - halfWidth), new Vec3(-extent, y, i + halfWidth), new Vec3(extent, y, i + halfWidth), new Vec3(extent, y, i - halfWidth), lineColor);
        }
    }

    private static void axes(PoseStack pose, VertexConsumer consumer) {
        // Each axis line is one unit long and starts at y 0.01 instead of 0. X, Y and Z each get
        // their own opaque color.
        line(pose, consumer, new Vec3(0.0, 0.01, 0.0), new Vec3(1.0, 0.01, 0.0), 0xFFE75A5A);
        line(pose, consumer, new Vec3(0.0, 0.01, 0.0), new Vec3(0.0, 1.0, 0.0), 0xFF72D66A);
        line(pose, consumer, new Vec3(0.0, 0.01, 0.0), new Vec3(0.0, 0.01, 1.0), 0xFF5AA8FF);
    }

    /**
     * Any shape string that is not recognised, and a null shapeType, falls through to a wireframe
     * box.
     */
    private static void shape(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        String shape = spec.shapeType == null ? "box" : spec.shapeType;
        if ("sphere".equals(shape)) {
            sphere(pose, consumer, center, npcYaw, spec, color);
        } else if ("cylinder".equals(shape)) {
            cylinder(pose, consumer, center, npcYaw, spec, color);
        } else if ("capsule".equals(shape)) {
            capsule(pose, consumer, center, npcYaw, spec, color);
        } else if ("sweep".equals(shape)) {
            sweep(pose, consumer, center, npcYaw, spec, color);
        } else if ("polygon".equals(shape)) {
            polygon(pose, consumer, center, npcYaw, spec, color);
        } else {
            box(pose, consumer, center, npcYaw, spec, color);
        }
    }

    /**
     * The box dimensions follow the same rules as filledBox, so the outline matches the fill drawn
     * for the same spec.
     */
    private static void box(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        double reach = Math.max(0.05, spec.radius);
        double halfW = dimension(spec.width, reach * 2.0) * 0.5;
        double halfH = dimension(spec.height, reach * 2.0) * 0.5;
        double halfD = dimension(spec.depth, reach * 2.0) * 0.5;
        Vec3[] c = new Vec3[] {
            local(center, npcYaw, spec, -halfW, -halfH, -halfD),
            local(center, npcYaw, spec, halfW, -halfH, -halfD),
            local(center, npcYaw, spec, halfW, -halfH, halfD),
            local(center, npcYaw, spec, -halfW, -halfH, halfD),
            local(center, npcYaw, spec, -halfW, halfH, -halfD),
            local(center, npcYaw, spec, halfW, halfH, -halfD),
            local(center, npcYaw, spec, halfW, halfH, halfD),
            local(center, npcYaw, spec, -halfW, halfH, halfD),
        };
        // The 12 edges are: four in the bottom ring, four in the top ring, then four uprights
        // joining corner i to corner i+4.
        int[][] edges = new int[][] {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7},
        };
        for (int[] edge : edges) {
            line(pose, consumer, c[edge[0]], c[edge[1]], color);
        }
    }

    private static void sphere(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        // A missing or non-positive radius falls back to 0.9. The sphere is shown as three great
        // circles, one in each local plane.
        double radius = dimension(spec.radius, 0.9);
        circle(pose, consumer, center, npcYaw, spec, 0.0, 0.0, 0.0, 0, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, 0.0, 0.0, 1, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, 0.0, 0.0, 2, radius, color);
    }

    private static void cylinder(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        double radius = dimension(spec.radius, 0.9);
        // If the height is unset, it defaults to the diameter. For example, radius 0.9 with height
        // 0 gives rings at y -0.9 and 0.9.
        double halfH = dimension(spec.height, radius * 2.0) * 0.5;
        circle(pose, consumer, center, npcYaw, spec, 0.0, -halfH, 0.0, 0, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, halfH, 0.0, 0, radius, color);
        // Eight vertical lines are spaced every 45 degrees around the ring, joining the bottom
        // circle to the top circle.
        int poles = 8;
        for (int i = 0; i < poles; i++) {
            double angle = (Math.PI * 2.0 * i) / poles;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            line(pose, consumer, local(center, npcYaw, spec, x, -halfH, z), local(center, npcYaw, spec, x, halfH, z), color);
        }
    }

    private static void capsule(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        double reach = Math.max(0.05, spec.radius);
        // An unset thickness becomes the tube radius, with a floor of 0.15. For example, radius
        // 1.0, thickness 0 and height 0 give a tube radius of 0.35 and a halfLine of 0.65.
        double radius = dimension(spec.thickness, Math.max(0.15, reach * 0.35));
        // halfLine is half the height minus the tube radius, and it is clamped at 0. A capsule no
        // taller than its own diameter therefore collapses to rings at its center.
        double halfLine = Math.max(0.0, dimension(spec.height, reach * 2.0) * 0.5 - radius);
        // The end caps are drawn as full rings in all three planes at each end of the center
        // segment, not as half spheres.
        circle(pose, consumer, center, npcYaw, spec, 0.0, -halfLine, 0.0, 0, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, halfLine, 0.0, 0, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, -halfLine, 0.0, 1, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, halfLine, 0.0, 1, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, -halfLine, 0.0, 2, radius, color);
        circle(pose, consumer, center, npcYaw, spec, 0.0, halfLine, 0.0, 2, radius, color);
        int poles = 8;
        for (int i = 0; i < poles; i++) {
            double angle = (Math.PI * 2.0 * i) / poles;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            line(pose, consumer, local(center, npcYaw, spec, x, -halfLine, z), local(center, npcYaw, spec, x, halfLine, z), color);
        }
    }

    private static void sweep(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        // The sample points come from MobHitboxExecutor.sweepSamples, and consecutive samples are
        // joined into an open polyline. With fewer than two samples no segment is drawn.
        java.util.List<Vec3> samples = MobHitboxExecutor.sweepSamples(center, npcYaw, spec);
        for (int i = 1; i < samples.size(); i++) {
            line(pose, consumer, samples.get(i - 1), samples.get(i), color);
        }
        // The marker arms are a quarter of the thickness. The default thickness of 0.5 gives arms
        // of 0.125.
        double marker = dimension(spec.thickness, 0.5) * 0.25;
        for (Vec3 sample : samples) {
            double x = MobHitboxExecutor.vecX(sample);
            double y = MobHitboxExecutor.vecY(sample);
            double z = MobHitboxExecutor.vecZ(sample);
            // The cross markers are aligned to the world X and Y axes and are not passed through
            // local(), so they do not turn with the yaw.
            line(pose, consumer, new Vec3(x - marker, y, z), new Vec3(x + marker, y, z), color);
            line(pose, consumer, new Vec3(x, y - marker, z), new Vec3(x, y + marker, z), color);
        }
    }

    private static void polygon(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, int color) {
        java.util.List<MobHitboxExecutor.HitPoint> points = spec.points == null ? java.util.List.of() : spec.points;
        // An outline with fewer than 3 points falls back to a wireframe box, just as filledPolygon
        // falls back to a filled box.
        if (points.size() < 3) {
            box(pose, consumer, center, npcYaw, spec, color);
            return;
        }
        double halfH = dimension(spec.height, Math.max(0.05, spec.radius) * 2.0) * 0.5;
        for (int i = 0; i < points.size(); i++) {
            MobHitboxExecutor.HitPoint a = points.get(i);
            MobHitboxExecutor.HitPoint b = points.get((i + 1) % points.size());
            Vec3 bottomA = local(center, npcYaw, spec, a.x, -halfH + a.y, a.z);
            Vec3 bottomB = local(center, npcYaw, spec, b.x, -halfH + b.y, b.z);
            Vec3 topA = local(center, npcYaw, spec, a.x, halfH + a.y, a.z);
            Vec3 topB = local(center, npcYaw, spec, b.x, halfH + b.y, b.z);
            // Each step draws the bottom edge and the top edge toward the next point, plus the
            // vertical edge at the current point. Across the loop, every point gets exactly one
            // vertical edge.
            line(pose, consumer, bottomA, bottomB, color);
            line(pose, consumer, topA, topB, color);
            line(pose, consumer, bottomA, topA, color);
        }
    }

    /**
     * cx, cy and cz are local offsets for the ring's center. Plane 1 spans local X and Y, plane 2
     * spans Y and Z, and any other value spans X and Z.
     */
    private static void circle(PoseStack pose, VertexConsumer consumer, Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, double cx, double cy, double cz, int plane, double radius, int color) {
        Vec3 first = null;
        Vec3 previous = null;
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double angle = (Math.PI * 2.0 * i) / CIRCLE_SEGMENTS;
            double cos = Math.cos(angle) * radius;
            double sin = Math.sin(angle) * radius;
            double x = cx;
            double y = cy;
            double z = cz;
            if (plane == 1) {
                x += cos;
                y += sin;
            } else if (plane == 2) {
                y += cos;
                z += sin;
            } else {
                x += cos;
                z += sin;
            }
            // Every ring point goes through local(), so the ring turns with the actor yaw and the
            // spec's yaw and pitch.
            Vec3 current = local(center, npcYaw, spec, x, y, z);
            if (first == null) {
                first = current;
            }
            if (previous != null) {
                line(pose, consumer, previous, current, color);
            }
            previous = current;
        }
        // The loop joins each point to the one before it. This final segment closes the ring from
        // the 40th point back to the first.
        if (first != null && previous != null) {
            line(pose, consumer, previous, first, color);
        }
    }

    /**
     * The actor yaw and the spec's rotationYawDegrees are added together, while the pitch comes
     * from the spec alone. All of it is passed to MobHitboxTransform.localToWorld together with
     * the center's coordinates and the offset.
     */
    private static Vec3 local(Vec3 center, double npcYaw, MobHitboxExecutor.HitboxSpec spec, double x, double y, double z) {
        return MobHitboxTransform.localToWorld(
            MobHitboxExecutor.vecX(center),
            MobHitboxExecutor.vecY(center),
            MobHitboxExecutor.vecZ(center),
            npcYaw + spec.rotationYawDegrees,
            spec.rotationPitchDegrees,
            x,
            y,
            z
        );
    }

    /**
     * Unlike box(), this box is built directly from the given coordinates and is not rotated.
     */
    private static void bounds(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int color) {
        Vec3[] c = new Vec3[] {
            new Vec3(minX, minY, minZ),
            new Vec3(maxX, minY, minZ),
            new Vec3(maxX, minY, maxZ),
            new Vec3(minX, minY, maxZ),
            new Vec3(minX, maxY, minZ),
            new Vec3(maxX, maxY, minZ),
            new Vec3(maxX, maxY, maxZ),
            new Vec3(minX, maxY, maxZ),
        };
        int[][] edges = new int[][] {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7},
        };
        for (int[] edge : edges) {
            line(pose, consumer, c[edge[0]], c[edge[1]], color);
        }
    }

    private static void line(PoseStack pose, VertexConsumer consumer, Vec3 from, Vec3 to, int color) {
        double fx = MobHitboxExecutor.vecX(from);
        double fy = MobHitboxExecutor.vecY(from);
        double fz = MobHitboxExecutor.vecZ(from);
        double tx = MobHitboxExecutor.vecX(to);
        double ty = MobHitboxExecutor.vecY(to);
        double tz = MobHitboxExecutor.vecZ(to);
        double dx = tx - fx;
        double dy = ty - fy;
        double dz = tz - fz;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A segment shorter than 0.0001 gets the normal (0, 1, 0), which avoids dividing by a
        // near-zero length. Any other segment uses its unit direction as the normal for both
        // vertices.
        float nx = length < 0.0001 ? 0.0f : (float) (dx / length);
        float ny = length < 0.0001 ? 1.0f : (float) (dy / length);
        float nz = length < 0.0001 ? 0.0f : (float) (dz / length);
        // The color is packed as ARGB: alpha in the top byte, then red, green and blue.
        int a = (color >>> 24) & 0xff;
        int r = (color >>> 16) & 0xff;
        int g = (color >>> 8) & 0xff;
        int b = color & 0xff;
        PoseStack.Pose last = pose.last();
        // Each call adds exactly two vertices, transformed by the top entry of the pose stack.
        // This keeps the stream in the pairs that a lines render type consumes.
        consumer.addVertex(last.pose(), (float) fx, (float) fy, (float) fz).setColor(r, g, b, a).setNormal(nx, ny, nz);
        consumer.addVertex(last.pose(), (float) tx, (float) ty, (float) tz).setColor(r, g, b, a).setNormal(nx, ny, nz);
    }

    /**
     * Searches the buffer's class and its superclasses for a declared getBuffer(RenderType) method
     * and calls it with RenderTypes.lines(). A lookup or call that throws, or a result that is not
     * a VertexConsumer, returns null.
     */
    private static VertexConsumer consumer(PreviewGeometry buffer) {
        if (buffer == null) {
            return null;
        }
        try {
            Method method = findMethod(buffer.getClass(), new Class<?>[] {RenderType.class}, "getBuffer", "getBuffer");
            Object value = method.invoke(buffer, RenderTypes.lines());
            return value instanceof VertexConsumer vertexConsumer ? vertexConsumer : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Works like consumer() but asks for RenderTypes.debugQuads(), which receives the four-vertex
     * groups that filledQuad emits.
     */
    private static VertexConsumer fillConsumer(PreviewGeometry buffer) {
        if (buffer == null) {
            return null;
        }
        try {
            Method method = findMethod(buffer.getClass(), new Class<?>[] {RenderType.class}, "getBuffer", "getBuffer");
            Object value = method.invoke(buffer, RenderTypes.debugQuads());
            return value instanceof VertexConsumer vertexConsumer ? vertexConsumer : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * This check is true as soon as one frame has both a spec and a center, whatever its shape is.
     */
    private static boolean hasRenderableHitbox(java.util.List<MobCombatFrameEvaluator.HitboxFrame> hitboxes) {
        if (hitboxes == null) {
            return false;
        }
        for (MobCombatFrameEvaluator.HitboxFrame frame : hitboxes) {
            if (frame != null && frame.spec() != null && frame.center() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * This check is stricter than hasRenderableHitbox: a frame counts only if its shape can be
     * filled. A list containing only sphere frames therefore returns false here.
     */
    private static boolean hasFillableHitbox(java.util.List<MobCombatFrameEvaluator.HitboxFrame> hitboxes) {
        if (hitboxes == null) {
            return false;
        }
        for (MobCombatFrameEvaluator.HitboxFrame frame : hitboxes) {
            if (frame != null && frame.center() != null && isFillable(frame.spec())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null spec is not fillable. A null shapeType counts as box, which matches the defaulting in
     * fillShape and shape.
     */
    static boolean isFillable(MobHitboxExecutor.HitboxSpec spec) {
        if (spec == null) {
            return false;
        }
        String shape = spec.shapeType == null ? "box" : spec.shapeType;
        return "box".equals(shape) || "polygon".equals(shape);
    }

    private static void filledQuad(PoseStack pose, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
        int alpha = (color >>> 24) & 0xff;
        int red = (color >>> 16) & 0xff;
        int green = (color >>> 8) & 0xff;
        int blue = color & 0xff;
        PoseStack.Pose last = pose.last();
        // List.of rejects null elements, so all four corners must be non-null. Each vertex carries
        // a position and a color but no normal.
        for (Vec3 point : java.util.List.of(a, b, c, d)) {
            consumer.addVertex(last.pose(), (float) MobHitboxExecutor.vecX(point), (float) MobHitboxExecutor.vecY(point), (float) MobHitboxExecutor.vecZ(point)).setColor(red, green, blue, alpha);
        }
    }

    /**
     * Alpha is scaled separately from the color channels. For example, 0x26FFB14A with brightness
     * 0.72 and alpha scale 0.58 gives alpha 22, red 184, green 127 and blue 53.
     */
    private static int shadeColor(int color, double brightness, double alphaScale) {
        int alpha = clampColor((int) Math.round(((color >>> 24) & 0xff) * alphaScale));
        int red = clampColor((int) Math.round(((color >>> 16) & 0xff) * brightness));
        int green = clampColor((int) Math.round(((color >>> 8) & 0xff) * brightness));
        int blue = clampColor((int) Math.round((color & 0xff) * brightness));
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Clamping keeps each channel within one byte, so the shifts in shadeColor cannot spill into
     * the next channel.
     */
    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The names are tried in order, and each one is searched from the given class up through its
     * superclasses. getDeclaredMethod also finds non-public methods, which setAccessible then
     * allows to be invoked. Interfaces are not searched.
     */
    private static Method findMethod(Class<?> type, Class<?>[] parameterTypes, String... names) throws NoSuchMethodException {
        for (String name : names) {
            Class<?> cursor = type;
            while (cursor != null) {
                try {
                    Method method = cursor.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        // This exception carries only the class name. Both callers catch it and return null.
        throw new NoSuchMethodException(type.getName());
    }

    /**
     * NaN, infinities, zero and negative values all fall back. For example, dimension(0.0, 1.8)
     * returns 1.8.
     */
    private static double dimension(double value, double fallback) {
        return value > 0.0 && Double.isFinite(value) ? value : fallback;
    }
}
