/* Stand-in for Minecraft's ServerPlayer: the server's view of a connected player. */
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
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
}
