/*
 * Records the game tick of the last item-use packet on each player connection and arms a spell
 * parry on an arm-swing packet that falls outside such a tick. Both use packets are recorded after
 * they are handled, and the swing is checked after its own handling.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.IronSpellProjectileDeflectBridge;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arms an Iron spell parry from a swing that isn't part of an item use in the
 * same tick and happens while the player isn't using an item.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = true)
public abstract class ServerPlayerSwingParryMixin {
	@Shadow(remap = true)
	public ServerPlayer player;
	/**
	 * Starts at Long.MIN_VALUE, meaning no item use has been recorded on this connection.
	 */
	@Unique private long battleworks$lastUseTick = Long.MIN_VALUE;

	@Inject(method = {
			"handleUseItem(Lnet/minecraft/network/protocol/game/ServerboundUseItemPacket;)V",
			"handleUseItemOn(Lnet/minecraft/network/protocol/game/ServerboundUseItemOnPacket;)V"
	}, at = @At("RETURN"), remap = true)
	private void battleworks$rememberItemUse(CallbackInfo ci) {
		battleworks$lastUseTick = player.level().getGameTime();
	}

	@Inject(method = "handlePunch(Lnet/minecraft/network/protocol/game/ServerboundPunchPacket;)V", at = @At("TAIL"), remap = true)
	private void battleworks$armParry(ServerboundPunchPacket packet, CallbackInfo ci) {
		// Example: a use at tick 500 and a swing at tick 500 arm nothing; a swing at tick 501 arms
		// the parry only if no item is still in use.
		if (battleworks$lastUseTick == player.level().getGameTime() || player.isUsingItem()) return;
		IronSpellProjectileDeflectBridge.armParry(player);
	}
}
