/* Stand-in for Fabric API's PictureInPictureRendererRegistry: the renderers for picture-in-picture GUI boxes, made once the GUI renderer exists. */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private PictureInPictureRendererRegistry() {
    }

    public static void register(Factory factory) {
        synchronized (FACTORIES) {
            FACTORIES.add(factory);
        }
    }

    /** Makes one renderer from each registered factory; the GUI does this once. */
    public static List<PictureInPictureRenderer<?>> createRenderers(Context context) {
        List<PictureInPictureRenderer<?>> renderers = new ArrayList<>();
        synchronized (FACTORIES) {
            for (Factory factory : FACTORIES) renderers.add(factory.create(context));
        }
        return renderers;
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    /** What a factory is given; the stand-in GUI renderer has nothing to share. */
    public record Context() {
    }
}
