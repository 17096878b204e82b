/*
 * Stand-in for Minecraft's Level: a flat world (solid ground at y = 0) that holds entities by id.
 * The server and client sides each keep their own level.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create(42L);
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public MinecraftServer getServer() { return null; }

    /** Height of the flat ground. */
    public double getFloorY() { return 0.0; }

    public Entity getEntity(int id) { return entities.get(id); }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities.values()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities.values()); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity != except && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(entity))) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(type.cast(entity)))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** Called when an entity is removed; the level forgets it. */
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId());
    }
}
