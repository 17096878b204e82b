/*
 * Opens the editor selector for an entity, showing the screen built by name through DrmAccess when
 * it is a Screen, and otherwise a StandaloneEditorScreen that keeps the parent.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class EditorAccess {
    private EditorAccess() {}

    public static void openSelector(Screen parent, int entityId) {
        Object core = DrmAccess.construct("net.lorvifen.gameeditor.client.EditorSelectScreen", entityId, null);
        Minecraft.getInstance().gui.setScreen(core instanceof Screen screen
                ? screen : new StandaloneEditorScreen(parent, entityId));
    }
}
