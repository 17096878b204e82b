/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection. Payloads and
 * chat sent to the player go to the client side's inbox as encoded frames.
 */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private Consumer<Frame> clientInbox;
    private final List<Frame> undelivered = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() { return server; }

    /** Joins this connection to a client; frames sent before that are delivered at once. */
    public void connectClient(Consumer<Frame> inbox) {
        this.clientInbox = inbox;
        undelivered.forEach(inbox);
        undelivered.clear();
    }

    public void sendPayload(Identifier id, byte[] data) {
        deliver(new Frame(id, data, null, false));
    }

    public void sendMessage(Component message, boolean actionBar) {
        deliver(new Frame(null, null, message, actionBar));
    }

    private void deliver(Frame frame) {
        if (clientInbox != null) clientInbox.accept(frame);
        else undelivered.add(frame);
    }

    /** A payload (id and bytes) or a chat message. */
    public record Frame(Identifier payloadId, byte[] data, Component message, boolean actionBar) {
    }
}
