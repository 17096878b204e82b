/*
 * Builds a JSON preview of an actor with its entity type id and, when available, its NBT as a
 * string. The NBT comes first from a reflective previewNbt method on the matching registered NPC
 * actor's access object. If that gives nothing, and the actor is not present in its level, it
 * comes from the entity's own saved data with position, identity and motion keys removed.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.foundation.api.npc.NpcActor;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueOutput;

/** Captures preview NBT, using a driver's optional previewNbt hook when it exposes one. */
public final class BattleworkTemplatePreviewData {
    private BattleworkTemplatePreviewData() {}

    public static JsonObject capture(LivingEntity actor) {
        JsonObject result = new JsonObject();
        result.addProperty("entityType", BuiltInRegistries.ENTITY_TYPE.getKey(actor.getType()).toString());
        try {
            NpcActor match = NpcActorRegistry.find(actor).orElse(null);
            // An actor not in the registry gets only the entity type.
            if (match == null) return result;
            Object access = match.access();
            // If no public previewNbt method exists, the catch below applies and the fallback
            // snapshot is used.
            Method method = access.getClass().getMethod("previewNbt");
            method.trySetAccessible();
            Object tag = method.invoke(access);
            // An empty tag counts as no result, so the fallback still runs.
            if (tag instanceof CompoundTag nbt && !nbt.isEmpty()) {
                result.addProperty("nbt", nbt.toString());
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {}
        // The fallback runs only for actors the level cannot find by UUID, such as a temporary
        // preview entity.
        if (!result.has("nbt") && actor.level() instanceof ServerLevel level && level.getEntity(actor.getUUID()) == null) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            actor.saveWithoutId(output);
            CompoundTag snapshot = output.buildResult();
            stripIdentity(snapshot);
            result.addProperty("nbt", snapshot.toString());
        }
        return result;
    }

    private static void stripIdentity(CompoundTag tag) {
        // Removes keys tied to one particular entity instance, so the preview describes a template
        // rather than a placed mob.
        for (String key : new String[] { "UUID", "Pos", "Motion", "Rotation", "Passengers",
                "Leash", "Brain", "PortalCooldown" }) tag.remove(key);
    }
}
