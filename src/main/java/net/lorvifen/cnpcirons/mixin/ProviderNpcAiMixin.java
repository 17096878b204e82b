/*
 * Gives every class_1308 that ProviderNpcAccess recognises the battleworks combat goal, and keeps
 * its control lease in step with its settings. At the head of serverAiStep, it creates the goal
 * lazily, once per mob. It re-adds the goal at priority 0 whenever the goal is missing from
 * field_6201, then claims or releases the lease according to requested. After each tick it
 * finishes spell facing.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.BattleworkCombatGoal;
import net.lorvifen.cnpcirons.compat.ProviderNpcAccess;
import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1308.class)
public abstract class ProviderNpcAiMixin {
    @Shadow
    @Final
    protected class_1355 field_6201;

    @Unique
    private BattleworkCombatGoal battleworks$providerMovement;

    @Inject(method = "serverAiStep", at = @At("HEAD"))
    private void battleworks$prepareProvider(CallbackInfo ci) {
        class_1308 mob = (class_1308) (Object) this;
        if (!ProviderNpcAccess.isNpc(mob)) return;

        if (battleworks$providerMovement == null) {
            battleworks$providerMovement = new BattleworkCombatGoal(mob);
        }
        // method_19058 on each entry is compared by reference with the cached goal. The goal is
        // added once and re-added only if it has been removed.
        if (field_6201.method_35115().stream().noneMatch(
            goal -> goal.method_19058() == battleworks$providerMovement)) {
            field_6201.method_6277(0, battleworks$providerMovement);
        }

        // This runs on every AI step, so claim renews the lease while management is requested, and
        // release closes it as soon as it is not.
        if (ProviderNpcAccess.requested(mob)) ProviderNpcAccess.claim(mob);
        else ProviderNpcAccess.release(mob);
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void battleworks$finishProviderFacing(CallbackInfo ci) {
        class_1308 mob = (class_1308) (Object) this;
        if (ProviderNpcAccess.isNpc(mob)) NpcSpellCaster.finishFacingTick(mob);
    }
}
