/* Stand-in for Minecraft's RenderTypes: the render types by kind; one per kind and texture, made on first use. */
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType("lines", RenderType.Mode.LINES, null);
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", RenderType.Mode.QUADS, null);
    private static final Map<String, RenderType> TEXTURED = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    public static RenderType lines() { return LINES; }

    public static RenderType debugQuads() { return DEBUG_QUADS; }

    public static RenderType entitySolid(Identifier texture) { return textured("entity_solid", texture); }

    public static RenderType entityCutout(Identifier texture) { return textured("entity_cutout", texture); }

    private static RenderType textured(String name, Identifier texture) {
        // Types here carry only a name, mode and texture; the game's also set their shader
        // pipeline and draw state.
        return TEXTURED.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, RenderType.Mode.QUADS, texture));
    }
}
