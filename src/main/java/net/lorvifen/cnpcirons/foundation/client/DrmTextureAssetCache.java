/*
 * Resolves NPC texture paths for the scene previews. The editor model service, when present,
 * loads texture files from its asset folders, registers them with the texture manager and steps
 * animated ones; its answers are asked for by name through DrmAccess. Without it, or when it has
 * no texture for the path, a path that is already a namespaced resource id is used as it is, and
 * anything else gives the fallback.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.resources.Identifier;

public final class DrmTextureAssetCache {
    private static final String SERVICE = "net.lorvifen.gameeditor.client.DrmTextureAssetCache";

    private DrmTextureAssetCache() {}

    /**
     * A blank path gives the fallback; "minecraft:textures/entity/zombie/zombie.png" resolves to
     * itself when the service does not answer.
     */
    public static Identifier textureOrFallback(String path, Identifier fallback) {
        if (path == null || path.isBlank()) return fallback;
        Object value = DrmAccess.call(SERVICE, "textureOrFallback", path, fallback);
        if (value instanceof Identifier identifier) return identifier;
        Identifier direct = path.indexOf(':') > 0 ? Identifier.tryParse(path.trim()) : null;
        return direct != null ? direct : fallback;
    }

    /** A resource id is looked up by its text form; null gives the fallback. */
    public static Identifier textureOrFallback(Identifier texture, Identifier fallback) {
        return texture == null ? fallback : textureOrFallback(texture.toString(), fallback);
    }

    /**
     * Shows the frame of an animated texture that belongs to the given tick, so a scrubbed preview
     * and its texture animation stay in step. Textures the service does not animate are left alone.
     */
    public static void synchronizeAnimation(Identifier texture, double tick) {
        if (texture == null || !Double.isFinite(tick)) return;
        DrmAccess.call(SERVICE, "synchronizeAnimation", texture, tick);
    }
}
