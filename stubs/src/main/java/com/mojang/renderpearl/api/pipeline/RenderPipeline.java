/* Stand-in for the renderer's RenderPipeline: a named way of drawing (shaders, blending); here only its name. */
package com.mojang.renderpearl.api.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() { return location; }
}
