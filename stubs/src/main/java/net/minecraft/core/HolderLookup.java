/* Stand-in for Minecraft's HolderLookup: the registries a save or load is done against (RegistryAccess). */
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
