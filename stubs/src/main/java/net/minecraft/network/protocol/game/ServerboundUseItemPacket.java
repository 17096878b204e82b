/* Stand-in for Minecraft's ServerboundUseItemPacket: the player uses the item in a hand (right click in the air). */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
}
