/* Stand-in for Minecraft's TextureManager: the client's textures by id; one not registered yet is loaded from the resources on first use. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public synchronized AbstractTexture getTexture(Identifier location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    /** Puts the texture under the id; a texture it replaces is closed. */
    public synchronized void register(Identifier location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized void release(Identifier location) {
        AbstractTexture old = byPath.remove(location);
        if (old != null) old.close();
    }
}
