/*
 * When an attack starts, sends a single punch packet to the server, but only if the magic-parry
 * rule is on, the mod with the id irons_spellbooks is loaded, a player exists and no screen is
 * open.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;

public final class SpellProjectileDeflectClientEvents {

	private SpellProjectileDeflectClientEvents() {
	}

	public static void onBetterCombatAttackStart() {
		if (!MobEditorGlobalRules.isMagicParryEnabled()) return;
		if (!FabricLoader.getInstance().isModLoaded("irons_spellbooks")) return;
		var minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.gui.screen() != null) return;
		ClientPacketListener connection = minecraft.getConnection();
		if (connection != null) connection.send(ServerboundPunchPacket.INSTANCE);
	}
}
