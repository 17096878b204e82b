/*
 * Lets the client hide named bones on GeckoLib replaced-entity models: before each bone is drawn,
 * the renderer's current entity is looked up, and if it is a class_1309 whose hidden set from
 * BattleworkHitRegionClient contains the bone's name, the draw is cancelled.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkHitRegionClient;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;

@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoReplacedEntityRenderer",
        remap = false)
abstract class HitRegionGeckoRendererMixin {
    @Inject(method = "renderRecursively", at = @At("HEAD"), remap = false,
            cancellable = true, require = 0)
    private void battleworks$skipBrokenBone(
            class_4587 pose, @Coerce Object animatable, GeoBone bone,
            class_1921 renderType, class_4597 bufferSource,
            class_4588 buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int color,
            CallbackInfo callback) {
        GeoReplacedEntityRenderer<?, ?> self =
                (GeoReplacedEntityRenderer<?, ?>) (Object) this;
        // A null or non-class_1309 entity fails the pattern match, so the bone draws normally.
        if (self.getCurrentEntity() instanceof class_1309 entity
                && BattleworkHitRegionClient.hidden(entity)
                .contains(bone.getName())) callback.cancel();
    }
}
