/*
 * Stand-in for Minecraft's ServerLevel: the server's flat overworld. It adds entities (firing
 * Fabric's entity load event), ticks them each server tick through tickNonPassenger (passengers
 * through tickPassenger), keeps which entities each player tracks (firing Fabric's START_TRACKING
 * when one comes within range), fires END_LEVEL_TICK after its tick, and unloads removed entities
 * (firing the unload event). Particles sent are recorded (the latest ones are kept) and sent to
 * the players in range. The entities other than players are saved to a file (their NBT as text)
 * and loaded from it again.
 */
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    /** How many particle emissions a level remembers. */
    private static final int PARTICLE_RECORD_LIMIT = 1024;
    /** How far players see particles, unless the type overrides the limit. */
    private static final double PARTICLE_RANGE = 32.0;
    private static final double FAR_PARTICLE_RANGE = 512.0;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final GameRules gameRules = new GameRules();
    private final Map<ServerPlayer, Set<Entity>> tracked = new HashMap<>();
    private final Deque<SentParticles> particles = new ArrayDeque<>();

    public ServerLevel(MinecraftServer server, DimensionDataStorage dataStorage) {
        super(false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public GameRules getGameRules() { return gameRules; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        updateTracking();
        return true;
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            tracked.remove(entity);
            for (Set<Entity> seen : tracked.values()) seen.remove(entity);
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    /** Writes every entity that is not a player (Entity.save) to the file, as SNBT under "Entities". */
    public void saveEntities(Path file) throws IOException {
        ListTag saved = new ListTag();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer) continue;
            TagValueOutput output = TagValueOutput.createWithoutContext();
            if (entity.save(output)) saved.add(output.buildResult());
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", saved);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
    }

    /** Adds the entities saved in the file (Entity.load), if there is one. */
    public void loadEntities(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        ListTag saved = TagParser.parseCompoundFully(Files.readString(file, StandardCharsets.UTF_8)).getListOrEmpty("Entities");
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag tag = saved.getCompoundOrEmpty(i);
            Entity entity = EntityType.byString(tag.getStringOr("id", "")).map(type -> type.create(this, EntitySpawnReason.LOAD)).orElse(null);
            if (entity == null) continue;
            entity.load(TagValueInput.create(tag));
            addFreshEntity(entity);
        }
    }

    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        }
        updateTracking();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    public void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) return;
        passenger.tick();
        for (Entity next : passenger.getPassengers()) tickPassenger(passenger, next);
    }

    /** Starts tracking, for each player, the entities that came within range; forgets those that left. */
    private void updateTracking() {
        double range = PlayerLookup.TRACKING_RANGE * PlayerLookup.TRACKING_RANGE;
        for (ServerPlayer player : players()) {
            Set<Entity> seen = tracked.computeIfAbsent(player, p -> new HashSet<>());
            seen.removeIf(entity -> entity.isRemoved() || player.distanceToSqr(entity) > range);
            for (Entity entity : List.copyOf(entities.values())) {
                if (entity != player && !entity.isRemoved() && player.distanceToSqr(entity) <= range && seen.add(entity)) {
                    EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(entity, player);
                }
            }
        }
    }

    /**
     * Records a particle emission (the stand-in client draws no particles), sends it to the players
     * near enough to see it and returns how many they are.
     */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        SentParticles sent = new SentParticles(options, new Vec3(x, y, z), count, new Vec3(xDist, yDist, zDist), speed, gameTime);
        particles.addLast(sent);
        while (particles.size() > PARTICLE_RECORD_LIMIT) particles.removeFirst();
        double range = options.getType().getOverrideLimiter() ? FAR_PARTICLE_RANGE : PARTICLE_RANGE;
        int seen = 0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) > range * range) continue;
            player.connection.send(new ClientboundLevelParticlesPacket(options, options.getType().getOverrideLimiter(),
                    x, y, z, (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
            seen++;
        }
        return seen;
    }

    /** The latest particle emissions in this level, oldest first. */
    public List<SentParticles> sentParticles() { return List.copyOf(particles); }

    /** One sendParticles call. */
    public record SentParticles(ParticleOptions options, Vec3 position, int count, Vec3 spread, double speed, long gameTime) {
    }
}
