/*
 * Stand-in for GeckoLib's GeoReplacedEntityRenderer: draws an entity as a GeckoLib animatable of
 * another kind. While a frame draws, getCurrentEntity is the entity being drawn.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoReplacedEntityRenderer<E extends Entity, T extends GeoAnimatable> extends EntityRenderer<E, GeoEntityRenderState>
        implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final T animatable;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected E currentEntity;

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
        fireCompileRenderLayersEvent();
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    public E getCurrentEntity() { return currentEntity; }

    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoReplacedEntityRenderer<E, T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    /** GeckoLib's hook for mods to add layers; the stand-in has no listeners of its own. */
    @Override
    public void fireCompileRenderLayersEvent() {
    }

    @Override
    public GeoEntityRenderState createRenderState() { return new GeoEntityRenderState(); }

    @Override
    public void extractRenderState(E entity, GeoEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.entity = entity;
        state.partialTick = partialTick;
        state.yaw = entity.getYRot();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void submit(GeoEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        SubmittingBufferSource buffers = new SubmittingBufferSource();
        render((E) state.entity, state.yaw, state.partialTick, pose, buffers, state.lightCoords);
        buffers.submitTo(collector);
        super.submit(state, pose, collector, camera);
    }

    /** Draws the entity as the animatable, the pose at the entity's feet. */
    public void render(E entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        currentEntity = entity;
        int overlay = entity instanceof LivingEntity living
                ? OverlayTexture.pack(0.0F, living.hurtTime > 0 || living.deathTime > 0) : OverlayTexture.NO_OVERLAY;
        defaultRender(poseStack, animatable, bufferSource, entityYaw, partialTick, packedLight, overlay);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        try {
            float bodyYaw = currentEntity instanceof LivingEntity living
                    ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : currentEntity.getYRot();
            applyRotations(animatable, poseStack, currentEntity.tickCount + partialTick, bodyYaw, partialTick);
            poseStack.translate(0, 0.01F, 0);
            GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay, color);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int color) {
        GeoRenderer.super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, color);
    }

    /** Faces the body's yaw; a dying entity tips over by up to getDeathMaxRotation degrees in its first second of death. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Only the body yaw and the death tip-over are applied in this stub; GeckoLib's
        // applyRotations also turns the pose for a shaking, sleeping or spin-attacking entity and
        // for an entity drawn upside down because of its name.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationYaw)));
        if (currentEntity instanceof LivingEntity living && living.deathTime > 0) {
            float fall = (float) Math.sqrt(Math.min(1.0F, (living.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(Math.max(0.0F, fall) * getDeathMaxRotation(animatable))));
        }
    }

    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }
}
