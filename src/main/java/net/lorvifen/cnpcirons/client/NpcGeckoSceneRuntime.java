/*
 * Builds the GeckoLib renderer that the scene preview uses for an NPC whose model settings select
 * GeckoLib. create pairs a PreviewAnimation with a SceneRenderer. The PreviewAnimation keeps one
 * clip on a single controller at a clamped speed and takes its clock from the editor's frame tick.
 * The SceneRenderer resolves model, animation and texture through SceneModel. Each render call
 * stores the frame tick on the animatable, scales the pose stack from the NPC's display size, its
 * scale fields and the asset scale, and draws the model facing the scene yaw. It then draws the
 * NPC's name tag through its CustomNPCs renderer.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.cnpcirons.foundation.client.DrmTextureAssetCache;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientCache;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.client.renderer.RenderNPCInterface;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Quaternionf;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class NpcGeckoSceneRuntime {

    private static final Identifier DEFAULT_MODEL = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "geo/default_zombie.geo.json");
    private static final Identifier DEFAULT_ANIMATION = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "animations/default_zombie.animation.json");
    private static final Identifier DEFAULT_TEXTURE = Identifier.fromNamespaceAndPath("lorvifen_rpg_maker", "textures/entity/default_zombie.png");

    private NpcGeckoSceneRuntime() {}

    /**
     * Returns null when the actor has no settings or they don't use GeckoLib; the preview treats
     * that as a failed start.
     */
    public static NpcGeckoScenePreview.Renderer create(LivingEntity actor, String clip, double speed) {
        NpcModelSettings settings = NpcModelClientState.settings(actor);
        if (settings == null || !settings.usesGeckoLib()) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // A fresh renderer context built from the client's current dispatcher, item and block
        // renderers, resources, entity models and font.
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(
                dispatcher, minecraft.getItemRenderer(), minecraft.getBlockRenderer(), dispatcher.getItemInHandRenderer(),
                minecraft.getResourceManager(), minecraft.getEntityModels(), minecraft.font);
        PreviewAnimation animatable = new PreviewAnimation(actor, settings, clip, speed);
        return new SceneRenderer(context, animatable);
    }

    static final class PreviewAnimation implements GeoReplacedEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        final LivingEntity source;
        final NpcModelSettings settings;
        final RawAnimation clip;
        final String clipId;
        final double speed;
        /**
         * Written by SceneRenderer.render before each draw and read back by getTick.
         */
        double frameTick;
        double framePartialTick;

        PreviewAnimation(LivingEntity source, NpcModelSettings settings, String clip, double speed) {
            this.source = source;
            this.settings = settings;
            this.clipId = clip;
            this.clip = RawAnimation.begin().thenPlay(clip);
            // Clamped to 0.05..8, and NaN or infinite falls back to 1; for example 12 becomes 8
            // and 0.01 becomes 0.05.
            this.speed = Double.isFinite(speed) ? Math.max(0.05, Math.min(8.0, speed)) : 1.0;
        }

        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Every evaluation reapplies the speed and the same clip and returns CONTINUE, so the
            // controller keeps this one clip running.
            controllers.add(new AnimationController<>(this, "battleworks_scene", 0, state -> {
                state.getController().setAnimationSpeed(speed);
                state.setAnimation(clip);
                return PlayState.CONTINUE;
            }));
        }

        @Override public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        /**
         * Lets the editor preview keep animating while the game is paused.
         */
        @Override public boolean shouldPlayAnimsWhileGamePaused() {
            return true;
        }

        @Override public EntityType<?> getReplacingEntityType() {
            return source.getType();
        }

        /**
         * The clock comes from the preview, not the entity: frameTick 40.0 with a partial tick of
         * 0.25 gives 39.75.
         */
        @Override public double getTick(Object replacedEntity) {
            return frameTick - framePartialTick;
        }
    }

    private static final class SceneModel extends GeoModel<PreviewAnimation> {
        @Override public Identifier getModelResource(PreviewAnimation animatable) {
            // Falls back to the bundled default model when the settings' model can't be resolved.
            return NpcModelClientCache.modelResource(animatable.settings.model, DEFAULT_MODEL);
        }

        @Override public Identifier getAnimationResource(PreviewAnimation animatable) {
            return NpcModelClientCache.animationResource(animatable.settings.animation, DEFAULT_ANIMATION);
        }

        @Override public Identifier getTextureResource(PreviewAnimation animatable) {
            // Only CustomNPCs NPCs supply a texture; any other actor, or an NPC whose texture is
            // missing, gets the fallback.
            Identifier current = animatable.source instanceof EntityCustomNpc npc ? npc.textureLocation : null;
            return DrmTextureAssetCache.textureOrFallback(current, DEFAULT_TEXTURE);
        }
    }

    private static final class SceneRenderer extends GeoReplacedEntityRenderer<LivingEntity, PreviewAnimation>
            implements NpcGeckoScenePreview.Renderer {
        private float sceneYaw;

        SceneRenderer(EntityRendererProvider.Context context, PreviewAnimation animatable) {
            super(context, new SceneModel(), animatable);
        }

        /**
         * Divides the authored clip length by the clamped speed, so 40 ticks at speed 2 gives 20.
         * The result is zero when the clip isn't loaded or its length isn't finite.
         */
        @Override public double durationTicks() {
            Animation clip = model.getAnimation(animatable, animatable.clipId);
            if (clip == null || !Double.isFinite(clip.length())) return 0.0;
            return clip.length() / animatable.speed;
        }

        @Override public boolean render(PoseStack poseStack, MultiBufferSource bufferSource,
                float yaw, double frameTick) {
            // Resources are resolved again without a fallback, so drawing waits and returns false
            // until both the geometry and the animation from the settings are available, instead
            // of showing the defaults.
            NpcModelClientCache.requestSettings(animatable.settings);
            Identifier geometry = NpcModelClientCache.modelResource(animatable.settings.model, null);
            Identifier animation = NpcModelClientCache.animationResource(animatable.settings.animation, null);
            if (geometry == null || animation == null) return false;
            // Negative ticks become 0, and NaN or infinite ticks also become 0.
            animatable.frameTick = Double.isFinite(frameTick) ? Math.max(0.0, frameTick) : 0.0;
            animatable.framePartialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            sceneYaw = yaw;
            // popPose runs in finally, so the display scaling doesn't leak into later drawing even
            // if rendering throws.
            poseStack.pushPose();
            try {
                applyDisplayScale(animatable.source, poseStack);
                withScale((float) animatable.settings.assetScale);
                render(animatable.source, yaw, 0.0F, poseStack, bufferSource, 15_728_880);
            } finally {
                poseStack.popPose();
            }
            // Drawn after popPose, so the name tag isn't scaled with the model.
            renderNpcName(animatable.source, poseStack, bufferSource);
            return true;
        }

        /**
         * Yaw 0 turns the model 180 degrees and yaw 90 turns it 90 degrees.
         */
        @Override protected void applyRotations(PreviewAnimation animatable, PoseStack poseStack,
                float ageInTicks, float rotationYaw, float partialTick) {
            // Only the scene yaw orients the model; the entity's own body rotation is ignored.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - sceneYaw)));
        }

        /**
         * Zero keeps a dead actor upright in the preview.
         */
        @Override protected float getDeathMaxRotation(PreviewAnimation animatable) {
            return 0.0F;
        }

        /**
         * The renderer's own name is suppressed; renderNpcName draws the CustomNPCs name tag
         * instead.
         */
        @Override public boolean shouldShowName(LivingEntity entity) {
            return false;
        }

        @Override public RenderType getRenderType(PreviewAnimation animatable, Identifier texture,
                MultiBufferSource bufferSource, float partialTick) {
            // Always uses the translucent entity render type, whatever texture was resolved.
            return RenderTypes.entityTranslucent(texture);
        }
    }

    private static void renderNpcName(LivingEntity entity, PoseStack poseStack, MultiBufferSource bufferSource) {
        // A name tag is drawn only when the actor is a CustomNPCs NPC and its registered renderer
        // is the CustomNPCs one; otherwise nothing is drawn.
        EntityRenderer<?> raw = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (entity instanceof EntityNPCInterface npc && raw instanceof RenderNPCInterface renderer) {
            renderer.renderNameTag(npc, npc.getDisplayName(), poseStack, bufferSource, 15_728_880);
        }
    }

    private static void applyDisplayScale(LivingEntity entity, PoseStack poseStack) {
        if (!(entity instanceof EntityNPCInterface npc)) return;
        // Size 5 is neutral because the factor is size / 5: size 10 doubles every axis and size 5
        // leaves them unchanged.
        float size = 5.0F;
        try {
            if (npc.display != null) {
                // getSize is called by reflection; if it's missing, fails, or returns something
                // other than a number, the default stays.
                Object value = npc.display.getClass().getMethod("getSize").invoke(npc.display);
                if (value instanceof Number number) size = number.floatValue();
            }
        } catch (ReflectiveOperationException ignored) {}
        // Sizes below 1 are raised to 1 and non-finite ones reset to 5, so the factor is at least
        // 0.2.
        float safeSize = Float.isFinite(size) ? Math.max(1.0F, size) : 5.0F;
        float mobScale = safeSize / 5.0F;
        // Each axis is the NPC's own scale times the size factor; for example scaleY 1.5 at size
        // 10 gives 3.0.
        poseStack.scale(
                safeScale(npc.scaleX * mobScale),
                safeScale(npc.scaleY * mobScale),
                safeScale(npc.scaleZ * mobScale));
    }

    private static float safeScale(float scale) {
        // Clamped to 0.01..32, with NaN or infinite becoming 1, so a model is never scaled to zero
        // or without limit.
        return Float.isFinite(scale) ? Math.max(0.01F, Math.min(32.0F, scale)) : 1.0F;
    }
}
