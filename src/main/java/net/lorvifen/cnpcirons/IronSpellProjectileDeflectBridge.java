/*
 * Lets players parry spell projectiles when the irons_spellbooks mod is loaded. bootstrap resolves
 * two static deflector methods by reflection, and armParry opens a per-player window in
 * MagicParryState. The event handlers check that state, delegate to a deflector method, and cancel
 * the event when it returns true. Projectiles recorded through rememberSelfHitGrace have their
 * impact cancelled in the tick of deflection, and their damage to the deflecting player cancelled
 * until the grace ends. If bootstrap has not run or the mod is absent, both methods stay null and
 * every parry path does nothing.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** Event-only deflection hook; the Iron's Spellbooks deflector is reached through reflection. */
public final class IronSpellProjectileDeflectBridge {
    /**
     * Weak keys let entries disappear once a player or projectile is no longer referenced
     * elsewhere; onPlayerLeave and onServerStopped remove them sooner.
     */
    private static final Map<ServerPlayer, MagicParryState> PARRIES = new WeakHashMap<>();
    private static final Map<Entity, Grace> SELF_HIT_GRACE = new WeakHashMap<>();
    private static boolean bootstrapped;
    /**
     * Both stay null until bootstrap resolves them, and armParry and invoke treat null as no parry
     * support.
     */
    private static Method incomingMethod;
    private static Method targetMethod;

    private IronSpellProjectileDeflectBridge() { }

    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // bootstrapped is already true, so returning here means no later call retries.
        if (!FabricLoader.getInstance().isModLoaded("irons_spellbooks")) return;
        try {
            Class<?> type = ReflectionAccess.forName("net.lorvifen.cnpcirons.compat.irons.deflect.SpellProjectileDeflector");
            incomingMethod = ReflectionAccess.getMethod(type, "tryDeflectIncoming", ServerPlayer.class, Entity.class);
            targetMethod = ReflectionAccess.getMethod(type, "tryDeflectTarget", ServerPlayer.class, Entity.class);
        } catch (ReflectiveOperationException | LinkageError error) {
            CnpcIronsSpellBridgeMod.log("Iron's Spellbooks parry bridge failed: " + error);
        }
    }

    public static void armParry(ServerPlayer player) {
        if (player == null || incomingMethod == null
                || !MobEditorGlobalRules.isMagicParryEnabled() || !player.isAlive() || player.isSpectator()) return;
        // The boolean result of arm is ignored, so arming during a cooldown changes nothing.
        PARRIES.computeIfAbsent(player, ignored -> new MagicParryState())
                .arm(player.level().getGameTime());
    }

    public static boolean isParryActive(ServerPlayer player, long now) {
        MagicParryState state = PARRIES.get(player);
        return state != null && state.isActive(now);
    }

    /** True unless the player is recovering from a successful parry. */
    public static boolean canDeflect(ServerPlayer player, long now) {
        MagicParryState state = PARRIES.get(player);
        return state == null || state.canDeflect(now);
    }

    public static void completeParry(ServerPlayer player, long now) {
        PARRIES.computeIfAbsent(player, ignored -> new MagicParryState()).succeed(now);
    }

    public static void onProjectileImpact(FabricEvents.ProjectileImpactEvent event) {
        if (event.isCanceled() || event.getProjectile().level().isClientSide()) return;
        Entity projectile = event.getProjectile();
        // Checked before the hit test, so a projectile deflected this tick has its impact
        // cancelled whatever it hits.
        if (wasDeflectedThisTick(projectile)) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof ServerPlayer player)) return;
        // The event is cancelled only when the rule is on, the player's window is open, and the
        // deflector returns true.
        if (MobEditorGlobalRules.isMagicParryEnabled()
                && isParryActive(player, player.level().getGameTime())
                && invoke(incomingMethod, player, projectile)) event.setCanceled(true);
    }

    /**
     * Attacks on an entity are offered to the target deflector; unlike impacts, they need only
     * freedom from recovery, not an armed window.
     */
    public static void onAttackEntity(FabricEvents.AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.isAlive() || player.isSpectator()
                || !MobEditorGlobalRules.isMagicParryEnabled()
                || !canDeflect(player, player.level().getGameTime())) return;
        if (invoke(targetMethod, player, event.getTarget())) event.setCanceled(true);
    }

    /**
     * deflectedAt is the current tick. For example, now = 1000 and ticks = 10 give grace until
     * 1010, and same-tick cancellation only at 1000.
     */
    public static void rememberSelfHitGrace(Entity projectile, UUID playerId, long now, int ticks) {
        SELF_HIT_GRACE.put(projectile, new Grace(playerId, now, now + ticks));
    }

    public static boolean wasDeflectedThisTick(Entity projectile) {
        if (projectile.level().isClientSide()) return false;
        Grace grace = SELF_HIT_GRACE.get(projectile);
        return grace != null && grace.deflectedAt == projectile.level().getGameTime();
    }

    public static void onLivingAttack(FabricEvents.LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        Entity direct = event.getSource().getDirectEntity();
        if (direct == null) return;
        Grace grace = SELF_HIT_GRACE.get(direct);
        if (grace == null) return;
        long now = event.getEntity().level().getGameTime();
        // Expired grace is removed lazily, by the first damage event after it ends.
        if (now > grace.untilGameTime) {
            SELF_HIT_GRACE.remove(direct);
            return;
        }
        // Only damage to the player who deflected the projectile is cancelled; other victims still
        // take the hit.
        if (grace.playerId.equals(event.getEntity().getUUID())) event.setCanceled(true);
    }

    public static void onPlayerLeave(FabricEvents.EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) PARRIES.remove(player);
    }

    public static void onServerStopped(FabricEvents.ServerStoppedEvent event) {
        PARRIES.clear();
        SELF_HIT_GRACE.clear();
    }

    /**
     * The deflector methods are static, hence the null receiver. Any result other than
     * Boolean.TRUE, including null, counts as not deflected, and InvocationTargetException is
     * unwrapped so the log shows the deflector's own error.
     */
    private static boolean invoke(Method method, ServerPlayer player, Entity projectile) {
        if (method == null) return false;
        try {
            return Boolean.TRUE.equals(method.invoke(null, player, projectile));
        } catch (ReflectiveOperationException error) {
            Throwable cause = error instanceof InvocationTargetException invocation
                    ? invocation.getCause() : error;
            CnpcIronsSpellBridgeMod.log("Iron's Spellbooks parry failed: " + cause);
            return false;
        }
    }

    private record Grace(UUID playerId, long deflectedAt, long untilGameTime) { }
}
