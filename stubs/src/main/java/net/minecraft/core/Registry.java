/* Stand-in for Minecraft's Registry: ids mapped to values, in registration order. */
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    Identifier getKey(T value);

    Set<Identifier> keySet();


    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }

    Holder<T> wrapAsHolder(T value);

    <V extends T> V add(Identifier id, V value);

    /**
     * The value is stored through add, which Minecraft's Registry interface does not declare;
     * there, registration goes through the writable registry.
     */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.add(key.identifier(), value);
    }

}
