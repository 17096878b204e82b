/*
 * Builds a living entity for previews from the registered lorvifen_npc:npc type, or from the vanilla
 * zombie type when that id is absent, and passes it through DrmEntityPreview.initialize.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Creates a living preview entity, falling back to a zombie when the NPC type is not registered. */
public final class NpcPreviewEntities {
    /**
     * Resolved against the entity registry on every create call.
     */
    private static final Identifier NPC = Identifier.fromNamespaceAndPath("lorvifen_npc", "npc");

    private NpcPreviewEntities() {
    }

    public static LivingEntity create(Level level) {
        // A null level yields null.
        if (level == null) return null;
        // getOptional is empty when the id is not registered, which is the only case where the
        // zombie type is used.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(NPC)
            .orElseGet(() -> BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("zombie")));
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
        // Callers must handle null: it is returned when create gives no entity or a non-living
        // one.
        return entity instanceof LivingEntity living ? DrmEntityPreview.initialize(living) : null;
    }
}
