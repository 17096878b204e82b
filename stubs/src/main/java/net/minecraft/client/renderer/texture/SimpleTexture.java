/* Stand-in for Minecraft's SimpleTexture: a texture read from the resource of the same id. */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(Identifier location) {
        this.textureView = new GpuTextureView(location.toString());
    }
}
