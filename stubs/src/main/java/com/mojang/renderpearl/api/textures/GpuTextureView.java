/* Stand-in for the renderer's GpuTextureView: a view of a texture on the GPU; here the texture's label. */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    public String label() { return label; }
}
