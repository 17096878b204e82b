/* Stand-in for Minecraft's ServerboundPunchPacket: the player swung an arm (left click without using an item). */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundPunchPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
    /** A punch is made with the main hand. */
    public static final ServerboundPunchPacket INSTANCE = new ServerboundPunchPacket(InteractionHand.MAIN_HAND);
}
