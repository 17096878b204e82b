/*
 * Plays a named clip on an NPC whose model is another mod's entity. When the editor service is
 * present its registry is asked by name through DrmAccess, since it knows the animation handlers
 * other mods registered there; without it, or when it does not answer, the clip is started on the
 * model entity's own animation states through ModdedEntityAnimationSupport.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.ModdedEntityAnimationSupport;
import net.minecraft.world.entity.LivingEntity;

public final class ModdedEntityAnimationRegistry {
    private static final String SERVICE = "net.lorvifen.gameeditor.api.client.ModdedEntityAnimationRegistry";

    private ModdedEntityAnimationRegistry() {}

    /**
     * @param actor the NPC the clip is played for
     * @param model the entity that renders the NPC, often the actor itself
     * @return whether a clip was started
     */
    public static boolean play(LivingEntity actor, LivingEntity model, String clip, String playback, double speed) {
        if (model == null || clip == null || clip.isBlank()) return false;
        if (DrmAccess.available()) {
            Object played = DrmAccess.call(SERVICE, "play", actor, model, clip, playback, speed);
            if (played != null) return DrmAccess.yes(played);
        }
        return ModdedEntityAnimationSupport.play(model, clip, playback, speed);
    }
}
