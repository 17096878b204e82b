/*
 * Forwards a per-player provider of binding states to an external registry reached through
 * DrmAccess; nothing is kept locally, so the registration is dropped when DrmAccess is
 * unavailable.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.util.List;
import java.util.function.BiFunction;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.server.level.ServerPlayer;

public final class ApplyBindingStateRegistry {
    private ApplyBindingStateRegistry() {
    }

    public static void register(String id, java.util.function.BiFunction<ServerPlayer, Integer, List<ApplyBindingState>> provider) {
        if (!DrmAccess.available()) {
            return;
        }
        // The proxy casts its two arguments to a player and an Integer, and converts each returned
        // state with DrmAccess.record.
        Object proxy = DrmAccess.proxy(
                "net.lorvifen.gameeditor.api.ApplyBindingStateProvider",
                (method, args) -> provider.apply((ServerPlayer) args[0], (Integer) args[1]).stream().map(DrmAccess::record).toList());
        DrmAccess.call("net.lorvifen.gameeditor.api.ApplyBindingStateRegistry", "register", id, proxy);
    }
}
