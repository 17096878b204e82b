/*
 * Recognizes actors that are BattleworkMob instances whose model string is exactly the built-in
 * Ashline Marshal key; any other actor, including null, yields false.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.minecraft.world.entity.LivingEntity;

/** Identifies actors that use the built-in Ashline Marshal battlework model. */
public final class AshlineMarshal {
    private AshlineMarshal() {
    }

    public static boolean applies(LivingEntity actor) {
        return actor instanceof BattleworkMob mob && "builtin:ashline_marshal".equals(mob.model());
    }
}
