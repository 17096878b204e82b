/*
 * Attaches Battlework combat control to supported mobs on the server. Before each AI step it makes
 * sure one combat goal sits in the mob's goal selector and decides whether this mod or the mob's
 * native AI drives the mob. After each tick it completes the spell caster's facing update.
 * Unsupported mobs are left untouched.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.MobHitReactionController;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.platform.BattleworkNpcAccess;
import net.lorvifen.cnpcirons.platform.BattleworkNpcControl;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class BattleworkMobAiMixin {
	@Shadow @Final protected GoalSelector goalSelector;
	/**
	 * Created lazily once per mob and reused, so the identity check below finds the same instance
	 * again.
	 */
	@Unique private BattleworkCombatGoal battleworks$movement;

	@Inject(method = "serverAiStep", at = @At("HEAD"))
	private void battleworks$prepareAi(CallbackInfo ci) {
		var self = (Mob) (Object) this;
		if (!BattleworkNpcAccess.supports(self)) return;
		if (battleworks$movement == null) battleworks$movement = new BattleworkCombatGoal(self);
		// This runs every step, so the goal is added back at top priority if something removes it
		// from the selector.
		boolean installed = goalSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() == battleworks$movement);
		if (!installed) goalSelector.addGoal(0, battleworks$movement);
		// Any one of runtime ownership, a legacy request or a stagger claims control; otherwise
		// control is released, again every step.
		if (BattleworkRuntimeController.ownsNativeAi(self)
				|| BattleworkNpcControl.legacyRequested(self)
				|| MobHitReactionController.isStaggered(self)) {
			BattleworkNpcControl.claim(self);
		} else {
			BattleworkNpcControl.release(self);
		}
	}

	@Inject(method = "tick", at = @At("RETURN"))
	private void battleworks$finishFacing(CallbackInfo ci) {
		var self = (Mob) (Object) this;
		if (!self.level().isClientSide() && BattleworkNpcAccess.supports(self)) NpcSpellCaster.finishFacingTick(self);
	}
}
