/* Stand-in for Minecraft's EntityRendererProvider: makes the renderer for an entity type from the client's render context. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with: the client's shared rendering parts. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ModelManager modelManager;
        private final ResourceManager resourceManager;
        private final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ModelManager modelManager, ResourceManager resourceManager, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.modelManager = modelManager;
            this.resourceManager = resourceManager;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

        public ModelManager getModelManager() { return modelManager; }

        public ResourceManager getResourceManager() { return resourceManager; }

        public Font getFont() { return font; }
    }
}
