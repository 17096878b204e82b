/*
 * Gives every Mob that ProviderNpcAccess recognises the battleworks combat goal, and keeps
 * its control lease in step with its settings. At the head of serverAiStep, it creates the goal
 * lazily, once per mob. It re-adds the goal at priority 0 whenever the goal is missing from
 * goalSelector, then claims or releases the lease according to requested. After each tick it
 * finishes spell facing.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.lorvifen.cnpcirons.compat.ProviderNpcAccess;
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
public abstract class ProviderNpcAiMixin {
    @Shadow
    @Final
    protected GoalSelector goalSelector;

    @Unique
    private BattleworkCombatGoal battleworks$providerMovement;

    @Inject(method = "serverAiStep", at = @At("HEAD"))
    private void battleworks$prepareProvider(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (!ProviderNpcAccess.isNpc(mob)) return;

        if (battleworks$providerMovement == null) {
            battleworks$providerMovement = new BattleworkCombatGoal(mob);
        }
        // getGoal on each entry is compared by reference with the cached goal. The goal is
        // added once and re-added only if it has been removed.
        if (goalSelector.getAvailableGoals().stream().noneMatch(
            goal -> goal.getGoal() == battleworks$providerMovement)) {
            goalSelector.addGoal(0, battleworks$providerMovement);
        }

        // This runs on every AI step, so claim renews the lease while management is requested, and
        // release closes it as soon as it is not.
        if (ProviderNpcAccess.requested(mob)) ProviderNpcAccess.claim(mob);
        else ProviderNpcAccess.release(mob);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void battleworks$finishProviderFacing(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        if (ProviderNpcAccess.isNpc(mob)) NpcSpellCaster.finishFacingTick(mob);
    }
}
