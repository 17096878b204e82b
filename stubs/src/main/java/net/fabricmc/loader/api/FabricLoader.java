/* Stand-in for Fabric Loader's FabricLoader: which mods are loaded, the side, and the game folders. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.api.EnvType;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE;
    }

    boolean isModLoaded(String id);

    java.util.Optional<ModContainer> getModContainer(String id);

    EnvType getEnvironmentType();

    Path getGameDir();

    Path getConfigDir();

    MappingResolver getMappingResolver();
}
