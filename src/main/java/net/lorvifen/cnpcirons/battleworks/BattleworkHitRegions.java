/*
 * Works out which configured hit region of a managed actor a projectile or melee attack struck. It
 * adds damage to that region up to a break threshold, and on a break plays effects, may spawn a
 * projectile, and schedules a model swap or a hidden bone. captureImpact records each projectile
 * collision in IMPACTS first, and onDamage trusts that record only for the same victim and game
 * tick. Regions are boxes in the victim's body-yaw frame, so traces are rotated into that frame
 * before clipping. Damage totals, hidden bones and pending and original models live in the actor's
 * persistent data so they outlast reloads; CHANGES holds scheduled swaps that finishModelChanges
 * applies and reset cancels.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobService;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BattleworkHitRegions {
    /**
     * Keys under which per-actor state is stored in LorvifenPersistentData.
     */
    private static final String DAMAGE = "drm.battleworks.hit_region_damage";
    private static final String HIDDEN = "drm.battleworks.hidden_bones";
    private static final String PENDING = "drm.battleworks.pending_model_change";
    private static final String ORIGINAL_MODEL = "drm.battleworks.original_model";
    private static final String ACTIVE_GECKO_MODEL = "drm.battleworks.active_gecko_model";
    /**
     * Weak keys drop an entry once its projectile or actor is no longer referenced elsewhere, so
     * impacts that never lead to damage do not pile up.
     */
    private static final Map<Projectile, Impact> IMPACTS = new WeakHashMap<>();
    /**
     * An actor with an entry here has a model change waiting; while it waits, onDamage skips
     * region processing for that actor.
     */
    private static final Map<LivingEntity, ModelChange> CHANGES = new WeakHashMap<>();

    private BattleworkHitRegions() {
    }

    /**
     * Ordinary projectiles trace from their own position along their current motion.
     */
    public static void captureImpact(Projectile projectile, HitResult hit) {
        captureImpact(projectile, hit, null, null);
    }

    /**
     * Gun shots supply their own trace segment, and the impact is flagged as a gun impact.
     */
    public static void captureGunImpact(Projectile projectile, HitResult hit, Vec3 start, Vec3 end) {
        captureImpact(projectile, hit, start, end);
    }

    /**
     * Gun impacts stay in IMPACTS across several damage calls from the same bullet until this is
     * called; non-gun impacts are removed by onDamage on the first lookup.
     */
    public static void finishGunImpact(Projectile projectile) {
        Impact impact = IMPACTS.get(projectile);
        if (impact != null && impact.gun) {
            IMPACTS.remove(projectile);
        }
    }

    /**
     * Records nothing unless the hit is an entity hit on a living, Battlework-managed victim in a
     * server level.
     */
    private static void captureImpact(Projectile projectile, HitResult hit, Vec3 gunStart, Vec3 gunEnd) {
        if (!(projectile.level() instanceof ServerLevel level) || !(hit instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof LivingEntity victim)
                || !BattleworkStore.isManagedFast(victim)) {
            return;
        }
        BattleworkDocument.CombatRules rules = BattleworkStore.loadRuntime(victim).combat;
        // Without region rules nothing is stored, so onDamage later returns "" for this
        // projectile.
        if (!rules.advancedHitDetection() || rules.hitRegions.isEmpty()) {
            return;
        }
        Vec3 start = gunStart == null ? projectile.position() : gunStart;
        Vec3 delta = gunStart == null ? projectile.getDeltaMovement() : gunEnd.subtract(gunStart);
        double speed = delta.length();
        Vec3 end = hit.getLocation();
        // With near-zero motion, end stays at the reported hit point.
        if (speed > 0.0001) {
            // Extend the trace far enough to pass through the victim's whole bounding box.
            Vec3 direction = delta.scale(1.0 / speed);
            double width = victim.getBbWidth();
            double height = victim.getBbHeight();
            // Half the victim's box extent measured along the travel direction. Travelling
            // straight along x with width 0.6 gives 0.5 × 0.6 × (1 + 0) = 0.3, so the trace
            // reaches the far face of the box.
            double halfExtent = 0.5 * (width * (Math.abs(direction.x) + Math.abs(direction.z))
                    + height * Math.abs(direction.y));
            Vec3 center = victim.position().add(0.0, height / 2.0, 0.0);
            double throughBody = center.subtract(start).dot(direction) + halfExtent;
            // Math.max keeps the trace at least as long as the tick's own motion.
            end = start.add(direction.scale(Math.max(speed, throughBody)));
        }
        // The region field starts empty, meaning no region has been reported for this impact yet.
        IMPACTS.put(projectile, new Impact(victim.getUUID(), level.getGameTime(), start, end, gunStart != null, ""));
    }

    /**
     * Returns the id of the region struck, or "" when the hit does not count as a region hit or a
     * gun bullet already reported its region. Explosions, non-finite or non-positive damage and
     * actors with a pending model change are skipped before any tracing.
     */
    static String onDamage(LivingEntity victim, BattleworkDocument.CombatRules rules, DamageSource source, float amount) {
        if (!rules.advancedHitDetection() || rules.hitRegions.isEmpty() || !Float.isFinite(amount) || amount <= 0.0F
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || !(victim.level() instanceof ServerLevel level)
                || modelChangePlaying(victim)) {
            return "";
        }
        Impact gunImpact = null;
        Projectile gunBullet = null;
        Vec3 start;
        Vec3 end;
        if (source.getDirectEntity() instanceof Projectile projectile) {
            Impact impact = IMPACTS.get(projectile);
            // Non-gun impacts are used once: they are removed on lookup, even when the victim or
            // tick does not match.
            if (impact != null && !impact.gun) IMPACTS.remove(projectile);
            // A record from an earlier tick is stale; a projectile captured at tick 100 that deals
            // damage at tick 101 picks no region.
            if (impact == null || !impact.victim.equals(victim.getUUID()) || impact.tick != level.getGameTime())
                return "";
            if (impact.gun) {
                gunBullet = projectile;
                gunImpact = impact;
            }
            start = impact.start;
            end = impact.end;
        } else if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker == source.getEntity()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK))) {
            // Melee traces from the attacker's eyes along its view. An attacker 3 blocks from a
            // victim of height 1.8 gets a 3 + max(2, 1.8) = 5 block trace.
            start = attacker.getEyePosition();
            end = start.add(attacker.getViewVector(1.0F).scale(
                    start.distanceTo(victim.position()) + Math.max(2.0F, victim.getBbHeight())));
        } else {
            // Any other damage source picks no region.
            return "";
        }
        Vec3 origin = victim.position();
        double radians = Math.toRadians(victim.yBodyRot);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        CompoundTag data = LorvifenPersistentData.get(victim);
        CompoundTag damage = data.getCompoundOrEmpty(DAMAGE);
        // A gun impact that already reported a region is limited to that region, so later damage
        // from the same bullet lands there; once that region breaks, closestRegion returns null.
        RegionContact match = closestRegion(victim, rules, start, end, damage,
                gunImpact == null ? "" : gunImpact.region);
        if (match == null) return "";
        BattleworkDocument.HitRegion selected = match.region();
        Vec3 contact = match.point();
        boolean alreadyReported = gunImpact != null && !gunImpact.region.isEmpty();
        // The first report stores the chosen region on the bullet's impact, which makes later
        // damage from that bullet count as already reported.
        if (gunImpact != null && !alreadyReported) {
            IMPACTS.put(gunBullet, new Impact(gunImpact.victim, gunImpact.tick, start, end, true, selected.id));
        }
        String clip = selected.hitAnimation;
        boolean broken = false;
        Vec3 breakContact = null;
        if (selected.breakDamage > 0.0) {
            // The stored total is capped at breakDamage. With breakDamage 20, a stored 15 and
            // amount 8, the total is 20 and the region breaks.
            double total = Math.min(selected.breakDamage, damage.getDoubleOr(selected.id, 0.0) + amount);
            damage.putDouble(selected.id, total);
            data.put(DAMAGE, damage);
            if (total >= selected.breakDamage) {
                broken = true;
                // Rotates the body-frame contact back to world space, the inverse of local(), and
                // offsets it by the victim's position.
                Vec3 world = origin.add(contact.x * cos - contact.z * sin, contact.y,
                        contact.x * sin + contact.z * cos);
                breakContact = world;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        world.x, world.y, world.z, 14, .15, .15, .15, .06);
                level.playSound(null, victim.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1F, 1F);
                if (!selected.breakAnimation.isBlank()) clip = selected.breakAnimation;
            }
        }
        // The hit clip plays on a break or on the first report; a repeated gun report that does
        // not break anything plays nothing.
        boolean played = (broken || !alreadyReported) && !clip.isBlank()
                && BattleworkRuntimeController.playHitRegionAnimation(victim, clip, selected.animationTicks);
        String currentModel = "";
        // The current model is looked up only when the region broke and has per-model
        // replacements; when no entry matches, the region's single replacementModel is used.
        if (broken && !selected.replacementModels.isEmpty()) {
            currentModel = victim instanceof BattleworkMob mob ? mob.model()
                    : NpcModelApi.settings(victim).model;
        }
        String replacement = selected.replacementModels.getOrDefault(currentModel, selected.replacementModel);
        // A destination is a model or a bone to hide. It is written to PENDING so
        // restoreModelChange can schedule it again after a reload, and to CHANGES for this
        // session.
        if (broken && ModelChange.hasDestination(replacement, selected.bone)) {
            // The change waits for animationTicks only when the clip actually played; otherwise it
            // is due at once.
            ModelChange change = ModelChange.afterClip(level.getGameTime(), selected,
                    played, replacement);
            CompoundTag encoded = new CompoundTag();
            encoded.putLong("due", change.due);
            encoded.putString("model", change.model);
            encoded.putString("animation", change.animation);
            encoded.putString("bone", change.bone);
            data.put(PENDING, encoded);
            CHANGES.put(victim, change);
        }
        if (breakContact != null && selected.breakProjectile != null
                && selected.breakProjectile.passesChance(Math.random())) {
            BattleworkRuntimeController.spawnHitRegionProjectile(victim, source.getEntity(), selected.breakProjectile,
                    new BattleworkSpatialActions.Anchor(breakContact, Math.toDegrees(radians)));
        }
        // A repeated gun report returns "" so callers react to each bullet's region only once.
        return alreadyReported ? "" : selected.id;
    }

    /**
     * Recomputes the region for a recorded impact without a required region and without removing
     * the impact; the victim and tick must match just as in onDamage.
     */
    static boolean matchesImpactRegion(Projectile projectile, LivingEntity victim, String regionId) {
        Impact impact = IMPACTS.get(projectile);
        if (impact == null || !impact.victim.equals(victim.getUUID())
                || !(victim.level() instanceof ServerLevel level) || impact.tick != level.getGameTime()) return false;
        BattleworkDocument.CombatRules rules = BattleworkStore.loadRuntime(victim).combat;
        CompoundTag damage = LorvifenPersistentData.get(victim).getCompoundOrEmpty(DAMAGE);
        RegionContact match = closestRegion(victim, rules, impact.start, impact.end,
                damage, "");
        return match != null && regionId.equals(match.region().id);
    }

    private record RegionContact(BattleworkDocument.HitRegion region, Vec3 point) {
    }

    /**
     * Picks the region whose box the trace enters nearest its start, by squared distance; a start
     * inside a box counts as distance 0. If the trace enters one box at 0.4 and another at 0.9,
     * the first wins. A non-empty requiredRegion limits the search to that id.
     */
    private static RegionContact closestRegion(
            LivingEntity victim, BattleworkDocument.CombatRules rules, Vec3 start, Vec3 end,
            CompoundTag damage, String requiredRegion) {
        Vec3 origin = victim.position();
        double radians = Math.toRadians(victim.yBodyRot);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        Vec3 from = local(start.subtract(origin), cos, sin);
        Vec3 to = local(end.subtract(origin), cos, sin);
        BattleworkDocument.HitRegion selected = null;
        Vec3 contact = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (BattleworkDocument.HitRegion region : rules.hitRegions) {
            if (!requiredRegion.isEmpty() && !requiredRegion.equals(region.id)) continue;
            // Regions that are already broken no longer take hits.
            if (region.breakDamage > 0.0 && damage.getDoubleOr(region.id, 0.0) >= region.breakDamage) continue;
            // Each region is a box centred on its x, y, z offset, with half its width, height and
            // depth on each side.
            double x = region.width / 2.0;
            double y = region.height / 2.0;
            double z = region.depth / 2.0;
            AABB box = new AABB(region.x - x, region.y - y, region.z - z,
                    region.x + x, region.y + y, region.z + z);
            Vec3 point = box.contains(from) ? from :
                    box.clip(from, to).orElse(null);
            if (point == null) continue;
            double distance = point.subtract(from).lengthSqr();
            if (distance < nearest) {
                nearest = distance;
                selected = region;
                contact = point;
            }
        }
        return selected == null ? null : new RegionContact(selected, contact);
    }

    /**
     * The isEmpty check skips the hash lookup in the common case of no pending changes.
     */
    static boolean modelChangePlaying(LivingEntity victim) {
        return !CHANGES.isEmpty() && CHANGES.containsKey(victim);
    }

    /**
     * Run when a document applies to an actor: actors that are not BattleworkMob get their saved
     * Gecko model back, and a persisted pending change is scheduled again with its saved due tick.
     * A missing due defaults to 0, so that change is ready on the next finishModelChanges.
     */
    static void restoreModelChange(LivingEntity victim, BattleworkDocument document) {
        if (!document.enabled || !document.combat.advancedHitDetection()) return;
        CompoundTag data = LorvifenPersistentData.get(victim);
        if (!(victim instanceof BattleworkMob)) restoreGeckoModel(victim, data);
        CompoundTag pending = data.getCompoundOrEmpty(PENDING);
        String model = pending.getStringOr("model", "");
        String bone = pending.getStringOr("bone", "");
        if (ModelChange.hasDestination(model, bone)) {
            CHANGES.put(victim, new ModelChange(pending.getLongOr("due", 0L), model,
                    pending.getStringOr("animation", ""), bone));
        }
    }

    /**
     * Applies due changes only for actors in levels of the given server and drops removed actors.
     * Each entry is removed before it is applied, so a failed change is not retried.
     */
    static void finishModelChanges(MinecraftServer server) {
        if (CHANGES.isEmpty()) return;
        Iterator<Map.Entry<LivingEntity, ModelChange>> entries = CHANGES.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<LivingEntity, ModelChange> entry = entries.next();
            LivingEntity victim = entry.getKey();
            if (victim == null || victim.isRemoved()) {
                entries.remove();
                continue;
            }
            if (!(victim.level() instanceof ServerLevel level) || level.getServer() != server) continue;
            ModelChange change = entry.getValue();
            if (!change.ready(level.getGameTime())) continue;
            entries.remove();
            applyModelChange(victim, change);
        }
    }

    /**
     * PENDING is cleared first, so an actor that is no longer managed, or has detection turned
     * off, just loses the scheduled change. A blank model means the change only hides the bone.
     */
    private static void applyModelChange(LivingEntity victim, ModelChange change) {
        CompoundTag data = LorvifenPersistentData.get(victim);
        data.remove(PENDING);
        if (!BattleworkStore.isManagedFast(victim)
                || !BattleworkStore.loadRuntime(victim).combat.advancedHitDetection()) return;
        if (change.model.isBlank()) {
            hide(victim, data, change.bone);
            return;
        }
        try {
            String original;
            if (victim instanceof BattleworkMob mob) {
                original = mob.modelKey();
                BattleworkMobService.changeModel(mob, change.model);
            } else {
                NpcModelSettings settings = NpcModelApi.settings(victim);
                // Actors that are not BattleworkMob can change models only through Gecko settings;
                // without them the catch below falls back to hiding the bone.
                if (!settings.usesGeckoLib()) {
                    throw new IllegalArgumentException("The current actor has no DRM Gecko model.");
                }
                original = settings.toJson().toString();
                settings.model = change.model;
                if (!change.animation.isBlank()) settings.animation = change.animation;
                if (!NpcModelApi.updateGeckoSettings(victim, settings)) {
                    throw new IllegalArgumentException("DRM rejected the Gecko model or animation settings.");
                }
                // The applied model and animation are saved so restoreGeckoModel can apply them
                // again after a reload.
                CompoundTag active = new CompoundTag();
                active.putString("model", settings.model);
                active.putString("animation", settings.animation);
                data.put(ACTIVE_GECKO_MODEL, active);
            }
            // Only the first original is kept, so after several swaps reset returns the actor to
            // its model from before any swap.
            if (!data.contains(ORIGINAL_MODEL)) data.putString(ORIGINAL_MODEL, original);
        } catch (IOException | RuntimeException failure) {
            CnpcIronsSpellBridgeMod.log("BattleWorks could not change hit-region model for "
                    + victim.getUUID() + " to " + change.model + ": " + failure.getMessage());
            // A failed swap still hides the region's bone when one is configured.
            if (!change.bone.isBlank()) hide(victim, data, change.bone);
        }
    }

    /**
     * Does nothing when no swap was saved or when the current Gecko settings already match it. If
     * the actor lost its Gecko settings, they are rebuilt from the saved original JSON before the
     * saved model and animation are applied. Parse and update failures are logged.
     */
    private static void restoreGeckoModel(LivingEntity victim, CompoundTag data) {
        CompoundTag active = data.getCompoundOrEmpty(ACTIVE_GECKO_MODEL);
        String model = active.getStringOr("model", "");
        if (model.isBlank()) return;
        String animation = active.getStringOr("animation", "");
        try {
            NpcModelSettings settings = NpcModelApi.settings(victim);
            if (settings.usesGeckoLib() && model.equals(settings.model)
                    && animation.equals(settings.animation)) return;
            if (!settings.usesGeckoLib()) {
                settings = NpcModelSettings.fromJson(JsonParser.parseString(
                        data.getStringOr(ORIGINAL_MODEL, "")).getAsJsonObject());
            }
            settings.model = model;
            settings.animation = animation;
            if (!NpcModelApi.updateGeckoSettings(victim, settings)) {
                throw new IllegalArgumentException("DRM rejected the saved Gecko model or animation settings.");
            }
        } catch (RuntimeException failure) {
            CnpcIronsSpellBridgeMod.log("BattleWorks could not reload hit-region model for "
                    + victim.getUUID() + " to " + model + ": " + failure.getMessage());
        }
    }

    /**
     * Undoes all hit-region state. CHANGES is cleared first so a scheduled swap cannot apply again
     * afterwards; the original model is restored through appearance for a BattleworkMob and
     * through Gecko settings for other actors.
     */
    static void reset(LivingEntity victim) {
        if (!(victim.level() instanceof ServerLevel)) return;
        CompoundTag data = LorvifenPersistentData.get(victim);
        CHANGES.remove(victim);
        data.remove(PENDING);
        data.remove(ACTIVE_GECKO_MODEL);
        if (victim instanceof BattleworkMob mob) mob.clearHitRegionMotion();
        String original = data.getStringOr(ORIGINAL_MODEL, "");
        data.remove(ORIGINAL_MODEL);
        if (!original.isBlank()) {
            if (victim instanceof BattleworkMob mob) {
                mob.appearance(original);
            } else {
                NpcModelSettings settings = NpcModelSettings.fromJson(
                        JsonParser.parseString(original).getAsJsonObject());
                if (!NpcModelApi.updateGeckoSettings(victim, settings)) {
                    CnpcIronsSpellBridgeMod.log("BattleWorks could not restore the original Gecko model for "
                            + victim.getUUID());
                }
            }
        }
        data.remove(DAMAGE);
        // Clients are told only when some bone was hidden, which sends an empty list that shows
        // every bone again.
        if (!data.getStringOr(HIDDEN, "").isEmpty()) {
            data.putString(HIDDEN, "");
            BattleworkNetwork.broadcastHitRegions(victim, "");
        }
    }

    /**
     * Sends a newly tracking player the hidden-bone list once one has been stored; an actor that
     * is no longer managed sends an empty list instead.
     */
    public static void startTracking(Entity entity, ServerPlayer player) {
        if (!(entity instanceof LivingEntity victim)) return;
        CompoundTag data = LorvifenPersistentData.get(victim);
        if (!data.contains(HIDDEN)) return;
        BattleworkNetwork.sendHitRegions(player, victim,
                BattleworkStore.isManagedFast(victim) ? data.getStringOr(HIDDEN, "") : "");
    }

    /**
     * Hidden bones are a newline-separated list with duplicates skipped; hiding "b" after "a"
     * stores "a\nb" and sends it to all tracking clients.
     */
    private static void hide(LivingEntity victim, CompoundTag data, String bone) {
        String previous = data.getStringOr(HIDDEN, "");
        if (Arrays.asList(previous.split("\n")).contains(bone)) return;
        String next = previous.isEmpty() ? bone : previous + "\n" + bone;
        data.putString(HIDDEN, next);
        BattleworkNetwork.broadcastHitRegions(victim, next);
    }

    // Rotates a world-space offset into the victim's body-yaw frame.
    private static Vec3 local(Vec3 point, double cos, double sin) {
        // At yaw 90°, cos is 0 and sin is 1, so a world offset of (1, 0, 0) becomes (0, 0, -1) in
        // the body frame.
        return new Vec3(point.x * cos + point.z * sin, point.y,
                point.z * cos - point.x * sin);
    }

    /**
     * The gun flag keeps the record alive across damage calls; region stays empty until onDamage
     * reports one.
     */
    private record Impact(UUID victim, long tick, Vec3 start, Vec3 end, boolean gun, String region) {
    }

    /**
     * A model swap or bone hide that becomes due at game tick due.
     */
    record ModelChange(long due, String model, String animation, String bone) {
        static boolean hasDestination(String model, String bone) {
            return !model.isBlank() || !bone.isBlank();
        }

        static ModelChange afterClip(
                long tick, BattleworkDocument.HitRegion region, boolean played, String replacement) {
            return new ModelChange(tick + (played ? region.animationTicks : 0), replacement,
                    region.replacementAnimation, region.bone);
        }

        /**
         * Ready on or after the due tick, so a due tick that passed during a reload applies at
         * once.
         */
        boolean ready(long tick) {
            return tick >= due;
        }
    }
}
