/*
 * Bundles what one editor action handler receives: the player, the entity, the ids and the JSON
 * payload.
 */
package net.lorvifen.cnpcirons.foundation.api;

import net.minecraft.server.level.ServerPlayer;

public record EditorActionContext(ServerPlayer player, int entityId, String editorId, String actionId, String payloadJson) {
}
