/*
 * Stand-in for Fabric Loader's launcher (Knot): starts the real Mixin library with this loader's
 * service, adds the mixin configs named by every fabric.mod.json on the class path, moves Mixin to
 * its DEFAULT phase, then runs the game's main class inside the transforming class loader.
 * Arguments are passed on to the game (see net.minecraft.client.main.Main).
 */
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Knot {
    public static final String GAME_MAIN = "net.minecraft.client.main.Main";

    private Knot() {
    }

    public static void main(String[] args) throws Exception {
        boolean server = List.of(args).contains("--server");
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) urls.add(new File(entry).toURI().toURL());
        }
        KnotClassLoader loader = new KnotClassLoader(urls.toArray(URL[]::new), Knot.class.getClassLoader());
        MixinServiceKnot.loader = loader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(server ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs(loader)) Mixins.addConfiguration(config);
        MixinServiceKnot.gotoPhase(MixinEnvironment.Phase.INIT);
        MixinServiceKnot.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        loader.setTransformer(((MixinServiceKnot) MixinService.getService()).createTransformer());

        Thread.currentThread().setContextClassLoader(loader);
        Method main = Class.forName(GAME_MAIN, true, loader).getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    /** The "mixins" entries of every fabric.mod.json the class path holds. */
    private static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!mod.has("mixins")) continue;
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            }
        }
        return configs;
    }
}
