/*
 * Runs server-side projectile actions for an NPC owner: it spawns batches of entities at computed
 * positions, holds them until a release tick or a release action, launches them along a yaw and
 * pitch or toward a target, and removes them on request. Two weakly keyed maps hold the shared
 * state: GROUPS holds per-owner group lists and PROJECTILES maps projectile entities to their
 * state. spawn fills both maps, tick walks GROUPS every game tick to pin, release, trail, hit-test
 * and expire entries, and onImpact reads PROJECTILES when the engine reports a collision. Each
 * entry's hitTargets stops one victim from being hit twice by the same projectile across both
 * paths.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side NPC projectile lifecycle. Projectile groups are bounded per owner and
 * cancellable; in-flight collision without a configured impact uses {@link MobHitboxExecutor}.
 */
final class BattleworkProjectileController {
    /**
     * Cap on unfinished entries an owner may hold across all groups; spawn trims a request to the
     * remaining room, so an owner with 120 live entries asking for 20 gets only 8.
     */
    private static final int MAX_PER_OWNER = 128;
    /**
     * Maps owner to groupId to entries, with groups kept in insertion order; tick, cancelAll and
     * remove also delete owners explicitly once they have nothing left.
     */
    private static final Map<LivingEntity, Map<String, List<Active>>> GROUPS = new WeakHashMap<>();
    /**
     * Only entities that are Projectile instances are registered here, since impacts arrive as
     * projectile events; other spawned entities rely solely on the tick hitbox test.
     */
    private static final Map<Entity, Active> PROJECTILES = new WeakHashMap<>();

    private BattleworkProjectileController() {
    }

    static boolean supports(String type) {
        return "lorvifen_battleworks:spawn_projectile".equals(type)
                || "lorvifen_battleworks:release_projectiles".equals(type)
                || "lorvifen_battleworks:remove_projectiles".equals(type);
    }

    /**
     * Returns false for unknown types; otherwise returns the handler's result, which is true only
     * when something was spawned, released or removed.
     */
    static boolean execute(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action,
            java.util.Map<String, BattleworkSpatialActions.Anchor> anchors) {
        return switch (action.type) {
            case "lorvifen_battleworks:spawn_projectile" -> spawn(npc, target, action, anchors);
            case "lorvifen_battleworks:release_projectiles" -> release(npc, target, action);
            case "lorvifen_battleworks:remove_projectiles" -> remove(npc, action);
            default -> false;
        };
    }

