/*
 * Runs StandaloneHumanoidAnimations.tick, with the world from HumanoidClientAccess, at the end of
 * every client tick.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.client.animation.HumanoidClientAccess;
import net.lorvifen.cnpcirons.client.animation.StandaloneHumanoidAnimations;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class BattleworkHumanoidTickMixin {
    /**
     * Injecting at TAIL advances the animations once per client tick, after the vanilla tick work
     * has finished.
     */
    @Inject(method = "tick()V", at = @At("TAIL"), remap = false)
    private void battleworks$tickHumanoid(CallbackInfo ci) {
        StandaloneHumanoidAnimations.tick(HumanoidClientAccess.world());
    }
}
