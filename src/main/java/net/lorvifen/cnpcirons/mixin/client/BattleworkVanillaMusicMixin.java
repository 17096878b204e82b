/*
 * Cancels MusicManager's tick and startPlaying at their start whenever
 * BattleworkBgmClient.suppressVanillaMusic() returns true, so no vanilla track is picked or
 * started while it does.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkBgmClient;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back vanilla music while the mod's own background music asks for it.
 */
@Mixin(value = MusicManager.class, remap = true)
public abstract class BattleworkVanillaMusicMixin {
    /**
     * One handler serves both targets, since both are void and it takes only the CallbackInfo.
     */
    @Inject(
            method = {"tick()V", "startPlaying(Lnet/minecraft/sounds/Music;)V"}, at = @At("HEAD"), cancellable = true,
            remap = true)
    private void battleworks$holdVanillaMusic(CallbackInfo ci) {
        if (BattleworkBgmClient.suppressVanillaMusic()) ci.cancel();
    }
}
