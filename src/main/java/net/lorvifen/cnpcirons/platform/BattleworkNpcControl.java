/*
 * Tracks per-entity control leases taken under the OWNER id so that combat logic can tell whether
 * it currently controls an NPC. Leases live in a WeakHashMap, so an entry does not keep a
 * discarded entity reachable. claim renews a held lease or acquires a new one, both passing 2,
 * owns checks both the local map and the registry's current owner, and release closes and forgets
 * the lease.
 */
package net.lorvifen.cnpcirons.platform;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.MobProfileStore;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorControl;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkNpcControl {
  private static final String OWNER = "lorvifen_battleworks:combat";
  private static final Map<LivingEntity, NpcActorControl.Lease> LEASES = new WeakHashMap<>();

  private BattleworkNpcControl() {}

  public static boolean legacyRequested(LivingEntity entity) {
    // Cheap entity checks come first, so loadRuntime is reached only for supported, live entities
    // that MobProfileStore reports as managed.
    return BattleworkNpcAccess.supports(entity)
        && entity.isAlive()
        && !entity.isRemoved()
        && !BattleworkStore.hasExplicit(entity)
        && MobProfileStore.isManagedFast(entity)
        && MobProfileStore.loadRuntime(entity).enabled;
  }

  public static boolean claim(LivingEntity entity) {
    if (!BattleworkNpcAccess.supports(entity)
        || entity.level().isClientSide()
        || !entity.isAlive()
        || entity.isRemoved()) {
      return false;
    }
    NpcActorControl.Lease lease = LEASES.get(entity);
    // A held lease that renews keeps the entity claimed without a new acquire.
    if (lease != null && lease.renew(2)) {
      return true;
    }
    // A lease that failed to renew is dropped first, so a failed acquire leaves no stale entry for
    // owns to find.
    LEASES.remove(entity);
    Optional<NpcActorControl.Lease> acquired = NpcActorControl.acquire(entity, OWNER, 2);
    acquired.ifPresent(value -> LEASES.put(entity, value));
    return acquired.isPresent();
  }

  /**
   * Both a local lease and the registry's owner check must agree, so a lease whose control passed
   * to another owner reads as false.
   */
  public static boolean owns(LivingEntity entity) {
    return entity != null
        && !entity.level().isClientSide()
        && LEASES.containsKey(entity)
        && NpcActorControl.owner(entity).filter(OWNER::equals).isPresent();
  }

  public static void release(LivingEntity entity) {
    NpcActorControl.Lease lease = LEASES.remove(entity);
    if (lease != null) {
      lease.close();
    }
  }
}
