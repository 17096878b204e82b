/* Stand-in for Minecraft's PermissionSet: the permissions a command source holds. */
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
