/* Stand-in for Blaze3D's SamplerCache: one shared sampler per way of sampling, made on first use. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    /** The sampler that filters with the mode and clamps texture positions to the texture's edge. */
    public synchronized GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, GpuSampler::new);
    }
}
