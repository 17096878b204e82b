/*
 * Keeps one GeckoLib scene preview, for a single actor, in static fields that every caller shares.
 * start first clears that actor's old preview, then builds the renderer through
 * NpcGeckoSceneRuntime.create, which is looked up by name only after GeckoLib is reported
 * available; a result that is not a Renderer counts as a failure. active, durationTicks and render
 * act only while the given actor is the stored one, and any error they catch becomes a logged
 * failure and a neutral result. clear drops the preview for that actor, or for any actor when
 * passed null.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.GeckoLibCompat;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client renderer for previewing a GeckoLib-backed CustomNPCs actor model.
 */
public final class NpcGeckoScenePreview {

    /**
     * Implemented by the scene renderer built at runtime; render returns false when nothing was
     * drawn.
     */
    public interface Renderer {
        boolean render(PoseStack poseStack, MultiBufferSource bufferSource, float yaw, double frameTick);

        double durationTicks();
    }

    private static LivingEntity actor;
    private static Renderer renderer;
    /**
     * Summary of the last reported failure, kept so a repeated error is logged once rather than on
     * every frame; a successful start resets it.
     */
    private static String lastFailure = "";

    private NpcGeckoScenePreview() {}

    public static boolean start(LivingEntity previewActor, String animationClip, double animationSpeed) {
        // Runs before the checks, so a rejected or failed start never leaves this actor's previous
        // renderer in place.
        clear(previewActor);
        if (previewActor == null || animationClip == null || animationClip.isBlank() || !GeckoLibCompat.isAvailable()) {
            return false;
        }
        try {
            Object created = Class.forName("net.lorvifen.cnpcirons.client.NpcGeckoSceneRuntime")
                    .getMethod("create", LivingEntity.class, String.class, double.class)
                    .invoke(null, previewActor, animationClip, animationSpeed);
            if (!(created instanceof Renderer sceneRenderer)) {
                return false;
            }
            actor = previewActor;
            renderer = sceneRenderer;
            lastFailure = "";
            CnpcIronsSpellBridgeMod.log("Battleworks Gecko scene start: actor=" + previewActor.getId()
                    + " clip=" + animationClip + " speed=" + animationSpeed
                    + " clock=editor pauseAllowed=true");
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            report(e);
            return false;
        }
    }

    public static boolean active(LivingEntity previewActor) {
        return renderer != null && actor == previewActor;
    }

    /**
     * Zero when no preview is active for this actor or when the renderer throws.
     */
    public static double durationTicks(LivingEntity previewActor) {
        if (!active(previewActor)) return 0.0;
        try {
            return renderer.durationTicks();
        } catch (RuntimeException | LinkageError e) {
            report(e);
            return 0.0;
        }
    }

    public static boolean render(PoseStack poseStack, MultiBufferSource bufferSource,
            LivingEntity previewActor, float yaw, double frameTick) {
        if (!active(previewActor)) return false;
        try {
            return renderer.render(poseStack, bufferSource, yaw, frameTick);
        } catch (RuntimeException | LinkageError e) {
            report(e);
            return false;
        }
    }

    public static void clear(LivingEntity previewActor) {
        // Compared by identity, so a call for another actor leaves the current preview untouched.
        if (previewActor == null || previewActor == actor) {
            actor = null;
            renderer = null;
        }
    }

    private static void report(Throwable throwable) {
        Throwable cause = throwable instanceof InvocationTargetException target && target.getCause() != null
                ? target.getCause() : throwable;
        String summary = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        // Consecutive identical failures are logged once; a different one is logged and becomes
        // the new reference.
        if (!summary.equals(lastFailure)) {
            CnpcIronsSpellBridgeMod.log("Battleworks Gecko scene failed: " + summary);
        }
        lastFailure = summary;
    }
}
