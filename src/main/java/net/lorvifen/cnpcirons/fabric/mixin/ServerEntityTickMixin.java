/*
 * Fires an ENTITY_TICK Pre event just before the server level ticks each entity, for both
 * top-level entities and passengers.
 */
package net.lorvifen.cnpcirons.fabric.mixin;

import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerEntityTickMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void battleworks$tick(Entity entity, CallbackInfo ci) {
        FabricCallbacks.ENTITY_TICK.fire(new FabricEvents.EntityTickEvent.Pre(entity));
    }

    @Inject(method = "tickPassenger", at = @At("HEAD"))
    private void battleworks$passenger(Entity vehicle, Entity entity, CallbackInfo ci) {
        // Skips passengers that are removed or no longer ride this vehicle, so no Pre event is
        // fired for them on this pass.
        if (!entity.isRemoved() && entity.getVehicle() == vehicle) {
            FabricCallbacks.ENTITY_TICK.fire(new FabricEvents.EntityTickEvent.Pre(entity));
        }
    }
}
