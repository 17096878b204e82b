/* Stand-in for Minecraft's PermissionLevel: the command permission levels 0 (all) to 4 (owners). */
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL,
    MODERATORS,
    GAMEMASTERS,
    ADMINS,
    OWNERS;


    /** The level with this id; ids past the ends give the lowest or highest level. */
    public static PermissionLevel byId(int id) {
        PermissionLevel[] levels = values();
        return levels[Math.max(0, Math.min(levels.length - 1, id))];
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) { return ordinal() >= other.ordinal(); }
}