    /**
     * Expected once per game tick per owner; all hold, lifetime, stick and trail timing is
     * compared against the level's game time.
     */
    static void tick(LivingEntity owner) {
        Map<String, List<Active>> groups = GROUPS.get(owner);
        if (groups == null) return;
        // A dead, removed or non-server owner loses all its projectiles at once; off the server
        // level(owner) is null, so discard leaves entities alone and only the map entry is
        // dropped.
        if (!(owner.level() instanceof ServerLevel level) || !owner.isAlive() || owner.isRemoved()) {
            discard(level(owner), groups);
            GROUPS.remove(owner);
            return;
        }
        long now = level.getGameTime();
        var groupIterator = groups.entrySet().iterator();
        while (groupIterator.hasNext()) {
            List<Active> entries = groupIterator.next().getValue();
            var iterator = entries.iterator();
            while (iterator.hasNext()) {
                Active active = iterator.next();
                Entity entity = level.getEntity(active.entityId);
                // Ends entries whose entity vanished, that an impact marked finished, that
                // outlived lifetimeTicks, or whose stick time ran out; stuckUntil stays
                // Long.MAX_VALUE until a block stick.
                if (entity == null || entity.isRemoved() || active.finished
                        || now >= active.expiresAt || now >= active.stuckUntil) {
                    if (entity != null) discard(entity);
                    iterator.remove();
                    continue;
                }
                // A stuck projectile is re-pinned each tick and skips release, trail and hit
                // testing until stuckUntil passes.
                if (active.stuckPosition != null) { pin(entity, active.stuckPosition); continue; }
                // Held entries launch once releaseAt is reached; a release action can launch them
                // earlier.
                if (!active.released && now >= active.releaseAt) releaseOne(owner, entity, active, level);
                // Zeroing velocity every tick keeps a held entity hovering at its spawn point even
                // with gravity enabled.
                if (!active.released) { entity.setDeltaMovement(Vec3.ZERO); continue; }
                emitTrail(level, entity, active, now);
                // Entries with a configured impact do all their hitting through onImpact, so the
                // sphere sweep is skipped.
                if (active.impact != null) continue;
                var spec = active.hitbox();
                LivingEntity locked = living(level, active.targetId);
                // Sphere test at the entity's current position; the filter skips UUIDs already in
                // hitTargets and the callback records each new victim, so a victim is hit at most
                // once per projectile by this path or onImpact.
                int hit = MobHitboxExecutor.executeHitboxAt(owner, locked, spec,
                        new Vec3(entity.getX(), entity.getY(), entity.getZ()), 0.0,
                        candidate -> !active.hitTargets.containsKey(candidate.getUUID()),
                        candidate -> active.hitTargets.put(candidate.getUUID(), now));
                // Touching the ground also ends the entry, whatever removeOnHit says.
                if ((hit > 0 && active.removeOnHit) || entity.onGround()) {
                    discard(entity);
                    iterator.remove();
                }
            }
            // Empty groups are dropped so count and release never see stale group ids.
            if (entries.isEmpty()) groupIterator.remove();
        }
        if (groups.isEmpty()) GROUPS.remove(owner);
    }

    /**
     * Acts only for released, unfinished projectiles registered in PROJECTILES whose owner is
     * still loaded in the same level.
     */
    static void onImpact(net.lorvifen.cnpcirons.fabric.FabricEvents.ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (!(projectile.level() instanceof ServerLevel level)) return;
        HitResult hit = event.getRayTraceResult();
        if (hit == null || hit.getType() == HitResult.Type.MISS) return;
        Active active = PROJECTILES.get(projectile);
        if (active == null || active.finished || !active.released) return;
        LivingEntity owner = active.owner.get();
        if (owner == null || owner.level() != level) return;
        // Legacy entries have no impact object and run the same sphere hitbox at the collision
        // point instead.
        if (active.impact != null) { onConfiguredImpact(event, level, owner, projectile, active, hit); return; }
        LivingEntity locked = living(level, active.targetId);
        MobHitboxExecutor.executeHitboxAt(owner, locked, active.hitbox(), projectile.position(), 0.0,
                candidate -> !active.hitTargets.containsKey(candidate.getUUID()),
                candidate -> active.hitTargets.put(candidate.getUUID(), level.getGameTime()));
        // cancelNativeImpact defaults to true when damage is above zero, so the engine's own hit
        // handling does not stack on the hitbox damage; velocity is zeroed as well.
        if (active.cancelNativeImpact) {
            event.setCanceled(true);
            projectile.setDeltaMovement(Vec3.ZERO);
        }
        // Marking finished lets tick prune the entry, and discard also unregisters it from
        // PROJECTILES.
        if (active.removeOnHit) { active.finished = true; discard(projectile); }
    }

    static boolean stuck(Projectile projectile) {
        Active active = PROJECTILES.get(projectile);
        return active != null && active.stuckUntil != Long.MAX_VALUE;
    }

