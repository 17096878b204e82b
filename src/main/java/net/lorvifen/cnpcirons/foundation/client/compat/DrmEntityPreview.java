/*
 * Creates client-side preview entities and draws them into GUI boxes. initialize first tries the
 * shared DrmAccess entry point and gives the entity a local negative id only when that call
 * returns null. draw builds a render state without shadows or outline and sizes the draw box from
 * the entity's bounding box.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import java.util.concurrent.atomic.AtomicInteger;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Creates and draws local preview entities with client-only negative ids. */
public final class DrmEntityPreview
{
    /**
     * Counts down from half of Integer.MIN_VALUE; the id update wraps from Integer.MIN_VALUE to
     * -1, so every id it hands out is negative.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(Integer.MIN_VALUE / 2);

    private DrmEntityPreview() {}

    public static <T extends Entity> T initialize(T entity)
    {
        if (entity != null && DrmAccess.available())
        {
            Object shared = DrmAccess.call(
                "net.lorvifen.gameeditor.client.compat.DrmEntityPreview", "initialize", entity);
            // When the shared call returns a non-null value, the entity is returned without a
            // local id.
            if (shared != null) return entity;
        }
        if (entity != null) entity.setId(NEXT_ID.getAndUpdate(id -> id == Integer.MIN_VALUE ? -1 : id - 1));
        return entity;
    }

    public static <T extends Entity> T create(EntityType<T> type, Level level, EntitySpawnReason reason)
    {
        return initialize(type.create(level, reason));
    }

    /** Draws a living entity preview in a box standing on the given base point. */
    public static void draw(GuiGraphicsExtractor g, LivingEntity entity, int centerX, int baseY,
            int size, Vector3f translation, Quaternionf rotation, Quaternionf camera)
    {
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
            .getRenderer(entity).createRenderState(entity, 1.0f);
        state.shadowPieces.clear();
        state.outlineColor = 0;
        // Sets the half-width of the draw box: size times the larger of 2 and twice the entity
        // width, at least 32. For size 30 and width 0.6 this gives 30 * 2 = 60.
        int retained = Math.max(32, (int) Math.ceil(size
            * Math.max(2.0f, entity.getBbWidth() * 2.0f)));
        // For size 30 and height 1.8 the box height is ceil(30 * 2.8) = 84, and the offset below
        // raises the model by 84 / 60 = 1.4 units to centre it in the box.
        int height = Math.max(32, (int) Math.ceil(size
            * Math.max(2.5, entity.getBbHeight() + 1.0f)));
        Vector3f offset = new Vector3f(translation).add(0.0f, height / (2.0f * size), 0.0f);
        g.entity(state, size, offset, rotation, camera, centerX - retained, baseY - height,
                centerX + retained, baseY);
    }
}
