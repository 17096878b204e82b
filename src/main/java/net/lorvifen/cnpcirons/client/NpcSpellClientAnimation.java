/*
 * Keeps per-entity spell cast state for CustomNPCs entities on the client and turns it into a
 * model pose. signal either records a cast start (any phase other than 1 or 2) with an expiry time
 * or marks a running cast as finishing, and forwards the event to NpcIronsPlayerAnimatorBridge.
 * applySpellPose first tries the player-animator pose and falls back to a procedural casting pose
 * when that is not applied. It then layers a head and arm aim overlay built from the stored yaw
 * and pitch. Expired casts are dropped lazily on lookup, and model rotations are written through
 * reflective fields.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public final class NpcSpellClientAnimation {
    /**
     * Weak keys let the garbage collector drop an unreferenced entity's state without an explicit
     * removal.
     */
    private static final WeakHashMap<LivingEntity, CastState> CAST_STATES = new WeakHashMap<>();
    private static final WeakHashMap<LivingEntity, Long> POSE_LOG_MS = new WeakHashMap<>();
    /**
     * Resolves the ModelPart rotation fields once, when this class initializes.
     */
    private static final ModelPartRotationAccess ROTATION_ACCESS = new ModelPartRotationAccess();

    private NpcSpellClientAnimation() {
    }

    public static void signal(LivingEntity entity, String spellId, int phase, float yaw, float pitch, int durationTicks) {
        if (!isCustomNpc(entity)) {
            return;
        }

        // Phases 1 and 2 end a cast. A still-running cast keeps its start and expiry times, so its
        // progress runs on unchanged; an already expired one is removed.
        if (phase == 2 || phase == 1) {
            CastState current = CAST_STATES.get(entity);
            long now = System.currentTimeMillis();
            if (current != null && now < current.untilMs) {
                current.phase = phase;
                current.finishing = true;
            } else {
                CAST_STATES.remove(entity);
            }

            NpcIronsPlayerAnimatorBridge.finishAfterCurrent(entity, spellId, phase, durationTicks);
            return;
        }

        long now = System.currentTimeMillis();
        // An existing state is reused and overwritten, so a repeated start restarts the timing
        // from now.
        CastState state = CAST_STATES.computeIfAbsent(entity, key -> new CastState());
        // A null spell id is stored as an empty string, so the state never holds null.
        state.spellId = spellId == null ? "" : spellId;
        state.phase = phase;
        state.yaw = yaw;
        state.pitch = pitch;
        state.startedMs = now;
        // One tick counts as 50 ms, with at least one tick and at least 250 ms overall. For
        // example, durationTicks 0 gives max(250, 50) = 250 ms, and durationTicks 40 gives 2000
        // ms.
        state.untilMs = now + Math.max(250L, Math.max(1, durationTicks) * 50L);
        state.finishing = false;

        NpcIronsPlayerAnimatorBridge.signal(entity, state.spellId, phase, durationTicks);
    }

    public static boolean hasActiveCast(LivingEntity entity) {
        return active(entity) != null;
    }

    public static boolean hasAnyActiveCast() {
        if (CAST_STATES.isEmpty()) {
            return false;
        }

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<LivingEntity, CastState>> it = CAST_STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, CastState> entry = it.next();
            LivingEntity entity = entry.getKey();
            CastState state = entry.getValue();
            // Stale entries met before the first live cast are removed during the scan. The method
            // returns at the first live cast, so later entries are left for later lookups.
            if (!isCustomNpc(entity) || entity == null || !entity.isAlive() || state == null || now > state.untilMs) {
                it.remove();
                continue;
            }
            return true;
        }

        return false;
    }

    public static void debugPoseApplied(LivingEntity entity, String source) {
    }

    public static boolean applySpellPose(LivingEntity entity,
                                          ModelPart head,
                                          ModelPart body,
                                          ModelPart rightArm,
                                          ModelPart leftArm,
                                          ModelPart rightLeg,
                                          ModelPart leftLeg,
                                          float partialTick) {
        CastState state = active(entity);
        if (state == null) {
            NpcSpellRenderGuard.logRenderStage(entity, "pose-result", "active=false");
            return false;
        }

        // A failure inside the player-animator bridge is only logged and treated as not applied,
        // so the fallback pose still runs. Failures in the fallback or the overlay abort with
        // false.
        boolean playerAnimationApplied = false;
        try {
            playerAnimationApplied = NpcIronsPlayerAnimatorBridge.apply(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, partialTick);
        } catch (Throwable t) {
            NpcSpellRenderGuard.logRenderStage(entity, "pose-result", "playerAnimatorException=" + t.getClass().getName() + ":" + t.getMessage());
        }

        if (!playerAnimationApplied) {
            try {
                applyFallbackSpellPose(state, entity, head, body, rightArm, leftArm, rightLeg, leftLeg);
            } catch (Throwable t) {
                NpcSpellRenderGuard.logRenderStage(entity, "pose-result", "fallbackException=" + t.getClass().getName() + ":" + t.getMessage());
                return false;
            }
        }
        // The aim overlay runs on top of whichever pose was applied, so the head and arms follow
        // the stored aim either way.
        try {
            applyAimOverlay(state, entity, head, body, rightArm, leftArm);
        } catch (Throwable t) {
            NpcSpellRenderGuard.logRenderStage(entity, "pose-result", "aimOverlayException=" + t.getClass().getName() + ":" + t.getMessage());
            return false;
        }

        NpcSpellRenderGuard.logRenderStage(
                entity,
                "pose-result",
                "active=true playerAnimationApplied=" + playerAnimationApplied + " phase=" + state.phase + " spell=" + state.spellId);
        return true;
    }

    private static void applyFallbackSpellPose(CastState state,
                                      LivingEntity entity,
                                      ModelPart head,
                                      ModelPart body,
                                      ModelPart rightArm,
                                      ModelPart leftArm,
                                      ModelPart rightLeg,
                                      ModelPart leftLeg) {
        // wave follows sin(progress * pi): it is 0 at cast start and end and 1 at the midpoint, so
        // the body lean and arm roll rise and return within one cast.
        float progress = state.progress();
        float wave = (float) Math.sin(progress * Math.PI);
        // Gives the aim yaw relative to the body, wrapped to [-180, 180) and limited to ±80
        // degrees. For example, state.yaw 350 and body yaw 10 give 340, which wraps to -20.
        float yawDelta = clamp(wrapDegrees(state.yaw - bodyYaw(entity)), -80F, 80F);

        float pitch = clamp(state.pitch, -65F, 65F);
        float yaw = (float) Math.toRadians(yawDelta);
        float pitchRad = (float) Math.toRadians(pitch);

        if (body != null) {
            ROTATION_ACCESS.addX(body, -0.04F * wave);
        }

        if (rightArm != null) {
            // Arm rotations are set outright, replacing the incoming rotation, with small pitch
            // and yaw contributions. At progress 0.5 the right arm's z becomes 0.10 - 0.10 = 0.
            ROTATION_ACCESS.set(rightArm,
                    -1.36F + pitchRad * 0.35F,
                    -0.30F + yaw * 0.30F,
                    0.10F - 0.10F * wave);
        }
        if (leftArm != null) {
            ROTATION_ACCESS.set(leftArm,
                    -1.22F + pitchRad * 0.25F,
                    0.36F + yaw * 0.24F,
                    -0.18F + 0.08F * wave);
        }

        // Each leg keeps a quarter of the x rotation it arrived with.
        if (rightLeg != null) {
            ROTATION_ACCESS.setX(rightLeg, ROTATION_ACCESS.getX(rightLeg) * 0.25F);
        }
        if (leftLeg != null) {
            ROTATION_ACCESS.setX(leftLeg, ROTATION_ACCESS.getX(leftLeg) * 0.25F);
        }
    }

    private static void applyAimOverlay(CastState state,
                                        LivingEntity entity,
                                        ModelPart head,
                                        ModelPart body,
                                        ModelPart rightArm,
                                        ModelPart leftArm) {
        float yawDelta = clamp(wrapDegrees(state.yaw - bodyYaw(entity)), -80F, 80F);
        float pitch = clamp(state.pitch, -65F, 65F);

        float yawRad = (float) Math.toRadians(yawDelta);
        float pitchRad = (float) Math.toRadians(pitch);

        // The head is set outright to the clamped aim, while the body and arms only gain small
        // fractions on top of their current rotation. For example, pitch 90 clamps to 65 degrees
        // and adds about 0.17 rad to the right arm's x.
        if (head != null) {
            ROTATION_ACCESS.setX(head, pitchRad);
            ROTATION_ACCESS.setY(head, yawRad);
        }

        if (body != null) {
            ROTATION_ACCESS.addY(body, yawRad * 0.12F);
        }

        if (rightArm != null) {
            ROTATION_ACCESS.addX(rightArm, pitchRad * 0.15F);
            ROTATION_ACCESS.addY(rightArm, yawRad * 0.12F);
        }

        if (leftArm != null) {
            ROTATION_ACCESS.addX(leftArm, pitchRad * 0.12F);
            ROTATION_ACCESS.addY(leftArm, yawRad * 0.10F);
        }
    }

    private static CastState active(LivingEntity entity) {
        // The isCustomNpc check already covers null. A dead entity reports no cast, but its state
        // is not removed.
        if (!isCustomNpc(entity) || entity == null || !entity.isAlive()) {
            return null;
        }

        CastState state = CAST_STATES.get(entity);
        if (state == null) {
            return null;
        }

        // Expiry is enforced lazily on read. An expired state is removed here, so a cast ends at
        // untilMs even without a finish signal.
        if (System.currentTimeMillis() > state.untilMs) {
            CAST_STATES.remove(entity);
            return null;
        }

        return state;
    }

    private static boolean isCustomNpc(LivingEntity entity) {
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    private static String entityDebug(LivingEntity entity) {
        return entity == null ? "null" : entity.getClass().getSimpleName() + "#" + entity.getId();
    }

    private static float bodyYaw(LivingEntity entity) {
        return entity == null ? 0F : entity.getYRot();
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360), and one
     * correction in each direction brings it into [-180, 180). For example, -190 becomes 170, and
     * 540 becomes 180 and then -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360F;
        if (wrapped >= 180F) {
            wrapped -= 360F;
        }
        if (wrapped < -180F) {
            wrapped += 360F;
        }
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Reads and writes ModelPart rotation fields reflectively. A field found under neither name
     * stays null; reads of it then return 0 and writes are ignored.
     */
    private static final class ModelPartRotationAccess {
        private final Field xRot;
        private final Field yRot;
        private final Field zRot;
        private boolean loggedMissing;

        private ModelPartRotationAccess() {
            // Each field is looked up by its readable name first and by the second name only when
            // that fails.
            this.xRot = resolve("xRot", "f_104203_");
            this.yRot = resolve("yRot", "f_104204_");
            this.zRot = resolve("zRot", "f_104205_");
        }

        void set(ModelPart part, float x, float y, float z) {
            setX(part, x);
            setY(part, y);
            setZ(part, z);
        }

        float getX(ModelPart part) {
            return get(part, xRot);
        }

        void setX(ModelPart part, float value) {
            set(part, xRot, value);
        }

        void setY(ModelPart part, float value) {
            set(part, yRot, value);
        }

        void setZ(ModelPart part, float value) {
            set(part, zRot, value);
        }

        void addX(ModelPart part, float value) {
            setX(part, get(part, xRot) + value);
        }

        void addY(ModelPart part, float value) {
            setY(part, get(part, yRot) + value);
        }

        private float get(ModelPart part, Field field) {
            if (part == null || field == null) {
                logMissing();
                return 0F;
            }
            try {
                return field.getFloat(part);
            } catch (Throwable ignored) {
                logMissing();
                return 0F;
            }
        }

        private void set(ModelPart part, Field field, float value) {
            if (part == null || field == null) {
                logMissing();
                return;
            }
            try {
                field.setFloat(part, value);
            } catch (Throwable ignored) {
                logMissing();
            }
        }

        private Field resolve(String name, String srgName) {
            Field field = find(name);
            if (field != null) {
                return field;
            }
            return find(srgName);
        }

        private Field find(String name) {
            try {
                Field field = ModelPart.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Only flips a flag the first time; nothing is written out.
         */
        private void logMissing() {
            if (!loggedMissing) {
                loggedMissing = true;
            }
        }
    }

    private static final class CastState {
        String spellId = "";
        int phase;
        float yaw;
        float pitch;
        long startedMs;
        /**
         * Expiry time in epoch milliseconds; set on start and left unchanged by a finish signal.
         */
        long untilMs;
        boolean finishing;

        /**
         * Returns the elapsed fraction of the cast, clamped to [0, 1]. For example, start 1000,
         * until 3000 and now 2000 give 1000 / 2000 = 0.5. The 1 ms floor on the duration avoids
         * dividing by zero.
         */
        float progress() {
            long now = System.currentTimeMillis();
            long duration = Math.max(1L, untilMs - startedMs);
            return clamp((float) (now - startedMs) / (float) duration, 0F, 1F);
        }
    }

}