    private static void onConfiguredImpact(net.lorvifen.cnpcirons.fabric.FabricEvents.ProjectileImpactEvent event,
            ServerLevel level, LivingEntity owner, Projectile projectile, Active active, HitResult hit) {
        BattleworkProjectileImpact impact = active.impact;
        // IMPACT mode always cancels the engine collision and decides the outcome here; other
        // configured modes let the native impact proceed and only add the configured effects.
        boolean managedCollision = impact.mode == BattleworkProjectileImpact.Mode.IMPACT;
        if (managedCollision) {
            event.setCanceled(true);
            // Once a projectile is stuck, further collision reports are swallowed with no effect.
            if (active.stuckUntil != Long.MAX_VALUE) return;
        }
        if (hit instanceof net.minecraft.world.phys.EntityHitResult entityHit) {
            // putIfAbsent both tests and records the victim, so repeated reports call
            // impact.entity once per victim; the owner is never treated as a victim.
            if (entityHit.getEntity() instanceof LivingEntity victim && victim != owner
                    && active.hitTargets.putIfAbsent(victim.getUUID(), level.getGameTime()) == null) {
                impact.entity(level, owner, projectile, victim, hit.getLocation());
            }
        } else if (hit instanceof net.minecraft.world.phys.BlockHitResult blockHit) {
            var position = blockHit.getBlockPos();
            // Repeated reports against the same block position call impact.block once; a different
            // block triggers it again.
            if (!position.equals(active.lastBlock)) {
                active.lastBlock = position;
                impact.block(level, projectile, blockHit);
            }
            if (managedCollision && impact.stickTicks > 0 && !projectile.isRemoved()) {
                Vec3 direction = projectile.getDeltaMovement().normalize();
                // Moves the rest point 0.03 blocks back against the motion so the projectile sits
                // just outside the struck face instead of inside the block.
                Vec3 stuck = hit.getLocation().subtract(direction.scale(0.03));
                active.stuckPosition = stuck;
                projectile.setNoGravity(true);
                pin(projectile, stuck);
                // tick discards the projectile once game time reaches this value, e.g. a hit at
                // tick 500 with stickTicks 40 ends at 540.
                active.stuckUntil = level.getGameTime() + impact.stickTicks;
                return;
            }
        }
        // Reached for entity hits and for block hits that do not stick; only IMPACT mode removes
        // the projectile here.
        if (managedCollision) { active.finished = true; discard(projectile); }
    }

    /**
     * Holds an entity at a fixed point with zero velocity; used every tick for stuck projectiles.
     */
    private static void pin(Entity entity, Vec3 anchor) {
        // Skip the position/velocity write when the entity is already held at the anchor.
        if (anchor.equals(entity.position()) && Vec3.ZERO.equals(entity.getDeltaMovement())) return;
        entity.setPos(anchor.x(), anchor.y(), anchor.z());
        entity.setDeltaMovement(Vec3.ZERO);
        // Flags the changed motion so it is sent to clients.
        entity.syncVelocity = true;
    }

    /**
     * Unregisters before discarding so PROJECTILES never keeps a removed entity; a second call on
     * a removed entity only clears the map entry.
     */
    private static void discard(Entity entity) { PROJECTILES.remove(entity); if (!entity.isRemoved()) entity.discard(); }

    /**
     * Counts unfinished entries, across all groups for a null or blank groupId, else in the
     * cleaned group; finished entries not yet pruned by tick are excluded.
     */
    static int count(LivingEntity owner, String groupId) {
        Map<String, List<Active>> groups = GROUPS.get(owner);
        if (groups == null) return 0;
        if (groupId == null || groupId.isBlank())
            return (int) groups.values().stream().flatMap(Collection::stream).filter(active -> !active.finished).count();
        return (int) groups.getOrDefault(clean(groupId), List.of()).stream().filter(active -> !active.finished).count();
    }

    /**
     * Removes the owner's state first, then discards its entities found in the owner's level.
     */
    static void cancelAll(LivingEntity owner) {
        Map<String, List<Active>> groups = GROUPS.remove(owner);
        if (groups != null) discard(level(owner), groups);
    }

