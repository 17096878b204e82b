/*
 * Draws short-lived wireframe hitbox shapes on the client from debug packets. add turns each
 * packet into an Entry with a wall-clock expiry and appends it to a bounded shared list.
 * onRenderLevelStage then drops expired entries, takes a snapshot of the live ones, dispatches
 * each by its shape string, and flushes the line batch. Every shape is built in local coordinates
 * and mapped to world space through MobHitboxTransform. The buffer calls go through reflection,
 * and any failure there skips the frame.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;
import net.lorvifen.cnpcirons.fabric.FabricEvents.RenderLevelStageEvent;

final class HitboxDebugRenderer {
    /**
     * Oldest entry first; every read and write synchronizes on this list itself.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Once the cap is exceeded, add removes entries from the front, so the oldest shapes vanish
     * first.
     */
    private static final int MAX_ENTRIES = 96;
    /**
     * Each circle is drawn as this many straight segments, 32 lines per circle.
     */
    private static final int CIRCLE_SEGMENTS = 32;
    /**
     * Primary colour for main outlines, in 0–255 channels.
     */
    private static final int RED = 255;
    private static final int GREEN = 96;
    private static final int BLUE = 64;
    private static final int ALPHA = 230;
    /**
     * Secondary colour for helper lines: capsule vertical circles, sweep markers and polygon
     * vertical edges.
     */
    private static final int AUX_RED = 90;
    private static final int AUX_GREEN = 190;
    private static final int AUX_BLUE = 255;

    private HitboxDebugRenderer() {
    }

    static void add(CnpcIronsNetwork.HitboxDebugPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (packet == null || minecraft == null || minecraft.level == null) {
            return;
        }
        // Converts ticks to milliseconds at 50 ms per tick, with a 50 ms floor. For example, 40
        // ticks lives 2000 ms, while 0 or negative ticks still live 50 ms.
        long expiresAt = System.currentTimeMillis() + Math.max(50L, packet.durationTicks() * 50L);
        synchronized (ENTRIES) {
            ENTRIES.add(new Entry(packet, expiresAt));
            // Trims from index 0, so adding a 97th entry evicts the first one queued.
            while (ENTRIES.size() > MAX_ENTRIES) {
                ENTRIES.remove(0);
            }
        }
    }

    static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawing happens only at the after-entities stage; every other stage returns at once.
        if (event == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Turning debug off also empties the queue, so old shapes do not reappear when it is
        // turned back on.
        if (!MobEditorGlobalRules.isHitboxDebugEnabled()) {
            clear();
            return;
        }
        // The snapshot is taken under the lock, so drawing below does not hold it.
        List<Entry> entries = liveEntries(System.currentTimeMillis());
        if (entries.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || event.getCamera() == null) {
            return;
        }

        Vec3 camera = event.getCamera().pos;
        PoseStack pose = event.getPoseStack();
        RenderType lines = RenderTypes.lines();
        MultiBufferSource.BufferSource buffer = bufferSource(minecraft.renderBuffers());
        if (buffer == null) {
            return;
        }
        VertexConsumer consumer = getBuffer(buffer, lines);
        if (consumer == null) {
            return;
        }

        pose.pushPose();
        // Vertices are emitted in absolute world coordinates, so the pose is shifted by the
        // negative camera position to make them camera-relative. push and pop keep this shift from
        // affecting later rendering.
        pose.translate(-x(camera), -y(camera), -z(camera));
        for (Entry entry : entries) {
            renderEntry(entry, pose, consumer);
        }
        pose.popPose();
        // Flushes the batch so this frame's lines are actually submitted.
        endBatch(buffer, lines);
    }

    private static void clear() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private static List<Entry> liveEntries(long now) {
        List<Entry> entries = new ArrayList<>();
        synchronized (ENTRIES) {
            Iterator<Entry> iterator = ENTRIES.iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                // Entries expiring at or before now are removed from the shared list for good, not
                // just skipped.
                if (entry.expiresAtMs <= now) {
                    iterator.remove();
                    continue;
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    private static void renderEntry(Entry entry, PoseStack pose, VertexConsumer consumer) {
        // A null or unknown shape string falls through to the box, since the literal-first equals
        // calls are null-safe.
        String shape = entry.shapeType;
        if ("capsule".equals(shape)) {
            drawCapsule(entry, pose, consumer);
        } else if ("sphere".equals(shape)) {
            drawSphere(entry, pose, consumer);
        } else if ("cylinder".equals(shape)) {
            drawCylinder(entry, pose, consumer);
        } else if ("sweep".equals(shape)) {
            drawSweep(entry, pose, consumer);
        } else if ("polygon".equals(shape)) {
            drawPolygon(entry, pose, consumer);
        } else {
            drawBox(entry, pose, consumer);
        }
    }

    private static void drawBox(Entry entry, PoseStack pose, VertexConsumer consumer) {
        // reach has a 0.05 floor, and each missing dimension falls back to 2×reach. For example,
        // radius 0.5 with width 0 gives width 1.0 and halfW 0.5.
        double reach = Math.max(0.05, entry.radius);
        double halfW = cleanDimension(entry.width, reach * 2.0) * 0.5;
        double halfH = cleanDimension(entry.height, reach * 2.0) * 0.5;
        double halfD = cleanDimension(entry.depth, reach * 2.0) * 0.5;

        // Corners 0–3 are the bottom face and 4–7 the top face, each listed around its face so the
        // edge table below can pair them.
        Vec3[] corners = new Vec3[]{
                localToWorld(entry, -halfW, -halfH, -halfD),
                localToWorld(entry, halfW, -halfH, -halfD),
                localToWorld(entry, halfW, -halfH, halfD),
                localToWorld(entry, -halfW, -halfH, halfD),
                localToWorld(entry, -halfW, halfH, -halfD),
                localToWorld(entry, halfW, halfH, -halfD),
                localToWorld(entry, halfW, halfH, halfD),
                localToWorld(entry, -halfW, halfH, halfD)
        };
        // The 12 edges are the bottom ring, the top ring, then the four verticals joining corner i
        // to corner i+4.
        int[][] edges = new int[][]{
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        for (int[] edge : edges) {
            line(pose, consumer, corners[edge[0]], corners[edge[1]], RED, GREEN, BLUE, ALPHA);
        }
    }

    private static void drawSphere(Entry entry, PoseStack pose, VertexConsumer consumer) {
        // The sphere is shown as three orthogonal great circles, in the XZ, XY and YZ planes; the
        // radius falls back to 0.9.
        double radius = cleanDimension(entry.radius, 0.9);
        drawCircle(entry, pose, consumer, 0, 0.0, radius, RED, GREEN, BLUE, ALPHA);
        drawCircle(entry, pose, consumer, 1, 0.0, radius, RED, GREEN, BLUE, ALPHA);
        drawCircle(entry, pose, consumer, 2, 0.0, radius, RED, GREEN, BLUE, ALPHA);
    }

    private static void drawCylinder(Entry entry, PoseStack pose, VertexConsumer consumer) {
        double radius = cleanDimension(entry.radius, 0.9);
        // A missing height defaults to the diameter, giving a cylinder as tall as it is wide.
        double halfH = cleanDimension(entry.height, radius * 2.0) * 0.5;
        drawCircle(entry, pose, consumer, 0, -halfH, radius, RED, GREEN, BLUE, ALPHA);
        drawCircle(entry, pose, consumer, 0, halfH, radius, RED, GREEN, BLUE, ALPHA);
        // Eight vertical lines at 45° steps connect the bottom and top rims.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI * 2.0 / 8.0;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            line(pose, consumer, localToWorld(entry, x, -halfH, z), localToWorld(entry, x, halfH, z), RED, GREEN, BLUE, ALPHA);
        }
    }

    private static void drawCapsule(Entry entry, PoseStack pose, VertexConsumer consumer) {
        double reach = Math.max(0.05, entry.radius);
        // The tube radius comes from thickness, or else max(0.15, 0.35×reach). halfLine subtracts
        // that radius from half the height and clamps at 0. For example, radius 1, thickness 0 and
        // height 0 give a tube radius of 0.35, height 2 and halfLine 0.65.
        double radius = cleanDimension(entry.thickness, Math.max(0.15, reach * 0.35));
        double halfLine = Math.max(0.0, cleanDimension(entry.height, reach * 2.0) * 0.5 - radius);
        // Each end gets a horizontal rim in the primary colour plus two vertical circles in the
        // secondary colour, outlining the rounded caps.
        drawCircleAt(entry, pose, consumer, 0.0, -halfLine, 0.0, 0, radius, RED, GREEN, BLUE, ALPHA);
        drawCircleAt(entry, pose, consumer, 0.0, halfLine, 0.0, 0, radius, RED, GREEN, BLUE, ALPHA);
        drawCircleAt(entry, pose, consumer, 0.0, -halfLine, 0.0, 1, radius, AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        drawCircleAt(entry, pose, consumer, 0.0, halfLine, 0.0, 1, radius, AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        drawCircleAt(entry, pose, consumer, 0.0, -halfLine, 0.0, 2, radius, AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        drawCircleAt(entry, pose, consumer, 0.0, halfLine, 0.0, 2, radius, AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        // Eight lines along the straight section join the two end rims.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI * 2.0 / 8.0;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            line(pose, consumer, localToWorld(entry, x, -halfLine, z), localToWorld(entry, x, halfLine, z), RED, GREEN, BLUE, ALPHA);
        }
    }

    private static void drawSweep(Entry entry, PoseStack pose, VertexConsumer consumer) {
        // Consecutive samples are joined into an open polyline; fewer than two samples draws no
        // path.
        List<Vec3> samples = sweepSamples(entry);
        for (int i = 1; i < samples.size(); i++) {
            line(pose, consumer, samples.get(i - 1), samples.get(i), RED, GREEN, BLUE, ALPHA);
        }
        // The marker half-length is thickness (or max(0.12, 0.12×reach)) times 0.35. For example,
        // radius 2 with no thickness gives 0.24 × 0.35 = 0.084.
        double marker = cleanDimension(entry.thickness, Math.max(0.12, Math.max(0.05, entry.radius) * 0.12)) * 0.35;
        // The markers are world-axis crosses at each sample; they are not rotated with the shape.
        for (Vec3 sample : samples) {
            double sx = x(sample);
            double sy = y(sample);
            double sz = z(sample);
            line(pose, consumer, new Vec3(sx - marker, sy, sz), new Vec3(sx + marker, sy, sz), AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
            line(pose, consumer, new Vec3(sx, sy - marker, sz), new Vec3(sx, sy + marker, sz), AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
            line(pose, consumer, new Vec3(sx, sy, sz - marker), new Vec3(sx, sy, sz + marker), AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        }
    }

    private static void drawPolygon(Entry entry, PoseStack pose, VertexConsumer consumer) {
        // No points yields a four-point diamond; one or two explicit points fall back to a box.
        List<MobHitboxExecutor.HitPoint> points = entry.points.isEmpty() ? fallbackPolygon(entry) : entry.points;
        if (points.size() < 3) {
            drawBox(entry, pose, consumer);
            return;
        }
        // The outline is extruded into a prism, and each point's own y shifts both its bottom and
        // top vertex.
        double halfH = cleanDimension(entry.height, Math.max(0.05, entry.radius) * 2.0) * 0.5;
        for (int i = 0; i < points.size(); i++) {
            MobHitboxExecutor.HitPoint a = points.get(i);
            // The modulo wraps the last point back to the first, closing the outline.
            MobHitboxExecutor.HitPoint b = points.get((i + 1) % points.size());
            Vec3 bottomA = localToWorld(entry, a.x, -halfH + a.y, a.z);
            Vec3 bottomB = localToWorld(entry, b.x, -halfH + b.y, b.z);
            Vec3 topA = localToWorld(entry, a.x, halfH + a.y, a.z);
            Vec3 topB = localToWorld(entry, b.x, halfH + b.y, b.z);
            line(pose, consumer, bottomA, bottomB, RED, GREEN, BLUE, ALPHA);
            line(pose, consumer, topA, topB, RED, GREEN, BLUE, ALPHA);
            // Each vertex gets one vertical edge, because each iteration draws the vertical at
            // point a only.
            line(pose, consumer, bottomA, topA, AUX_RED, AUX_GREEN, AUX_BLUE, ALPHA);
        }
    }

    private static List<Vec3> sweepSamples(Entry entry) {
        List<Vec3> samples = new ArrayList<>();
        // Explicit points take precedence as local offsets, and steps and arc angles are then
        // ignored.
        if (!entry.points.isEmpty()) {
            for (MobHitboxExecutor.HitPoint point : entry.points) {
                samples.add(localToWorld(entry, point.x, point.y, point.z));
            }
            return samples;
        }

        // steps is clamped to 1..12.
        int steps = Math.max(1, Math.min(12, entry.steps));
        double reach = Math.max(0.05, entry.radius);
        for (int i = 0; i < steps; i++) {
            // t spans 0 to 1 inclusive; for example, steps 3 gives t = 0, 0.5, 1. A single step
            // samples only the start angles.
            double t = steps == 1 ? 0.0 : (double) i / (double) (steps - 1);
            double horizontal = Math.toRadians(lerp(entry.arcStartH, entry.arcEndH, t));
            double vertical = Math.toRadians(lerp(entry.arcStartV, entry.arcEndV, t));
            // Spherical to local Cartesian: horizontal 0° points along +Z and 90° along +X, while
            // vertical lifts toward +Y. For example, h=90, v=0, reach 2 gives (2, 0, 0).
            double planar = Math.cos(vertical) * reach;
            double localX = Math.sin(horizontal) * planar;
            double localY = Math.sin(vertical) * reach;
            double localZ = Math.cos(horizontal) * planar;
            samples.add(localToWorld(entry, localX, localY, localZ));
        }
        return samples;
    }

    /**
     * Diamond in the local XZ plane, with vertices at reach along ±Z and ±X, used when a polygon
     * has no points.
     */
    private static List<MobHitboxExecutor.HitPoint> fallbackPolygon(Entry entry) {
        double radius = Math.max(0.05, entry.radius);
        List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
        points.add(new MobHitboxExecutor.HitPoint(0.0, 0.0, radius));
        points.add(new MobHitboxExecutor.HitPoint(radius, 0.0, 0.0));
        points.add(new MobHitboxExecutor.HitPoint(0.0, 0.0, -radius));
        points.add(new MobHitboxExecutor.HitPoint(-radius, 0.0, 0.0));
        return points;
    }

    /**
     * Circle centred on the local vertical axis at height y.
     */
    private static void drawCircle(Entry entry, PoseStack pose, VertexConsumer consumer, int plane, double y, double radius, int red, int green, int blue, int alpha) {
        drawCircleAt(entry, pose, consumer, 0.0, y, 0.0, plane, radius, red, green, blue, alpha);
    }

    /**
     * plane 1 draws in XY, plane 2 in YZ, and any other value in the horizontal XZ plane.
     */
    private static void drawCircleAt(Entry entry, PoseStack pose, VertexConsumer consumer, double centerX, double centerY, double centerZ, int plane, double radius, int red, int green, int blue, int alpha) {
        Vec3 previous = null;
        Vec3 first = null;
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double angle = i * Math.PI * 2.0 / CIRCLE_SEGMENTS;
            double cos = Math.cos(angle) * radius;
            double sin = Math.sin(angle) * radius;
            Vec3 current;
            if (plane == 1) {
                current = localToWorld(entry, centerX + cos, centerY + sin, centerZ);
            } else if (plane == 2) {
                current = localToWorld(entry, centerX, centerY + cos, centerZ + sin);
            } else {
                current = localToWorld(entry, centerX + cos, centerY, centerZ + sin);
            }
            // Adjacent points are joined in sequence, and the last is joined back to the first: 31
            // inner segments plus 1 closing segment make 32.
            if (first == null) {
                first = current;
            }
            if (previous != null) {
                line(pose, consumer, previous, current, red, green, blue, alpha);
            }
            previous = current;
        }
        if (previous != null && first != null) {
            line(pose, consumer, previous, first, red, green, blue, alpha);
        }
    }

    /**
     * Yaw is the NPC yaw plus the shape's own yaw, while pitch comes from the shape alone.
     */
    private static Vec3 localToWorld(Entry entry, double localX, double localY, double localZ) {
        return MobHitboxTransform.localToWorld(
                entry.centerX,
                entry.centerY,
                entry.centerZ,
                entry.npcYawDegrees + entry.rotationYawDegrees,
                entry.rotationPitchDegrees,
                localX,
                localY,
                localZ
        );
    }

    /**
     * Each segment emits two vertices with the same colour and a normal equal to the segment's
     * unit direction, which the lines render type reads per vertex.
     */
    private static void line(PoseStack pose, VertexConsumer consumer, Vec3 from, Vec3 to, int red, int green, int blue, int alpha) {
        double fromX = x(from);
        double fromY = y(from);
        double fromZ = z(from);
        double toX = x(to);
        double toY = y(to);
        double toZ = z(to);
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 0.0001 get an up normal (0, 1, 0) instead of dividing by a
        // near-zero length.
        float nx = length < 0.0001 ? 0.0F : (float) (dx / length);
        float ny = length < 0.0001 ? 1.0F : (float) (dy / length);
        float nz = length < 0.0001 ? 0.0F : (float) (dz / length);
        // The last pose's matrix already includes the camera translation pushed in
        // onRenderLevelStage.
        PoseStack.Pose last = pose.last();
        consumer.addVertex(last.pose(), (float) fromX, (float) fromY, (float) fromZ)
                .setColor(red, green, blue, alpha)
                .setNormal(nx, ny, nz);
        consumer.addVertex(last.pose(), (float) toX, (float) toY, (float) toZ)
                .setColor(red, green, blue, alpha)
                .setNormal(nx, ny, nz);
    }

    private static double x(Vec3 value) {
        return MobHitboxExecutor.vecX(value);
    }

    private static double y(Vec3 value) {
        return MobHitboxExecutor.vecY(value);
    }

    private static double z(Vec3 value) {
        return MobHitboxExecutor.vecZ(value);
    }

    /**
     * Looks up a no-argument bufferSource method reflectively. A missing method, failure or wrong
     * return type yields null, which makes the caller skip the frame.
     */
    private static MultiBufferSource.BufferSource bufferSource(Object renderBuffers) {
        Object value = invoke(
                renderBuffers,
                new Class<?>[0],
                new Object[0],
                "bufferSource",
                "bufferSource");
        return value instanceof MultiBufferSource.BufferSource source ? source : null;
    }

    /**
     * Same reflective pattern for getBuffer(RenderType); any non-VertexConsumer result becomes
     * null.
     */
    private static VertexConsumer getBuffer(MultiBufferSource.BufferSource buffer, RenderType renderType) {
        Object value = invoke(
                buffer,
                new Class<?>[]{RenderType.class},
                new Object[]{renderType},
                "getBuffer",
                "getBuffer");
        return value instanceof VertexConsumer consumer ? consumer : null;
    }

    private static void endBatch(MultiBufferSource.BufferSource buffer, RenderType renderType) {
        // Flush only the line batch if possible, otherwise flush everything.
        if (!invokeVoid(
                buffer,
                new Class<?>[]{RenderType.class},
                new Object[]{renderType},
                "endBatch",
                "endBatch")) {
            // The result of this fallback is ignored; if both variants fail, nothing is flushed
            // here.
            invokeVoid(
                    buffer,
                    new Class<?>[0],
                    new Object[0],
                    "endBatch",
                    "endBatch");
        }
    }

    /**
     * Returns null for a null owner, a missing method, or an exception thrown inside the target,
     * since InvocationTargetException is a ReflectiveOperationException.
     */
    private static Object invoke(Object owner, Class<?>[] parameterTypes, Object[] args, String... names) {
        if (owner == null) {
            return null;
        }
        try {
            Method method = findMethod(owner.getClass(), parameterTypes, names);
            return method.invoke(owner, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Like invoke, but reports with a boolean whether the call completed, so endBatch can choose
     * its fallback.
     */
    private static boolean invokeVoid(Object owner, Class<?>[] parameterTypes, Object[] args, String... names) {
        if (owner == null) {
            return false;
        }
        try {
            Method method = findMethod(owner.getClass(), parameterTypes, names);
            method.invoke(owner, args);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * For each name in order, walks the class and then its superclasses with getDeclaredMethod, so
     * non-public inherited methods are found; interfaces are not searched.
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
        // The exception message joins all tried names with "/".
        throw new NoSuchMethodException(type.getName() + "." + String.join("/", names));
    }

    /**
     * Zero, negatives, NaN and infinities all take the fallback; NaN fails the > 0 test.
     */
    private static double cleanDimension(double value, double fallback) {
        return value > 0.0 && Double.isFinite(value) ? value : fallback;
    }

    /**
     * t = 0 gives a and t = 1 gives b; t is never outside that range here.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Fixed copy of one packet's shape fields plus its absolute expiry time; the points list is
     * kept as the packet returns it.
     */
    private static final class Entry {
        private final String shapeType;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final double npcYawDegrees;
        private final double radius;
        private final double width;
        private final double height;
        private final double depth;
        private final double thickness;
        private final double rotationYawDegrees;
        private final double rotationPitchDegrees;
        private final int steps;
        private final double arcStartH;
        private final double arcStartV;
        private final double arcEndH;
        private final double arcEndV;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, compared against the same clock
         * in liveEntries.
         */
        private final long expiresAtMs;
        private final List<MobHitboxExecutor.HitPoint> points;

        private Entry(CnpcIronsNetwork.HitboxDebugPacket packet, long expiresAtMs) {
            this.shapeType = packet.shapeType();
            this.centerX = packet.centerX();
            this.centerY = packet.centerY();
            this.centerZ = packet.centerZ();
            this.npcYawDegrees = packet.npcYawDegrees();
            this.radius = packet.radius();
            this.width = packet.width();
            this.height = packet.height();
            this.depth = packet.depth();
            this.thickness = packet.thickness();
            this.rotationYawDegrees = packet.rotationYawDegrees();
            this.rotationPitchDegrees = packet.rotationPitchDegrees();
            this.steps = packet.steps();
            this.arcStartH = packet.arcStartH();
            this.arcStartV = packet.arcStartV();
            this.arcEndH = packet.arcEndH();
            this.arcEndV = packet.arcEndV();
            this.expiresAtMs = expiresAtMs;
            this.points = packet.points();
        }
    }
}
