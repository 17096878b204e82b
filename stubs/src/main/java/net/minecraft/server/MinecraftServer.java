/*
 * Stand-in for Minecraft's MinecraftServer (the integrated server): one flat overworld, the
 * players in it, a task queue run on the server thread and the tick that runs everything.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldFolder == null ? null : worldFolder.resolve("data")));
    }

    public Path getWorldPath() { return worldFolder; }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public int getTickCount() { return tickCount; }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(overworld.players());
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void tickServer() {
        tickCount++;
        runQueuedTasks();
        overworld.tick();
    }
}
