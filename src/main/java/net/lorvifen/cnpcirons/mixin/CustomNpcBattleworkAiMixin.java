/*
 * Lets BattleworkNativeGoalPolicy turn off the listed CustomNPCs AI goals. Each injection runs at
 * the head of a goal lifecycle method. When shouldSuppress(this) is true, the goal refuses to
 * start or continue, and its start and tick bodies are skipped. Each method is listed under both
 * its named and method_ form, so the variant present at runtime matches.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.battleworks.BattleworkNativeGoalPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "noppes.npcs.ai.EntityAILook",
    "noppes.npcs.ai.EntityAIWatchClosest",
    "noppes.npcs.ai.EntityAIWander",
    "noppes.npcs.ai.EntityAIMovingPath",
    "noppes.npcs.ai.EntityAIReturn",
    "noppes.npcs.ai.EntityAIFollow",
    "noppes.npcs.ai.EntityAIPanic",
    "noppes.npcs.ai.EntityAIAvoidTarget",
    "noppes.npcs.ai.EntityAISprintToTarget",
    "noppes.npcs.ai.EntityAIPounceTarget",
    "noppes.npcs.ai.EntityAIAttackTarget",
    "noppes.npcs.ai.EntityAIRangedAttack"
}, priority = 1200, remap = false)
public abstract class CustomNpcBattleworkAiMixin {
    // require = 1 makes this the only mandatory injection, so a target with neither canUse form
    // fails the mixin. The other three injections are optional.
    @Inject(method = {"canUse()Z", "method_6264()Z"},
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void battleworks$canUse(CallbackInfoReturnable<Boolean> cir) {
        if (BattleworkNativeGoalPolicy.shouldSuppress(this)) cir.setReturnValue(false);
    }

    // Returning false here also ends a goal that is already running when suppression begins.
    @Inject(method = {"canContinueToUse()Z", "method_6266()Z"},
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void battleworks$canContinue(CallbackInfoReturnable<Boolean> cir) {
        if (BattleworkNativeGoalPolicy.shouldSuppress(this)) cir.setReturnValue(false);
    }

    @Inject(method = {"start()V", "method_6269()V"},
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void battleworks$start(CallbackInfo ci) {
        if (BattleworkNativeGoalPolicy.shouldSuppress(this)) ci.cancel();
    }

    @Inject(method = {"tick()V", "method_6268()V"},
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void battleworks$tick(CallbackInfo ci) {
        // Cancelling at the head skips the whole tick body for the suppressed goal.
        if (BattleworkNativeGoalPolicy.shouldSuppress(this)) ci.cancel();
    }
}
