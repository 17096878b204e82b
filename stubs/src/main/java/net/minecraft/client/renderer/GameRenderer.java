/*
 * Stand-in for Minecraft's GameRenderer: holds the main camera and runs a level frame. With no 3D
 * renderer here, a frame places the camera, takes its render state and collects what Fabric's
 * level-render listeners submit; the submissions of the last frame are kept.
 */
package net.minecraft.client.renderer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    /** One level frame; nothing happens while there is no level. */
    public void renderLevel(DeltaTracker tracker) {
        if (minecraft.level == null) return;
        mainCamera.update(tracker);
        minecraft.getEntityRenderDispatcher().prepare(mainCamera);
        mainCamera.extractRenderState(levelRenderState.cameraRenderState);
        submitNodeStorage.clear();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() { return levelRenderState; }

            @Override
            public SubmitNodeCollector submitNodeCollector() { return submitNodeStorage; }
        });
    }

    /** What the last level frame submitted. */
    public SubmitNodeStorage lastFrame() { return submitNodeStorage; }
}
