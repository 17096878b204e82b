/* Stand-in for Minecraft's TextRenderable: a glyph that can put its quad into a vertex consumer. */
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.joml.Matrix4f;

public interface TextRenderable {
    GpuTextureView textureView();

    void render(Matrix4f pose, VertexConsumer consumer, int packedLight, boolean flat);

    /** A glyph drawn with a style (colour, bold, italic). */
    interface Styled extends TextRenderable {
    }
}
