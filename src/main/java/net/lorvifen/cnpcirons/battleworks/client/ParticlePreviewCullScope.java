/*
 * Disables face culling for the lifetime of a try-with-resources block, then restores whether
 * culling was enabled when the scope opened.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

final class ParticlePreviewCullScope implements AutoCloseable {
    private final boolean culling;

    ParticlePreviewCullScope() {
        culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        RenderSystem.disableCull();
    }

    @Override
    public void close() {
        if (culling) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
    }
}
