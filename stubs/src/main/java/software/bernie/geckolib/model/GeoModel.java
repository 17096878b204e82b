/*
 * Stand-in for GeckoLib's GeoModel: names the geometry and texture files of an animatable and
 * loads the geometry from the client's resources (each file once).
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

public abstract class GeoModel<T extends GeoAnimatable> {
    /**
     * Here a model is baked on first request and kept for the rest of the session, so a resource
     * reload still serves the old geometry; GeckoLib's own cache is rebuilt whenever resources
     * reload.
     */
    private static final Map<Identifier, BakedGeoModel> MODELS = new ConcurrentHashMap<>();

    public abstract Identifier getModelResource(T animatable);

    public abstract Identifier getTextureResource(T animatable);

    public RenderType getRenderType(T animatable, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    public BakedGeoModel getBakedModel(Identifier location) {
        return MODELS.computeIfAbsent(location, key -> BakedGeoModel.read(readJson(key)));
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
