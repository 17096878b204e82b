/*
 * Draws a live preview of a particle effect inside a GUI rectangle by running real client
 * particles through a tick-by-tick simulation and flattening their quads into 2D. Each render call
 * compares the effect's JSON with the last one and restarts the simulation when the effect
 * changes, time goes backwards or the world changes. It then advances to the requested tick,
 * spawning particles through the engine's makeParticle method found by reflection or through a
 * supplied NativeEmitter. While a frame runs, a consumer registered with ParticlePreviewScope
 * passes particles through accept into the simulation. ProjectedVertex then maps each visible
 * particle's vertices onto the rectangle.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleEffect;
import net.lorvifen.cnpcirons.battleworks.BattleworkParticleGeometry;
import net.lorvifen.cnpcirons.battleworks.ParticleTypes;
import net.lorvifen.cnpcirons.client.PreviewGeometry;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds simulation state across frames, so one instance should back one preview and be called
 * every frame with increasing time.
 */
final class ParticleScenePreview {
    private static final Gson GSON = new Gson();
    /**
     * Atlas handed to guiQuads when drawing block particles; quad particles use their layer's own
     * atlas instead.
     */
    private static final Identifier BLOCK_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private static final Identifier PARTICLE_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private final ParticlePreviewSimulation<Particle> simulation = new ParticlePreviewSimulation<>();
    private final PreviewCamera camera = new PreviewCamera();
    /**
     * Reflective handle to makeParticle, looked up on the first render and reused; clear does not
     * reset it.
     */
    private Method create;
    /**
     * JSON of the effect the running simulation was built from, compared on every render.
     */
    private String fingerprint = "";
    private String error = "";
    /**
     * Last message written to the log, so a failure repeated every frame is logged once.
     */
    private String lastLoggedError = "";
    private boolean renderSummaryLogged;
    /**
     * Player position captured at restart; spawns and the camera stay anchored here even if the
     * player later moves.
     */
    private double ox;
    private double oy;
    private double oz;
    /**
     * Compared by identity with the client level to detect a world change.
     */
    private Object level;

    void clear() {
        simulation.clear();
        fingerprint = "";
        level = null;
        error = "";
        lastLoggedError = "";
        renderSummaryLogged = false;
    }

    /**
     * Last failure message; it stays set after later successful frames until clear runs.
     */
    String error() {
        return error;
    }

    boolean finished() {
        return simulation.finished();
    }

    int completedAt() {
        return simulation.completedAt();
    }

    /**
     * Both shorter overloads delegate with a null scene projection and a null emitter.
     */
    void render(
            GuiGraphicsExtractor g,
            BattleworkEditorLayout.Rect b,
            BattleworkParticleEffect effect,
            double time,
            double yaw,
            double pitch,
            double zoom,
            boolean holdEndFrame) {
        render(g, b, effect, time, yaw, pitch, zoom, holdEndFrame, null);
    }

    void render(
            GuiGraphicsExtractor g,
            BattleworkEditorLayout.Rect b,
            BattleworkParticleEffect effect,
            double time,
            double yaw,
            double pitch,
            double zoom,
            boolean holdEndFrame,
            Matrix4f sceneProjection) {
        render(g, b, effect, time, yaw, pitch, zoom, holdEndFrame, sceneProjection, null);
    }

