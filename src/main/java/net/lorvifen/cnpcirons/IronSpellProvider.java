/*
 * Adapts Iron's Spellbooks to the MagicProvider contract. Casting, casting state and interruption
 * are delegated to NpcSpellCastController, while spell listing and lookup go through
 * IronSpellAccess. Building an instance through create() also registers the controller's
 * server-tick handler on FabricCallbacks.SERVER_TICK and its entity-tick handler on
 * FabricCallbacks.ENTITY_TICK, so every instance adds one more listener to each.
 */
package net.lorvifen.cnpcirons;

import java.util.Comparator;
import java.util.List;

import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.minecraft.world.entity.LivingEntity;

public final class IronSpellProvider implements MagicProvider {
    private IronSpellProvider() {
        FabricCallbacks.SERVER_TICK.register(NpcSpellCastController::onServerTick);
        FabricCallbacks.ENTITY_TICK.register(NpcSpellCastController::onLivingTick);
    }

    public static MagicProvider create() {
        return new IronSpellProvider();
    }

    @Override
    public String id() {
        return "irons_spellbooks";
    }

    @Override
    public boolean available() {
        return IronSpellAccess.available();
    }

    @Override
    public NpcSpellCaster.CastReport castPrimarySpell(
            LivingEntity npc, LivingEntity target, MobProfileDocument profile,
            boolean ignoreCooldown) {
        // A missing profile is reported as NO_PROFILE without the controller being called.
        if (profile == null) {
            return NpcSpellCaster.CastReport.fail(null, "NO_PROFILE", "Mob profile is missing.");
        }
        return NpcSpellCastController.requestCast(
                npc, target, profile.primarySpellConfig(), ignoreCooldown);
    }

    @Override
    public boolean isCasting(LivingEntity npc) {
        return NpcSpellCastController.isCasting(npc);
    }

    @Override
    public void interrupt(LivingEntity npc) {
        NpcSpellCastController.interrupt(npc);
    }

    @Override
    public List<SpellEntry> listSpells() {
        // Drops nulls and the none spell, raises max level to at least 1, and sorts by display
        // name, ignoring case.
        return IronSpellAccess.spells().stream()
                .filter(spell -> spell != null
                        && !"irons_spellbooks:none".equals(spell.getSpellId()))
                .map(spell -> new SpellEntry(
                        spell.getSpellId(), spellName(spell), Math.max(1, spell.getMaxLevel())))
                .sorted(Comparator.comparing(SpellEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public int maxLevel(String spellId) {
        IronSpellAccess.Spell spell = resolveSpell(spellId);
        // An unknown or blank id reports 20 levels; a known spell reports at least 1.
        return spell == null ? 20 : Math.max(1, spell.getMaxLevel());
    }

    static IronSpellAccess.Spell resolveSpell(String spellId) {
        if (spellId == null || spellId.isBlank()) {
            return null;
        }
        // Bare ids get the irons_spellbooks namespace, e.g. " fireball " becomes
        // "irons_spellbooks:fireball"; ids containing a colon are only trimmed.
        String normalized = spellId.contains(":")
                ? spellId.trim()
                : "irons_spellbooks:" + spellId.trim();
        IronSpellAccess.Spell spell = IronSpellAccess.spell(normalized);
        return spell == null || "irons_spellbooks:none".equals(spell.getSpellId())
                ? null
                : spell;
    }

    private static String spellName(IronSpellAccess.Spell spell) {
        if (spell == null) {
            return "";
        }
        try {
            // The display name is requested with a null entity; any Throwable, errors included,
            // falls back to the spell id.
            return spell.getDisplayName(null).getString();
        } catch (Throwable ignored) {
            return spell.getSpellId();
        }
    }
}
