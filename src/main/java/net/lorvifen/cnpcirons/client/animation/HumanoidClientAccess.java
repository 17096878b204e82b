/*
 * Reads the running client's level and entities for the animation runtime. When no level is
 * loaded, callers get null or no work instead of an exception. It can also prepare a core
 * animation stack for every living entity the level currently renders.
 */
package net.lorvifen.cnpcirons.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Deferred-client boundary for standalone humanoid animation runtime.
 */
public final class HumanoidClientAccess {
    private HumanoidClientAccess() {}

    /** @return current client world */
    public static Object world() { return Minecraft.getInstance().level; }
    /** @return requested client actor */
    public static LivingEntity actor(int id) {
        ClientLevel level = Minecraft.getInstance().level;
        // Yields null when no level is loaded, when the id is unknown, or when the entity is not
        // living; callers treat null as not loaded yet.
        return level != null && level.getEntity(id) instanceof LivingEntity living ? living : null;
    }
    /** Prepares core animation stacks for every rendered living entity. */
    public static void prepareCoreStacks() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level nothing is rendered, so there are no stacks to prepare.
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living) StandaloneHumanoidAnimations.prepareCoreStack(living);
        }
    }
}
