/*
 * Implements a client-side target lock. A key press picks the living entity closest to the centre
 * of the player's view, within a configured range and cone. While the lock holds, a HUD marker is
 * drawn at screen centre and the camera yaw and pitch are eased toward the target each frame. The
 * tick handler owns the lock state and clears it whenever there is no world, a screen is open, the
 * global rule is off or the target stops qualifying. The camera handler reads that state and owns
 * the smoothing fields. All Vec3 and AABB coordinate reads go through reflective accessors with
 * cached Field handles that return 0 on failure.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.List;

import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.battleworks.client.BattleworksClientConfig;
import net.lorvifen.cnpcirons.battleworks.client.LockMarkerRenderer;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ClientLockOn {

    /**
     * Exponential approach rate per second: at a 16 ms frame the blend factor is 1 - e^(-14*0.016)
     * ≈ 0.20, so about a fifth of the remaining error is closed each frame.
     */
    private static final float CAMERA_SMOOTH_SPEED = 14.0f;
    /**
     * Per-second turn caps scaled by frame time: at dt 0.016 a frame may turn at most 6.72 degrees
     * of yaw and 5.12 degrees of pitch.
     */
    private static final float CAMERA_MAX_YAW_PER_SECOND = 420.0f;
    private static final float CAMERA_MAX_PITCH_PER_SECOND = 320.0f;
    /**
     * An error of this many degrees or less produces no step, so the camera settles instead of
     * creeping toward the target forever.
     */
    private static final float CAMERA_DEADBAND = 0.025f;
    private static final int GLFW_KEY_R = 82;

    /**
     * Reflective handles for Vec3 and AABB coordinate fields, filled lazily by cacheField after
     * the first successful read and then reused by every later read.
     */
    private static volatile Field vecXField;
    private static volatile Field vecYField;
    private static volatile Field vecZField;
    private static volatile Field boxMinXField;
    private static volatile Field boxMinYField;
    private static volatile Field boxMinZField;
    private static volatile Field boxMaxXField;
    private static volatile Field boxMaxYField;
    private static volatile Field boxMaxZField;

    /**
     * Registered by bootstrap; queued presses are drained with consumeClick in the tick handler,
     * and each press toggles the lock.
     */
    private static final KeyMapping LOCK_ON_KEY =
            new KeyMapping(
                    "key.lorvifen_battleworks.lock_on",
                    InputConstants.Type.KEYBOARD,
                    21,
                    KeyMapping.Category.register(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "controls")));

    /**
     * Set only in onClientTick and nulled by clearLock. The smoothing fields below hold the eased
     * camera angles and the time of the last camera frame, and resetCameraSmoothing zeroes them.
     */
    private static LivingEntity lockedTarget;
    private static boolean cameraSmoothInitialized;
    private static float cameraSmoothYaw;
    private static float cameraSmoothPitch;
    private static long lastCameraNanos;

    private ClientLockOn() {}

    /**
     * Called once, behind the lockOnRegistered flag in CnpcIronsClient.
     */
    static void bootstrap() {
        KeyMappingHelper.registerKeyMapping(LOCK_ON_KEY);
        FabricCallbacks.CLIENT_TICK.register(ClientLockOn::onClientTick);
        FabricCallbacks.HUD.register(ClientLockOn::onRenderGui);
        FabricCallbacks.CAMERA.register(ClientLockOn::onComputeCameraAngles);
    }

    private static void onClientTick(FabricEvents.ClientTickEvent.Post event) {
        if (event == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // With no client, player or level there is nothing to lock onto, so any stale target is
        // dropped.
        if (minecraft == null || player == null || level == null) {
            clearLock();
            return;
        }

        // An open screen drops the lock, so the camera is not steered while a menu is up.
        if (minecraft.gui.screen() != null) {
            clearLock();
            return;
        }

        if (!MobEditorGlobalRules.isLockOnEnabled()) {
            // Presses are drained even while the rule is off, so they do not all fire at once when
            // it turns back on.
            while (LOCK_ON_KEY.consumeClick()) {
                // Drain pending presses while locking is disabled.
            }
            clearLock();
            return;
        }

        // Each queued press toggles the lock: with a valid target it releases, otherwise it
        // searches. acquireTarget may return null, which the check below then clears. Two presses
        // in one tick lock and then release.
        while (LOCK_ON_KEY.consumeClick()) {
            if (hasLockTarget(player)) {
                clearLock();
            } else {
                lockedTarget = acquireTarget(player, level);
                // Resetting smoothing makes the camera handler re-seed from the live camera angles
                // on its next frame.
                resetCameraSmoothing();
            }
        }

        // Drops the lock once the target dies, leaves the level, becomes unlockable or moves
        // beyond the leeway distance in hasLockTarget.
        if (!hasLockTarget(player)) {
            clearLock();
        }
    }

    private static void onRenderGui(FabricEvents.RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event == null || minecraft == null || minecraft.gui.screen() != null || minecraft.player == null) {
            return;
        }
        LocalPlayer player = minecraft.player;
        if (!MobEditorGlobalRules.isLockOnEnabled() || !hasLockTarget(player)) {
            return;
        }

        // The marker sits at the centre of the GUI-scaled window rather than over the target. The
        // last argument is the current time in seconds, used for animation.
        int cx = Minecraft.getInstance().getWindow().getGuiScaledWidth() / 2;
        int cy = Minecraft.getInstance().getWindow().getGuiScaledHeight() / 2;
        LockMarkerRenderer.draw(event.getGuiGraphics(), cx, cy,
                BattleworksClientConfig.lockMarkerStyle(),
                BattleworksClientConfig.lockMarkerColor(),
                BattleworksClientConfig.lockMarkerScale(),
                BattleworksClientConfig.lockMarkerAnimated(),
                System.nanoTime() / 1_000_000_000.0);
    }

    private static void onComputeCameraAngles(FabricEvents.ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (event == null || minecraft == null || minecraft.gui.screen() != null || player == null) {
            resetCameraSmoothing();
            return;
        }
        if (!MobEditorGlobalRules.isLockOnEnabled() || !hasLockTarget(player)) {
            resetCameraSmoothing();
            return;
        }

        float partialTick = (float) event.getPartialTick();
        float[] desired = desiredCameraAngles(player, lockedTarget, partialTick);
        // Null means the target is almost directly above or below the eye. The camera keeps its
        // own angles this frame and the smoothing state is left as it is.
        if (desired == null) {
            return;
        }

        // The first frame of a lock seeds the smoothed angles from the camera's current angles, so
        // the view eases from where it was instead of snapping.
        if (!cameraSmoothInitialized) {
            cameraSmoothYaw = event.getYaw();
            cameraSmoothPitch = event.getPitch();
            cameraSmoothInitialized = true;
            lastCameraNanos = System.nanoTime();
        }

        long now = System.nanoTime();
        // Frame time in seconds, clamped to 1–50 ms so a stall cannot make the camera jump; a 200
        // ms hitch counts as 0.05 s. Right after seeding, now minus lastCameraNanos is near zero
        // and clamps to 0.001.
        float dt = lastCameraNanos <= 0L
                ? 0.016f
                : clamp((float) (now - lastCameraNanos) / 1_000_000_000.0f, 0.001f, 0.050f);
        lastCameraNanos = now;

        float alpha = (float) (1.0 - Math.exp(-CAMERA_SMOOTH_SPEED * dt));
        // Yaw error is wrapped into [-180, 180) so the camera turns the short way: desired 170
        // with current -170 gives 340, which wraps to -20.
        float yawError = wrapDegrees(desired[0] - cameraSmoothYaw);
        float pitchError = clamp(desired[1] - cameraSmoothPitch, -85.0f, 85.0f);
        // Each step is the blended fraction of the error, capped by rate times dt. A 90-degree yaw
        // error at dt 0.016 gives 90*0.20 ≈ 18 degrees, capped to 6.72.
        float yawStep = Math.abs(yawError) <= CAMERA_DEADBAND
                ? 0.0f
                : clamp(yawError * alpha, -CAMERA_MAX_YAW_PER_SECOND * dt, CAMERA_MAX_YAW_PER_SECOND * dt);
        float pitchStep = Math.abs(pitchError) <= CAMERA_DEADBAND
                ? 0.0f
                : clamp(pitchError * alpha, -CAMERA_MAX_PITCH_PER_SECOND * dt, CAMERA_MAX_PITCH_PER_SECOND * dt);

        // Yaw accumulates without wrapping, while pitch is kept within ±85 degrees.
        cameraSmoothYaw += yawStep;
        cameraSmoothPitch = clamp(cameraSmoothPitch + pitchStep, -85.0f, 85.0f);
        event.setYaw(cameraSmoothYaw);
        event.setPitch(cameraSmoothPitch);
        // Writing the smoothed angles back to the player makes the player's own facing follow the
        // camera, not just the rendered view.
        syncPlayerRotation(player);
    }

    private static void syncPlayerRotation(LocalPlayer player) {
        if (player == null) {
            return;
        }
        player.setYRot(cameraSmoothYaw);
        player.setXRot(cameraSmoothPitch);
    }

    /**
     * Searches a cube of half-width lockRange around the player's feet. A candidate is kept only
     * if its lock point lies within lockRange of the eye, falls inside the configured cone around
     * the look direction, and is in line of sight. Returns null when nothing qualifies.
     */
    private static LivingEntity acquireTarget(LocalPlayer player, ClientLevel level) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 look = normalize(player.getLookAngle());
        AABB searchBox = new AABB(
                player.getX() - lockRange(), player.getY() - lockRange(), player.getZ() - lockRange(),
                player.getX() + lockRange(), player.getY() + lockRange(), player.getZ() + lockRange());

        List<Entity> entities = level.getEntities(player, searchBox, entity -> entity instanceof LivingEntity);
        LivingEntity selected = null;
        double selectedScore = Double.MAX_VALUE;
        for (Entity entity : entities) {
            if (!(entity instanceof LivingEntity candidate) || !canLock(player, candidate)) {
                continue;
            }

            // Measure against the same lock point the camera aims at.
            Vec3 target = lockPoint(candidate);
            Vec3 toTarget = subtract(target, eye);
            double distanceSqr = lengthSqr(toTarget);
            // Points almost on the eye are skipped because their direction is undefined; the
            // sphere test also trims the cube's corners.
            if (distanceSqr <= 0.0001 || distanceSqr > lockRangeSqr()) {
                continue;
            }

            Vec3 direction = normalize(toTarget);
            double dot = dot(look, direction);
            if (dot < lockConeDot() || !player.hasLineOfSight(candidate)) {
                continue;
            }

            // Prefer the entity most directly in front of the camera; distance
            // adds a small penalty.
            double distance = Math.sqrt(distanceSqr);
            // Angle dominates the score. A target 10 blocks dead ahead scores 0.35, while one 10
            // degrees off-axis at 2 blocks scores (1 - 0.985)*160 + 0.07 ≈ 2.5, so the centred one
            // wins.
            double score = (1.0 - dot) * 160.0 + distance * 0.035;
            if (score < selectedScore) {
                selected = candidate;
                selectedScore = score;
            }
        }
        return selected;
    }

    /**
     * Keeping a lock allows 1.18 times the squared range, about 8.6% more distance than acquiring,
     * so a target at the edge does not flicker in and out; range 20 keeps targets to about 21.7
     * blocks. This measures position to position, and cone and line of sight are not rechecked.
     */
    private static boolean hasLockTarget(LocalPlayer player) {
        return MobEditorGlobalRules.isLockOnEnabled()
                && lockedTarget != null
                && player != null
                && canLock(player, lockedTarget)
                && player.distanceToSqr(lockedTarget) <= lockRangeSqr() * 1.18;
    }

    /**
     * Rejects the player itself, entities in another level, dead or removed entities, and players
     * in creative or spectator mode; any other living entity qualifies.
     */
    private static boolean canLock(LocalPlayer player, LivingEntity target) {
        if (player == null || target == null || target == player) return false;
        if (player.level() != target.level()) return false;
        if (!target.isAlive() || target.isRemoved()) return false;
        if (target instanceof Player targetPlayer) {
            return !targetPlayer.isCreative() && !targetPlayer.isSpectator();
        }
        return true;
    }

    // The lock point is the horizontal hitbox center, used for both target
    // selection and camera aim.
    private static Vec3 lockPoint(LivingEntity target) {
        AABB box = target.getBoundingBox();
        double x = (boxMinX(box) + boxMaxX(box)) * 0.5;
        double centerY = (boxMinY(box) + boxMaxY(box)) * 0.5;
        double z = (boxMinZ(box) + boxMaxZ(box)) * 0.5;

        // Blend a point near the upper body with the hitbox center height.
        double eyeY = target.getY() + target.getBbHeight() * 0.82;
        // For an entity at y 64 with a 2-high box: eyeY is 65.64 and the centre is 65, giving y ≈
        // 65.35.
        double y = eyeY * 0.55 + centerY * 0.45;
        return new Vec3(x, y, z);
    }


    /**
     * Uses the eye at the partial tick so the aim follows the interpolated view; the lock point
     * itself is not interpolated.
     */
    private static float[] desiredCameraAngles(LocalPlayer player, LivingEntity target, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 point = lockPoint(target);
        double dx = x(point) - x(eye);
        double dy = y(point) - y(eye);
        double dz = z(point) - z(eye);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-4) {
            return null;
        }

        // Converts the offset to the game's yaw convention, where 0 faces +Z. A target along +Z
        // gives atan2 90, minus 90, which is 0; a target along -X gives 180 - 90 = 90. Pitch is
        // negated so that looking up is negative.
        float desiredYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float desiredPitch = (float) -(Math.atan2(dy, horizontal) * (180.0 / Math.PI));
        return new float[] { desiredYaw, clamp(desiredPitch, -85.0f, 85.0f) };
    }

    private static void clearLock() {
        lockedTarget = null;
        resetCameraSmoothing();
    }

    /**
     * Marks smoothing as uninitialised so the next camera frame re-seeds from the live camera
     * angles.
     */
    private static void resetCameraSmoothing() {
        cameraSmoothInitialized = false;
        cameraSmoothYaw = 0.0f;
        cameraSmoothPitch = 0.0f;
        lastCameraNanos = 0L;
    }

    private static double lockRange() {
        return BattleworksClientConfig.lockRange();
    }

    private static double lockRangeSqr() {
        double value = lockRange();
        return value * value;
    }

    /**
     * The config value is the cone's half-angle in degrees. Comparing the dot product against its
     * cosine avoids an acos per candidate; 30 degrees becomes about 0.866.
     */
    private static double lockConeDot() {
        return Math.cos(Math.toRadians(BattleworksClientConfig.lockConeDegrees()));
    }

    private static Vec3 subtract(Vec3 a, Vec3 b) {
        return new Vec3(x(a) - x(b), y(a) - y(b), z(a) - z(b));
    }

    /**
     * A near-zero vector maps to unit +Z instead of dividing by zero.
     */
    private static Vec3 normalize(Vec3 value) {
        double length = Math.sqrt(lengthSqr(value));
        return length <= 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(x(value) / length, y(value) / length, z(value) / length);
    }

    private static double dot(Vec3 a, Vec3 b) {
        return x(a) * x(b) + y(a) * y(b) + z(a) * z(b);
    }

    private static double lengthSqr(Vec3 value) {
        return x(value) * x(value) + y(value) * y(value) + z(value) * z(value);
    }

    /**
     * Every coordinate used in this class's math passes through these readers, so a failed read
     * quietly becomes 0 in the results above.
     */
    private static double x(Vec3 value) { return readDoubleField(value, vecXField, "x", "x"); }
    private static double y(Vec3 value) { return readDoubleField(value, vecYField, "y", "y"); }
    private static double z(Vec3 value) { return readDoubleField(value, vecZField, "z", "z"); }

    private static double boxMinX(AABB value) { return readDoubleField(value, boxMinXField, "minX", "minX"); }
    private static double boxMinY(AABB value) { return readDoubleField(value, boxMinYField, "minY", "minY"); }
    private static double boxMinZ(AABB value) { return readDoubleField(value, boxMinZField, "minZ", "minZ"); }
    private static double boxMaxX(AABB value) { return readDoubleField(value, boxMaxXField, "maxX", "maxX"); }
    private static double boxMaxY(AABB value) { return readDoubleField(value, boxMaxYField, "maxY", "maxY"); }
    private static double boxMaxZ(AABB value) { return readDoubleField(value, boxMaxZField, "maxZ", "maxZ"); }

    // Reads a coordinate field reflectively, caching the resolved Field; returns 0
    // when the field cannot be read.
    private static double readDoubleField(Object owner, Field cached, String mappedName, String runtimeName) {
        if (owner == null) return 0.0;
        try {
            Field field = cached;
            // The cached handle is re-resolved when it is missing or declared on a class the owner
            // does not extend, by searching the owner's class chain.
            if (field == null || fieldOwnerMismatch(field, owner)) {
                field = findDoubleField(owner.getClass(), mappedName, runtimeName);
            }
            double value = field.getDouble(owner);
            // The cached parameter is only a copy of the static field, so cacheField writes the
            // handle back to the static that matches the owner type and name.
            cacheField(owner, field, mappedName);
            return value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0;
        }
    }

    private static void cacheField(Object owner, Field field, String mappedName) {
        if (owner instanceof Vec3) {
            if ("x".equals(mappedName)) vecXField = field;
            else if ("y".equals(mappedName)) vecYField = field;
            else if ("z".equals(mappedName)) vecZField = field;
        } else if (owner instanceof AABB) {
            if ("minX".equals(mappedName)) boxMinXField = field;
            else if ("minY".equals(mappedName)) boxMinYField = field;
            else if ("minZ".equals(mappedName)) boxMinZField = field;
            else if ("maxX".equals(mappedName)) boxMaxXField = field;
            else if ("maxY".equals(mappedName)) boxMaxYField = field;
            else if ("maxZ".equals(mappedName)) boxMaxZField = field;
        }
    }

    private static boolean fieldOwnerMismatch(Field field, Object owner) {
        return field == null || owner == null || !field.getDeclaringClass().isAssignableFrom(owner.getClass());
    }

    /**
     * Walks from the given class up through its superclasses, trying both names at each level. The
     * first match is made accessible and returned; if none exists, it throws with both names in
     * the message.
     */
    private static Field findDoubleField(Class<?> type, String mappedName, String runtimeName) throws NoSuchFieldException {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (String name : new String[] { mappedName, runtimeName }) {
                try {
                    Field field = ReflectionAccess.getDeclaredField(cursor, name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    // Try the next mapping/runtime field name.
                }
            }
        }
        throw new NoSuchFieldException(mappedName + "/" + runtimeName);
    }

    /**
     * Java's % keeps the dividend's sign, so both ends need adjusting to reach [-180, 180): -200
     * becomes 160, and 540 becomes -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    /**
     * Expects min <= max. NaN passes through unchanged because both comparisons are false.
     */
    private static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }
}
