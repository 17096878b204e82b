/*
 * Records on each Model the last state passed to setupAnim, but only when that state is a
 * HumanoidRenderActor. At the start of renderToBuffer it hands the model, the actor's entity and
 * the partial tick to HumanoidPoseRenderer. setupAnim must run before renderToBuffer for the
 * stored state to belong to the current draw.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.client.animation.HumanoidPoseRenderer;
import net.lorvifen.cnpcirons.client.animation.HumanoidRenderActor;
import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Model.class, remap = false)
public abstract class BattleworkHumanoidModelMixin {
    @Unique private HumanoidRenderActor battleworks$state;

    @Inject(method = "setupAnim(Ljava/lang/Object;)V", at = @At("TAIL"), remap = false)
    private void battleworks$rememberHumanoid(Object state, CallbackInfo ci) {
        // Any other state type clears the field, so an actor left over from an earlier setupAnim
        // is not posed.
        battleworks$state = state instanceof HumanoidRenderActor actor ? actor : null;
    }

    @Inject(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"), remap = false)
    private void battleworks$poseHumanoid(CallbackInfo ci) {
        // The actor can read back as null when its weak reference is empty, and then no pose is
        // applied.
        if (battleworks$state != null && battleworks$state.battleworks$actor() != null) {
            HumanoidPoseRenderer.render(this, battleworks$state.battleworks$actor(), battleworks$state.battleworks$partial());
        }
    }
}
