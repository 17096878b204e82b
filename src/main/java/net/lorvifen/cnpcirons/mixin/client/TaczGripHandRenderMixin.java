/*
 * Hooks the HEAD of class_759's renderItem and asks BattleworkGunRender.suppressOrdinaryHand about
 * the stack alone; entity, hand side, display context and pose play no part in the decision.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkGunRender;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels ordinary held-item rendering for stacks the gun renderer
 * says must not be drawn in the hand.
 */
@Mixin(class_759.class)
abstract class TaczGripHandRenderMixin {
    @Inject(
            method = "renderItem",
            at = @At("HEAD"), cancellable = true)
    private void battleworks$skipGripItemInOrdinaryHand(
            class_1309 entity, class_1799 stack,
            class_811 displayContext, boolean leftHand,
            class_4587 pose, class_4597 buffer, int light,
            CallbackInfo callback) {
        // Cancelling at HEAD skips the whole method, so nothing of that stack is drawn by this
        // path; a false answer leaves rendering untouched.
        if (BattleworkGunRender.suppressOrdinaryHand(stack)) callback.cancel();
    }
}
