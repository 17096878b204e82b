/*
 * Calls HitRegionGecko5.apply with the pass argument at the start of
 * NpcGeckoRenderEngine$Renderer.adjustRenderPose, before the pose is changed. Like the other
 * hit-region hooks, it stays inactive when the target is absent.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.HitRegionGecko5;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies hit-region masking to each render pass before its pose is adjusted. */
@Pseudo
@Mixin(targets = "net.lorvifen.gameeditor.client.npcmodel.NpcGeckoRenderEngine$Renderer", remap = false)
abstract class HitRegionDrmPassMixin {
    @Inject(method = "adjustRenderPose", at = @At("HEAD"), remap = false, require = 0)
    private void battleworks$maskBrokenParts(@Coerce Object pass, CallbackInfo ci) {
        HitRegionGecko5.apply(pass);
    }
}
