/*
 * Stand-in for Minecraft's SynchedEntityData: an entity's values that the server shares with
 * clients, keyed by accessors. Each class's ids continue after its superclass's; a set that
 * changes a value tells the holder.
 */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final Object[] values;
    private final EntityDataAccessor<?>[] accessors;

    private SynchedEntityData(SyncedDataHolder entity, Object[] values, EntityDataAccessor<?>[] accessors) {
        this.entity = entity;
        this.values = values;
        this.accessors = accessors;
    }

    /**
     * No upper bound is placed on the id, unlike the game, which rejects ids above 254 with
     * IllegalArgumentException.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        Integer own = ID_COUNTS.get(owner);
        if (own != null) {
            id = own + 1;
        } else {
            for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
                Integer inherited = ID_COUNTS.get(type);
                if (inherited != null) {
                    id = inherited + 1;
                    break;
                }
            }
        }
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    private int index(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        if (id >= values.length || values[id] == null) throw new IllegalArgumentException("Unknown synced data id " + id + " for " + entity);
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values[index(accessor)];
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        int id = index(accessor);
        if (!Objects.equals(value, values[id])) {
            values[id] = Objects.requireNonNull(value);
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** Takes the values of another holder of the same kind (a client copy takes its server entity's); each change is told to the holder. */
    public void assignValues(SynchedEntityData source) {
        for (int id = 0; id < values.length && id < source.values.length; id++) {
            if (values[id] != null && source.values[id] != null && !Objects.equals(values[id], source.values[id])) {
                values[id] = source.values[id];
                entity.onSyncedDataUpdated(accessors[id]);
            }
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<Object> values = new ArrayList<>();
        private final List<EntityDataAccessor<?>> accessors = new ArrayList<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            while (values.size() <= id) {
                values.add(null);
                accessors.add(null);
            }
            if (values.get(id) != null) throw new IllegalArgumentException("Duplicate synced data id " + id + " for " + entity.getClass().getName());
            values.set(id, Objects.requireNonNull(value));
            accessors.set(id, accessor);
            return this;
        }

        /**
         * Ids that were never defined stay as null gaps and fail only when get or set reaches
         * them, whereas the game's build throws IllegalStateException for any undefined id.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values.toArray(), accessors.toArray(EntityDataAccessor<?>[]::new));
        }
    }
}
