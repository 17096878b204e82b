/* Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod names, with their vanilla members. */
package net.minecraft.tags;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion", "explosion", "player_explosion");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name, String... members) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name),
                Arrays.stream(members).map(Identifier::withDefaultNamespace).collect(Collectors.toSet()));
    }
}
