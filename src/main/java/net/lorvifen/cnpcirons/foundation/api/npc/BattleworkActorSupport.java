/*
 * Decides whether an entity counts as a native mob: any BattleworkMob, or any Mob whose entity
 * type is registered under the "minecraft" namespace, so mob types from other namespaces never
 * qualify.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class BattleworkActorSupport {
    private BattleworkActorSupport() {
    }

    public static boolean nativeMob(Entity entity) {
        return entity instanceof BattleworkMob
                || entity instanceof Mob
                        && "minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
    }
}
