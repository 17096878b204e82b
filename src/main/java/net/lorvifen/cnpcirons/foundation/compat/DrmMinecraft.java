/*
 * Server-side calls whose shape changed between game versions, kept in one place: a chat or
 * action-bar message to a player, and the command permission-level test of a command source.
 */
package net.lorvifen.cnpcirons.foundation.compat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.player.Player;

public final class DrmMinecraft {
    private DrmMinecraft() {
    }

    /** With actionBar the text replaces the action bar line instead of going to chat. */
    public static void message(Player player, Component text, boolean actionBar) {
        if (player != null) {
            player.displayClientMessage(text, actionBar);
        }
    }

    /** Level 2 is the game-master level that cheat commands need; 4 is the server owner. */
    public static boolean permission(CommandSourceStack source, int level) {
        return source != null && source.permissions().hasPermission(
                new Permission.HasCommandLevel(PermissionLevel.byId(level)));
    }
}
