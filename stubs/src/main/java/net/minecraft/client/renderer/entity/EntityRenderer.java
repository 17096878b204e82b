/*
 * Stand-in for Minecraft's EntityRenderer: turns an entity into a render state for a frame and
 * draws that state. Here drawing submits nothing of its own (no 3D renderer); subclasses submit
 * their geometry to the collector.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Names are shown within 64 blocks. */
    private static final double NAME_DISTANCE_SQR = 64.0 * 64.0;
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** A fresh render state filled from the entity at the partial tick. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what a frame needs from the entity: position between its last two ticks, visibility, light, shadow and name. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.xo + (entity.getX() - entity.xo) * partialTick;
        state.y = entity.yo + (entity.getY() - entity.yo) * partialTick;
        state.z = entity.zo + (entity.getZ() - entity.zo) * partialTick;
        state.isInvisible = entity.isInvisible();
        state.lightCoords = 15728880;
        state.outlineColor = EntityRenderState.NO_OUTLINE;
        state.shadowPieces.clear();
        if (shadowRadius > 0.0F) state.shadowPieces.add(new EntityRenderState.ShadowPiece(0.0F, (float) -state.y, 0.0F, shadowStrength));
        double distance = entityRenderDispatcher.distanceToCameraSqr(state.x, state.y, state.z);
        state.nameTag = shouldShowName(entity, distance) ? entity.getDisplayName() : null;
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && distanceToCameraSq < NAME_DISTANCE_SQR;
    }

    /** Draws the state; the pose is already at the entity's position. The base renderer has nothing of its own to draw. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
