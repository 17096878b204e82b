/*
 * Stops a mob where it stands: its path is dropped and, when the move control carries the mixin
 * access, the move control's pending move and strafe are cleared too (it waits with zero speed),
 * so neither the navigation nor a leftover move command walks it on during the next tick.
 */
package net.lorvifen.cnpcirons;

import net.minecraft.world.entity.Mob;

public final class NpcMovementControl {
    private NpcMovementControl() {
    }

    public static void stopNavigation(Mob mob) {
        if (mob == null) {
            return;
        }
        mob.getNavigation().stop();
        if (mob.getMoveControl() instanceof NpcMoveControlAccess access) {
            access.lorvifenBattleworks$clearMovement();
        }
    }
}
