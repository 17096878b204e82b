/* Stand-in for Mod Menu's ModMenuApi: what a mod gives Mod Menu, here its config screen factory. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return screen -> null;
    }
}
