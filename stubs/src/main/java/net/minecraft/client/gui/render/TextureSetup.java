/* Stand-in for Minecraft's TextureSetup: which texture (if any) and sampler a GUI element is drawn with. */
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0, boolean lightmap) {
    private static final TextureSetup NONE = new TextureSetup(null, null, false);

    public static TextureSetup noTexture() { return NONE; }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler, false);
    }

    public static TextureSetup singleTextureWithLightmap(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler, true);
    }
}
