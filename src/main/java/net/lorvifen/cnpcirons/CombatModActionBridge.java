/*
 * Registers seven mob actions with MobActionRegistry and, when one fires for an NPC, builds an
 * entity from one of two optional combat mods through reflection and adds it to the server level.
 * bootstrap pairs each descriptor with a handler wrapped in reflect. The descriptor's parameter
 * defaults and bounds are shown in the editor. Every handler runs in the same order: check the mod
 * and caster, require a living target, read parameters, look up the entity class and constructor
 * by name, build the entity, aim or place it, then spawn. Death lasers and lightning storms are
 * also recorded per caster in OWNED so cancelOwned can discard them early.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CombatModActionBridge {
    /**
     * Public action ids registered in bootstrap; the part before the colon is the same mod id
     * given to requiredMod and checked again by require in the matching handler.
     */
    public static final String CATACLYSM_FIREBALL = "cataclysm:ignis_fireball";
    public static final String CATACLYSM_FLAME_STRIKE = "cataclysm:flame_strike";
    public static final String CATACLYSM_DEATH_LASER = "cataclysm:death_laser";
    public static final String CATACLYSM_LIGHTNING_STORM = "cataclysm:lightning_storm";
    public static final String MOWZIE_ICE_BALL = "mowziesmobs:ice_ball";
    public static final String MOWZIE_SOLAR_BEAM = "mowziesmobs:solar_beam";
    public static final String MOWZIE_SUNSTRIKE = "mowziesmobs:sunstrike";

    /**
     * Read and written only inside the synchronized bootstrap, so the class lock guards it; it is
     * set before any register call, so every later call returns at once.
     */
    private static boolean bootstrapped;
    // Weak keys so tracked effects don't keep their NPC alive.
    private static final Map<LivingEntity, List<Entity>> OWNED = new WeakHashMap<>();

    private CombatModActionBridge() {
    }

    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;

        // Each parameter's key, default and bounds here are repeated literally in the handler's
        // MobActionRegistry.decimal, integer or text call, so the descriptor and the handler must
        // be changed together or the editor will offer a range the handler reads differently.
        MobActionRegistry.register(MobActionDescriptor.builder(CATACLYSM_FIREBALL, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.cataclysm_fireball")
                .requiredMod("cataclysm")
                .parameter(MobActionDescriptor.Parameter.decimal("power", "editor.lorvifen_battleworks.mob_profile_editor.action.param.acceleration", 0.12, 0.01, 4.0))
                .parameter(MobActionDescriptor.Parameter.decimal("speed", "editor.lorvifen_battleworks.mob_profile_editor.action.param.speed", 1.25, 0.05, 8.0))
                .parameter(MobActionDescriptor.Parameter.option("variant", "editor.lorvifen_battleworks.mob_profile_editor.action.param.variant", "normal", "normal", "soul"))
                .build(), (context, action) -> reflect(() -> spawnCataclysmFireball(context, action)));

        MobActionRegistry.register(MobActionDescriptor.builder(CATACLYSM_FLAME_STRIKE, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.cataclysm_flame_strike")
                .requiredMod("cataclysm")
                .parameter(MobActionDescriptor.Parameter.decimal("radius", "editor.lorvifen_battleworks.mob_profile_editor.action.param.radius", 2.5, 0.25, 32.0))
                .parameter(MobActionDescriptor.Parameter.decimal("damage", "editor.lorvifen_battleworks.mob_profile_editor.action.param.damage", 8.0, 0.0, 2048.0))
                .parameter(MobActionDescriptor.Parameter.integer("warmupTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.warmup", 8, 0, 200))
                .parameter(MobActionDescriptor.Parameter.integer("durationTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration", 24, 1, 1200))
                .parameter(MobActionDescriptor.Parameter.option("variant", "editor.lorvifen_battleworks.mob_profile_editor.action.param.variant", "normal", "normal", "soul"))
                .build(), (context, action) -> reflect(() -> spawnCataclysmFlameStrike(context, action)));

        MobActionRegistry.register(MobActionDescriptor.builder(CATACLYSM_DEATH_LASER, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.cataclysm_death_laser")
                .requiredMod("cataclysm")
                .parameter(MobActionDescriptor.Parameter.integer("durationTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration", 9, 1, 200))
                .parameter(MobActionDescriptor.Parameter.decimal("damage", "editor.lorvifen_battleworks.mob_profile_editor.action.param.damage", 3.0, 0.0, 2048.0))
                .parameter(MobActionDescriptor.Parameter.decimal("hpDamage", "editor.lorvifen_battleworks.mob_profile_editor.action.param.hp_damage", 0.0, 0.0, 1.0))
                .parameter(MobActionDescriptor.Parameter.integer("leadTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.lead_ticks", 0, 0, 40))
                .build(), (context, action) -> reflect(() -> spawnCataclysmDeathLaser(context, action)));

        MobActionRegistry.register(MobActionDescriptor.builder(CATACLYSM_LIGHTNING_STORM, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.cataclysm_lightning_storm")
                .requiredMod("cataclysm")
                .parameter(MobActionDescriptor.Parameter.integer("delayTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.delay", 8, 0, 200))
                .parameter(MobActionDescriptor.Parameter.decimal("damage", "editor.lorvifen_battleworks.mob_profile_editor.action.param.damage", 8.0, 0.0, 2048.0))
                .parameter(MobActionDescriptor.Parameter.decimal("hpDamage", "editor.lorvifen_battleworks.mob_profile_editor.action.param.hp_damage", 0.0, 0.0, 1.0))
                .parameter(MobActionDescriptor.Parameter.decimal("size", "editor.lorvifen_battleworks.mob_profile_editor.action.param.size", 2.5, 0.1, 32.0))
                .parameter(MobActionDescriptor.Parameter.integer("leadTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.lead_ticks", 0, 0, 40))
                .build(), (context, action) -> reflect(() -> spawnCataclysmLightningStorm(context, action)));

        MobActionRegistry.register(MobActionDescriptor.builder(MOWZIE_ICE_BALL, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.mowzie_ice_ball")
                .requiredMod("mowziesmobs")
                .parameter(MobActionDescriptor.Parameter.decimal("speed", "editor.lorvifen_battleworks.mob_profile_editor.action.param.speed", 1.35, 0.05, 8.0))
                .parameter(MobActionDescriptor.Parameter.decimal("inaccuracy", "editor.lorvifen_battleworks.mob_profile_editor.action.param.inaccuracy", 0.0, 0.0, 90.0))
                .build(), (context, action) -> reflect(() -> spawnMowzieIceBall(context, action)));

        MobActionRegistry.register(MobActionDescriptor.builder(MOWZIE_SOLAR_BEAM, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.mowzie_solar_beam")
                .requiredMod("mowziesmobs")
                .parameter(MobActionDescriptor.Parameter.integer("durationTicks", "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration", 20, 1, 200))
                .build(), (context, action) -> reflect(() -> spawnMowzieSolarBeam(context, action)));

        // Takes no parameters; the handler uses only the caster and the target's block position.
        MobActionRegistry.register(MobActionDescriptor.builder(MOWZIE_SUNSTRIKE, "combat_mod",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.mowzie_sunstrike")
                .requiredMod("mowziesmobs")
                .build(), (context, action) -> reflect(() -> spawnMowzieSunstrike(context, action)));
    }

    /**
     * Lets the spawn methods throw checked reflection exceptions so reflect can wrap them in one
     * place.
     */
    @FunctionalInterface
    private interface ThrowingSpawn {
        void run() throws Exception;
    }

    /**
     * RuntimeExceptions, including the IllegalStateException thrown by require and spawn, pass
     * through unchanged. Any checked exception becomes an IllegalStateException whose message is
     * the exception's simple class name plus its message, with the original kept as the cause. For
     * example, a NoSuchMethodException from getConstructor surfaces as "NoSuchMethodException: "
     * followed by its message.
     */
    private static void reflect(ThrowingSpawn operation) {
        try {
            operation.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Fires straight at the target's eyes with no lead. With direction (0.6, 0, 0.8) and the
     * default power 0.12, the constructor gets (0.072, 0, 0.096). The default speed 1.25 then sets
     * the starting motion to (0.75, 0, 1.0).
     */
    private static void spawnCataclysmFireball(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("cataclysm", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        Vec3 direction = aim(npc, target);
        double acceleration = MobActionRegistry.decimal(action, "power", 0.12, 0.01, 4.0);
        Class<?> type = ReflectionAccess.forName("com.github.L_Ender.cataclysm.entity.projectile.Ignis_Fireball_Entity");
        Constructor<?> constructor = type.getConstructor(Level.class, LivingEntity.class, double.class, double.class, double.class);
        Entity projectile = (Entity) constructor.newInstance(
                npc.level(), npc, direction.x() * acceleration, direction.y() * acceleration, direction.z() * acceleration
        );
        // Moves the projectile to the caster's eye point after construction, replacing whatever
        // position the constructor set, and before its velocity is overwritten.
        placeAtCaster(projectile, npc);
        double speed = MobActionRegistry.decimal(action, "speed", 1.25, 0.05, 8.0);
        projectile.setDeltaMovement(new Vec3(direction.x() * speed, direction.y() * speed, direction.z() * speed));
        // Only "soul" in any letter case yields true; "normal" or any other text yields false. If
        // the entity class has no setSoul(boolean), the call is skipped.
        invokeIfPresent(projectile, "setSoul", new Class<?>[]{boolean.class},
                MobActionRegistry.text(action, "variant", "normal").equalsIgnoreCase("soul"));
        spawn(npc, projectile);
    }

    /**
     * Lands on the target's current feet position with no lead. The caster's yaw is passed in
     * degrees as getYRot returns it, unlike the lightning storm, which converts it to radians.
     */
    private static void spawnCataclysmFlameStrike(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("cataclysm", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        Class<?> type = ReflectionAccess.forName("com.github.L_Ender.cataclysm.entity.effect.Flame_Strike_Entity");
        Constructor<?> constructor = type.getConstructor(Level.class, double.class, double.class, double.class,
                float.class, int.class, int.class, int.class, float.class, float.class, float.class, boolean.class,
                LivingEntity.class);
        // The float casts narrow the clamped doubles to the float slots in the constructor
        // signature; the warmup default 8 and duration default 24 are in ticks.
        float radius = (float) MobActionRegistry.decimal(action, "radius", 2.5, 0.25, 32.0);
        float damage = (float) MobActionRegistry.decimal(action, "damage", 8.0, 0.0, 2048.0);
        int warmup = MobActionRegistry.integer(action, "warmupTicks", 8, 0, 200);
        int duration = MobActionRegistry.integer(action, "durationTicks", 24, 1, 1200);
        boolean soul = MobActionRegistry.text(action, "variant", "normal").equalsIgnoreCase("soul");
        // The literal 0 and 0f fill constructor slots that have no parameter here, so they never
        // vary between casts.
        Entity strike = (Entity) constructor.newInstance(
                npc.level(), target.getX(), target.getY(), target.getZ(), npc.getYRot(),
                warmup, duration, 0, radius, damage, 0f, soul, npc
        );
        spawn(npc, strike);
    }

    /**
     * Aims at where the target's eyes will be after leadTicks at its current velocity. A target
     * moving (0.2, 0, 0) per tick with lead 10 is aimed 2 blocks further along x. With the default
     * lead of 0, the beam points at its present position.
     */
    private static void spawnCataclysmDeathLaser(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("cataclysm", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        int lead = MobActionRegistry.integer(action, "leadTicks", 0, 0, 40);
        Vec3 motion = target.getDeltaMovement();
        double dx = target.getX() + motion.x() * lead - npc.getX();
        double dy = target.getEyeY() + motion.y() * lead - npc.getEyeY();
        double dz = target.getZ() + motion.z() * lead - npc.getZ();
        // Keeping the horizontal distance above zero gives a defined pitch when the target is
        // straight above or below: dy = 5 gives atan2(5, 1e-6), so the pitch comes out near -π/2.
        double horizontal = Math.max(1.0e-6, Math.hypot(dx, dz));
        // Yaw and pitch stay in radians here. atan2 measures from +x, so subtracting π/2 turns dx
        // = 0, dz = 1 (angle π/2) into yaw 0.
        float yaw = (float) (Math.atan2(dz, dx) - Math.PI / 2.0);
        float pitch = (float) -Math.atan2(dy, horizontal);
        EntityType<?> entityType = requireEntityType("cataclysm:death_laser_beam");
        Class<?> type = ReflectionAccess.forName("com.github.L_Ender.cataclysm.entity.projectile.Death_Laser_Beam_Entity");
        Constructor<?> constructor = type.getConstructor(EntityType.class, Level.class, LivingEntity.class,
                double.class, double.class, double.class, float.class, float.class, int.class, float.class, float.class);
        // The beam starts at least 1.4 above the caster's feet: a 1.8-tall caster gives 1.296, so
        // 1.4 is used, while a 3.0-tall caster gives 2.16.
        Entity beam = (Entity) constructor.newInstance(
                entityType,
                npc.level(),
                npc,
                npc.getX(),
                npc.getY() + Math.max(1.4, npc.getBbHeight() * 0.72),
                npc.getZ(),
                yaw,
                pitch,
                MobActionRegistry.integer(action, "durationTicks", 9, 1, 200),
                (float) MobActionRegistry.decimal(action, "damage", 3.0, 0.0, 2048.0),
                (float) MobActionRegistry.decimal(action, "hpDamage", 0.0, 0.0, 1.0)
        );
        // Always passes false; skipped when the beam class lacks setFire(boolean).
        invokeIfPresent(beam, "setFire", new Class<?>[]{boolean.class}, false);
        spawn(npc, beam);
        // Tracked only after spawn succeeds, because spawn throws on failure; an entity that never
        // entered the level is never recorded.
        track(npc, beam);
    }

    /**
     * Predicts the target's full position, including vertical motion, leadTicks ahead. A target
     * falling at -0.5 per tick with lead 4 shifts the storm 2 blocks down.
     */
    private static void spawnCataclysmLightningStorm(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("cataclysm", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        int lead = MobActionRegistry.integer(action, "leadTicks", 0, 0, 40);
        Vec3 motion = target.getDeltaMovement();
        double x = target.getX() + motion.x() * lead;
        double y = target.getY() + motion.y() * lead;
        double z = target.getZ() + motion.z() * lead;
        Class<?> type = ReflectionAccess.forName("com.github.L_Ender.cataclysm.entity.effect.Lightning_Storm_Entity");
        Constructor<?> constructor = type.getConstructor(Level.class, double.class, double.class, double.class,
                float.class, int.class, float.class, float.class, LivingEntity.class, float.class);
        // The caster's yaw is converted from degrees to radians, so 90° arrives as about 1.5708.
        Entity storm = (Entity) constructor.newInstance(
                npc.level(),
                x,
                y,
                z,
                (float) Math.toRadians(npc.getYRot()),
                MobActionRegistry.integer(action, "delayTicks", 8, 0, 200),
                (float) MobActionRegistry.decimal(action, "damage", 8.0, 0.0, 2048.0),
                (float) MobActionRegistry.decimal(action, "hpDamage", 0.0, 0.0, 1.0),
                npc,
                (float) MobActionRegistry.decimal(action, "size", 2.5, 0.1, 32.0)
        );
        spawn(npc, storm);
        // Like the death laser, the storm is recorded so cancelOwned can discard it before it
        // finishes on its own.
        track(npc, storm);
    }

    /**
     * Removes the caster's whole list, then discards each entry that is non-null and not already
     * removed. A caster with no list, or one never tracked, does nothing. A later track call
     * starts a fresh list.
     */
    public static synchronized void cancelOwned(LivingEntity npc) {
        List<Entity> entities = OWNED.remove(npc);
        if (entities == null) return;
        for (Entity entity : entities) {
            if (entity != null && !entity.isRemoved()) entity.discard();
        }
    }

    /**
     * Each call first drops entries already removed from the world, so a caster that casts often
     * keeps only its live effects. The second lookup always finds the list that computeIfAbsent
     * just ensured exists.
     */
    private static synchronized void track(LivingEntity npc, Entity entity) {
        OWNED.computeIfAbsent(npc, ignored -> new ArrayList<>()).removeIf(Entity::isRemoved);
        OWNED.get(npc).add(entity);
    }

    /**
     * Unlike the fireball, velocity comes from the projectile's own shoot method, which takes the
     * unit aim vector plus speed and inaccuracy as floats. The position is set before shoot so the
     * launch starts at the caster's eye point.
     */
    private static void spawnMowzieIceBall(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("mowziesmobs", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        EntityType<?> entityType = requireEntityType("mowziesmobs:ice_ball");
        Class<?> type = ReflectionAccess.forName("com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBall");
        Constructor<?> constructor = type.getConstructor(EntityType.class, Level.class, LivingEntity.class);
        Entity projectile = (Entity) constructor.newInstance(entityType, npc.level(), npc);
        placeAtCaster(projectile, npc);
        Vec3 direction = aim(npc, target);
        Method shoot = ReflectionAccess.getMethod(type, "shoot", double.class, double.class, double.class, float.class, float.class);
        shoot.invoke(projectile, direction.x(), direction.y(), direction.z(),
                (float) MobActionRegistry.decimal(action, "speed", 1.35, 0.05, 8.0),
                (float) MobActionRegistry.decimal(action, "inaccuracy", 0.0, 0.0, 90.0));
        spawn(npc, projectile);
    }

    /**
     * The beam starts at the caster's exact eye position, not the offset used by placeAtCaster. It
     * receives yaw and pitch in degrees from rotationTo, and it is not tracked, so cancelOwned
     * never removes it.
     */
    private static void spawnMowzieSolarBeam(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("mowziesmobs", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        EntityType<?> entityType = requireEntityType("mowziesmobs:solar_beam");
        Class<?> type = ReflectionAccess.forName("com.bobmowzie.mowziesmobs.server.entity.effects.EntitySolarBeam");
        Constructor<?> constructor = type.getConstructor(EntityType.class, Level.class, LivingEntity.class,
                double.class, double.class, double.class, float.class, float.class, int.class);
        float[] rotation = rotationTo(npc, target);
        Entity beam = (Entity) constructor.newInstance(entityType, npc.level(), npc, npc.getX(), npc.getEyeY(), npc.getZ(),
                rotation[0], rotation[1], MobActionRegistry.integer(action, "durationTicks", 20, 1, 200));
        spawn(npc, beam);
    }

    /**
     * The strike uses the target's block coordinates. Math.floor rounds toward negative infinity,
     * so x = -0.5 becomes -1, where a plain int cast would give 0.
     */
    private static void spawnMowzieSunstrike(MobActionContext context, MobProfileDocument.MobAction action)
            throws Exception {
        require("mowziesmobs", context);
        LivingEntity npc = context.npc();
        LivingEntity target = requireTarget(context);
        EntityType<?> entityType = requireEntityType("mowziesmobs:sunstrike");
        Class<?> type = ReflectionAccess.forName("com.bobmowzie.mowziesmobs.server.entity.effects.EntitySunstrike");
        Constructor<?> constructor = type.getConstructor(EntityType.class, Level.class, LivingEntity.class,
                int.class, int.class, int.class);
        Entity strike = (Entity) constructor.newInstance(entityType, npc.level(), npc,
                (int) Math.floor(target.getX()), (int) Math.floor(target.getY()), (int) Math.floor(target.getZ()));
        spawn(npc, strike);
        // Runs only after the entity is in the level, because spawn throws first on failure;
        // skipped when the class declares no no-argument onSummon.
        invokeIfPresent(strike, "onSummon", new Class<?>[0]);
    }

    /**
     * A missing context, a missing caster or a mod that isn't loaded all raise the same message,
     * so the message alone does not tell which check failed.
     */
    private static void require(String modId, MobActionContext context) {
        if (context == null || context.npc() == null || !FabricLoader.getInstance().isModLoaded(modId)) {
            throw new IllegalStateException("Required combat mod is not loaded: " + modId);
        }
    }

    /**
     * Rejects both a missing target and one that is no longer alive, so no handler ever aims at a
     * dead entity.
     */
    private static LivingEntity requireTarget(MobActionContext context) {
        LivingEntity target = context == null ? null : context.target();
        if (target == null || !target.isAlive()) {
            throw new IllegalStateException("Combat-mod action requires a living target");
        }
        return target;
    }

    /**
     * Looks the id up in the built-in entity-type registry; a missing entry throws instead of
     * passing null into a constructor.
     */
    private static EntityType<?> requireEntityType(String id) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElse(null);
        if (type == null) throw new IllegalStateException("Missing entity type: " + id);
        return type;
    }

    /**
     * Places the entity 0.15 below the caster's eye height at the caster's x and z.
     */
    private static void placeAtCaster(Entity entity, LivingEntity npc) {
        entity.setPos(npc.getX(), npc.getEyeY() - 0.15, npc.getZ());
    }

    /**
     * Throws when the caster is not in a ServerLevel or when addFreshEntity returns false. Each
     * handler calls this last or near last, so later steps such as track or onSummon run only for
     * entities that are really in the world.
     */
    private static void spawn(LivingEntity npc, Entity entity) {
        if (!(npc.level() instanceof ServerLevel level) || !level.addFreshEntity(entity)) {
            throw new IllegalStateException("Combat-mod entity could not be spawned");
        }
    }

    /**
     * Returns the unit vector from the caster's eyes to the target's eyes. The caster at eye (0,
     * 65.6, 0) and the target at eye (3, 65.6, 4) give delta (3, 0, 4), length 5 and result (0.6,
     * 0, 0.8). Entities that share an eye point fall back to (0, 0, 1) instead of dividing by
     * zero.
     */
    private static Vec3 aim(LivingEntity npc, LivingEntity target) {
        Vec3 delta = new Vec3(target.getX() - npc.getX(), target.getEyeY() - npc.getEyeY(), target.getZ() - npc.getZ());
        double length = Math.sqrt(delta.x() * delta.x() + delta.y() * delta.y() + delta.z() * delta.z());
        return length < 1.0e-5 ? new Vec3(0, 0, 1) : new Vec3(delta.x() / length, delta.y() / length, delta.z() / length);
    }

    /**
     * Converts the aim vector to degrees. For (0.6, 0, 0.8), atan2 gives about 53.13°, and
     * subtracting 90 gives yaw -36.87. The pitch is the negated elevation angle, so a target above
     * gives a negative pitch, and a level target gives 0.
     */
    private static float[] rotationTo(LivingEntity npc, LivingEntity target) {
        Vec3 direction = aim(npc, target);
        float yaw = (float) (Math.atan2(direction.z(), direction.x()) * 180d / Math.PI) - 90f;
        float pitch = (float) -(Math.atan2(direction.y(), Math.sqrt(direction.x() * direction.x() + direction.z() * direction.z())) * 180d / Math.PI);
        return new float[]{yaw, pitch};
    }

    /**
     * Only NoSuchMethodException from the lookup is swallowed; errors thrown by the invoked method
     * itself still propagate to reflect. The lookup uses the runtime class of target and matches
     * parameterTypes exactly.
     */
    private static void invokeIfPresent(Object target, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        try {
            Method method = ReflectionAccess.getMethod(target.getClass(), methodName, parameterTypes);
            method.invoke(target, args);
        } catch (NoSuchMethodException ignored) {
            // Optional method; skipped when the entity class doesn't declare it.
        }
    }
}
