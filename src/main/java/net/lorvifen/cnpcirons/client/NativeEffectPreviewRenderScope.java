/*
 * Temporarily overrides renderer state for two specific effects so their previews draw the same
 * way each time, and undoes the changes in close. It is meant for try-with-resources around the
 * actual render call. For the SpectralHammer entity, GeckoLib GeoModel timing fields are set from
 * the entity's tick time. For the Void_Rune_Renderer, its random field is swapped for a seeded
 * Random. Either, both or neither override may apply.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

final class NativeEffectPreviewRenderScope implements AutoCloseable {
    private Object renderer;
    private Object previous;
    private Field random;
    private Object geoModel;
    /**
     * Each field's value before the override, restored in insertion order by close.
     */
    private final Map<Field, Object> geoClock = new LinkedHashMap<>();

    NativeEffectPreviewRenderScope(EntityRenderDispatcher dispatcher, Entity entity, float partialTick)
            throws ReflectiveOperationException {
        Object candidate = dispatcher.getRenderer(entity);
        if (entity.getClass().getName().equals(
                "io.redspace.ironsspellbooks.entity.spells.spectral_hammer.SpectralHammer")) {
            geoModel = ReflectionAccess.getMethod(candidate.getClass(), "getGeoModel").invoke(candidate);
            // Both time fields follow the entity's tick count plus partial tick instead of their
            // current values.
            clock("animTime", (double) entity.tickCount + partialTick);
            clock("lastGameTickTime", (double) entity.tickCount + partialTick);
            clock("lastRenderedInstance", Long.MIN_VALUE);
        }
        // This check is independent of the entity check above, so a scope can hold both overrides.
        if (!candidate.getClass().getName().equals("com.github.L_Ender.cataclysm.client.render.entity.Void_Rune_Renderer"))
            return;
        random = ReflectionAccess.getDeclaredField(candidate.getClass(), "rnd");
        random.setAccessible(true);
        renderer = candidate;
        previous = random.get(renderer);
        // The seed depends only on tickCount, so the same tick always gives the same random
        // sequence.
        random.set(renderer, new Random(4347724 + entity.tickCount));
    }

    @Override
    public void close() throws ReflectiveOperationException {
        // random stays null when no swap happened, so only renderers that were changed get
        // restored.
        if (random != null) random.set(renderer, previous);
        for (Map.Entry<Field, Object> entry : geoClock.entrySet()) entry.getKey().set(geoModel, entry.getValue());
    }

    /**
     * The old value is saved before writing so close can put it back; the field is resolved on the
     * GeoModel class itself.
     */
    private void clock(String name, Object value) throws ReflectiveOperationException {
        Class<?> type = ReflectionAccess.forName("software.bernie.geckolib.model.GeoModel");
        Field field = ReflectionAccess.getDeclaredField(type, name);
        field.setAccessible(true);
        geoClock.put(field, field.get(geoModel));
        field.set(geoModel, value);
    }

}
