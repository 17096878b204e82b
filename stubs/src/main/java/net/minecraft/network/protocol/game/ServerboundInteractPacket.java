/* Stand-in for Minecraft's ServerboundInteractPacket: the player attacks or uses (with a hand) an entity. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundInteractPacket(int entityId, boolean attack, InteractionHand hand) implements Packet<ServerGamePacketListener> {
}
