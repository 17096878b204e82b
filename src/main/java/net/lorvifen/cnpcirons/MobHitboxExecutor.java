/*
 * Applies a configurable melee-style hitbox on the server. Each call gathers living entities in a
 * world-aligned broad-phase box around the hitbox center, keeps those that pass an exact shape
 * test, then applies damage, knockback and an optional mob effect, and counts the targets that
 * received something. Shapes are box, capsule, sphere, cylinder, sweep (a tube along a chain of
 * sample points) and polygon (a horizontal outline extruded vertically). Geometry is tested in a
 * local frame from MobHitboxTransform, rotated by the NPC yaw plus the spec yaw and pitch. The
 * Vec3 and AABB coordinate fields, the level's entity query and a living-entity type test are
 * found by reflection and cached in static volatile fields shared by all calls.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MobHitboxExecutor {
    /**
     * Accepted shape names. cleanShape compares trimmed, lower-cased input against these, and any
     * other value becomes SHAPE_BOX.
     */
    public static final String SHAPE_BOX = "box";
    public static final String SHAPE_CAPSULE = "capsule";
    public static final String SHAPE_SPHERE = "sphere";
    public static final String SHAPE_CYLINDER = "cylinder";
    public static final String SHAPE_SWEEP = "sweep";
    public static final String SHAPE_POLYGON = "polygon";
    /**
     * Caps how many non-null spec points limitedHitPoints keeps, in list order, and how many arc
     * samples a sweep generates.
     */
    public static final int MAX_HITBOX_POINTS = 12;

    /**
     * Reflection caches read by readDoubleField and written by cacheField. They are volatile so a
     * lookup done on one thread is visible to others. An entry is replaced when its declaring
     * class does not fit the object being read.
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
     * Level entity query, EntityTypeTest factory and the resulting living-entity test, each
     * resolved lazily on first use.
     */
    private static volatile Method levelEntitiesMethod;
    private static volatile Method entityTypeTestFactoryMethod;
    private static volatile Object livingEntityTypeTest;

    private MobHitboxExecutor() {
    }

    /**
     * Convenience form that accepts every candidate and discards the per-target callback.
     */
    public static int executeHitbox(LivingEntity npc, LivingEntity lockedTarget, HitboxSpec spec) {
        return executeHitbox(npc, lockedTarget, spec, target -> true, target -> {
        });
    }

    /**
     * Returns how many targets took damage or received the effect. It returns 0 when radius is not
     * positive, or when there is neither positive damage nor an effect with an id and a positive
     * duration. Because && binds tighter than ||, the damage check and hasEffect form one clause.
     * Client-side levels also return 0, so hits land only on the server.
     */
    public static int executeHitbox(LivingEntity npc, LivingEntity lockedTarget, HitboxSpec spec, Predicate<LivingEntity> targetFilter, Consumer<LivingEntity> appliedTarget) {
        if (npc == null || spec == null || spec.radius <= 0.0D || spec.damage <= 0.0D && !hasEffect(spec)) {
            return 0;
        }
        Level level = npc.level();
        if (level == null || level.isClientSide()) {
            return 0;
        }

        // The NPC's current yaw orients both the broad-phase box and the exact test, so the hitbox
        // turns with the NPC.
        double npcYaw = npc.getYRot();
        Vec3 center = hitboxCenter(npc, spec);
        AABB box = broadPhaseBox(center, npcYaw, spec);
        // A source is built only for positive damage. If damageSource finds none, the damage step
        // is skipped, and because damage is positive the effect step is skipped too.
        DamageSource source = spec.damage > 0.0D ? damageSource(npc) : null;
        Holder<MobEffect> effect = resolveEffect(spec.effectId);
        int hits = 0;
        // The predicate removes the NPC itself and dead entities. The broad box can include
        // entities outside the real shape, and intersectsTarget rejects those.
        for (LivingEntity target : livingEntitiesIn(level, box, candidate -> candidate != null && candidate != npc && candidate.isAlive())) {
            // Targets that fail the caller's filter are skipped. With lockedOnly set and a locked
            // target given, every other entity is ignored; a null lockedTarget disables the lock
            // even when lockedOnly is true.
            if (targetFilter != null && !targetFilter.test(target) || lockedTarget != null && spec.lockedOnly && target != lockedTarget) {
                continue;
            }
            if (!intersectsTarget(target, center, npcYaw, spec)) {
                continue;
            }
            boolean applied = false;
            // A false return from hurt means the hit was refused, which leaves applied false.
            // Damage is passed as a float.
            if (spec.damage > 0.0D && source != null && target.hurt(source, (float) Math.max(0.0D, spec.damage))) {
                applied = true;
            }
            // Strength comes from MobHitboxKnockback, given whether damage landed. The direction
            // argument points from the target to the NPC, which knockback turns into a push away
            // from the NPC.
            double knockback = MobHitboxKnockback.strength(applied, spec.knockback);
            if (knockback > 0.0D) {
                target.knockback(knockback, npc.getX() - target.getX(), npc.getZ() - target.getZ());
                // Flags the changed velocity for syncing.
                target.syncVelocity = true;
            }
            // The effect follows a successful damage hit, or applies on its own when the spec
            // deals no damage. Duration is clamped to 1..72000 ticks and amplifier to 0..255, so
            // 100000 ticks becomes 72000 and amplifier -3 becomes 0. Calling addEffect marks the
            // target as applied whatever addEffect returns.
            if (effect != null && spec.effectDurationTicks > 0 && (applied || spec.damage <= 0.0D)) {
                target.addEffect(new MobEffectInstance(effect, Math.max(1, Math.min(72000, spec.effectDurationTicks)), Math.max(0, Math.min(255, spec.effectAmplifier)), spec.effectAmbient, spec.effectShowParticles));
                applied = true;
            }
            // Each target is counted at most once and is passed to appliedTarget only after all of
            // its effects are done.
            if (applied) {
                hits++;
                if (appliedTarget != null) {
                    appliedTarget.accept(target);
                }
            }
        }
        return hits;
    }

    /**
     * Same pipeline as executeHitbox, but with a caller-chosen world center and yaw instead of the
     * NPC's position and rotation. The NPC still supplies the level, the damage source and
     * self-exclusion. Knockback pushes away from the given center, not from the NPC.
     */
    public static int executeHitboxAt(LivingEntity npc, LivingEntity lockedTarget, HitboxSpec spec, Vec3 center, double yawDegrees, Predicate<LivingEntity> targetFilter, Consumer<LivingEntity> appliedTarget) {
        if (npc == null || spec == null || center == null || spec.radius <= 0.0D || spec.damage <= 0.0D && !hasEffect(spec)) {
            return 0;
        }
        Level level = npc.level();
        if (level == null || level.isClientSide()) {
            return 0;
        }
        AABB box = broadPhaseBox(center, yawDegrees, spec);
        DamageSource source = spec.damage > 0.0D ? damageSource(npc) : null;
        Holder<MobEffect> effect = resolveEffect(spec.effectId);
        int hits = 0;
        for (LivingEntity target : livingEntitiesIn(level, box, value -> value != null && value != npc && value.isAlive())) {
            if (targetFilter != null && !targetFilter.test(target) || lockedTarget != null && spec.lockedOnly && target != lockedTarget) {
                continue;
            }
            if (!intersectsTarget(target, center, yawDegrees, spec)) {
                continue;
            }
            boolean applied = false;
            if (spec.damage > 0.0D && source != null && target.hurt(source, (float) Math.max(0.0D, spec.damage))) {
                applied = true;
            }
            double knockback = MobHitboxKnockback.strength(applied, spec.knockback);
            if (knockback > 0.0D) {
                target.knockback(knockback, center.x() - target.getX(), center.z() - target.getZ());
                target.syncVelocity = true;
            }
            if (effect != null && spec.effectDurationTicks > 0 && (applied || spec.damage <= 0.0D)) {
                target.addEffect(new MobEffectInstance(effect, Math.max(1, Math.min(72000, spec.effectDurationTicks)), Math.max(0, Math.min(255, spec.effectAmplifier)), spec.effectAmbient, spec.effectShowParticles));
                applied = true;
            }
            if (applied) {
                hits++;
                if (appliedTarget != null) {
                    appliedTarget.accept(target);
                }
            }
        }
        return hits;
    }

    /**
     * Queries the box through whichever level method findEntitiesMethod locates, so both a Class
     * first parameter and an EntityTypeTest first parameter work. Any reflective or runtime
     * failure is logged and yields an empty list, and the hitbox then hits nothing.
     */
    @SuppressWarnings("unchecked")
    private static List<LivingEntity> livingEntitiesIn(Level level, AABB box, Predicate<LivingEntity> predicate) {
        if (level == null || box == null || predicate == null) {
            return List.of();
        }
        try {
            Method method = levelEntitiesMethod;
            // The cached method is reused only when its declaring class is a supertype of this
            // level's class; otherwise it is looked up again and overwrites the cache.
            if (method == null || !method.getDeclaringClass().isAssignableFrom(level.getClass())) {
                method = findEntitiesMethod(level.getClass());
                levelEntitiesMethod = method;
            }
            // Picks the first argument to match the found signature: LivingEntity.class for a
            // Class parameter, otherwise the cached living-entity type test. Either way the query
            // is limited to living entities, which the unchecked cast below relies on.
            Object firstArg = method.getParameterTypes()[0] == Class.class ? LivingEntity.class : livingEntityTypeTest();
            Object result = method.invoke(level, firstArg, box, predicate);
            return result instanceof List<?> list ? (List<LivingEntity>) list : List.of();
        } catch (ReflectiveOperationException | RuntimeException throwable) {
            CnpcIronsSpellBridgeMod.log("hitbox entity lookup failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            return List.of();
        }
    }

    /**
     * Tries the names in order, and for each walks from the class up through its superclasses. It
     * returns the first declared method with a matching name and a (Class or EntityTypeTest, AABB,
     * Predicate) signature. Declared methods include non-public ones, and setAccessible lets them
     * be invoked.
     */
    private static Method findEntitiesMethod(Class<?> type) throws NoSuchMethodException {
        for (String name : new String[] { "getEntities", "getEntities", "getEntitiesOfClass", "getEntitiesOfClass" }) {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    for (Method method : cursor.getDeclaredMethods()) {
                        if (name.equals(method.getName()) && isEntityLookupMethod(method)) {
                            method.setAccessible(true);
                            return method;
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }
        }
        // Reached only when no class in the hierarchy has a matching method under any of the
        // names.
        throw new NoSuchMethodException(type.getName() + ".getEntities(EntityTypeTest,AABB,Predicate)/getEntitiesOfClass");
    }

    /**
     * Requires exactly three parameters, with the box second, the predicate third and a Class or
     * EntityTypeTest type first.
     */
    private static boolean isEntityLookupMethod(Method method) {
        Class<?>[] params = method.getParameterTypes();
        return params.length == 3 && AABB.class.isAssignableFrom(params[1]) && Predicate.class.isAssignableFrom(params[2]) && (params[0] == Class.class || EntityTypeTest.class.isAssignableFrom(params[0]));
    }

    /**
     * Invokes the static factory with LivingEntity.class on first use and caches the result. Later
     * calls return the cache without reflection.
     */
    private static Object livingEntityTypeTest() throws ReflectiveOperationException {
        Object cached = livingEntityTypeTest;
        if (cached != null) {
            return cached;
        }
        Method method = entityTypeTestFactoryMethod;
        if (method == null) {
            method = findEntityTypeTestFactoryMethod();
            entityTypeTestFactoryMethod = method;
        }
        Object created = method.invoke(null, LivingEntity.class);
        livingEntityTypeTest = created;
        return created;
    }

    /**
     * Looks up a static factory taking a single Class argument on EntityTypeTest by name, and
     * makes it accessible. If every name fails, it throws NoSuchMethodException.
     */
    private static Method findEntityTypeTestFactoryMethod() throws NoSuchMethodException {
        for (String name : new String[] { "forClass", "forClass" }) {
            try {
                Method method = EntityTypeTest.class.getDeclaredMethod(name, Class.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(EntityTypeTest.class.getName() + ".forClass/forClass");
    }

    /**
     * Public so callers can compute the same center executeHitbox uses. It passes the NPC
     * position, bounding-box height, yaw and the spec offsets to MobHitboxTransform.center.
     */
    public static Vec3 hitboxCenter(LivingEntity npc, HitboxSpec spec) {
        return MobHitboxTransform.center(npc.getX(), npc.getY(), npc.getZ(), npc.getBbHeight(), npc.getYRot(), spec.offsetX, spec.offsetY, spec.offsetZ);
    }

    /**
     * Public accessors around the reflective coordinate readers for callers outside this class.
     */
    public static double vecX(Vec3 value) {
        return x(value);
    }

    public static double vecY(Vec3 value) {
        return y(value);
    }

    public static double vecZ(Vec3 value) {
        return z(value);
    }

    /**
     * Builds a world-aligned box large enough to hold the whole rotated shape; it is used only to
     * fetch candidates. The non-box shapes have equal X and Z half-extents, so yaw alone cannot
     * carry them outside the box. Only pitch forces the corner-rotation path.
     */
    private static AABB broadPhaseBox(Vec3 center, double npcYaw, HitboxSpec spec) {
        String shape = cleanShape(spec.shapeType);
        // Reach is the spec radius floored at 0.05, and it sets the fallback sizes. With the
        // default radius 0.9, an unset width falls back to 1.8.
        double reach = Math.max(0.05D, spec.radius);
        double width = cleanDimension(spec.width, reach * 2.0D);
        double height = cleanDimension(spec.height, reach * 2.0D);
        double depth = cleanDimension(spec.depth, reach * 2.0D);
        double halfX;
        double halfY;
        double halfZ;
        if (SHAPE_CAPSULE.equals(shape)) {
            // Capsule thickness is its radius, defaulting to max(0.15, 35% of reach). The vertical
            // half-extent is half the height plus that radius: height 1.8 and thickness 0.75 give
            // halfY 1.65, more than the 0.9 the exact test reaches.
            double capsuleRadius = cleanDimension(spec.thickness, Math.max(0.15D, reach * 0.35D));
            halfX = capsuleRadius;
            halfY = cleanDimension(spec.height, reach * 2.0D) * 0.5D + capsuleRadius;
            halfZ = capsuleRadius;
        } else if (SHAPE_SPHERE.equals(shape)) {
            halfX = reach;
            halfY = reach;
            halfZ = reach;
        } else if (SHAPE_CYLINDER.equals(shape)) {
            double cylinderRadius = cleanDimension(spec.radius, reach);
            halfX = cylinderRadius;
            halfY = cleanDimension(spec.height, cylinderRadius * 2.0D) * 0.5D;
            halfZ = cylinderRadius;
        } else if (SHAPE_SWEEP.equals(shape)) {
            // The sweep box is a cube sized to the farthest sample plus the tube thickness,
            // widened per axis by the absolute offset. Radius 0.9, thickness 0.75 and offsets
            // (0,0,1) give halfX 1.65, halfY 1.65 and halfZ 2.65.
            double thickness = cleanDimension(spec.thickness, Math.max(0.25D, reach * 0.3D));
            double sweepReach = sweepBroadReach(spec, reach);
            halfX = sweepReach + thickness + Math.abs(spec.offsetX);
            halfY = sweepReach + thickness + Math.abs(spec.offsetY);
            halfZ = sweepReach + thickness + Math.abs(spec.offsetZ);
        } else if (SHAPE_POLYGON.equals(shape)) {
            double polygonReach = polygonBroadReach(spec, reach);
            halfX = polygonReach;
            halfY = cleanDimension(spec.height, reach * 2.0D) * 0.5D;
            halfZ = polygonReach;
        } else {
            // The box shape always goes through rotatedBounds, because yaw changes its footprint
            // even without pitch.
            return rotatedBounds(center, npcYaw + spec.rotationYawDegrees, spec.rotationPitchDegrees, width * 0.5D, height * 0.5D, depth * 0.5D);
        }
        // Pitch tilts the vertical axis, so for the other shapes the box is widened by rotating
        // its corners. A pitch below 1e-4 degrees counts as zero.
        if (Math.abs(spec.rotationPitchDegrees) > 1.0E-4D) {
            return rotatedBounds(center, npcYaw + spec.rotationYawDegrees, spec.rotationPitchDegrees, halfX, halfY, halfZ);
        }
        return new AABB(x(center) - halfX, y(center) - halfY, z(center) - halfZ, x(center) + halfX, y(center) + halfY, z(center) + halfZ);
    }

    /**
     * Uses the target's bounding box, or an approximation built from its width and height.
     */
    private static boolean intersectsTarget(LivingEntity target, Vec3 center, double npcYaw, HitboxSpec spec) {
        AABB targetBox = entityBounds(target);
        return intersectsAabb(targetBox, center, npcYaw, spec);
    }

    /**
     * Works in stages. If the hitbox center lies inside the target box, it is a hit at once. Sweep
     * shapes use their own distance test. Other shapes test the target-box point nearest the
     * center, then the box center and its eight corners.
     */
    public static boolean intersectsAabb(AABB targetBox, Vec3 center, double npcYaw, HitboxSpec spec) {
        if (targetBox == null || center == null || spec == null) {
            return false;
        }
        if (containsPoint(center, targetBox)) {
            return true;
        }
        String shape = cleanShape(spec.shapeType);
        if (SHAPE_SWEEP.equals(shape)) {
            return sweepIntersectsTarget(targetBox, center, npcYaw, spec);
        }
        // Clamping each center coordinate into the box gives the box point closest to the center.
        // For example, center (0,1,0) against a box from (1,0,-1) to (2,2,1) yields (1,1,0).
        Vec3 nearest = new Vec3(clamp(x(center), boxMinX(targetBox), boxMaxX(targetBox)), clamp(y(center), boxMinY(targetBox), boxMaxY(targetBox)), clamp(z(center), boxMinZ(targetBox), boxMaxZ(targetBox)));
        if (containsShapePoint(nearest, center, npcYaw, spec, shape)) {
            return true;
        }
        for (Vec3 point : sampleTargetPoints(targetBox)) {
            if (containsShapePoint(point, center, npcYaw, spec, shape)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsShapePoint(Vec3 point, Vec3 center, double npcYaw, HitboxSpec spec, String shape) {
        // Moves the point into the shape's frame (NPC yaw plus spec yaw, then spec pitch), so each
        // shape below is tested axis-aligned at the origin.
        LocalPoint local = toLocal(point, center, npcYaw + spec.rotationYawDegrees, spec.rotationPitchDegrees);
        double reach = Math.max(0.05D, spec.radius);
        if (SHAPE_CAPSULE.equals(shape)) {
            double capsuleRadius = cleanDimension(spec.thickness, Math.max(0.15D, reach * 0.35D));
            // The capsule core is a vertical segment whose half length is half the height minus
            // the radius, floored at 0. Distance is measured to the nearest point on that segment.
            // Height 1.8 with radius 0.75 gives a core from -0.15 to 0.15 and a capsule reaching
            // ±0.9.
            double halfLine = Math.max(0.0D, cleanDimension(spec.height, reach * 2.0D) * 0.5D - capsuleRadius);
            double clampedY = clamp(local.y, -halfLine, halfLine);
            double dy = local.y - clampedY;
            return local.x * local.x + dy * dy + local.z * local.z <= capsuleRadius * capsuleRadius;
        }
        if (SHAPE_SPHERE.equals(shape)) {
            // The sphere radius is the spec radius, or reach when the radius is unusable, since
            // intersectsAabb is public and can be called with any spec.
            double sphereRadius = cleanDimension(spec.radius, reach);
            return local.x * local.x + local.y * local.y + local.z * local.z <= sphereRadius * sphereRadius;
        }
        if (SHAPE_CYLINDER.equals(shape)) {
            double cylinderRadius = cleanDimension(spec.radius, reach);
            double halfH = cleanDimension(spec.height, cylinderRadius * 2.0D) * 0.5D;
            // A point is inside when its horizontal distance from the local vertical axis is
            // within the radius and its height is within ±half height. Half height defaults to the
            // radius when height is unset.
            return local.x * local.x + local.z * local.z <= cylinderRadius * cylinderRadius && Math.abs(local.y) <= halfH;
        }
        if (SHAPE_POLYGON.equals(shape)) {
            double halfH = cleanDimension(spec.height, reach * 2.0D) * 0.5D;
            // Checks the vertical extent first, then the outline test in the local X/Z plane.
            return Math.abs(local.y) <= halfH && polygonContains(spec, local.x, local.z, reach);
        }
        // The box is the fallback for every other name: width along local X, height along Y and
        // depth along Z, each halved.
        double halfW = cleanDimension(spec.width, reach * 2.0D) * 0.5D;
        double halfH = cleanDimension(spec.height, reach * 2.0D) * 0.5D;
        double halfD = cleanDimension(spec.depth, reach * 2.0D) * 0.5D;
        return Math.abs(local.x) <= halfW && Math.abs(local.y) <= halfH && Math.abs(local.z) <= halfD;
    }

    /**
     * Treats the sweep as a tube of radius thickness around the polyline through the samples. It
     * checks each sample's distance to the box, then each consecutive segment. Comparing squared
     * distances avoids square roots.
     */
    private static boolean sweepIntersectsTarget(AABB targetBox, Vec3 center, double npcYaw, HitboxSpec spec) {
        double reach = Math.max(0.05D, spec.radius);
        double thickness = cleanDimension(spec.thickness, Math.max(0.25D, reach * 0.3D));
        double radiusSq = thickness * thickness;
        List<Vec3> samples = sweepSamples(center, npcYaw, spec);
        for (Vec3 sample : samples) {
            if (distanceSqToBox(sample, targetBox) <= radiusSq) {
                return true;
            }
        }
        for (int i = 1; i < samples.size(); i++) {
            if (segmentDistanceSqToBox(samples.get(i - 1), samples.get(i), targetBox) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Up to twelve explicit spec points become samples directly. Otherwise, steps samples (clamped
     * to 1..12) are spread along an arc of radius reach, interpolating the horizontal and vertical
     * angles from start to end. With the defaults (6 steps, 90 to -90 horizontally, 20 to -20
     * vertically), t runs 0, 0.2, …, 1.
     */
    public static List<Vec3> sweepSamples(Vec3 center, double npcYaw, HitboxSpec spec) {
        List<Vec3> samples = new ArrayList<>();
        if (spec == null) {
            return samples;
        }
        List<HitPoint> points = limitedHitPoints(spec);
        if (!points.isEmpty()) {
            for (HitPoint point : points) {
                samples.add(localToWorld(center, npcYaw + spec.rotationYawDegrees, spec.rotationPitchDegrees, point.x, point.y, point.z));
            }
            return samples;
        }
        int steps = Math.max(1, Math.min(MAX_HITBOX_POINTS, spec.steps));
        double reach = Math.max(0.05D, spec.radius);
        for (int i = 0; i < steps; i++) {
            // With one step t is 0, so only the start angles are used and the division by steps -
            // 1 never runs.
            double t = steps == 1 ? 0.0D : (double) i / (steps - 1);
            double horizontal = Math.toRadians(lerp(spec.arcStartH, spec.arcEndH, t));
            double vertical = Math.toRadians(lerp(spec.arcStartV, spec.arcEndV, t));
            // Converts the angles to local coordinates. At horizontal 0 and vertical 0 the sample
            // is (0, 0, reach); horizontal 90 with vertical 0 gives (reach, 0, 0).
            double planar = Math.cos(vertical) * reach;
            double localX = Math.sin(horizontal) * planar;
            double localY = Math.sin(vertical) * reach;
            double localZ = Math.cos(horizontal) * planar;
            samples.add(localToWorld(center, npcYaw + spec.rotationYawDegrees, spec.rotationPitchDegrees, localX, localY, localZ));
        }
        return samples;
    }

    /**
     * Calls getBoundingBox reflectively. If that fails or returns a non-AABB, it builds a box from
     * the feet position, width and height, each at least 0.1. Width 0.6 and height 1.8 at
     * (10,64,5) give (9.7,64,4.7) to (10.3,65.8,5.3).
     */
    private static AABB entityBounds(Entity entity) {
        if (entity == null) {
            return null;
        }
        for (String name : new String[] { "getBoundingBox", "getBoundingBox" }) {
            try {
                Object value = entity.getClass().getMethod(name).invoke(entity);
                if (value instanceof AABB box) {
                    return box;
                }
            } catch (Throwable ignored) {
            }
        }
        double width = Math.max(0.1D, entity.getBbWidth());
        double height = Math.max(0.1D, entity.getBbHeight());
        return new AABB(entity.getX() - width * 0.5D, entity.getY(), entity.getZ() - width * 0.5D, entity.getX() + width * 0.5D, entity.getY() + height, entity.getZ() + width * 0.5D);
    }

    /**
     * Returns the box center plus its eight corners, tested after the nearest point.
     */
    private static List<Vec3> sampleTargetPoints(AABB box) {
        double minX = boxMinX(box);
        double minY = boxMinY(box);
        double minZ = boxMinZ(box);
        double maxX = boxMaxX(box);
        double maxY = boxMaxY(box);
        double maxZ = boxMaxZ(box);
        double cx = (minX + maxX) * 0.5D;
        double cy = (minY + maxY) * 0.5D;
        double cz = (minZ + maxZ) * 0.5D;
        return List.of(
                new Vec3(cx, cy, cz),
                new Vec3(minX, minY, minZ),
                new Vec3(minX, minY, maxZ),
                new Vec3(minX, maxY, minZ),
                new Vec3(minX, maxY, maxZ),
                new Vec3(maxX, minY, minZ),
                new Vec3(maxX, minY, maxZ),
                new Vec3(maxX, maxY, minZ),
                new Vec3(maxX, maxY, maxZ)
        );
    }

    private static boolean containsPoint(Vec3 point, AABB box) {
        return x(point) >= boxMinX(box) && x(point) <= boxMaxX(box) && y(point) >= boxMinY(box) && y(point) <= boxMaxY(box) && z(point) >= boxMinZ(box) && z(point) <= boxMaxZ(box);
    }

    /**
     * Squared distance from a point to the box, 0 when the point is inside. On each axis it uses
     * the gap to the nearer face.
     */
    private static double distanceSqToBox(Vec3 point, AABB box) {
        double dx = axisDistance(x(point), boxMinX(box), boxMaxX(box));
        double dy = axisDistance(y(point), boxMinY(box), boxMaxY(box));
        double dz = axisDistance(z(point), boxMinZ(box), boxMaxZ(box));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Finds the closest approach by ternary search over the segment parameter. Distance to a
     * convex box along a line is convex, so each of the 32 rounds drops a third of the interval,
     * leaving about 2e-6 of the segment. An endpoint inside the box returns 0 at once.
     */
    private static double segmentDistanceSqToBox(Vec3 start, Vec3 end, AABB box) {
        if (start == null || end == null || box == null) {
            return Double.POSITIVE_INFINITY;
        }
        if (containsPoint(start, box) || containsPoint(end, box)) {
            return 0.0D;
        }
        double lo = 0.0D;
        double hi = 1.0D;
        for (int i = 0; i < 32; i++) {
            double t1 = lo + (hi - lo) / 3.0D;
            double t2 = hi - (hi - lo) / 3.0D;
            if (distanceSqToBox(pointOnSegment(start, end, t1), box) < distanceSqToBox(pointOnSegment(start, end, t2), box)) {
                hi = t2;
            } else {
                lo = t1;
            }
        }
        return distanceSqToBox(pointOnSegment(start, end, (lo + hi) * 0.5D), box);
    }

    private static Vec3 pointOnSegment(Vec3 start, Vec3 end, double t) {
        double clamped = clamp(t, 0.0D, 1.0D);
        return new Vec3(x(start) + (x(end) - x(start)) * clamped, y(start) + (y(end) - y(start)) * clamped, z(start) + (z(end) - z(start)) * clamped);
    }

    /**
     * Largest distance of any explicit point from the local origin, never below reach, so the
     * cubic sweep box covers every sample under any rotation.
     */
    private static double sweepBroadReach(HitboxSpec spec, double fallbackReach) {
        double reach = Math.max(0.05D, fallbackReach);
        for (HitPoint point : limitedHitPoints(spec)) {
            reach = Math.max(reach, Math.sqrt(point.x * point.x + point.y * point.y + point.z * point.z));
        }
        return reach;
    }

    /**
     * Same idea in the horizontal plane only, because the polygon's vertical size comes from
     * height.
     */
    private static double polygonBroadReach(HitboxSpec spec, double fallbackReach) {
        double reach = Math.max(0.05D, fallbackReach);
        for (HitPoint point : limitedHitPoints(spec)) {
            reach = Math.max(reach, Math.hypot(point.x, point.z));
        }
        return reach;
    }

    /**
     * Even-odd ray casting in local X/Z: each edge crossed by a ray toward +X flips the result.
     * Points on an edge count as inside. With fewer than three points, it falls back to a square
     * of half-size reach.
     */
    private static boolean polygonContains(HitboxSpec spec, double localX, double localZ, double fallbackReach) {
        List<HitPoint> points = limitedHitPoints(spec);
        if (points.size() < 3) {
            double reach = Math.max(0.05D, fallbackReach);
            return Math.abs(localX) <= reach && Math.abs(localZ) <= reach;
        }
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            HitPoint a = points.get(i);
            HitPoint b = points.get(j);
            if (pointOnPolygonEdge(localX, localZ, a, b)) {
                return true;
            }
            // The strict greater-than test on both ends counts a shared vertex only once and skips
            // horizontal edges, so b.z - a.z is never zero in the division below.
            boolean crosses = (a.z > localZ) != (b.z > localZ);
            if (crosses) {
                // X where the edge meets the horizontal line through the point. For example, edge
                // (0,0) to (2,2) at z 1 gives x 1.
                double xAtZ = (b.x - a.x) * (localZ - a.z) / (b.z - a.z) + a.x;
                if (localX < xAtZ) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Projects the point onto the segment, clamped to its ends, and counts a squared distance of
     * at most 1e-6 (0.001 blocks) as on the edge. Edges shorter than about 3e-5 are never treated
     * as containing the point.
     */
    private static boolean pointOnPolygonEdge(double x, double z, HitPoint a, HitPoint b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double lenSq = dx * dx + dz * dz;
        if (lenSq < 1.0E-9D) {
            return false;
        }
        double t = clamp(((x - a.x) * dx + (z - a.z) * dz) / lenSq, 0.0D, 1.0D);
        double px = a.x + dx * t;
        double pz = a.z + dz * t;
        double ex = x - px;
        double ez = z - pz;
        return ex * ex + ez * ez <= 1.0E-6D;
    }

    /**
     * Returns a fresh list of the spec's non-null points in order, capped at MAX_HITBOX_POINTS. It
     * is empty when the spec or its list is null.
     */
    private static List<HitPoint> limitedHitPoints(HitboxSpec spec) {
        List<HitPoint> points = new ArrayList<>();
        if (spec == null || spec.points == null) {
            return points;
        }
        for (HitPoint point : spec.points) {
            if (point == null || points.size() >= MAX_HITBOX_POINTS) {
                continue;
            }
            points.add(point);
        }
        return points;
    }

    private static double axisDistance(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    /**
     * Rotates all eight corners of the local box into world space and takes the per-axis minimum
     * and maximum. The result is the tightest world-aligned box around the rotated box.
     */
    private static AABB rotatedBounds(Vec3 center, double yawDegrees, double pitchDegrees, double halfX, double halfY, double halfZ) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (double x : new double[] { -halfX, halfX }) {
            for (double y : new double[] { -halfY, halfY }) {
                for (double z : new double[] { -halfZ, halfZ }) {
                    Vec3 point = localToWorld(center, yawDegrees, pitchDegrees, x, y, z);
                    minX = Math.min(minX, x(point));
                    minY = Math.min(minY, y(point));
                    minZ = Math.min(minZ, z(point));
                    maxX = Math.max(maxX, x(point));
                    maxY = Math.max(maxY, y(point));
                    maxZ = Math.max(maxZ, z(point));
                }
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Wraps MobHitboxTransform's result in this class's own LocalPoint record.
     */
    private static LocalPoint toLocal(Vec3 point, Vec3 center, double yawDegrees, double pitchDegrees) {
        MobHitboxTransform.LocalPoint local = MobHitboxTransform.toLocal(x(point), y(point), z(point), x(center), y(center), z(center), yawDegrees, pitchDegrees);
        return new LocalPoint(local.x(), local.y(), local.z());
    }

    private static Vec3 localToWorld(Vec3 center, double yawDegrees, double pitchDegrees, double localX, double localY, double localZ) {
        return MobHitboxTransform.localToWorld(x(center), y(center), z(center), yawDegrees, pitchDegrees, localX, localY, localZ);
    }

    /**
     * Each reader fetches one double field by name through readDoubleField, using its own cache
     * slot.
     */
    private static double x(Vec3 value) {
        return readDoubleField(value, vecXField, "x", "x");
    }

    private static double y(Vec3 value) {
        return readDoubleField(value, vecYField, "y", "y");
    }

    private static double z(Vec3 value) {
        return readDoubleField(value, vecZField, "z", "z");
    }

    private static double boxMinX(AABB value) {
        return readDoubleField(value, boxMinXField, "minX", "minX");
    }

    private static double boxMinY(AABB value) {
        return readDoubleField(value, boxMinYField, "minY", "minY");
    }

    private static double boxMinZ(AABB value) {
        return readDoubleField(value, boxMinZField, "minZ", "minZ");
    }

    private static double boxMaxX(AABB value) {
        return readDoubleField(value, boxMaxXField, "maxX", "maxX");
    }

    private static double boxMaxY(AABB value) {
        return readDoubleField(value, boxMaxYField, "maxY", "maxY");
    }

    private static double boxMaxZ(AABB value) {
        return readDoubleField(value, boxMaxZField, "maxZ", "maxZ");
    }

    /**
     * A null owner reads as 0. A cached field is reused when its declaring class fits the owner;
     * otherwise the field is found by name across the class hierarchy. Either way the field is
     * written back to its cache slot. Failures are rethrown as IllegalStateException, which,
     * unlike a failed entity lookup, propagates out of the hitbox call.
     */
    private static double readDoubleField(Object owner, Field cached, String mappedName, String runtimeName) {
        if (owner == null) {
            return 0.0D;
        }
        try {
            Field field = cached != null && !fieldOwnerMismatch(cached, owner) ? cached : findDoubleField(owner.getClass(), mappedName, runtimeName);
            cacheField(owner, field, mappedName);
            return field.getDouble(owner);
        } catch (ReflectiveOperationException | RuntimeException throwable) {
            throw new IllegalStateException("Cannot read coordinate field " + mappedName + "/" + runtimeName + " from " + owner.getClass().getName(), throwable);
        }
    }

    private static boolean fieldOwnerMismatch(Field field, Object owner) {
        return field == null || owner == null || !field.getDeclaringClass().isAssignableFrom(owner.getClass());
    }

    /**
     * Chooses the static slot from the owner's type and the field name; names outside these lists
     * are not cached.
     */
    private static void cacheField(Object owner, Field field, String mappedName) {
        if (owner instanceof Vec3) {
            if ("x".equals(mappedName)) {
                vecXField = field;
            } else if ("y".equals(mappedName)) {
                vecYField = field;
            } else if ("z".equals(mappedName)) {
                vecZField = field;
            }
        } else if (owner instanceof AABB) {
            if ("minX".equals(mappedName)) {
                boxMinXField = field;
            } else if ("minY".equals(mappedName)) {
                boxMinYField = field;
            } else if ("minZ".equals(mappedName)) {
                boxMinZField = field;
            } else if ("maxX".equals(mappedName)) {
                boxMaxXField = field;
            } else if ("maxY".equals(mappedName)) {
                boxMaxYField = field;
            } else if ("maxZ".equals(mappedName)) {
                boxMaxZField = field;
            }
        }
    }

    /**
     * Tries each name against the class and then each superclass in turn. It returns the first
     * declared field found and makes it accessible.
     */
    private static Field findDoubleField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    /**
     * Null, blank and unknown names become box. Matching ignores case and surrounding spaces, so "
     * Sphere " becomes sphere.
     */
    private static String cleanShape(String shapeType) {
        String clean = shapeType == null ? "" : shapeType.trim().toLowerCase(Locale.ROOT);
        return SHAPE_CAPSULE.equals(clean) || SHAPE_SPHERE.equals(clean) || SHAPE_CYLINDER.equals(clean) || SHAPE_SWEEP.equals(clean) || SHAPE_POLYGON.equals(clean) ? clean : SHAPE_BOX;
    }

    /**
     * Non-finite or non-positive values use the fallback. Every result is at least 0.05, so no
     * size collapses to zero.
     */
    private static double cleanDimension(double value, double fallback) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return Math.max(0.05D, fallback);
        }
        return Math.max(0.05D, value);
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Gets the level's damage source factory and asks it for a mob attack attributed to the NPC,
     * trying a LivingEntity parameter and then an Entity parameter. Any failure returns null,
     * which makes the hitbox skip damage.
     */
    private static DamageSource damageSource(LivingEntity npc) {
        try {
            Object sources = null;
            Level level = npc.level();
            for (String name : new String[] { "damageSources", "damageSources" }) {
                try {
                    sources = level.getClass().getMethod(name).invoke(level);
                    if (sources != null) {
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (sources == null) {
                return null;
            }
            for (String name : new String[] { "mobAttack", "mobAttack" }) {
                for (Class<?> type : new Class<?>[] { LivingEntity.class, Entity.class }) {
                    try {
                        Object source = sources.getClass().getMethod(name, type).invoke(sources, npc);
                        if (source instanceof DamageSource damageSource) {
                            return damageSource;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * An effect counts only when it has a non-blank id and a positive duration; the amplifier is
     * not checked here.
     */
    private static boolean hasEffect(HitboxSpec spec) {
        return spec != null && spec.effectId != null && !spec.effectId.isBlank() && spec.effectDurationTicks > 0;
    }

    /**
     * Trims and lower-cases the id, then looks it up in the built-in effect registry. "
     * Minecraft:Speed " becomes minecraft:speed, and an unparseable or unknown id yields null, so
     * no effect is applied.
     */
    private static Holder<MobEffect> resolveEffect(String effectId) {
        if (effectId == null || effectId.isBlank()) {
            return null;
        }
        try {
            Identifier id = Identifier.parse(effectId.trim().toLowerCase(Locale.ROOT));
            return BuiltInRegistries.MOB_EFFECT.get(id).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Coordinates of a point in the hitbox's rotated frame, as returned by toLocal.
     */
    private record LocalPoint(double x, double y, double z) {
    }

    /**
     * Mutable hitbox settings read by the methods above. Only the fields a shape uses matter: for
     * example, thickness for capsule and sweep, points for sweep and polygon, and width and depth
     * for box.
     */
    public static final class HitboxSpec {
        public String shapeType = SHAPE_BOX;
        public double damage = 4.0D;
        public double knockback = 0.0D;
        /**
         * Must be positive for either execute method to run. It also serves as reach for spheres,
         * cylinders, sweep arcs and size fallbacks.
         */
        public double radius = 0.9D;
        public double width = 1.5D;
        public double height = 1.8D;
        public double depth = 1.5D;
        public double thickness = 0.75D;
        public double rotationYawDegrees = 0.0D;
        public double rotationPitchDegrees = 0.0D;
        public double offsetX = 0.0D;
        public double offsetY = 0.0D;
        /**
         * Center offset passed to MobHitboxTransform.center; the sweep broad box also widens by
         * these amounts.
         */
        public double offsetZ = 1.0D;
        public int timeTicks = 10;
        /**
         * Sample count for arc sweeps without explicit points, clamped to 1..12.
         */
        public int steps = 6;
        public double arcStartH = 90.0D;
        public double arcStartV = 20.0D;
        public double arcEndH = -90.0D;
        public double arcEndV = -20.0D;
        /**
         * When true and a locked target is given, only that entity can be hit.
         */
        public boolean lockedOnly = false;
        /**
         * Local-frame points: a sweep's sample chain or a polygon's outline (polygons use only X
         * and Z). Only the first twelve non-null points are used.
         */
        public List<HitPoint> points = new ArrayList<>();
        public String effectId = "";
        public int effectAmplifier = 0;
        /**
         * Zero disables the effect; any positive value is clamped to 1..72000 ticks when applied.
         */
        public int effectDurationTicks = 0;
        public boolean effectShowParticles = true;
        public boolean effectAmbient = false;
    }

    /**
     * A point in the hitbox's local frame, before yaw and pitch rotation.
     */
    public static final class HitPoint {
        public double x;
        public double y;
        public double z;

        public HitPoint(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
