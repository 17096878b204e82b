package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Locale;

/** Whether the build assist is offered: enabled for newly created battleworks, disabled after loading or resetting. */
final class BattleworkBuildAssistAccess {
    private boolean enabled;

    BattleworkBuildAssistAccess(boolean enabled) { this.enabled = enabled; }
    static boolean enabledForSource(String sourceMode) {
        return sourceMode != null && "create_new".equals(sourceMode.trim().toLowerCase(Locale.ROOT));
    }
    boolean enabled() { return enabled; }
    void createdNew() { enabled = true; }
    void loadedOrReset() { enabled = false; }
}
