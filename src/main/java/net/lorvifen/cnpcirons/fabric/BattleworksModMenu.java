/*
 * Gives Mod Menu a config screen factory. The parent screen it supplies is passed straight to
 * BattleworksClientConfigTab.openScreen.
 */
package net.lorvifen.cnpcirons.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.lorvifen.cnpcirons.battleworks.client.BattleworksClientConfigTab;

public final class BattleworksModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return BattleworksClientConfigTab::openScreen;
    }
}