    private static boolean spawn(LivingEntity owner, LivingEntity target, BattleworkDocument.Action action,
            java.util.Map<String, BattleworkSpatialActions.Anchor> anchors) {
        // Fails without spawning when the owner is missing or not server-side, entityId names no
        // registered type, or the origin cannot be resolved.
        if (!(owner != null && owner.level() instanceof ServerLevel level)) return false;
        Identifier id = Identifier.tryParse(action.text("entityId", ""));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Vec3 origin = BattleworkSpatialActions.origin(owner, target, action, anchors);
        if (type == null || origin == null) return false;
        BattleworkProjectileImpact.Mode impactMode = BattleworkProjectileImpact.mode(action);
        // LEGACY mode leaves impact null, which routes collisions through the hitbox path.
        BattleworkProjectileImpact impact = impactMode == BattleworkProjectileImpact.Mode.LEGACY
                ? null : new BattleworkProjectileImpact(action, impactMode);
        ParticleOptions trail = resolveTrail(action);
        // The request is clamped to 1..64 before the per-owner cap applies.
        int requested = Math.max(1, Math.min(64, action.integer("count", 1)));
        int count = Math.min(requested, MAX_PER_OWNER - count(owner, ""));
        if (count <= 0) return false;
        String group = clean(action.text("groupId", "main"));
        long now = level.getGameTime();
        // The group list is created up front; if nothing ends up in it, it is removed again at the
        // end.
        List<Active> created = GROUPS.computeIfAbsent(owner, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(group, ignored -> new ArrayList<>());
        double baseYaw = aimYaw(owner, target, action);
        double basePitch = aimPitch(owner, target, action);
        double yawSpread = clamp(action.decimal("spreadYaw", 0), -360, 360);
        double pitchSpread = clamp(action.decimal("spreadPitch", 0), -180, 180);
        // Any pattern value other than "radial" spreads the batch as a fan.
        boolean radial = "radial".equals(action.text("pattern", "fan"));
        int success = 0;
        // Stops at the first entity that cannot be created, or that is not a Projectile while an
        // impact is configured, keeping those already spawned.
        for (int index = 0; index < count; index++) {
            Vec3 spawnPosition = spawnPoint(origin, owner.getYRot(), action, index, count);
            Entity entity = createEntity(type, level, owner, action, spawnPosition, impactMode);
            if (entity == null) break;
            if (impact != null && !(entity instanceof Projectile)) break;
            // t runs from 0 to 1 across the batch (0.5 for one entity), so fan offsets are
            // centred: count 3 with spreadYaw 60 gives yaw offsets -30, 0 and +30.
            double t = count <= 1 ? .5 : index / (double) (count - 1);
            // Radial divides a full turn by count, so count 4 gives offsets 0, 90, 180 and 270,
            // while pitch still uses the fan spread.
            double yaw = radial ? baseYaw + (360.0 * index / count) : baseYaw + yawSpread * (t - .5);
            double pitch = basePitch + pitchSpread * (t - .5);
            entity.setPos(spawnPosition.x(), spawnPosition.y(), spawnPosition.z());
            if (entity instanceof Projectile projectile) projectile.setOwner(owner);
            else assignOwner(entity, owner);
            entity.setNoGravity(action.bool("noGravity", true));
            setScale(entity, clamp(action.decimal("scale", 1), .05, 16));
            // When tracking, releaseOne re-aims at the stored target's live position instead of
            // the angles computed here.
            boolean trackTarget = "target".equals(action.text("direction", "target"));
            Active active = new Active(owner, entity.getUUID(), trackTarget && target != null ? target.getUUID() : null,
                    yaw, pitch, clamp(action.decimal("speed", 1), 0, 16),
                    now + Math.max(0, Math.min(12000, action.integer("holdTicks", 0))),
                    now + Math.max(1, Math.min(72000, action.integer("lifetimeTicks", 100))), action, impact, trail);
            // State is recorded only when the level accepts the entity, and the immediate release
            // runs after registration.
            if (level.addFreshEntity(entity)) { created.add(active); if (entity instanceof Projectile) PROJECTILES.put(entity, active); success++; if (active.releaseAt <= now) releaseOne(owner, entity, active, level); }
        }
        // groups is non-null here because computeIfAbsent inserted it above.
        if (created.isEmpty()) { Map<String, List<Active>> groups = GROUPS.get(owner); groups.remove(group); if (groups.isEmpty()) GROUPS.remove(owner); }
        return success > 0;
    }

    /** With an item id and a non-native impact mode, IMPACT builds an item projectile and any
     * other mode an {@link ItemEntity} that cannot be picked up; otherwise the entity type is
     * created directly. */
    private static Entity createEntity(EntityType<?> type, ServerLevel level, LivingEntity owner,
            BattleworkDocument.Action action, Vec3 position, BattleworkProjectileImpact.Mode impactMode) {
        String itemId = action.text("itemId", "");
        // Without an itemId, or in NATIVE mode, the registry entity type is used; an unknown item
        // id returns null, which ends the spawn loop.
        if (!itemId.isBlank() && impactMode != BattleworkProjectileImpact.Mode.NATIVE) {
            Identifier id = Identifier.tryParse(itemId);
            Item item = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) return null;
            if (impactMode == BattleworkProjectileImpact.Mode.IMPACT)
                return BattleworkProjectileImpact.itemProjectile(level, owner, new ItemStack(item));
            ItemEntity drop = new ItemEntity(level, position.x(), position.y(), position.z(), new ItemStack(item));
            // Tries each method name in order and stops at the first that invokes; if none works,
            // the drop keeps its default pickup behaviour.
            for (String methodName : new String[]{"setNeverPickUp", "setDefaultPickUpDelay"}) {
                try { Method method = ReflectionAccess.getMethod(drop.getClass(), methodName); method.invoke(drop); break; }
                catch (ReflectiveOperationException ignored) { }
            }
            return drop;
        }
        return type.create(level, EntitySpawnReason.COMMAND);
    }

