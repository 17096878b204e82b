/*
 * Lets the client hide named bones on GeckoLib replaced-entity models: before each bone is drawn,
 * the renderer's current entity is looked up, and if it is a LivingEntity whose hidden set from
 * BattleworkHitRegionClient contains the bone's name, the draw is cancelled.
 */
package net.lorvifen.cnpcirons.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvifen.cnpcirons.battleworks.client.BattleworkHitRegionClient;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.LivingEntity;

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
            PoseStack pose, @Coerce Object animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int color,
            CallbackInfo callback) {
        GeoReplacedEntityRenderer<?, ?> self =
                (GeoReplacedEntityRenderer<?, ?>) (Object) this;
        // A null or non-LivingEntity entity fails the pattern match, so the bone draws normally.
        if (self.getCurrentEntity() instanceof LivingEntity entity
                && BattleworkHitRegionClient.hidden(entity)
                .contains(bone.getName())) callback.cancel();
    }
}
