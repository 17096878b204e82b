/*
 * Contract through which callers reach a provider's actor. capabilities() names the features on
 * offer, and every other method has a fallback (empty settings and NBT, NEUTRAL relation, refused
 * settings edits), so a provider overrides only what it supports.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import com.google.gson.JsonObject;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public interface NpcActorAccess {
    enum Capability { SETTINGS, RELATIONS, AI_CONTROL }
    enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    Set<Capability> capabilities();

    /** Editable settings summary; empty by default. */
    default JsonObject settings() { return new JsonObject(); }

    /** Preview NBT of the actor; empty by default. */
    default CompoundTag previewNbt() { return new CompoundTag(); }

    /**
     * Validates and stages a settings patch. The returned action applies it, so the caller can run it later.
     */
    default Runnable prepareSettings(JsonObject patch) {
        // Any provider that does not override this lands here, so a caller that skips the SETTINGS
        // check gets this exception.
        throw new UnsupportedOperationException("Actor settings unavailable");
    }

    default Relation relationTo(LivingEntity other) { return Relation.NEUTRAL; }
}
