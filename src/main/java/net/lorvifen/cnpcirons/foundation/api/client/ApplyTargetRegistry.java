/*
 * Hands a descriptor, converted with DrmAccess.record, to the external client registry when
 * DrmAccess is available; otherwise the call has no effect.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class ApplyTargetRegistry {
    private ApplyTargetRegistry() {
    }

    public static void register(ApplyTargetDescriptor descriptor) {
        if (DrmAccess.available()) {
            DrmAccess.call("net.lorvifen.gameeditor.api.client.ApplyTargetRegistry", "register", DrmAccess.record(descriptor));
        }
    }
}
