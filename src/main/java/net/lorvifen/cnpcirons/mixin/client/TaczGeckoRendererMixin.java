/*
 * Each time a GeckoLib entity or replaced-entity renderer fires its compile-render-layers event,
 * passes that renderer to BattleworkGeckoGunLayer.install.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkGeckoGunLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"software.bernie.geckolib.renderer.GeoEntityRenderer",
        "software.bernie.geckolib.renderer.GeoReplacedEntityRenderer"},
        remap = false)
abstract class TaczGeckoRendererMixin {
    // Running at RETURN means install sees the renderer after the event method's own work has
    // finished.
    @Inject(method = "fireCompileRenderLayersEvent", at = @At("RETURN"),
            remap = false)
    private void battleworks$installGunGripLayer(CallbackInfo callback) {
        BattleworkGeckoGunLayer.install(this);
    }
}
