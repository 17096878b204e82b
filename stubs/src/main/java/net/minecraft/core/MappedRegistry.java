/* Stand-in for Minecraft's MappedRegistry: the one Registry implementation the stand-in game uses. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T getValue(Identifier id) { return id == null ? null : byId.get(id); }
    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    @Override public Identifier getKey(T value) { return byValue.get(value); }
    @Override public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        T value = getValue(id);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(ResourceKey.create(key, id), value));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Identifier id = getKey(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    /**
     * This stub has no freezing, so additions succeed at any time, whereas Minecraft's registries
     * throw once they are frozen after bootstrap.
     */
    @Override
    public <V extends T> V add(Identifier id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        byId.put(id, value);
        byValue.put(value, id);
        if (value instanceof net.minecraft.world.entity.EntityType<?> type) type.bindId(id);
        return value;
    }
}
