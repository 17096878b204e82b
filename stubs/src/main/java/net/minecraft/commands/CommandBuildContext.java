/* Stand-in for Minecraft's CommandBuildContext: the registries commands are built against. */
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public record CommandBuildContext(RegistryAccess registryAccess) {
}
