/* Stand-in for Minecraft's Packet: a message of the game protocol; the stand-in passes packets as objects. */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
