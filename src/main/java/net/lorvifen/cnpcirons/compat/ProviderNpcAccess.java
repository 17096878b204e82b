/*
 * Links living entities registered in NpcActorRegistry under one of three accepted provider ids to
 * the battleworks combat code. Each public method checks isNpc first and then hands off to the
 * nested Actor class. Actor looks up the actor, checks its capabilities, and keeps control leases
 * in a weak map keyed by entity. In the usual flow, requested decides whether battleworks settings
 * or the mob profile turn on management. claim then takes or renews a lease, owns confirms it, and
 * release closes it. Non-NPCs always report true from claim and owns.
 */
package net.lorvifen.cnpcirons.compat;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.MobProfileStore;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActor;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorAccess;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorControl;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ProviderNpcAccess {
    private static final String PROVIDER = "lorvifen_npc:actor";
    private static final boolean API = true;

    private ProviderNpcAccess() {}

    public static boolean isNpc(Entity e) {
        // Only LivingEntity entities can qualify, so anything else returns false without a registry
        // lookup.
        return e instanceof LivingEntity alive && Actor.accepts(alive);
    }

    public static String relation(LivingEntity npc, LivingEntity other) {
        // Non-NPCs get the same NEUTRAL string that Actor.relation falls back to.
        return isNpc(npc) ? Actor.relation(npc, other) : "NEUTRAL";
    }

    public static String texture(LivingEntity npc) {
        // Non-NPCs get null, but an NPC whose actor lacks SETTINGS or a primitive texture value
        // gets an empty string.
        return isNpc(npc) ? Actor.texture(npc) : null;
    }

    public static void texture(LivingEntity npc, String source) {
        // The method skips non-NPCs, null or blank input, entities whose level().isClientSide()
        // is true, and a source equal to the current texture, so an unchanged value sends no
        // patch. Actor.patch throws IllegalStateException if the actor does not support SETTINGS.
        if (!isNpc(npc) || source == null || source.isBlank()
            || npc.level().isClientSide()
            || source.equals(texture(npc))) return;
        JsonObject patch = new JsonObject();
        patch.addProperty("texture", source);
        Actor.patch(npc, patch);
    }

    public static boolean requested(LivingEntity npc) {
        // isAlive must be true and isRemoved false before either store is consulted.
        if (!isNpc(npc) || !npc.isAlive() || npc.isRemoved()) return false;
        // Explicit battlework settings take precedence over the mob profile.
        return BattleworkStore.hasExplicit(npc)
            ? BattleworkStore.isManagedFast(npc)
                && BattleworkStore.loadRuntime(npc).enabled
            : MobProfileStore.isManagedFast(npc)
                && MobProfileStore.loadRuntime(npc).enabled;
    }

    public static boolean claim(LivingEntity npc) {
        // NPCs are only claimed when level().isClientSide() is false. For them a failed acquire
        // returns false.
        return !isNpc(npc)
            || (!npc.level().isClientSide() && Actor.claim(npc));
    }

    public static boolean owns(LivingEntity npc) {
        return !isNpc(npc)
            || (!npc.level().isClientSide() && Actor.owns(npc));
    }

    public static void release(LivingEntity npc) {
        // Release uses the same isClientSide() condition as claim, so leases are taken and closed
        // under matching conditions.
        if (isNpc(npc) && !npc.level().isClientSide()) Actor.release(npc);
    }

    private static final class Actor {
        private static final String OWNER =
            "lorvifen_battleworks:combat";
        /**
         * Entries drop out once an entity is otherwise unreachable. WeakHashMap is not
         * synchronized, so concurrent callers need outside coordination.
         */
        private static final Map<LivingEntity, NpcActorControl.Lease> LEASES =
            new WeakHashMap<>();

        private static Optional<NpcActor> find(LivingEntity npc) {
            // Accepts actors from the NPC provider and the battleworks fallback providers.
            return NpcActorRegistry.find(npc).filter(a ->
                PROVIDER.equals(a.providerId())
                || "lorvifen_battleworks:mob".equals(a.providerId())
                || "lorvifen_battleworks:vanilla".equals(a.providerId()));
        }

        static boolean accepts(LivingEntity npc) {
            return find(npc).isPresent();
        }

        /**
         * Returns the constant name from relationTo, or NEUTRAL when there is no accepted actor or
         * it lacks RELATIONS.
         */
        static String relation(LivingEntity npc, LivingEntity target) {
            return find(npc)
                .filter(a -> a.supports(NpcActorAccess.Capability.RELATIONS))
                .map(a -> a.access().relationTo(target).name())
                .orElse("NEUTRAL");
        }

        static String texture(LivingEntity npc) {
            return find(npc)
                .filter(a -> a.supports(NpcActorAccess.Capability.SETTINGS))
                .map(a -> a.access().settings())
                .filter(j -> j.has("texture") && j.get("texture").isJsonPrimitive())
                .map(j -> j.get("texture").getAsString()).orElse("");
        }

        /**
         * The Runnable from prepareSettings is run at once. A missing or settings-less actor
         * throws before anything is prepared.
         */
        static void patch(LivingEntity npc, JsonObject patch) {
            find(npc).filter(a -> a.supports(NpcActorAccess.Capability.SETTINGS))
                .orElseThrow(() -> new IllegalStateException(
                "battleworks_npc_settings_provider_unavailable"))
                .access().prepareSettings(patch).run();
        }

        /**
         * The method first tries to renew an existing lease. If there is none, or renew(2) returns
         * false, the stale entry is removed and a new lease for OWNER is acquired. For example,
         * the first call stores a lease and returns true, and the next call renews it. If a later
         * renewal fails and acquire is empty, the map no longer holds the entity and claim returns
         * false.
         */
        static boolean claim(LivingEntity npc) {
                NpcActorControl.Lease old = LEASES.get(npc);
                if (old != null && old.renew(2)) return true;
                LEASES.remove(npc);
                Optional<NpcActorControl.Lease> lease = NpcActorControl.acquire(npc, OWNER, 2);
                lease.ifPresent(value -> LEASES.put(npc, value));
                return lease.isPresent();
        }

        static boolean owns(LivingEntity npc) {
                // Both conditions must hold: a lease is held in LEASES, and NpcActorControl
                // reports OWNER as the current owner. A lease still in the map therefore reads as
                // not owned once another owner is reported.
                return LEASES.containsKey(npc) && NpcActorControl.owner(npc)
                .filter(OWNER::equals).isPresent();
        }

        static void release(LivingEntity npc) {
                // The entry is removed before the lease is closed, so a later claim acquires a new
                // lease instead of renewing a closed one.
                NpcActorControl.Lease lease = LEASES.remove(npc);
                if (lease != null) lease.close();
        }
    }
}
