/* Stand-in for Iron's Spells' SpellRegistry: the spells by id ("irons_spellbooks:firebolt"); an unknown id gives the none spell. */
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.NoneSpell;
import io.redspace.ironsspellbooks.spells.fire.FireBreathSpell;
import io.redspace.ironsspellbooks.spells.fire.FireboltSpell;
import io.redspace.ironsspellbooks.spells.holy.HealSpell;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class SpellRegistry {
    private static final Map<String, AbstractSpell> SPELLS = new LinkedHashMap<>();
    /**
     * Only the none spell, Firebolt, Fire Breath and Heal are registered in this stub, while
     * Iron's Spells registers many more spells through its game registry.
     */
    private static final AbstractSpell NONE = register(new NoneSpell());

    static {
        register(new FireboltSpell());
        register(new FireBreathSpell());
        register(new HealSpell());
    }

    private SpellRegistry() {
    }

    private static AbstractSpell register(AbstractSpell spell) {
        SPELLS.put(spell.getSpellId(), spell);
        return spell;
    }

    public static AbstractSpell none() { return NONE; }

    public static AbstractSpell getSpell(String id) {
        Identifier key = id == null ? null : Identifier.tryParse(id);
        return key == null ? NONE : SPELLS.getOrDefault(key.toString(), NONE);
    }

    public static List<AbstractSpell> getEnabledSpells() {
        return SPELLS.values().stream().filter(AbstractSpell::isEnabled).toList();
    }
}
