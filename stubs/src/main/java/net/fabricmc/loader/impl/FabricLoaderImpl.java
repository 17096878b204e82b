/*
 * Stand-in for Fabric Loader's implementation: the state the launcher fills in (loaded mod ids,
 * side, game folder), the mods whose fabric.mod.json is on the class path and their entrypoints.
 * Mappings are the identity because the stand-in game uses Mojang names.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private final Set<String> mods = new LinkedHashSet<>(Set.of("minecraft", "java", "fabricloader", "fabric-api"));
    /** Display names from the mods' fabric.mod.json; a mod without one is shown by its id. */
    private final java.util.Map<String, String> names = new java.util.HashMap<>();
    private EnvType side = EnvType.CLIENT;
    private Path gameDir = Path.of("run");
    /** The fabric.mod.json files of the class path, read on first use. */
    private List<JsonObject> loaded;

    private FabricLoaderImpl() {
    }

    public void setGameDir(Path dir) { this.gameDir = dir; }
    public void setSide(EnvType side) { this.side = side; }
    public void addMod(String id) { mods.add(id); }
    public Set<String> getModIds() { return mods; }

    /** Reads every fabric.mod.json on the class path (once); each mod it names counts as loaded. */
    private List<JsonObject> loadMods() {
        if (loaded != null) return loaded;
        List<JsonObject> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    mods.add(mod.get("id").getAsString());
                    if (mod.has("name")) names.put(mod.get("id").getAsString(), mod.get("name").getAsString());
                    found.add(mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = found;
        return found;
    }

    /** Creates each mod's entrypoint class for the key (main, client, modmenu ...) and hands it to call. */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> call) {
        for (JsonObject mod : loadMods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    Object instance = Class.forName(name, true, FabricLoaderImpl.class.getClassLoader()).getDeclaredConstructor().newInstance();
                    call.accept(type.cast(instance));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name + " of " + mod.get("id").getAsString(), e);
                }
            }
        }
    }

    @Override public boolean isModLoaded(String id) { return mods.contains(id); }

    @Override
    public java.util.Optional<net.fabricmc.loader.api.ModContainer> getModContainer(String id) {
        if (!mods.contains(id)) return java.util.Optional.empty();
        net.fabricmc.loader.api.metadata.ModMetadata metadata = () -> names.getOrDefault(id, id);
        return java.util.Optional.of(() -> metadata);
    }
    @Override public EnvType getEnvironmentType() { return side; }
    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }

    @Override
    public MappingResolver getMappingResolver() {
        return new MappingResolver() {
            @Override public String mapClassName(String namespace, String className) { return className; }
            @Override public String unmapClassName(String targetNamespace, String className) { return className; }
            @Override public String mapMethodName(String namespace, String owner, String name, String descriptor) { return name; }
            @Override public String mapFieldName(String namespace, String owner, String name, String descriptor) { return name; }
        };
    }
}