    void render(
            GuiGraphicsExtractor g,
            BattleworkEditorLayout.Rect b,
            BattleworkParticleEffect effect,
            double time,
            double yaw,
            double pitch,
            double zoom,
            boolean holdEndFrame,
            Matrix4f sceneProjection,
            NativeEmitter emitter) {
        // Truncation gives whole ticks, e.g. time 3.7 advances to tick 3, and the simulation's
        // partial value supplies the fraction.
        int tick = (int) time;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a world or player nothing is drawn and the simulation is kept as is.
        if (minecraft.level == null || minecraft.player == null) return;

        // Restart the simulation when the effect changes, time rewinds or the world changes.
        String next = GSON.toJson(effect);
        if (!next.equals(fingerprint)
                || tick < simulation.processed()
                || level != minecraft.level) {
            clear();
            fingerprint = next;
            level = minecraft.level;
            ox = minecraft.player.getX();
            oy = minecraft.player.getY();
            oz = minecraft.player.getZ();
        }

        // Entered before any spawning so particles created during advance reach the simulation;
        // the finally block always leaves the scope, even after an exception.
        ParticlePreviewScope.enter(particle -> accept(particle, simulation::add));
        boolean clipped = false;
        try {
            // If the lookup throws, the catch below reports it and create stays null, so the
            // lookup is retried next frame.
            if (create == null) {
                create = ReflectionAccess.getDeclaredMethod(
                        ParticleEngine.class,
                        "makeParticle",
                        ParticleOptions.class,
                        double.class,
                        double.class,
                        double.class,
                        double.class,
                        double.class,
                        double.class);
                create.setAccessible(true);
            }
            simulation.advance(tick, effect.durationTicks, new ParticlePreviewSimulation.Driver<>() {
                @Override
                public void tick(Particle particle) {
                    particle.tick();
                }

                @Override
                public boolean alive(Particle particle) {
                    return particle.isAlive();
                }

                @Override
                public void emit(int at, Consumer<Particle> output) {
                    // The emitter receives only the tick and the origin, not the output consumer.
                    if (emitter == null) emitParticles(effect, at, output);
                    else emitter.emit(at, ox, oy, oz);
                }
            });

            List<Particle> particles = simulation.visible(holdEndFrame);
            float partial = simulation.partial(time);
            g.nextStratum();
            g.enableScissor(b.x(), b.y(), b.right(), b.bottom());
            // Set only after the scissor is enabled, so finally never disables a scissor this call
            // did not enable.
            clipped = true;
            camera.place(ox, oy, oz, (float) yaw, (float) pitch);
            // Pixels per block: a 280 by 210 rectangle at zoom 1 gives 210 / 14 = 15.
            double scale = Math.min(b.width(), b.height()) / 14.0 * zoom;
            for (Particle particle : particles) {
                // NO_RENDER particles stay in the simulation and keep ticking but are never drawn.
                if (particle.getGroup() == ParticleRenderType.NO_RENDER) continue;
                if (particle instanceof SingleQuadParticle quadParticle) {
                    // Each layer gets its own vertex buffer because each layer is drawn with its
                    // own texture atlas.
                    QuadParticleRenderState state = new QuadParticleRenderState();
                    quadParticle.extract(state, camera, partial);
                    for (SingleQuadParticle.Layer layer : state.layers()) {
                        PreviewGeometry.Vertices vertices = new PreviewGeometry.Vertices();
                        ProjectedVertex out =
                                new ProjectedVertex(vertices, new Matrix4f(), b, scale, yaw, pitch, sceneProjection, false);
                        state.buildLayer(layer, out);
                        vertices.guiQuads(g, layer.textureAtlasLocation());
                    }
                    continue;
                }
                // Particles that are not single quads need one of the dedicated renderers;
                // otherwise the error is set every frame but logged once.
                if (!NativeShockWavePreview.supports(particle)
                        && !NativeBlockParticlePreview.supports(particle)) {
                    reportFailure("unsupported native particle preview: "
                            + particle.getClass().getName());
                    continue;
                }
                PreviewGeometry.Vertices vertices = new PreviewGeometry.Vertices();
                // Depth is kept only for block particles, and only when a scene projection is
                // given.
                ProjectedVertex out = new ProjectedVertex(
                        vertices, new Matrix4f(), b, scale, yaw, pitch, sceneProjection,
                        NativeBlockParticlePreview.supports(particle));
                if (NativeBlockParticlePreview.supports(particle))
                    NativeBlockParticlePreview.render(particle, out, camera, partial);
                else NativeShockWavePreview.render(particle, out, camera, partial);
                vertices.guiQuads(g, NativeBlockParticlePreview.supports(particle)
                        ? BLOCK_ATLAS : NativeShockWavePreview.TEXTURE);
            }
            // Logged once per simulation run, since clear resets the flag.
            if (!particles.isEmpty() && !renderSummaryLogged) {
                renderSummaryLogged = true;
                CnpcIronsSpellBridgeMod.log(
                        "[PARTICLE-PREVIEW] native quad extraction; particles=" + particles.size());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            reportFailure(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally {
            if (clipped) g.disableScissor();
            ParticlePreviewScope.leave();
        }
    }

    /**
     * Spawns one tick's particles for every layer that emits at that tick. At most 2048 are
     * spawned per call, and spawning stops once the simulation holds 4096.
     */
    private void emitParticles(
            BattleworkParticleEffect effect,
            int tick,
            Consumer<Particle> output) {
        int budget = 2048;
        for (int index = 0; index < effect.layers.size(); index++) {
            BattleworkParticleEffect.Layer layer = effect.layers.get(index);
            if (!layer.emits(tick)) continue;
            BattleworkDocument.Action action = layer.at(tick);
            ParticleOptions particle = ParticleTypes.resolve(action);
            // Seeded per tick and layer so replays produce the same particles.
            Random random = new Random(31L * tick + index);
            // Clamped to 1..32, so a count of 0 spawns one particle and a count of 100 spawns 32.
            int count = Math.max(1, Math.min(32, action.integer("count", 1)));
            double spread = finite(action.decimal("spread", 0), 8);
            double speed = finite(action.decimal("speed", 0), 8);
            for (BattleworkParticleGeometry.Point pos : BattleworkParticleGeometry.points(action)) {
                for (int i = 0; i < count; i++) {
                    // Returning ends the whole tick, so layers after the one that hit a limit
                    // spawn nothing.
                    if (budget-- <= 0 || simulation.size() >= 4096) return;
                    try {
                        // Random draws run in a fixed order: three position jitters, then three
                        // velocities. Reordering them changes every replay. Offsets are clamped to
                        // ±64 blocks.
                        Particle spawned = (Particle) create.invoke(Minecraft.getInstance().particleEngine,
                                particle,
                                ox + pos.x() + finite(action.decimal("offsetX", 0), 64) + random.nextGaussian() * spread,
                                oy + pos.y() + finite(action.decimal("offsetY", 0), 64) + random.nextGaussian() * spread,
                                oz + pos.z() + finite(action.decimal("offsetZ", 0), 64) + random.nextGaussian() * spread,
                                random.nextGaussian() * speed,
                                random.nextGaussian() * speed,
                                random.nextGaussian() * speed);
                        accept(spawned, output);
                    } catch (ReflectiveOperationException e) {
                        // Wrapped in an unchecked exception so it escapes the Driver callback and
                        // reaches render's catch.
                        throw new IllegalStateException("Particle provider failed", e);
                    }
                }
            }
        }
    }

    /**
     * Null results are dropped. Renderable particles that no draw path in render handles are
     * rejected here, so the simulation only holds particles render can draw or skip.
     */
    private void accept(
            Particle particle,
            Consumer<Particle> output) {
        if (particle == null) return;
        ParticleRenderType type = particle.getGroup();
        if (type != ParticleRenderType.NO_RENDER
                && !(particle instanceof SingleQuadParticle)
                && !NativeShockWavePreview.supports(particle)
                && !NativeBlockParticlePreview.supports(particle)) {
            reportFailure("unsupported custom render type: " + particle.getClass().getName());
            return;
        }
        output.accept(particle);
    }

    private void reportFailure(String message) {
        // Blank or null messages get a generic text. The log check only compares against the
        // previous message, so two alternating errors are both logged every time.
        error = message == null || message.isBlank() ? "unknown particle preview error" : message;
        if (!error.equals(lastLoggedError)) {
            lastLoggedError = error;
            CnpcIronsSpellBridgeMod.log("[PARTICLE-PREVIEW] " + error);
        }
    }

    /**
     * NaN and infinities become 0 and other values are clamped, e.g. finite(12, 8) is 8.
     */
    private static double finite(double v, double max) {
        return Double.isFinite(v) ? Math.max(-max, Math.min(max, v)) : 0;
    }

    /**
     * Alternate spawn path: called with the tick and the captured origin in place of
     * emitParticles.
     */
    interface NativeEmitter {
        void emit(int tick, double x, double y, double z);
    }

    private static final class PreviewCamera extends Camera {
        void place(
                double x,
                double y,
                double z,
                float yaw,
                float pitch) {
            setPosition(x, y, z);
            // The preview's yaw is turned 180 degrees and its pitch negated before being set on
            // the camera that quad extraction reads.
            setRotation(yaw + 180f, -pitch);
        }
    }

    /**
     * Wraps a vertex buffer: positions are transformed, colour and texture coordinates pass
     * through, and lightmap, overlay, normal and line width data are dropped.
     */
    private static final class ProjectedVertex implements VertexConsumer {
        final VertexConsumer out;
        final Matrix4f matrix;
        final BattleworkEditorLayout.Rect b;
        final double scale;
        final double sin;
        final double cos;
        final double pitchSin;
        final double pitchCos;
        final Matrix4f sceneProjection;
        final boolean preserveDepth;

        ProjectedVertex(
                VertexConsumer out,
                Matrix4f matrix,
                BattleworkEditorLayout.Rect b,
                double scale,
                double yaw,
                double pitch,
                Matrix4f sceneProjection,
                boolean preserveDepth) {
            this.preserveDepth = preserveDepth;
            this.sceneProjection = sceneProjection;
            this.out = out;
            this.matrix = matrix;
            this.b = b;
            this.scale = scale;
            sin = Math.sin(Math.toRadians(yaw));
            cos = Math.cos(Math.toRadians(yaw));
            pitchSin = Math.sin(Math.toRadians(pitch));
            pitchCos = Math.cos(Math.toRadians(pitch));
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // With a scene projection, the rotation below is skipped and depth becomes 0 unless
            // preserveDepth is set.
            if (sceneProjection != null) {
                Vector3f projected = sceneProjection.transformPosition(new Vector3f(x, y, z));
                out.addVertex(matrix, projected.x, projected.y, preserveDepth ? projected.z : 0f);
                return this;
            }
            // Rotate by yaw and pitch, then map onto the preview rectangle.
            double rx = x * cos + z * sin;
            double rz = -x * sin + z * cos;
            double ry = y * pitchCos + rz * pitchSin;
            // X is mirrored and the origin sits 65% down the rectangle. For example, at yaw 0 and
            // pitch 0, point (1, 2, 0) with scale 15 in a 280 by 210 rectangle at (0, 0) lands at
            // (125, 106.5).
            out.addVertex(
                    matrix,
                    (float) (b.x() + b.width() * 0.5 - rx * scale),
                    (float) (b.y() + b.height() * 0.65 - ry * scale),
                    0f);
            return this;
        }

        @Override public VertexConsumer setColor(int color) {
            out.setColor(color);
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override public VertexConsumer setLineWidth(float width) {
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { out.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
        public VertexConsumer setUv3(float u, float v) { return this; }
    }
}
