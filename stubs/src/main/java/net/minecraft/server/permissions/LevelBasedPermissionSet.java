/* Stand-in for Minecraft's LevelBasedPermissionSet: a permission set given by one command level. */
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    OWNER(PermissionLevel.OWNERS);

    private final PermissionLevel level;

    LevelBasedPermissionSet(PermissionLevel level) {
        this.level = level;
    }


    @Override
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel required && level.isEqualOrHigherThan(required.level());
    }
}
