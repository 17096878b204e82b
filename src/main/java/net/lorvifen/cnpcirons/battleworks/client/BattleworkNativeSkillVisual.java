/*
 * Prepares spell entities from other mods, reached only by reflection, so a preview can show them
 * without their normal game tick. infer picks a visual by walking the entity's class chain, and
 * lifetime picks how many ticks the preview runs. prepare sets one-time state after the entity is
 * created. sample is then called every frame with a fractional age and a direction (dx, dy, dz),
 * and overwrites the fields that would otherwise advance each tick. prepare must run before sample
 * for CONE, because sample reads the caster that prepare attaches and throws without it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;

/**
 * Type/state-specific preparation and sampling of native skill entities for previews.
 *
 * <p>Family inference maps a reflected entity to a preview visual. The switches then set the
 * entity's stateful fields directly so the preview follows the frame clock.</p>
 */
final class BattleworkNativeSkillVisual {
    private BattleworkNativeSkillVisual() {
    }

    /**
     * Compares fully qualified names up the superclass chain, so a type matches its own name and
     * any ancestor's name but never an interface; for example a subclass of AoeEntity gives true
     * for the AoeEntity name.
     */
    static boolean family(Entity entity, String name) {
        for (Class<?> current = entity.getClass(); current != null; current = current.getSuperclass()) {
            if (current.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order and the first match wins, so EarthquakeAoe, tested before AoeEntity,
     * gets null instead of the AOE visual; cone projectiles are likewise kept out of the generic
     * projectile visual. Null means no visual is inferred.
     */
    static BattleworkSkillVisuals.Visual infer(String id, Entity entity) {
        if (family(entity, "io.redspace.ironsspellbooks.entity.spells.EarthquakeAoe")) {
            return null;
        }
        if (family(entity, "io.redspace.ironsspellbooks.entity.spells.AoeEntity")) {
            // AOE visuals sit on the target and run 44 ticks; prepare copies this lifetime into
            // the entity's duration field.
            return new BattleworkSkillVisuals.Visual(
                    id, BattleworkSkillVisuals.Placement.TARGET, 44, BattleworkSkillVisuals.State.AOE);
        }
        if (family(entity, "io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile")
                && !family(entity, "io.redspace.ironsspellbooks.entity.spells.AbstractConeProjectile")) {
            return BattleworkSkillVisuals.projectile(id);
        }
        return null;
    }

    /** Apply stateful fields that would otherwise depend on their normal gameplay tick. */
    static void prepare(
            Entity entity,
            BattleworkSkillVisuals.Visual visual,
            BattleworkDocument.Action action,
            String key
    ) throws ReflectiveOperationException {
        switch (visual.state()) {
            case CONE -> {
                // sample reads the cone's owner every frame and throws when there is none, so a
                // detached armor stand is created here to act as the caster.
                Entity caster = DrmEntityPreview.create(
                        BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("armor_stand")),
                        entity.level(), EntitySpawnReason.COMMAND);
                call(entity, "setOwner", Entity.class, caster);
            }
            case AXE, AXE_VERTICAL -> {
                // AXE and AXE_VERTICAL share this branch and differ only in the flag passed to
                // setVertical; the axe is then linked to its own detached armor stand.
                call(entity, "setVertical", boolean.class, visual.state() == BattleworkSkillVisuals.State.AXE_VERTICAL);
                Entity caster = DrmEntityPreview.create(
                        BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("armor_stand")),
                        entity.level(), EntitySpawnReason.COMMAND);
                call(entity, "link", Entity.class, caster);
            }
            case HAMMER -> privateField(entity, "playSwingAnimation", true);
            case SOUL_FIREBALL -> call(entity, "setSoul", boolean.class, true);
            // Masking the sign bit keeps the seed non-negative and tied to the key, so one key
            // always gives the same seed; a hash of -5 becomes 2147483643.
            case BLOOD_SLASH -> field(entity, "animationSeed", key.hashCode() & 0x7fff_ffff);
            case AOE -> {
                // DATA_RADIUS and duration are looked up on the AoeEntity base class, and
                // DATA_RADIUS is read with get(null) because it is a static accessor.
                Class<?> base = ReflectionAccess.forName("io.redspace.ironsspellbooks.entity.spells.AoeEntity");
                Field radius = ReflectionAccess.getDeclaredField(base, "DATA_RADIUS");
                radius.setAccessible(true);
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Float> accessor = (EntityDataAccessor<Float>) radius.get(null);
                // Radius defaults to 3 and is clamped to 0.1..32, so an option of 50 gives 32.
                entity.getEntityData().set(accessor, (float) option(action, "radius", 3, 0.1, 32));
                Field lifetime = ReflectionAccess.getDeclaredField(base, "duration");
                lifetime.setAccessible(true);
                lifetime.setInt(entity, visual.lifetime());
            }
            case BEAM -> {
                // 80 ticks matches the window that sample uses for BEAM, which turns the beam on
                // at age 20 and off at age 100.
                call(entity, "setDuration", int.class, 80);
                call(entity, "setBeamDirection", float.class, 90f);
            }
            case MOWZIE_BEAM -> {
                call(entity, "setDuration", int.class, visual.lifetime());
                call(entity, "setHasPlayer", boolean.class, false);
            }
            case MOWZIE_BOULDER -> {
                // risingTick is pinned to 4 here, and sample writes 4 again every frame so it
                // never advances.
                field(entity, "storedBlock", Blocks.STONE.defaultBlockState());
                call(entity, "activate");
                call(entity, "setTravelling", boolean.class, true);
                field(entity, "risingTick", 4);
            }
            default -> {
            }
        }
    }

    /** Preview duration per visual state, scaled by spell level where applicable. */
    static int lifetime(BattleworkSkillVisuals.Visual visual, BattleworkDocument.Action action) {
        // FANG returns before the level is read, so its 36 ticks never scale.
        if (visual.state() == BattleworkSkillVisuals.State.FANG) return 36;
        // levelPhase1 takes priority over level, which defaults to 1; zero or negative values act
        // as level 1.
        int level = Math.max(1, action.integer("levelPhase1", action.integer("level", 1)));
        if (visual.state() == BattleworkSkillVisuals.State.TELEKINESIS) {
            // Each state adds a per-level step to a base and caps at 600: TELEKINESIS at level 3
            // gives 140 + 40 = 180, and HEARTSTOP at level 15 would give 620 but returns 600.
            return Math.min(600, 140 + 20 * (level - 1));
        }
        if (visual.state() == BattleworkSkillVisuals.State.THUNDERSTORM) {
            return Math.min(600, 400 + 40 * (level - 1));
        }
        if (visual.state() == BattleworkSkillVisuals.State.HEARTSTOP) {
            return Math.min(600, 200 + 30 * (level - 1));
        }
        if (visual.state() == BattleworkSkillVisuals.State.VOID_RUNE) {
            // Uses the same warmup option as sample (default 10, clamped 0..100), so the default
            // lifetime is 54 ticks.
            return 44 + (int) option(action, "warmupticks", 10, 0, 100);
        }
        return visual.lifetime();
    }

    /** Drive stateful fields from the frame clock rather than accumulated gameplay ticks. */
    static void sample(
            Entity entity,
            BattleworkSkillVisuals.Visual visual,
            BattleworkDocument.Action action,
            double age,
            double dx,
            double dy,
            double dz
    ) throws ReflectiveOperationException {
        // tickCount gets the truncated age, so 12.7 becomes 12; only the FANG and VOID_RUNE
        // branches keep the fraction.
        entity.tickCount = (int) age;
        // Setting the previous position to the current one leaves renderers nothing to
        // interpolate, so the entity shows no drift between frames.
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        switch (visual.state()) {
            case CONE -> {
                Entity caster = (Entity) ReflectionAccess
                        .getMethod(entity.getClass(), "getOwner")
                        .invoke(entity);
                if (caster == null) {
                    throw new IllegalStateException("Missing detached cone caster");
                }
                caster.setPos(entity.getX(), entity.getY(), entity.getZ());
                // Angles are in degrees: yaw = atan2(-dx, dz), so dx=0, dz=1 gives 0 and dx=1,
                // dz=0 gives -90; pitch is the negated elevation, so aiming upward gives a
                // negative pitch.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
                caster.setYRot(yaw);
                caster.setXRot(pitch);
                entity.setYRot(yaw);
                entity.setXRot(pitch);
            }
            case HAMMER -> {
                // ticksAlive follows the frame age, and the controller's tickOffset and
                // shouldResetTick are forced back to 0 and false on every frame.
                privateField(entity, "ticksAlive", (int) age);
                Field controller = ReflectionAccess.getDeclaredField(entity.getClass(), "animationController");
                controller.setAccessible(true);
                Object value = controller.get(entity);
                privateField(value, "tickOffset", 0.0);
                privateField(value, "shouldResetTick", false);
            }
            case BLOOD_SLASH -> field(entity, "animationTime", (int) age);
            case BEAM -> {
                // Unlike CONE, these angles stay in radians and yaw is atan2(dz, dx), so dx=1,
                // dz=0 gives 0; render and previous angles are set equal so nothing interpolates.
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(dy, Math.hypot(dx, dz));
                call(entity, "setYaw", float.class, yaw);
                call(entity, "setPitch", float.class, pitch);
                field(entity, "renderYaw", yaw);
                field(entity, "prevYaw", yaw);
                field(entity, "renderPitch", pitch);
                field(entity, "prevPitch", pitch);
                // End, collide and previous-collide points all sit at the entity position plus
                // (dx, dy, dz).
                for (String point : new String[] { "endPos", "collidePos", "prevCollidePos" }) {
                    field(entity, point + "X", entity.getX() + dx);
                    field(entity, point + "Y", entity.getY() + dy);
                    field(entity, point + "Z", entity.getZ() + dz);
                }
                Object appear = ReflectionAccess.getField(entity.getClass(), "appear").get(entity);
                // The timer rises from 0 to 3 over ages 20..23, holds at 3, and falls to 0 over
                // the last three ticks before 100; age 21.5 gives min(1.5, 78.5) cast to 1, and
                // age 10 gives 0.
                ReflectionAccess.getMethod(appear.getClass(), "setTimer", int.class)
                        .invoke(appear, Math.max(0, Math.min(3, (int) Math.min(age - 20.0, 100.0 - age))));
                field(entity, "on", age >= 20.0 && age < 100.0);
            }
            case MOWZIE_BEAM -> {
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(dy, Math.hypot(dx, dz));
                call(entity, "setYaw", float.class, yaw);
                call(entity, "setPitch", float.class, pitch);
                field(entity, "renderYaw", yaw);
                field(entity, "prevYaw", yaw);
                field(entity, "renderPitch", pitch);
                field(entity, "prevPitch", pitch);
                for (String point : new String[] { "endPos", "collidePos", "prevCollidePos" }) {
                    field(entity, point + "X", entity.getX() + dx);
                    field(entity, point + "Y", entity.getY() + dy);
                    field(entity, point + "Z", entity.getZ() + dz);
                }
                Object appear = ReflectionAccess.getField(entity.getClass(), "appear").get(entity);
                // Same ramp as BEAM, but it rises over the first three ticks and falls over the
                // last three before visual.lifetime().
                ReflectionAccess.getMethod(appear.getClass(), "setTimer", int.class)
                        .invoke(appear, Math.max(0, Math.min(3, (int) Math.min(age, visual.lifetime() - age))));
                field(entity, "on", age < visual.lifetime());
            }
            case MOWZIE_BOULDER -> field(entity, "risingTick", 4);
            // The cast requires the preview's own BattleworkPreviewFangs, which takes the
            // fractional age directly.
            case FANG -> ((BattleworkPreviewFangs) entity).age = age;
            case SUNSTRIKE -> {
                Method time = ReflectionAccess.getDeclaredMethod(entity.getClass(), "setStrikeTime", int.class);
                time.setAccessible(true);
                time.invoke(entity, (int) age);
            }
            case VOID_RUNE -> {
                // active counts ticks after the warmup; the rune activates once active reaches 30,
                // and the previous progress equals the current progress, so nothing interpolates.
                double warmup = option(action, "warmupticks", 10, 0, 100);
                double active = age - warmup;
                boolean activate = active >= 30;
                call(entity, "setActivate", boolean.class, activate);
                float progress = runeProgress(active);
                field(entity, "activateProgress", progress);
                field(entity, "prevactivateProgress", progress);
            }
            default -> {
            }
        }
    }

    /**
     * Rises with active from 0 to 10, holds at 10, then from 30 falls as 40 - active to reach 0 at
     * 40; active 5 gives 5, 20 gives 10, 35 gives 5, and negative or past-40 values give 0.
     */
    static float runeProgress(double active) {
        return (float) Math.max(0, Math.min(10, active < 30 ? active : 40 - active));
    }

    /**
     * The first option whose key matches case-insensitively wins. Its value is stringified, parsed
     * and clamped to min..max. A non-finite result, or any RuntimeException such as a parse
     * failure, returns the fallback unclamped; "abc" for radius gives 3.
     */
    private static double option(
            BattleworkDocument.Action action, String key, double fallback, double min, double max
    ) {
        try {
            Map<String, Object> options = BattleworkSkillActions.fallbackOptions(action.params.get("options"));
            Object value = options.entrySet().stream()
                    .filter(entry -> entry.getKey().equalsIgnoreCase(key))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(fallback);
            double resolved = Double.parseDouble(String.valueOf(value));
            return Double.isFinite(resolved) ? Math.max(min, Math.min(max, resolved)) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Unlike privateField, which uses getDeclaredField, this looks the field up with
     * ReflectionAccess.getField; the boxed value must unwrap, with at most a widening conversion,
     * to the field's type.
     */
    static void field(Object entity, String name, Object value) throws ReflectiveOperationException {
        Field field = ReflectionAccess.getField(entity.getClass(), name);
        field.setAccessible(true);
        field.set(entity, value);
    }

    private static void privateField(Object entity, String name, Object value) throws ReflectiveOperationException {
        Field field = ReflectionAccess.getDeclaredField(entity.getClass(), name);
        field.setAccessible(true);
        field.set(entity, value);
    }

    /**
     * The method is matched by name and exact parameter type, so a primitive class such as
     * boolean.class must match the declared parameter.
     */
    private static void call(Object entity, String name, Class<?> type, Object value)
            throws ReflectiveOperationException {
        ReflectionAccess.getMethod(entity.getClass(), name, type).invoke(entity, value);
    }

    private static void call(Object entity, String name) throws ReflectiveOperationException {
        ReflectionAccess.getMethod(entity.getClass(), name).invoke(entity);
    }
}
