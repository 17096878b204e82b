/*
 * Opens a named popup scope by calling the core's push with the name and UUID, and wraps whatever
 * it returns in a Scope for try-with-resources.
 */
package net.lorvifen.cnpcirons.foundation.popup;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

/** Opens a popup presentation scope in the DRM core; closing the scope closes the delegate. */
public final class PopupPresentationContext {

    private PopupPresentationContext() {
    }

    public static Scope push(String name, String uuid) {
        return new Scope(DrmAccess.call(
                "net.lorvifen.gameeditor.popup.PopupPresentationContext",
                "push",
                name,
                uuid));
    }

    public record Scope(Object delegate) implements AutoCloseable {
        @Override
        public void close() {
            // A null result from push means nothing was opened, so closing is a no-op.
            if (delegate != null) {
                DrmAccess.on(delegate, "close");
            }
        }
    }
}
