/*
 * Poses a humanoid model from an actor's animation backend for one render, then undoes it. begin
 * pushes a per-thread context, render applies the backend's bone transforms and then the shared
 * root rotation, offset and scale about a body pivot, and end pops the context and writes every
 * saved pose back. Every begin must be paired with an end on the same thread; parts touched in
 * between are recorded once, so the restore returns their values from before the render. A
 * per-backend frame record stops the same pose from being applied twice at one tick and partial.
 */
package net.lorvifen.cnpcirons.client.animation;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies shared animation body yaw/pitch/roll and displacement to model parts.
 */
public final class HumanoidPoseRenderer {
    /**
     * Per-render scope: the actor and partial tick to animate with, plus the original pose of each
     * part changed under it. Parts are keyed by identity, so distinct parts with equal values are
     * kept apart.
     */
    private static final class Context {
        final LivingEntity actor; final float partial;
        final Map<ModelPart, float[]> restore = new IdentityHashMap<>();
        /** @param value actor @param delta partial tick */
        Context(LivingEntity value, float delta) { actor = value; partial = delta; }
    }
    /**
     * Shared inert context pushed for actors without a backend. Its null actor makes remember and
     * render(Object) do nothing, so its restore map stays empty and end has nothing to undo.
     */
    private static final Context NONE = new Context(null, 0);
    /**
     * A stack per thread lets renders nest; remember and render(Object) always see the innermost
     * begin.
     */
    private static final ThreadLocal<Deque<Context>> CONTEXT =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Weak keys let a backend's frame record be dropped once nothing else holds that backend.
     */
    private static final Map<HumanoidAnimationBackend, Frame> FRAMES = new WeakHashMap<>();
    /** Model poses already animated at one render tick/partial. */
    private static final class Frame {
        /**
         * applied holds fingerprints of poses this backend already produced at tick and partial;
         * partial stores the float's bit pattern, so the comparison is exact.
         */
        long tick; int partial; final Set<Fingerprint> applied = new HashSet<>();
    }
    /** Exact humanoid pose layout, compared by value. */
    private static final class Fingerprint {
        private final float[] values;
        /** @param parts model parts to fingerprint */
        Fingerprint(ModelPart[] parts) {
            // Nine floats per part (position, rotation, scale), so the six humanoid parts give 54
            // values.
            values = new float[parts.length * 9];
            int index = 0;
            for (ModelPart part : parts) {
                values[index++] = part.x; values[index++] = part.y; values[index++] = part.z;
                values[index++] = part.xRot; values[index++] = part.yRot; values[index++] = part.zRot;
                values[index++] = part.xScale; values[index++] = part.yScale; values[index++] = part.zScale;
            }
        }
        /** @return pose hash */
        @Override public int hashCode() { return Arrays.hashCode(values); }
        /** @return equal pose */
        @Override public boolean equals(Object other) {
            return other instanceof Fingerprint value && Arrays.equals(values, value.values);
        }
    }
    /**
     * Bone names in the same order as the parts array built in render; index i of one pairs with
     * index i of the other.
     */
    private static final String[] BONES = {"head", "torso", "rightArm", "leftArm",
            "rightLeg", "leftLeg"};
    /** Utility class. */
    private HumanoidPoseRenderer() {}
    /** Pushes a render context for the actor, or an inert one when it has no backend. */
    public static void begin(LivingEntity actor, float partial) {
        CONTEXT.get().push(StandaloneHumanoidAnimations.backend(actor) == null
                ? NONE : new Context(actor, partial));
    }
    /** Pops the current render context and restores every remembered part pose. */
    public static void end() {
        // An end without a matching begin is ignored.
        if (CONTEXT.get().isEmpty()) return;
        var value = CONTEXT.get().pop();
        for (var entry : value.restore.entrySet()) {
            var part = entry.getKey(); var pose = entry.getValue();
            part.x = pose[0]; part.y = pose[1]; part.z = pose[2];
            part.xRot = pose[3]; part.yRot = pose[4]; part.zRot = pose[5];
            part.xScale = pose[6]; part.yScale = pose[7]; part.zScale = pose[8];
        }
    }
    /** Saves the part's original pose once per render context. */
    private static void remember(ModelPart part) {
        var value = CONTEXT.get().peek();
        if (value == null || value.actor == null) return;
        // computeIfAbsent keeps only the first snapshot, so a part posed twice in one context is
        // still restored to its value from before the render.
        value.restore.computeIfAbsent(part, ignored -> new float[] {
                part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                part.xScale, part.yScale, part.zScale});
    }
    /** Renders the model with the current render context, if any. */
    public static void render(Object model) {
        var value = CONTEXT.get().peek();
        // Without a non-inert context on this thread, nothing is rendered.
        if (value != null && value.actor != null) render(model, value.actor, value.partial);
    }
    /** Applies the actor's active animation to a humanoid model. */
    public static void render(Object raw, LivingEntity actor, float partial) {
        if (!(raw instanceof HumanoidModel<?> model)) return;
        var backend = StandaloneHumanoidAnimations.backend(actor);
        // Actors with no backend, and backends whose stack reports nothing playing, keep the
        // vanilla pose.
        if (backend == null || !backend.active()) return;
        ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg};
        var frame = FRAMES.computeIfAbsent(backend, ignored -> new Frame());
        long tick = StandaloneHumanoidAnimations.renderTick(actor);
        int fraction = Float.floatToIntBits(partial);
        // A new render tick or partial starts a fresh frame. For example, renderTick 5123 at
        // partial 0.5 and then 5123 at 0.75 clears the set, because the partial bits differ.
        if (frame.tick != tick || frame.partial != fraction) {
            frame.applied.clear(); frame.tick = tick; frame.partial = fraction;
        }
        // If the parts already match a pose this backend wrote in the current frame, an earlier
        // call posed them, and applying again would stack the transforms.
        if (frame.applied.contains(new Fingerprint(parts))) return;
        // setup must run before apply so every bone samples the stack at this partial.
        backend.setup(partial);
        for (int index = 0; index < parts.length; index += 1) {
            // Each part's pose is saved before the backend overwrites it.
            var part = parts[index]; remember(part); backend.apply(BONES[index], part);
        }
        var root = backend.root();
        // An identity root would leave positions, rotations and scales unchanged, so the whole
        // loop is skipped.
        if (!root.equals(HumanoidAnimationBackend.Pose.identity())) {
            var body = new Quaternionf().rotationZYX(root.roll(), root.yaw(), root.pitch());
            for (var part : parts) {
                // Positions are rotated about a pivot 11.2 units along y, shifted back, offset by
                // the root and then scaled. For example, with no rotation, root y 2 and scale 1, a
                // part at y 0 moves to (0 - 11.2 + 11.2 + 2) * 1 = 2.
                var local = body.transform(new Vector3f(part.x, part.y - 11.2f, part.z));
                part.x = (local.x + root.x()) * root.scaleX();
                part.y = (local.y + 11.2f + root.y()) * root.scaleY();
                part.z = (local.z + root.z()) * root.scaleZ();
                // The body rotation is composed before the part's own ZYX rotation and read back
                // as ZYX Euler angles. The product goes into a new quaternion, so body stays the
                // same for every part.
                var posed = body.mul(new Quaternionf().rotationZYX(
                        part.zRot, part.yRot, part.xRot), new Quaternionf())
                        .getEulerAnglesZYX(new Vector3f());
                part.xRot = posed.x; part.yRot = posed.y; part.zRot = posed.z;
                // Scale multiplies the part's current scale, while position is replaced outright.
                part.xScale *= root.scaleX();
                part.yScale *= root.scaleY();
                part.zScale *= root.scaleZ();
            }
        }
        copyHat(model);
        // Overlay parts follow their base limbs so worn layers move with them; models without a
        // public field of that name are skipped silently.
        copyPublicPart(model, "jacket", model.body);
        copyPublicPart(model, "rightSleeve", model.rightArm);
        copyPublicPart(model, "leftSleeve", model.leftArm);
        copyPublicPart(model, "rightPants", model.rightLeg);
        copyPublicPart(model, "leftPants", model.leftLeg);
        frame.applied.add(new Fingerprint(parts));
    }
    private static void copyHat(HumanoidModel<?> model) {
    }
    /** Copies the source pose onto an optional public overlay part of the model. */
    private static void copyPublicPart(Object model, String name, ModelPart source) {
        try {
            var value = model.getClass().getField(name).get(model);
            if (value instanceof ModelPart part) {
                remember(part);
                // The overlay is remembered before it is overwritten, so end restores it too.
                part.loadPose(source.storePose());
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) { }
    }
}
