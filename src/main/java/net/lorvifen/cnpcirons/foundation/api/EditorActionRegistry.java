/*
 * Maps editor and action pairs to handlers under the key "editor:action", and mirrors each handler
 * to an external registry through DrmAccess. execute runs a handler locally, while the proxy lets
 * the external side trigger the same handler.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.server.level.ServerPlayer;

public final class EditorActionRegistry {
    private static final Map<String, Consumer<EditorActionContext>> ACTIONS = new HashMap<>();

    private EditorActionRegistry() {
    }

    public static void register(String editor, String action, Consumer<EditorActionContext> handler) {
        // Registering the same pair again replaces the earlier handler.
        ACTIONS.put(editor + ":" + action, handler);
        if (!DrmAccess.available()) {
            return;
        }
        Object proxy = DrmAccess.proxy(
                "net.lorvifen.gameeditor.api.EditorActionHandler",
                (method, args) -> {
                    // Player, entity id and payload are read from the external context by name,
                    // but editor and action come from this registration. String.valueOf turns a
                    // null payload into the text "null".
                    Object ctx = args[0];
                    handler.accept(new EditorActionContext(
                            (ServerPlayer) DrmAccess.on(ctx, "player"),
                            ((Number) DrmAccess.on(ctx, "entityId")).intValue(),
                            editor,
                            action,
                            String.valueOf(DrmAccess.on(ctx, "payloadJson"))));
                    return null;
                });
        DrmAccess.call("net.lorvifen.gameeditor.api.EditorActionRegistry", "register", editor, action, proxy);
    }

    public static boolean execute(EditorActionContext context) {
        Consumer<EditorActionContext> handler = ACTIONS.get(context.editorId() + ":" + context.actionId());
        // Returns false, without throwing, when no handler is registered for the pair.
        if (handler == null) {
            return false;
        }
        handler.accept(context);
        return true;
    }
}
