/*
 * Forwards client-side NPC model animation arguments, unchanged, to DrmAccess.call, naming a
 * receiveNpcModelAnimation method on a gameeditor client class.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class LorvifenGameEditorClient {

    private LorvifenGameEditorClient() {
    }

    public static void receiveNpcModelAnimation(Object... args) {
        DrmAccess.call("net.lorvifen.gameeditor.client.LorvifenGameEditorClient", "receiveNpcModelAnimation", args);
    }
}
