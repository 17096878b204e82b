/*
 * Immutable record that binds a provider id and a live entity to the access object carrying the
 * provider's behaviour. All three parts must be non-null, and capability checks defer to the
 * access's current capability set.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;

/**
 * View of a live actor. Provider-specific types stay behind NpcActorAccess.
 */
public record NpcActor(String providerId, LivingEntity entity, NpcActorAccess access) {
    public NpcActor {
        Objects.requireNonNull(providerId, "providerId");
        Objects.requireNonNull(entity, "entity");
        Objects.requireNonNull(access, "access");
    }

    public boolean supports(NpcActorAccess.Capability capability) {
        return access.capabilities().contains(capability);
    }
}
