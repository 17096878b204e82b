/*
 * Hooks the HEAD of ItemInHandRenderer's renderItem and asks BattleworkGunRender.suppressOrdinaryHand
 * about the stack alone; entity, hand side, display context and pose play no part in the decision.
 */
package net.lorvifen.cnpcirons.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkGunRender;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels ordinary held-item rendering for stacks the gun renderer
 * says must not be drawn in the hand.
 */
@Mixin(ItemInHandRenderer.class)
abstract class TaczGripHandRenderMixin {
    @Inject(
            method = "renderItem",
            at = @At("HEAD"), cancellable = true)
    private void battleworks$skipGripItemInOrdinaryHand(
            LivingEntity entity, ItemStack stack,
            ItemDisplayContext displayContext, boolean leftHand,
            PoseStack pose, MultiBufferSource buffer, int light,
            CallbackInfo callback) {
        // Cancelling at HEAD skips the whole method, so nothing of that stack is drawn by this
        // path; a false answer leaves rendering untouched.
        if (BattleworkGunRender.suppressOrdinaryHand(stack)) callback.cancel();
    }
}
