/*
 * Runs at the end of every Camera.update so CAMERA listeners can rewrite the final yaw and pitch.
 * The partial tick and the current angles go into an event, listeners may change them, and the
 * result is written back to the camera.
 */
package net.lorvifen.cnpcirons.fabric.mixin;

import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraAnglesMixin {
    @Shadow public abstract float yRot();
    @Shadow public abstract float xRot();
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "update", at = @At("RETURN"))
    private void battleworks$camera(DeltaTracker tracker, CallbackInfo ci) {
        var event = new FabricEvents.ViewportEvent.ComputeCameraAngles(
                tracker.getGameTimeDeltaPartialTick(false),
                yRot(),
                xRot()
        );
        FabricCallbacks.CAMERA.fire(event);
        // This always writes back, so when no listener changes anything the camera keeps the
        // angles it already had.
        setRotation(event.getYaw(), event.getPitch());
    }
}
