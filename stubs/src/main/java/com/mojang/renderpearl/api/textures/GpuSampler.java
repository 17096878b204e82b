/* Stand-in for the renderer's GpuSampler: how a texture is sampled (filter). */
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter) {
}
