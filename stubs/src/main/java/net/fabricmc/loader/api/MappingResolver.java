/* Stand-in for Fabric Loader's MappingResolver. The stand-in game runs with Mojang names, so every name maps to itself. */
package net.fabricmc.loader.api;

public interface MappingResolver {
    String mapClassName(String namespace, String className);

    String unmapClassName(String targetNamespace, String className);

    String mapMethodName(String namespace, String owner, String name, String descriptor);

    String mapFieldName(String namespace, String owner, String name, String descriptor);
}
