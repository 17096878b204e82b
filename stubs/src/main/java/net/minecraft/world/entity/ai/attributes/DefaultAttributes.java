/*
 * Stand-in for Minecraft's DefaultAttributes: the attribute supplier of each living entity kind.
 * Mods add theirs through Fabric's FabricDefaultAttributeRegistry; a kind nobody registered
 * gets every known attribute at its default value.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.PLAYER, Player.createAttributes().build(),
            EntityType.PIG, Pig.createAttributes().build()));

    private DefaultAttributes() {
    }

    /** Sets the supplier of a mod's entity kind; entities created afterwards use it. */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        AttributeSupplier.Builder all = AttributeSupplier.builder();
        for (var attribute : BuiltInRegistries.ATTRIBUTE) all.add(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
        return all.build();
    }
}
