/* Stand-in for Blaze3D's RenderSystem: the renderer's global state and shared samplers; with no GPU here, face culling has nothing to switch. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }
}
