/*
 * Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type, made on first
 * use from the provider Fabric's EntityRendererRegistry holds for the type. A type without one is
 * drawn by a stand-in renderer: living entities as a player-shaped humanoid, others as nothing of
 * their own. extractEntity and submit run a frame through the renderer.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Camera camera;

    /** The camera the next frame is seen from. */
    public void prepare(Camera camera) {
        this.camera = camera;
    }

    public Camera camera() { return camera; }

    /** Squared distance from the camera; 0 while no camera is set. */
    public double distanceToCameraSqr(double x, double y, double z) {
        if (camera == null) return 0.0;
        double dx = x - camera.position().x, dy = y - camera.position().y, dz = z - camera.position().z;
        return dx * dx + dy * dy + dz * dz;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = type == null ? null : EntityRendererRegistry.get(type);
            renderer = provider != null ? provider.create(context)
                    : entity instanceof LivingEntity ? new StandInHumanoidRenderer(context) : new StandInRenderer(context);
            if (type != null) renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T, ?>) renderer;
    }

    /** The renderer a state was extracted by (a state of a type no renderer was made for yet gets none). */
    @SuppressWarnings("unchecked")
    public synchronized <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        EntityRenderer<?, ?> renderer = renderers.get(state.entityType);
        if (renderer == null) throw new IllegalStateException("No renderer for " + state.entityType);
        return (EntityRenderer<?, ? super S>) renderer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer.createRenderState(entity, partialTick);
    }

    /** Submits the state's entity with the pose moved to (x, y, z). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer renderer = getRenderer(state);
        pose.pushPose();
        try {
            pose.translate(x, y, z);
            renderer.submit(state, pose, collector, camera);
        } finally {
            pose.popPose();
        }
    }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

    /** Draws a living entity of a type without its own renderer as a player-shaped humanoid with the default skin. */
    private static final class StandInHumanoidRenderer extends LivingEntityRenderer<LivingEntity, AvatarRenderState, PlayerModel> {
        private static final Identifier SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

        StandInHumanoidRenderer(EntityRendererProvider.Context context) {
            super(context, new PlayerModel(PlayerModel.createPlayerLayer(false), false), 0.5F);
        }

        @Override
        public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

        @Override
        public void extractRenderState(LivingEntity entity, AvatarRenderState state, float partialTick) {
            super.extractRenderState(entity, state, partialTick);
            state.isCrouching = entity.getPose() == net.minecraft.world.entity.Pose.CROUCHING;
        }

        @Override
        public Identifier getTextureLocation(AvatarRenderState state) { return SKIN; }
    }

    /** An entity of a type without its own renderer and without a body of its own: only its shadow and name. */
    private static final class StandInRenderer extends EntityRenderer<Entity, EntityRenderState> {
        StandInRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public EntityRenderState createRenderState() { return new EntityRenderState(); }
    }
}
