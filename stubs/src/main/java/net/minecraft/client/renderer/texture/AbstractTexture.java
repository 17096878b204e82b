/* Stand-in for Minecraft's AbstractTexture: a texture the GPU holds, with the view and sampler it is drawn through. */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTextureView textureView;
    protected GpuSampler sampler = new GpuSampler(FilterMode.NEAREST);

    public GpuTextureView getTextureView() { return textureView; }

    public GpuSampler getSampler() { return sampler; }

    @Override
    public void close() {
        textureView = null;
    }
}
