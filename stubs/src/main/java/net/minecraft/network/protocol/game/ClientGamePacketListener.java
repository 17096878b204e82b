/* Stand-in for Minecraft's ClientGamePacketListener: names the client end that play packets are sent to. */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
