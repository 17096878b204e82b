/*
 * Contract for a spell backend: an id, availability, casting an NPC's primary spell, casting-state
 * checks, and its spells with level caps.
 */
package net.lorvifen.cnpcirons;

import java.util.List;

public interface MagicProvider {
    String id();

    boolean available();

    NpcSpellCaster.CastReport castPrimarySpell(net.minecraft.world.entity.LivingEntity npc,
                                               net.minecraft.world.entity.LivingEntity target,
                                               MobProfileDocument profile,
                                               boolean ignoreCooldown);

    boolean isCasting(net.minecraft.world.entity.LivingEntity npc);

    /**
     * Default is a no-op, so providers need not support interruption.
     */
    default void interrupt(net.minecraft.world.entity.LivingEntity npc) {
    }

    List<SpellEntry> listSpells();

    int maxLevel(String spellId);
}
