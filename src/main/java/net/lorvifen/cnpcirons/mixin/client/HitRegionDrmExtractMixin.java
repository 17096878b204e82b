/*
 * Brackets NpcGeckoRenderer.extract with HitRegionGecko5.begin at its head, given the actor
 * argument, and HitRegionGecko5.end at its returns. Any HitRegionGecko5 work done while extract
 * runs therefore falls between the two.
 */
package net.lorvifen.cnpcirons.mixin.client;

import net.lorvifen.cnpcirons.battleworks.client.HitRegionGecko5;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks which {@link LivingEntity} is being extracted for the duration of
 * {@code NpcGeckoRenderer.extract}.
 *
 * <p>The {@code @Pseudo} + {@code require = 0} pair keeps this inert when the
 * target renderer is not installed.
 */
@Pseudo
@Mixin(targets = "net.lorvifen.gameeditor.client.npcmodel.NpcGeckoRenderer", remap = false)
abstract class HitRegionDrmExtractMixin {
    @Inject(method = "extract", at = @At("HEAD"), remap = false, require = 0)
    private static void battleworks$captureActor(LivingEntity actor, @Coerce Object settings, Identifier texture,
            float yaw, float partial, int light, @Coerce Object equipment, CallbackInfoReturnable<Object> ci) {
        HitRegionGecko5.begin(actor);
    }

    /**
     * RETURN hooks only normal returns; if extract throws, end is not reached.
     */
    @Inject(method = "extract", at = @At("RETURN"), remap = false, require = 0)
    private static void battleworks$releaseActor(CallbackInfoReturnable<Object> ci) {
        HitRegionGecko5.end();
    }
}
