/*
 * Stand-in for Minecraft's TagKey: a named set of registry entries. The stand-in game has no data
 * packs, so each tag is given its member ids when it is created.
 */
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location, Set<Identifier> members) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location, Set<Identifier> members) {
        return new TagKey<>(registry, location, Set.copyOf(members));
    }

    /** True when the entry with this id is in the tag. */
    public boolean contains(Identifier id) {
        return id != null && members.contains(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && other.registry.equals(registry) && other.location.equals(location);
    }

    @Override
    public int hashCode() {
        return registry.hashCode() * 31 + location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
