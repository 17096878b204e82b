/* Stand-in for Minecraft's EntityType: an entity kind with its id, size, category and factory. */
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = vanilla("pig", net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<net.minecraft.world.entity.monster.zombie.Zombie> ZOMBIE = vanilla("zombie", net.minecraft.world.entity.monster.zombie.Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> EVOKER_FANGS = vanilla("evoker_fangs", net.minecraft.world.entity.projectile.EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F);
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball> SNOWBALL = vanilla("snowball", net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball::new, MobCategory.MISC, 0.25F, 0.25F);
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private String id = "";

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                Identifier.withDefaultNamespace(name), new EntityType<>(factory, category, EntityDimensions.scalable(width, height)));
    }

    /** Called by the registry when the type gets its id. */
    public void bindId(Identifier identifier) {
        this.id = identifier.toString();
        BY_ID.put(id, this);
    }

    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(parsed.toString()));
    }

    public static Identifier getKey(EntityType<?> type) { return Identifier.tryParse(type.id); }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public MobCategory getCategory() { return category; }
    /**
     * Returns the full namespaced id in this stub, while Minecraft's toShortString gives only the
     * path of the type's registry key.
     */
    public String toShortString() { return id; }
    public String getDescriptionId() {
        Identifier key = Identifier.tryParse(id);
        return key == null ? "entity.unknown" : key.toLanguageKey("entity");
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return id; }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /**
         * The range is ignored in this stub, unlike Minecraft, whose builder stores the client
         * tracking range for the built type.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }

        /**
         * The interval is ignored in this stub, while Minecraft's builder keeps it as the type's
         * tracking update interval.
         */
        public Builder<T> updateInterval(int interval) { return this; }

        /**
         * The key is ignored in this stub; Minecraft's build uses it to set the type's description
         * id and loot table.
         */
        public EntityType<T> build(net.minecraft.resources.ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions);
        }
    }
}
