/*
 * Stand-in for GeckoLib's GeoEntityRenderer: draws an entity that is its own GeckoLib animatable,
 * facing its body's yaw.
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
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T, GeoEntityRenderState>
        implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
        fireCompileRenderLayersEvent();
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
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
    public void extractRenderState(T entity, GeoEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.entity = entity;
        state.partialTick = partialTick;
        state.yaw = entity.getYRot();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void submit(GeoEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        SubmittingBufferSource buffers = new SubmittingBufferSource();
        render((T) state.entity, state.yaw, state.partialTick, pose, buffers, state.lightCoords);
        buffers.submitTo(collector);
        super.submit(state, pose, collector, camera);
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        int overlay = entity instanceof LivingEntity living
                ? OverlayTexture.pack(0.0F, living.hurtTime > 0 || living.deathTime > 0) : OverlayTexture.NO_OVERLAY;
        defaultRender(poseStack, entity, bufferSource, entityYaw, partialTick, packedLight, overlay);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        try {
            // Only the body yaw is applied here; GeckoLib's own entity renderer also tips a dying
            // entity over as deathTime rises, which this stub leaves out.
            float bodyYaw = animatable instanceof LivingEntity living
                    ? Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot) : animatable.getYRot();
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
            poseStack.translate(0, 0.01F, 0);
            GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay, color);
        } finally {
            poseStack.popPose();
        }
    }
}
