/*
 * Stand-in for Minecraft's MinecraftServer (the integrated server): one flat overworld, the
 * players in it, a task queue run on the server thread and the tick that runs everything. Starting
 * builds the command dispatcher and fires Fabric's SERVER_STARTING; each tick ends with
 * END_SERVER_TICK; stopping saves the world data and fires SERVER_STOPPED. The world's entities
 * are loaded after the start and saved on the stop.
 */
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor, CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    /** Where the world keeps its entities (other than players), in the world folder. */
    private static final String ENTITIES_FILE = "entities.snbt";

    private final Path serverDirectory;
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private Commands commands;
    private Thread runningThread;

    /** A server in the game directory Fabric Loader reports. */
    public MinecraftServer(Path worldFolder) {
        this(FabricLoader.getInstance().getGameDir(), worldFolder);
    }

    /** A server whose game directory is serverDirectory, keeping its world in worldFolder. */
    public MinecraftServer(Path serverDirectory, Path worldFolder) {
        Bootstrap.bootStrap();
        this.serverDirectory = serverDirectory;
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldFolder == null ? null : worldFolder.resolve("data")));
    }

    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath() { return worldFolder; }
    public ServerLevel overworld() { return overworld; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public int getTickCount() { return tickCount; }
    public RegistryAccess registryAccess() { return RegistryAccess.shared(); }
    public Commands getCommands() { return commands; }

    /** The thread that started the server and runs its ticks. */
    public Thread getRunningThread() { return runningThread; }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(overworld.players());
    }

    /** The server console as a command source: at the world origin, with owner permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld, LevelBasedPermissionSet.OWNER, this, null, false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Called on the thread that will run the server: builds the commands, then the server is starting. */
    public void startServer() {
        runningThread = Thread.currentThread();
        commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        try {
            if (worldFolder != null) overworld.loadEntities(worldFolder.resolve(ENTITIES_FILE));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load the entities of the world", e);
        }
    }

    /** A player joins: they enter the overworld and their connection is ready to play. */
    public void placeNewPlayer(ServerPlayer player) {
        overworld.addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), this);
    }

    public void tickServer() {
        tickCount++;
        runQueuedTasks();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Saves the world data, then the server has stopped. */
    public void stopServer() {
        try {
            if (worldFolder != null) overworld.saveEntities(worldFolder.resolve(ENTITIES_FILE));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to save the entities of the world", e);
        }
        overworld.getDataStorage().saveAll();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
