/*
 * The sound set of a BattleWorks mob, chosen by its model reference. The default zombie and the
 * zombie series sound like zombies and the skeleton skins like skeletons; spawning reuses the
 * ambient sound and a pattern attack plays a sweep. Every other model has no set, and the mob
 * keeps the sounds it inherits.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

record BattleworkMobSounds(SoundEvent ambient, SoundEvent hurt, SoundEvent death, SoundEvent spawn,
                           SoundEvent attack) {
    private static final BattleworkMobSounds ZOMBIE = new BattleworkMobSounds(SoundEvents.ZOMBIE_AMBIENT,
            SoundEvents.ZOMBIE_HURT, SoundEvents.ZOMBIE_DEATH, SoundEvents.ZOMBIE_AMBIENT,
            SoundEvents.PLAYER_ATTACK_SWEEP);
    private static final BattleworkMobSounds SKELETON = new BattleworkMobSounds(SoundEvents.SKELETON_AMBIENT,
            SoundEvents.SKELETON_HURT, SoundEvents.SKELETON_DEATH, SoundEvents.SKELETON_AMBIENT,
            SoundEvents.PLAYER_ATTACK_SWEEP);

    /**
     * Returns null for models without a sound set, including any reference outside the bundled
     * catalog.
     */
    static BattleworkMobSounds forModel(String model) {
        if (model == null) {
            return null;
        }
        if ("builtin".equals(model) || "builtin:default_zombie".equals(model)
                || BattleworkBundledModels.isZombieSeries(model)) {
            return ZOMBIE;
        }
        if (model.startsWith("builtin:skeleton")) {
            return SKELETON;
        }
        return null;
    }
}
