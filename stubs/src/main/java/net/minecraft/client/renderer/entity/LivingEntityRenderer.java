/*
 * Stand-in for Minecraft's LivingEntityRenderer: draws a living entity with one entity model.
 * extractRenderState takes the body and head angles, hurt and death state and the arm swing;
 * submit turns the pose to the body (tipping over while dying), flips it into model space and
 * submits the model, which the collector poses from the state.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.SwingAnimation;
import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M getModel() { return model; }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        state.bodyRot = bodyRot;
        state.yRot = Mth.wrapDegrees(headRot - bodyRot);
        state.xRot = entity.xRotO + partialTick * (entity.getXRot() - entity.xRotO);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        // Always 1 in this stub, where the game takes the entity's own scale here.
        state.scale = 1.0F;
        if (state instanceof ArmedEntityRenderState armed) {
            armed.swingAnimation = entity.swinging
                    ? Math.min(1.0F, (Math.max(0, entity.swingTime) + partialTick) / SwingAnimation.DEFAULT.duration())
                    : 0.0F;
        }
    }

    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        try {
            pose.scale(state.scale, state.scale, state.scale);
            setupRotations(state, pose);
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.translate(0.0F, -1.501F, 0.0F);
            if (!state.isInvisible) {
                // Only the model is submitted, with the white flash fixed off; the game also
                // submits the renderer's layers, such as armour and held items.
                collector.submitModel(model, state, pose, getRenderType(state), state.lightCoords,
                        OverlayTexture.pack(0.0F, state.hasRedOverlay), state.outlineColor);
            }
        } finally {
            pose.popPose();
        }
        super.submit(state, pose, collector, camera);
    }

    /** Faces the body's yaw; a dying entity tips onto its side over its first second of death. */
    protected void setupRotations(S state, PoseStack pose) {
        // Only the body yaw and the death fall here; the game also turns sleeping and
        // spin-attacking entities.
        pose.mulPose(new Quaternionf().rotationY((180.0F - state.bodyRot) * DEGREES));
        if (state.deathTime > 0.0F) {
            float fall = (float) Math.sqrt(Math.min(1.0F, (state.deathTime - 1.0F) / 20.0F * 1.6F));
            pose.mulPose(new Quaternionf().rotationZ(Math.max(0.0F, fall) * 90.0F * DEGREES));
        }
    }

    protected RenderType getRenderType(S state) {
        return model.renderType(getTextureLocation(state));
    }
}
