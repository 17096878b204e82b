/*
 * Stand-in for Fabric Loader's implementation: the state the launcher fills in (loaded mod ids,
 * side, game folder). Mappings are the identity because the stand-in game uses Mojang names.
 */
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private final Set<String> mods = new LinkedHashSet<>(Set.of("minecraft", "java", "fabricloader", "fabric-api"));
    private EnvType side = EnvType.CLIENT;
    private Path gameDir = Path.of("run");

    private FabricLoaderImpl() {
    }

    public void setGameDir(Path dir) { this.gameDir = dir; }
    public void setSide(EnvType side) { this.side = side; }
    public void addMod(String id) { mods.add(id); }
    public Set<String> getModIds() { return mods; }

    @Override public boolean isModLoaded(String id) { return mods.contains(id); }
    @Override public EnvType getEnvironmentType() { return side; }
    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }

    @Override
    public MappingResolver getMappingResolver() {
        return new MappingResolver() {
            @Override public String getCurrentRuntimeNamespace() { return "named"; }
            @Override public String mapClassName(String namespace, String className) { return className; }
            @Override public String unmapClassName(String targetNamespace, String className) { return className; }
            @Override public String mapMethodName(String namespace, String owner, String name, String descriptor) { return name; }
            @Override public String mapFieldName(String namespace, String owner, String name, String descriptor) { return name; }
        };
    }
}
