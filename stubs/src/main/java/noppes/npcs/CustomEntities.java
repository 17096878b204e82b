/* Stand-in for CustomNPCs' CustomEntities: the NPC entity kind, registered (with its attributes) when first used. */
package noppes.npcs;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import noppes.npcs.entity.EntityCustomNpc;

public final class CustomEntities {
    private static final ResourceKey<EntityType<?>> CUSTOM_NPC = ResourceKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("customnpcs", "customnpc"));

    public static final EntityType<EntityCustomNpc> entityCustomNpc = Registry.register(BuiltInRegistries.ENTITY_TYPE, CUSTOM_NPC,
            EntityType.Builder.<EntityCustomNpc>of(EntityCustomNpc::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build(CUSTOM_NPC));

    static {
        FabricDefaultAttributeRegistry.register(entityCustomNpc, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 5.0));
    }

    private CustomEntities() {
    }
}
