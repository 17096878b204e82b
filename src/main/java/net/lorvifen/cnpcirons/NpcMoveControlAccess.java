/*
 * Implemented on MoveControl by BattleworkMoveControlMixin, so a mob's pending movement can be
 * dropped at once: the operation returns to WAIT and the speed and strafe inputs go to zero.
 */
package net.lorvifen.cnpcirons;

public interface NpcMoveControlAccess {
    void lorvifenBattleworks$clearMovement();
}
