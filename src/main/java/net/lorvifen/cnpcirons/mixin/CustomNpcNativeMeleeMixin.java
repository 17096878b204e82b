/*
 * Lets CnpcIronsSpellBridgeMod replace the melee hit in EntityAIAttackTarget.tick. Just before the
 * NPC's swing call, onNativeMeleeAttempt receives the shadowed npc and entityTarget, and a true
 * result cancels the rest of that tick. Two injections target the same call, under its named
 * descriptor and under method_6104. Both are optional, so only the one matching the runtime names
 * applies.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "noppes.npcs.ai.EntityAIAttackTarget", priority = 1200, remap = false)
public abstract class CustomNpcNativeMeleeMixin {
    @Shadow(remap = false)
    private EntityNPCInterface npc;

    @Shadow(remap = false)
    private LivingEntity entityTarget;

    @Inject(
        method = {"tick()V", "method_6268()V"},
        at = @At(value = "INVOKE",
            target = "Lnoppes/npcs/entity/EntityNPCInterface;swing(Lnet/minecraft/world/InteractionHand;)V",
            shift = At.Shift.BEFORE,
            remap = false),
        cancellable = true,
        require = 0,
        remap = false)
    private void cnpcirons$replaceNativeMeleeAttack(CallbackInfo ci) {
        if (CnpcIronsSpellBridgeMod.onNativeMeleeAttempt(npc, entityTarget)) ci.cancel();
    }

    @Inject(
        method = {"tick()V", "method_6268()V"},
        at = @At(value = "INVOKE",
            target = "Lnoppes/npcs/entity/EntityNPCInterface;method_6104(Lnet/minecraft/class_1268;)V",
            shift = At.Shift.BEFORE,
            remap = false),
        cancellable = true,
        require = 0,
        remap = false)
    private void cnpcirons$replaceNativeMeleeAttack$intermediary(CallbackInfo ci) {
        // Same decision as the named variant, so behaviour does not depend on which descriptor
        // matched.
        if (CnpcIronsSpellBridgeMod.onNativeMeleeAttempt(npc, entityTarget)) ci.cancel();
    }
}
