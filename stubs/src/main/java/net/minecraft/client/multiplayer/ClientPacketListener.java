/* Stand-in for Minecraft's ClientPacketListener: the client end of the connection to the integrated server. */
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final BiConsumer<Identifier, byte[]> toServer;

    public ClientPacketListener(BiConsumer<Identifier, byte[]> toServer) {
        this.toServer = toServer;
    }

    public void sendPayload(Identifier id, byte[] data) {
        toServer.accept(id, data);
    }
}
