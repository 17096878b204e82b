/*
 * Turns a JSON snapshot holding an entity type id and optional SNBT into a client-side entity for
 * previews. create looks the type up in the registry, builds the entity and passes it through
 * DrmEntityPreview, then parses the SNBT with a TagParser method found by reflection and loads it
 * into the entity. If loading fails, the entity is discarded before the error is rethrown.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Materialises a template preview snapshot as a disposable client-only entity.
 */
final class BattleworkTemplatePreviewEntity {
    private BattleworkTemplatePreviewEntity() {
    }

    /**
     * Returns null when the type lookup or entity creation yields null. Parse and load failures
     * propagate to the caller.
     */
    static Entity create(Level level, JsonObject data) throws ReflectiveOperationException {
        Identifier id = Identifier.parse(data.get("entityType").getAsString());
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return null;
        Entity entity = DrmEntityPreview.initialize(type.create(level, EntitySpawnReason.COMMAND));
        // With no nbt field, the freshly created entity is returned in its default state.
        if (entity == null || !data.has("nbt")) return entity;
        try {
            CompoundTag nbt = parse(data.get("nbt").getAsString());
            // The snapshot's UUID is removed before loading, so the entity keeps the UUID it was
            // created with.
            nbt.remove("UUID");
            entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), nbt));
        } catch (ReflectiveOperationException | RuntimeException error) {
            // A half-loaded preview is discarded before the failure is passed on.
            entity.discard();
            throw error;
        }
        return entity;
    }

    /**
     * Invokes the first public static TagParser method that takes one String and returns
     * CompoundTag. If no such method exists, NoSuchMethodException is thrown. Exceptions thrown by
     * the parser itself arrive wrapped in InvocationTargetException.
     */
    private static CompoundTag parse(String snbt) throws ReflectiveOperationException {
        // The parser is found by its signature (static, String in, CompoundTag out) rather than by name.
        for (Method method : TagParser.class.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == CompoundTag.class
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == String.class) {
                return (CompoundTag) method.invoke(null, snbt);
            }
        }
        throw new NoSuchMethodException("native compound SNBT parser");
    }
}
