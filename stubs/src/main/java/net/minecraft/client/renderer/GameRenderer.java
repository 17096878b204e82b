/*
 * Stand-in for Minecraft's GameRenderer: holds the main camera and runs a level frame. With no 3D
 * renderer here, a frame places the camera, takes its render state, submits the level's entities
 * through their renderers, collects what Fabric's level-render listeners submit and ends the
 * batches drawn straight into the shared buffers; what the last frame drew is kept.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final List<SubmitNodeStorage.Submission> lastFrame = new ArrayList<>();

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
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.takeDrawn();
        // Every entity but the camera's own (seen in first person) is drawn from its render state,
        // placed relative to the camera.
        float partialTick = tracker.getGameTimeDeltaPartialTick(false);
        Vec3 eye = mainCamera.position();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == mainCamera.entity() || entity.isRemoved()) continue;
            EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
            dispatcher.submit(state, levelRenderState.cameraRenderState, state.x - eye.x, state.y - eye.y, state.z - eye.z,
                    new PoseStack(), submitNodeStorage);
        }
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() { return levelRenderState; }

            @Override
            public SubmitNodeCollector submitNodeCollector() { return submitNodeStorage; }
        });
        buffers.endBatch();
        lastFrame.clear();
        lastFrame.addAll(submitNodeStorage.submissions());
        lastFrame.addAll(buffers.takeDrawn());
    }

    /** What the last level frame drew: the submissions, then the batches drawn into the shared buffers. */
    public List<SubmitNodeStorage.Submission> lastFrame() { return List.copyOf(lastFrame); }
}
