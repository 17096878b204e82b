/*
 * Stand-in for Minecraft's RegistryAccess: every registry of the running game, the static ones
 * and the data-driven damage types. The integrated client and server share one instance.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class RegistryAccess implements HolderLookup.Provider {
    private static RegistryAccess shared;

    private final Map<Identifier, Registry<?>> registries = new LinkedHashMap<>();

    private RegistryAccess() {
        for (Registry<?> registry : BuiltInRegistries.all()) registries.put(registry.key().identifier(), registry);
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        registries.put(Registries.DAMAGE_TYPE.identifier(), damageTypes);
    }

    /** The game's registries, built on first use. */
    public static synchronized RegistryAccess shared() {
        if (shared == null) shared = new RegistryAccess();
        return shared;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key.identifier());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (Registry<T>) registry;
    }
}
