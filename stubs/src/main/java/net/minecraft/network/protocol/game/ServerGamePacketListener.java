/* Stand-in for Minecraft's ServerGamePacketListener: names the server end that play packets are sent to. */
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
