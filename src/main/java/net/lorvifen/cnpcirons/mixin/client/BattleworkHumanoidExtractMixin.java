/*
 * Hands the living entity and the frame's partial tick to the render state its renderer has just
 * extracted, so BattleworkHumanoidModelMixin can pose the model from that entity's humanoid
 * animation when the state reaches setupAnim.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.client.animation.HumanoidRenderActor;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntityRenderer.class, remap = false)
public abstract class BattleworkHumanoidExtractMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"), remap = false)
    private void battleworks$attachActor(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        ((HumanoidRenderActor) state).battleworks$actor(entity, partialTick);
    }
}
