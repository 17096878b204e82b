/*
 * Stand-in for GeckoLib's GeoModel: names the geometry, texture and animation files of an
 * animatable, loads them from the client's resources (each file once) and runs the animatable's
 * controllers for a frame. animTime is the animation clock: it moves on by the time between the
 * frames the animatable was drawn at, and stands still while the game is paused unless the
 * animatable plays through pauses.
 */
package software.bernie.geckolib.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<Identifier, BakedGeoModel> MODELS = new ConcurrentHashMap<>();
    private static final Map<Identifier, Map<String, Animation>> ANIMATIONS = new ConcurrentHashMap<>();
    private double animTime;
    private double lastGameTickTime;
    private long lastRenderedInstance = -1;

    public abstract Identifier getModelResource(T animatable);

    public abstract Identifier getTextureResource(T animatable);

    public abstract Identifier getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    public BakedGeoModel getBakedModel(Identifier location) {
        return MODELS.computeIfAbsent(location, key -> BakedGeoModel.read(readJson(key)));
    }

    /** The named animation of the animatable's animation file, or null when the file has none of that name. */
    public Animation getAnimation(T animatable, String name) {
        return ANIMATIONS.computeIfAbsent(getAnimationResource(animatable), key -> Animation.readAll(readJson(key))).get(name);
    }

    /** Moves the animation clock to this frame and lets every controller pose the bones, which start from rest. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double frame = state.getFrameTick();
        boolean first = manager.isFirstTick();
        if (first) manager.startedAt(frame);
        boolean reRender = !first && frame == manager.getLastUpdateTime();
        if (reRender && instanceId == lastRenderedInstance) return;
        if (!reRender && (!Minecraft.getInstance().isPaused() || animatable.shouldPlayAnimsWhileGamePaused())) {
            manager.updatedAt(frame);
            animTime += manager.getLastUpdateTime() - lastGameTickTime;
            lastGameTickTime = manager.getLastUpdateTime();
        }
        state.animationTick = animTime;
        lastRenderedInstance = instanceId;
        Map<String, GeoBone> bones = getBakedModel(getModelResource(animatable)).allBones();
        for (GeoBone bone : bones.values()) bone.resetToInitial();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(this, state, bones, animTime);
        }
    }

    private static JsonObject readJson(Identifier location) {
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(location)
                .orElseThrow(() -> new IllegalStateException("Unable to find GeckoLib file " + location));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to read GeckoLib file " + location, exception);
        }
    }
}