    /**
     * Offsets are computed in a local frame, with x sideways and z forward, then turned by the
     * owner's yaw via localOffset; "point" and unknown placements leave every entity at the
     * origin.
     */
    private static Vec3 spawnPoint(Vec3 origin, double yaw, BattleworkDocument.Action action, int index, int count) {
        String placement = action.text("placement", "point");
        double spacing = clamp(action.decimal("spacing", 1), 0, 32);
        double radius = clamp(action.decimal("spawnRadius", 2), 0, 64);
        double x = 0, z = 0;
        if ("line".equals(placement)) {
            // Centred on the origin: count 3 with spacing 1 gives x of -1, 0 and 1.
            x = (index - (count - 1) * .5) * spacing;
        } else if ("grid".equals(placement)) {
            // Default columns is the ceiling of sqrt(count); count 5 gives 3 columns and 2 rows,
            // and index 4 lands at x 0, z 0.5 with spacing 1.
            int columns = Math.max(1, Math.min(16, action.integer("columns", (int) Math.ceil(Math.sqrt(count)))));
            int rows = (int) Math.ceil(count / (double) columns);
            x = ((index % columns) - (columns - 1) * .5) * spacing;
            z = ((index / columns) - (rows - 1) * .5) * spacing;
        } else if ("ring".equals(placement) || "arc".equals(placement)) {
            // A ring divides 0 to 360 by count, so count 4 gives angles 0, 90, 180 and 270; an arc
            // lets t reach 1 and defaults to -90 to 90.
            double start = "ring".equals(placement) ? 0 : action.decimal("placementStartAngle", -90);
            double end = "ring".equals(placement) ? 360 : action.decimal("placementEndAngle", 90);
            double t = count <= 1 ? .5 : index / (double) ("ring".equals(placement) ? count : count - 1);
            double a = Math.toRadians(start + (end - start) * t);
            // sin for x and cos for z put angle 0 straight ahead on local +z, at spawnRadius from
            // the origin.
            x = Math.sin(a) * radius; z = Math.cos(a) * radius;
        }
        return BattleworkSpatialActions.localOffset(origin, yaw, x, 0, z);
    }

