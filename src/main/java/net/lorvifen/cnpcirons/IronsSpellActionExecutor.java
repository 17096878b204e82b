/*
 * Exposes one static entry point that forwards a primary-spell cast for an NPC and target, with
 * its profile and cooldown flag, unchanged to MagicProviderRegistry.
 */
package net.lorvifen.cnpcirons;

public final class IronsSpellActionExecutor {
    /**
     * Private constructor blocks instances.
     */
    private IronsSpellActionExecutor() {
    }

    public static NpcSpellCaster.CastReport castPrimarySpell(net.minecraft.world.entity.LivingEntity npc,
                                                             net.minecraft.world.entity.LivingEntity target,
                                                             MobProfileDocument profile,
                                                             boolean ignoreCooldown) {
        return MagicProviderRegistry.castPrimarySpell(npc, target, profile, ignoreCooldown);
    }
}
