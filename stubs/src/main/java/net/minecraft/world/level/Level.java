/*
 * Stand-in for Minecraft's Level: a flat world (solid stone below y = 0, air above, blocks placed
 * on top kept by position) that holds entities by id. The server and client sides each keep their
 * own level. Sounds played and explosions are recorded (the latest ones are kept) so their effect
 * can be seen; an explosion hurts and pushes the living entities around it.
 */
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create(42L);
    protected long gameTime;
    private final Map<BlockPos, BlockState> placedBlocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Deque<PlayedSound> sounds = new ArrayDeque<>();
    private final Deque<Explosion> explosions = new ArrayDeque<>();
    private DamageSources damageSources;

    /** How many played sounds and explosions a level remembers. */
    private static final int RECORD_LIMIT = 256;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public MinecraftServer getServer() { return null; }

    /** Height of the flat ground. */
    public double getFloorY() { return 0.0; }

    public RegistryAccess registryAccess() { return RegistryAccess.shared(); }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE));
        return damageSources;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }
    public int getMinY() { return -64; }
    public int getHeight() { return 384; }

    /** The flat world is generated everywhere at once, so every chunk is loaded. */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    /** A block placed at the position, else stone below the ground line and air above it. */
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = placedBlocks.get(pos);
        if (placed != null) return placed;
        return pos.getY() < getFloorY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        placedBlocks.put(pos.immutable(), state);
        return true;
    }

    /** True when no solid block lies inside the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.ceil(box.maxX) - 1;
        int maxY = (int) Math.ceil(box.maxY) - 1;
        int maxZ = (int) Math.ceil(box.maxZ) - 1;
        if (minY < getFloorY()) return false;
        for (Map.Entry<BlockPos, BlockState> placed : placedBlocks.entrySet()) {
            BlockPos pos = placed.getKey();
            if (placed.getValue().isSolid() && pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY
                    && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ) return false;
        }
        return true;
    }

    /** Traces the ray against the ground: it stops on the ground's top face, or misses at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double floor = getFloorY();
        if (from.y < floor) return new BlockHitResult(from, Direction.UP, BlockPos.containing(from), true);
        if (to.y >= floor) {
            Vec3 delta = from.subtract(to);
            return BlockHitResult.miss(to, Direction.getApproximateNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        }
        double t = (from.y - floor) / (from.y - to.y);
        Vec3 hit = from.lerp(to, t);
        return new BlockHitResult(new Vec3(hit.x, floor, hit.z), Direction.UP, BlockPos.containing(hit.x, floor - 1, hit.z), false);
    }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        remember(sounds, new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch, gameTime));
    }

    /** The latest sounds played in this level, oldest first. */
    public List<PlayedSound> playedSounds() { return List.copyOf(sounds); }

    /**
     * An explosion of the given power: every living entity within twice the power takes damage
     * and a push falling off with distance. The flat ground does not break.
     */
    public void explode(Entity source, double x, double y, double z, float power, boolean fire, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        remember(explosions, new Explosion(source, center, power, fire, interaction, gameTime));
        if (clientSide || power <= 0.0F) return;
        double reach = power * 2.0;
        DamageSource damage = damageSources().source(DamageTypes.EXPLOSION, source, source instanceof Projectile projectile ? projectile.getOwner() : source);
        for (LivingEntity living : getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(reach))) {
            double distance = living.position().distanceTo(center);
            if (distance > reach) continue;
            double impact = 1.0 - distance / reach;
            if (this instanceof ServerLevel server) living.hurtServer(server, damage, (float) (impact * power * 4.0 + 1.0));
            Vec3 away = living.position().subtract(center);
            if (away.lengthSqr() > 1.0E-6) {
                living.addDeltaMovement(away.normalize().scale(impact));
                living.syncVelocity = true;
            }
        }
    }

    /** The latest explosions in this level, oldest first. */
    public List<Explosion> explosions() { return List.copyOf(explosions); }

    private static <T> void remember(Deque<T> records, T record) {
        records.addLast(record);
        while (records.size() > RECORD_LIMIT) records.removeFirst();
    }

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

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && (filter == null || filter.test(cast))) found.add(cast);
        }
        return found;
    }

    /** Called when an entity is removed; the level forgets it. */
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId());
    }

    /** What an explosion may do to blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    /** A sound played in the level. */
    public record PlayedSound(SoundEvent sound, SoundSource source, Vec3 position, float volume, float pitch, long gameTime) {
    }

    /** An explosion that went off in the level. */
    public record Explosion(Entity source, Vec3 center, float power, boolean fire, ExplosionInteraction interaction, long gameTime) {
    }
}
