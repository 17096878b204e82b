/*
 * An item that opens the Battlework editor for a player allowed to use the configurator. Used in
 * the air, it opens the editor with no NPC (-1). Used on a supported NPC, it opens the editor with
 * that entity's runtime id. The packet is sent only on the server side, while both sides report
 * SUCCESS.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Opens the Battlework editor, for a clicked supported NPC or without one. */
public final class BattleworkEditorItem extends Item {
    public BattleworkEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player,
                                 InteractionHand hand) {
        if (!CnpcIronsSpellBridgeMod.canUseConfigurator(player)) {
            // Unpermitted players get FAIL. Permitted ones get SUCCESS on both sides, but only the
            // server-side call sends the open request.
            return InteractionResult.FAIL;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            BattleworkNetwork.openEditor(serverPlayer, -1);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult interactLivingEntity(
            ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        if (!CnpcIronsSpellBridgeMod.canUseConfigurator(player)
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(target)) {
            // PASS, rather than FAIL, lets the game go on with its normal handling of the entity
            // interaction.
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // getId is the runtime entity id, not the UUID.
            BattleworkNetwork.openEditor(serverPlayer, target.getId());
        }
        return InteractionResult.SUCCESS;
    }
}
