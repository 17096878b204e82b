/* Stand-in for Minecraft's RenderType: a named way geometry is drawn (lines or quads, with an optional texture). */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderType {
    /** What the vertices of a batch make up. */
    public enum Mode { LINES, QUADS }

    private final String name;
    private final Mode mode;
    private final Identifier texture;

    RenderType(String name, Mode mode, Identifier texture) {
        this.name = name;
        this.mode = mode;
        this.texture = texture;
    }

    public String name() { return name; }

    public Mode mode() { return mode; }

    /** The texture drawn with, or null for untextured geometry. */
    public Identifier texture() { return texture; }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
