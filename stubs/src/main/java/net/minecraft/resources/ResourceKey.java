/* Stand-in for Minecraft's ResourceKey: an id inside a named registry. */
package net.minecraft.resources;

/**
 * Makes a new record compared by value each time, whereas the game interns its keys.
 */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }

    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id);
    }


    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
