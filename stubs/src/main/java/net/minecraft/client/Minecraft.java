/*
 * Stand-in for Minecraft's client (Minecraft.getInstance()): the local player, its level and
 * connection, the window (854 x 480 pixels at GUI scale 2), the GUI with the open screen, the
 * font, keyboard and mouse, the sound and music managers, the resources and textures, the
 * models, entity renderers, render buffers, particles and the game renderer with its camera.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft implements Executor {
    private static Minecraft instance = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(854, 480, 2);
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer = new GameRenderer(this);

    public static Minecraft getInstance() { return instance; }

    public ClientPacketListener getConnection() { return connection; }
    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public DeltaTracker.Timer getDeltaTracker() { return deltaTracker; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** The integrated game is paused while a screen that pauses is open. */
    public boolean isPaused() {
        var screen = gui.screen();
        return screen != null && screen.isPauseScreen();
    }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * One client tick: the queued tasks run, the open screen ticks, the particles move (unless the
     * game is paused), the sounds play on, the music moves on, then Fabric's end-of-tick listeners.
     */
    public void tick() {
        runQueuedTasks();
        if (gui.screen() != null) gui.screen().tick();
        if (!isPaused()) particleEngine.tick();
        soundManager.tick();
        musicManager.tick();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
