/*
 * Adds a way to stop a mob's movement control outright, reached through the NpcMoveControlAccess
 * interface.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.NpcMoveControlAccess;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

public abstract class BattleworkMoveControlMixin extends MoveControl {
	protected BattleworkMoveControlMixin(Mob mob) { super(mob); }

	@Mixin(value = MoveControl.class, remap = true)
	public abstract static class Reset implements NpcMoveControlAccess {
		@Shadow protected Operation operation;
		@Shadow protected double speedModifier;
		@Shadow protected float strafeForwards;
		@Shadow protected float strafeRight;

		@Override
		public void lorvifenBattleworks$clearMovement() {
			operation = Operation.WAIT;
			speedModifier = 0.0;
			strafeForwards = 0.0f;
			strafeRight = 0.0f;
		}
	}
}
