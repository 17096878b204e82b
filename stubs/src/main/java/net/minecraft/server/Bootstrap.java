/*
 * Stand-in for Minecraft's Bootstrap: loads the classes that fill the static registries (blocks,
 * items, sounds, particles, effects, attributes, entity types) once, before the game looks
 * anything up by id.
 */
package net.minecraft.server;

import java.lang.invoke.MethodHandles;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Class<?>[] registering = {
                net.minecraft.world.level.block.Blocks.class,
                net.minecraft.world.item.Items.class,
                net.minecraft.sounds.SoundEvents.class,
                net.minecraft.core.particles.ParticleTypes.class,
                net.minecraft.world.effect.MobEffects.class,
                net.minecraft.world.entity.ai.attributes.Attributes.class,
                net.minecraft.world.entity.EntityType.class
        };
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        for (Class<?> type : registering) {
            try {
                lookup.ensureInitialized(type);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot initialise " + type.getName(), e);
            }
        }
    }
}