    /**
     * Launches every live, unstuck entry in the group, including ones already released, which get
     * a fresh velocity from their current position; returns true if any entry was launched.
     */
    private static boolean release(LivingEntity owner, LivingEntity target, BattleworkDocument.Action action) {
        if (!(owner != null && owner.level() instanceof ServerLevel level)) return false;
        Map<String, List<Active>> groups = GROUPS.get(owner);
        if (groups == null) return false;
        List<Active> entries = groups.get(clean(action.text("groupId", "main")));
        if (entries == null || entries.isEmpty()) return false;
        boolean changed = false;
        for (Active active : entries) {
            Entity entity = level.getEntity(active.entityId);
            if (entity == null || entity.isRemoved() || active.finished || active.stuckUntil != Long.MAX_VALUE) continue;
            // Target-directed entries take the newest target in place of the one captured at
            // spawn.
            if (active.aimAtTarget && target != null) active.targetId = target.getUUID();
            releaseOne(owner, entity, active, level);
            changed = true;
        }
        return changed;
    }

    /**
     * With all=true every group of the owner is cleared; otherwise only the named group, returning
     * false when it does not exist.
     */
    private static boolean remove(LivingEntity owner, BattleworkDocument.Action action) {
        Map<String, List<Active>> groups = GROUPS.get(owner);
        if (groups == null) return false;
        if (action.bool("all", false)) { discard(level(owner), groups); GROUPS.remove(owner); return true; }
        List<Active> removed = groups.remove(clean(action.text("groupId", "main")));
        if (removed == null) return false;
        // Wraps the single list in a map to reuse the group discard; the key plays no role.
        discard(level(owner), Map.of("removed", removed));
        if (groups.isEmpty()) GROUPS.remove(owner);
        return true;
    }

