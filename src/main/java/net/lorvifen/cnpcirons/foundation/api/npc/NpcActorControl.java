/*
 * Hands out time-limited leases that record which owner id controls an entity's AI. When the core
 * registry tracks the entity, the lease wraps a core lease. Otherwise a lease goes into a local
 * weak map, but only if the core reports no different owner. owner() asks the core first, then the
 * local map, and prunes stale local entries; owned() tests for the combat owner id. Leases expire
 * by game time, and close() releases them.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.world.entity.LivingEntity;

public final class NpcActorControl {
    private static final String CORE = "net.lorvifen.gameeditor.api.npc.NpcActorControl";
    /**
     * Keys are weak, so entities referenced nowhere else drop out. Each entity holds at most one
     * local lease, and a later acquire replaces the earlier one.
     */
    private static final Map<LivingEntity, Lease> LOCAL = new WeakHashMap<>();

    private NpcActorControl() {
    }

    public static Optional<Lease> acquire(LivingEntity entity, String owner, int ticks) {
        if (entity == null) return Optional.empty();
        // A lease is requested from the core only when the registry reports a present match for
        // the entity.
        Object actor = DrmAccess.call("net.lorvifen.gameeditor.api.npc.NpcActorRegistry", "find", entity);
        if (actor instanceof Optional<?> match && match.isPresent()) {
            Object acquired = DrmAccess.call(CORE, "acquire", entity, owner, ticks);
            return acquired instanceof Optional<?> found && found.isPresent()
                    ? Optional.of(new Lease(entity, owner, found.get(), ticks))
                    : Optional.empty();
        }
        Object external = DrmAccess.call(CORE, "owner", entity);
        // A different owner reported by the core also blocks a local lease, which keeps the two
        // paths from handing one entity to two owners.
        if (external instanceof Optional<?> current && current.isPresent() && !owner.equals(current.get())) {
            return Optional.empty();
        }

        // Local lease used when the core registry does not track this entity.
        Lease old = LOCAL.get(entity);
        // A live lease held by another owner wins. The same owner, or a closed or expired lease,
        // is replaced by a fresh one.
        if (old != null && old.valid() && !old.owner.equals(owner)) return Optional.empty();
        Lease lease = new Lease(entity, owner, null, ticks);
        LOCAL.put(entity, lease);
        return Optional.of(lease);
    }

    public static Optional<String> owner(LivingEntity entity) {
        // Client-side copies never report an owner.
        if (entity == null || entity.level().isClientSide()) return Optional.empty();
        Object core = DrmAccess.call(CORE, "owner", entity);
        if (core instanceof Optional<?> found && found.isPresent()) return Optional.of(found.get().toString());
        Lease local = LOCAL.get(entity);
        if (local != null && local.valid()) return Optional.of(local.owner);
        // Reached only without a valid local lease, so a closed or expired entry is dropped here.
        LOCAL.remove(entity);
        return Optional.empty();
    }

    public static boolean owned(LivingEntity entity) {
        return owner(entity).filter(id -> "lorvifen_battleworks:combat".equals(id)).isPresent();
    }

    public static final class Lease implements AutoCloseable {
        private final WeakReference<LivingEntity> reference;
        private final String owner;
        private final Object core;
        private long until;
        private boolean closed;

        private Lease(LivingEntity entity, String owner, Object core, int ticks) {
            this.reference = new WeakReference<>(entity);
            this.owner = owner;
            this.core = core;
            // Expiry in game ticks, at least one: ticks 0 at game time 100 gives until 101, so the
            // lease is valid only during tick 100.
            this.until = entity.level().getGameTime() + Math.max(1, ticks);
        }

        private boolean valid() {
            LivingEntity entity = reference.get();
            return !closed && entity != null && !entity.isRemoved() && entity.level().getGameTime() < until;
        }

        public boolean renew(int ticks) {
            if (closed) return false;
            // Core-backed leases delegate renewal and never touch the local expiry.
            if (core != null) return DrmAccess.yes(DrmAccess.on(core, "renew", ticks));
            LivingEntity entity = reference.get();
            // A lease that has expired, or that another acquire has replaced in LOCAL, cannot be
            // renewed.
            if (entity == null || !valid() || LOCAL.get(entity) != this) return false;
            until = entity.level().getGameTime() + Math.max(1, ticks);
            return true;
        }

        @Override public void close() {
            closed = true;
            if (core != null) DrmAccess.on(core, "close");
            else {
                LivingEntity entity = reference.get();
                // The two-argument remove drops the entry only if it still maps to this lease, so
                // closing an old lease leaves a newer one in place.
                if (entity != null) LOCAL.remove(entity, this);
            }
        }
    }
}
