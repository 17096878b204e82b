/*
 * Plays a spell's cast-start animation once on an NPC, only for phase 0, and skips null NPCs,
 * unknown spells and the none spell.
 */
package net.lorvifen.cnpcirons;

import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.minecraft.world.entity.LivingEntity;

final class DrmSpellAnimationRequest {
    private DrmSpellAnimationRequest() {
    }

    static void signal(LivingEntity npc, String spellId, int phase, float yaw, float pitch, int duration) {
        if (npc == null || phase != 0) {
            return;
        }
        IronSpellAccess.Spell spell = IronSpellAccess.spell(spellId);
        if (spell == null || "irons_spellbooks:none".equals(spell.getSpellId())) {
            return;
        }
        // Duration is clamped to 1..600, so 0 becomes 1 and 900 becomes 600; a spell without a
        // start clip plays nothing.
        spell.startClip().ifPresent(clip -> NpcModelApi.playAnimation(
                npc, "player_animator", clip.toString(), "once", 1.0D, Math.max(NpcModelApi.MIN_PLAYBACK_DURATION_TICKS, Math.min(NpcModelApi.MAX_PLAYBACK_DURATION_TICKS, duration))));
    }
}
