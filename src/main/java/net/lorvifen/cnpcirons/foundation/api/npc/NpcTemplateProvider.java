/*
 * Deferred factory returned by template preparation; it builds the living actor in a chosen server
 * level and may throw.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public interface NpcTemplateProvider {
    /** Creates the prepared actor in the given level. */
    @FunctionalInterface
    interface Prepared { LivingEntity create(ServerLevel level) throws Exception; }
}
