/*
 * Returns an entity's persistent CompoundTag from the first source that exists: a static get
 * method on net.lorvifen.gameeditor.LorvifenPersistentData, an entity implementing PersistentDataHolder,
 * or a public getPersistentData method on Entity. Both method handles are looked up once when the
 * class loads and are null when their target is absent.
 */
package net.lorvifen.cnpcirons.foundation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** Persistent entity-data bridge that works in Lorvifen and standalone BattleWorks. */
public final class LorvifenPersistentData {
    private static final MethodHandle CORE = core();
    private static final MethodHandle NATIVE = nativeGetter();

    private LorvifenPersistentData() {
    }

    private static MethodHandle core() {
        Class<?> type = DrmAccess.type("net.lorvifen.gameeditor.LorvifenPersistentData");
        if (type == null) return null;
        try {
            return MethodHandles.publicLookup().findStatic(
                    type, "get", MethodType.methodType(CompoundTag.class, Entity.class));
        } catch (NoSuchMethodException | IllegalAccessException | LinkageError absent) {
            return null;
        }
    }

    private static MethodHandle nativeGetter() {
        try {
            return MethodHandles.publicLookup().findVirtual(
                    Entity.class, "getPersistentData", MethodType.methodType(CompoundTag.class));
        } catch (NoSuchMethodException | IllegalAccessException | LinkageError absent) {
            return null;
        }
    }

    public static CompoundTag get(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("An entity is required");
        }
        try {
            // invokeExact needs the exact (Entity)CompoundTag shape. The cast and the Entity-typed
            // argument must stay as written, or a WrongMethodTypeException follows.
            if (CORE != null) return (CompoundTag) CORE.invokeExact(entity);
            if (entity instanceof PersistentDataHolder holder) {
                return holder.battleworks$persistentData();
            }
            if (NATIVE == null) {
                throw new IllegalStateException(
                        "BattleWorks persistent data missing for " + entity.getClass().getName());
            }
            return (CompoundTag) NATIVE.invokeExact(entity);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("BattleWorks persistence failed", error);
        }
    }
}
