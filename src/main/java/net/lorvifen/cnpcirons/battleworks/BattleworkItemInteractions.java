/*
 * Routes an interaction made while holding the editor item into opening the editor for that NPC,
 * gated on configurator permission and NPC support.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class BattleworkItemInteractions {
    private BattleworkItemInteractions() {}

    /** Opens the editor for a supported NPC when the player holds the editor item; only the server side sends it. */
    public static boolean handle(Player player, InteractionHand hand, Entity target) {
        if (player != null && player.getItemInHand(hand).getItem() instanceof BattleworkEditorItem
            && CnpcIronsSpellBridgeMod.canUseConfigurator(player) && CnpcIronsSpellBridgeMod.isSupportedNpc(target)) {
            // True is returned on the client as well, so both sides report the interaction as
            // handled even though only the server player sends the editor request for the target's
            // entity id.
            if (player instanceof ServerPlayer server) BattleworkNetwork.openEditor(server, target.getId());
            return true;
        }
        return false;
    }
}
