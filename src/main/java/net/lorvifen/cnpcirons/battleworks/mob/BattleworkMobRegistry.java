/*
 * Holds the entity type of the BattleWorks mob, lorvifen_battleworks:mob, and registers it with
 * its default attributes once at mod initialization. The type is built when the class loads, so
 * the client can name it for its renderer; register() puts it into the entity registry and hands
 * it to BattleworkMob.create. The size is the zombie's; BattleworkMob resizes per model.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;

public final class BattleworkMobRegistry {
    public static final Identifier ID = Identifier.parse(BattleworkMob.TYPE_ID);
    public static final ResourceKey<EntityType<?>> KEY = ResourceKey.create(Registries.ENTITY_TYPE, ID);
    public static final EntityType<BattleworkMob> TYPE = EntityType.Builder
            .<BattleworkMob>of(BattleworkMob::new, MobCategory.MONSTER)
            .sized(0.6F, 1.95F)
            .clientTrackingRange(8)
            .build(KEY);

    private BattleworkMobRegistry() {
    }

    public static void register() {
        Registry.register(BuiltInRegistries.ENTITY_TYPE, KEY, TYPE);
        // Max health 20 matches the fallback BattleworkMob uses when neither settings nor pattern
        // set one.
        FabricDefaultAttributeRegistry.register(TYPE, Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FOLLOW_RANGE, 32.0));
        BattleworkMob.registerType(() -> TYPE);
    }
}
