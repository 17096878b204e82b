/* Stand-in for Minecraft's GlyphRenderState: one glyph of GUI text placed with a pose. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.render.TextureSetup;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;

public record GlyphRenderState(Matrix3x2fc pose, TextRenderable renderable) {
    public TextureSetup textureSetup() {
        return TextureSetup.singleTextureWithLightmap(renderable.textureView(), null);
    }

    public void buildVertices(VertexConsumer vertices) {
        renderable.render(new Matrix4f().mul(pose), vertices, 15728880, false);
    }
}
