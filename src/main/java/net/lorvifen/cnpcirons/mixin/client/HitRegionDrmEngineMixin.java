/*
 * Passes whatever NpcGeckoRenderEngine.extract returns to HitRegionGecko5.capture as the method
 * returns. @Pseudo together with require = 0 lets this load and do nothing when that class or
 * method is absent.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.HitRegionGecko5;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the state returned by {@code NpcGeckoRenderEngine.extract}.
 */
@Pseudo
@Mixin(targets = "net.lorvifen.gameeditor.client.npcmodel.NpcGeckoRenderEngine", remap = false)
abstract class HitRegionDrmEngineMixin {
    @Inject(method = "extract", at = @At("RETURN"), remap = false, require = 0)
    private static void battleworks$captureState(CallbackInfoReturnable<Object> ci) {
        HitRegionGecko5.capture(ci.getReturnValue());
    }
}