    /**
     * A live target overrides the stored angles with a heading from the entity to the target's
     * mid-height. Yaw 0 heads +z, yaw 90 heads -x, and positive pitch points down, so yaw 0, pitch
     * 0 and speed 2 give velocity (0, 0, 2).
     */
    private static void releaseOne(LivingEntity owner, Entity entity, Active active, ServerLevel level) {
        LivingEntity target = living(level, active.targetId);
        double yaw = active.yaw;
        double pitch = active.pitch;
        if (target != null) {
            double dx = target.getX() - entity.getX();
            double dy = target.getY() + target.getBbHeight() * .5 - entity.getY();
            double dz = target.getZ() - entity.getZ();
            double horizontal = Math.max(1.0e-3, Math.hypot(dx, dz));
            yaw = Math.toDegrees(Math.atan2(-dx, dz));
            pitch = Math.toDegrees(Math.atan2(-dy, horizontal));
        }
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad) * active.speed;
        entity.setDeltaMovement(new Vec3(-Math.sin(yawRad) * horizontal, -Math.sin(pitchRad) * active.speed,
                Math.cos(yawRad) * horizontal));
        // Gravity during the hold comes from the spawn option noGravity; after release it switches
        // to noGravityAfterRelease, which defaults to false.
        entity.setNoGravity(active.noGravityAfterRelease);
        entity.syncVelocity = true;
        active.released = true;
    }

    /**
     * Builds a throwaway action holding only the particle params for ParticleTypes.resolve; an
     * invalid id or data yields no trail instead of failing the spawn.
     */
    private static ParticleOptions resolveTrail(BattleworkDocument.Action action) {
        String particleId = action.text("trailParticle", "");
        if (particleId.isBlank()) return null;
        BattleworkDocument.Action particle = new BattleworkDocument.Action();
        particle.params.put("particleId", particleId);
        particle.params.put("particleData", action.text("trailParticleData", ""));
        try { return ParticleTypes.resolve(particle); } catch (IllegalArgumentException invalid) { return null; }
    }

    private static void emitTrail(ServerLevel level, Entity entity, Active active, long now) {
        // Emits at most once per trailInterval ticks; a trailCount of 0 disables the trail.
        if (active.trail == null || active.trailCount <= 0 || now < active.nextTrailAt) return;
        active.nextTrailAt = now + active.trailInterval;
        double x = entity.getX(), y = entity.getY(), z = entity.getZ();
        // With trailSpeed above zero, one particle is sent with count 0, which makes the offsets a
        // direction (the motion) scaled by trailSpeed; trailCount then only gates emission.
        if (active.trailSpeed > 0) {
            Vec3 home = entity.getDeltaMovement().normalize();
            level.sendParticles(active.trail, x, y, z, 0, home.x, home.y, home.z, active.trailSpeed);
        } else {
            // Otherwise trailCount particles scatter within trailSpread on each axis at zero
            // speed.
            level.sendParticles(active.trail, x, y, z, active.trailCount,
                    active.trailSpread, active.trailSpread, active.trailSpread, 0);
        }
    }

    /**
     * "velocity" takes the explicit yaw (defaulting to the owner's), "facing" or a missing target
     * uses the owner's yaw, and otherwise the yaw points from owner to target; dx is owner minus
     * target, matching the -x heading used by releaseOne.
     */
    private static double aimYaw(LivingEntity owner, LivingEntity target, BattleworkDocument.Action action) {
        if ("velocity".equals(action.text("direction", "target"))) return action.decimal("yaw", owner.getYRot());
        if (target == null || "facing".equals(action.text("direction", "target"))) return owner.getYRot();
        double dx = owner.getX() - target.getX();
        double dz = target.getZ() - owner.getZ();
        return Math.toDegrees(Math.atan2(dx, dz));
    }

    /**
     * Aims from the owner's feet to the target's mid-height; dy is negated because pitch is
     * positive downward.
     */
    private static double aimPitch(LivingEntity owner, LivingEntity target, BattleworkDocument.Action action) {
        if ("velocity".equals(action.text("direction", "target"))) return action.decimal("pitch", 0);
        if (target == null || "facing".equals(action.text("direction", "target"))) return owner.getXRot();
        double dy = target.getY() + target.getBbHeight() * .5 - owner.getY();
        double horizontal = Math.max(1.0e-3, Math.hypot(target.getX() - owner.getX(), target.getZ() - owner.getZ()));
        return Math.toDegrees(Math.atan2(-dy, horizontal));
    }

    /**
     * Tries each name as a single-Entity-argument method and stops at the first that invokes; if
     * neither exists the entity is left without an owner.
     */
    private static void assignOwner(Entity entity, LivingEntity owner) {
        for (String name : new String[]{"shootFromRotation", "setOwner"}) {
            try {
                Method method = ReflectionAccess.getMethod(entity.getClass(), name, Entity.class);
                method.invoke(entity, owner); return;
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * A scale within 1e-6 of 1 skips the reflective call; otherwise the first float-argument
     * method found receives the value.
     */
    private static void setScale(Entity entity, double scale) {
        if (Math.abs(scale - 1) < 1.0e-6) return;
        for (String name : new String[]{"setScale", "setSize"}) {
            try {
                Method method = ReflectionAccess.getMethod(entity.getClass(), name, float.class);
                method.invoke(entity, (float) scale); return;
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /**
     * Yields null for a null level, a null id, or an entity that is missing, non-living or dead.
     */
    private static LivingEntity living(ServerLevel level, java.util.UUID id) {
        Entity entity = level == null || id == null ? null : level.getEntity(id);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private static ServerLevel level(LivingEntity owner) {
        return owner != null && owner.level() instanceof ServerLevel level ? level : null;
    }

    /**
     * Only entities found in the given level are discarded; with a null level nothing is touched,
     * and callers still drop the map state themselves.
     */
    private static void discard(ServerLevel level, Map<String, List<Active>> groups) {
        if (level == null) return;
        for (List<Active> entries : groups.values()) for (Active active : entries) { Entity entity = level.getEntity(active.entityId); if (entity != null) discard(entity); }
    }

    private static String clean(String raw) {
        // Trims and lower-cases the id and replaces characters outside a-z, 0-9 and _.:/- with
        // underscores, so " Wave A " becomes "wave_a"; a blank result maps to "main" and the
        // length is capped at 96.
        String value = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "_");
        return value.isBlank() ? "main" : value.substring(0, Math.min(96, value.length()));
    }

    /**
     * Non-finite input such as NaN or infinity becomes min before clamping.
     */
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min)); }

    /**
     * Per-projectile state shared by tick, onImpact and release; action settings are read and
     * clamped once at construction.
     */
    private static final class Active {
        /**
         * Held weakly so an entry does not keep its owner alive; onImpact stops when it has been
         * cleared.
         */
        final WeakReference<LivingEntity> owner;
        final BattleworkProjectileImpact impact;
        final ParticleOptions trail;
        final UUID entityId;
        /**
         * Mutable because release can retarget it; null means no target lock.
         */
        UUID targetId;
        final double yaw, pitch, speed;
        final long releaseAt, expiresAt;
        final boolean noGravityAfterRelease, removeOnHit, aimAtTarget, cancelNativeImpact;
        final double damage, knockback, hitRadius;
        final String effectId;
        final int effectAmplifier, effectDurationTicks, trailCount, trailInterval;
        final double trailSpread, trailSpeed;
        long nextTrailAt;
        /**
         * Long.MAX_VALUE means not stuck; release and onConfiguredImpact both test against it.
         */
        long stuckUntil = Long.MAX_VALUE;
        BlockPos lastBlock;
        Vec3 stuckPosition;
        /**
         * Maps victim UUID to the game time of the hit; only the keys are consulted.
         */
        final Map<UUID, Long> hitTargets = new LinkedHashMap<>();
        boolean released, finished;

        Active(LivingEntity owner, UUID entityId, UUID targetId, double yaw, double pitch, double speed,
                long releaseAt, long expiresAt, BattleworkDocument.Action action,
                BattleworkProjectileImpact impact, ParticleOptions trail) {
            this.owner = new WeakReference<>(owner); this.impact = impact; this.trail = trail;
            this.entityId = entityId; this.targetId = targetId; this.yaw = yaw; this.pitch = pitch; this.speed = speed;
            this.releaseAt = releaseAt; this.expiresAt = expiresAt; noGravityAfterRelease = action.bool("noGravityAfterRelease", false);
            removeOnHit = action.bool("removeOnHit", true); aimAtTarget = "target".equals(action.text("direction", "target"));
            // The default for cancelNativeImpact reads the already clamped damage, so damage must
            // be assigned first.
            damage = clamp(action.decimal("damage", 0), 0, 2048); cancelNativeImpact = action.bool("cancelNativeImpact", damage > 0);
            knockback = clamp(action.decimal("knockback", 0), 0, 16); hitRadius = clamp(action.decimal("hitRadius", .35), .05, 8);
            effectId = action.text("effectId", ""); effectAmplifier = Math.max(0, Math.min(255, action.integer("effectAmplifier", 0)));
            effectDurationTicks = Math.max(0, Math.min(72000, action.integer("effectDurationTicks", 0)));
            trailSpeed = clamp(action.decimal("trailSpeed", 0), 0, 8);
            trailInterval = Math.max(1, Math.min(200, action.integer("trailIntervalTicks", 1)));
            trailCount = Math.max(0, Math.min(32, action.integer("trailCount", 1)));
            trailSpread = clamp(action.decimal("trailSpread", 0), 0, 8);
        }
        /**
         * Builds a fresh spec on each call and sets lockedOnly whenever a target id is stored.
         */
        MobHitboxExecutor.HitboxSpec hitbox() {
            MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
            spec.shapeType = "sphere"; spec.radius = hitRadius; spec.damage = damage; spec.knockback = knockback;
            spec.lockedOnly = targetId != null; spec.effectId = effectId; spec.effectAmplifier = effectAmplifier;
            spec.effectDurationTicks = effectDurationTicks; return spec;
        }
    }
}
