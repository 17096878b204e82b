/*
 * Stand-in for Minecraft's ServerLevel: the server's flat overworld. It adds entities (firing
 * Fabric's entity load event), ticks them each server tick through tickNonPassenger, and unloads
 * them (firing the unload event) when they are removed.
 */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, DimensionDataStorage dataStorage) {
        super(false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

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
        return true;
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        }
    }

    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved()) tickNonPassenger(entity);
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }
}
