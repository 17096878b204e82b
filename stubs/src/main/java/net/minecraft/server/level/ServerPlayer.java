/*
 * Stand-in for Minecraft's ServerPlayer: the server's view of a connected player. Commands they
 * type run at their position with owner permission (the integrated server's host).
 */
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel level() { return (ServerLevel) super.level(); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        connection.sendMessage(message, actionBar);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(), level(), LevelBasedPermissionSet.OWNER,
                connection.getServer(), this, false);
    }
}
