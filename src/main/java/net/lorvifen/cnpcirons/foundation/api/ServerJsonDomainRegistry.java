/*
 * Passes a domain, converted with DrmAccess.record, to the external registry; nothing is stored
 * here, so the domain is dropped when DrmAccess is unavailable.
 */
package net.lorvifen.cnpcirons.foundation.api;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class ServerJsonDomainRegistry {
    private ServerJsonDomainRegistry() {
    }

    public static void register(ServerJsonDomain domain) {
        if (DrmAccess.available()) {
            DrmAccess.call("net.lorvifen.gameeditor.api.ServerJsonDomainRegistry", "register", DrmAccess.record(domain));
        }
    }
}
