/*
 * Renders entities and overlays into a PreviewGeometry buffer and extracts that buffer onto the
 * GUI for the combat scene. renderScene creates a fresh buffer and PoseStack, lets the overlay add
 * geometry, then extracts it with the camera settings. renderEntity places one entity at a world
 * position and scale and temporarily forces its rotations to the requested yaw. It then sends the
 * entity to the Gecko preview, the axe preview or the vanilla render dispatcher. Failures are
 * logged through report and become a false result instead of propagating.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class MobCombatSceneEntityRenderer {
    /**
     * Callback through which a caller adds geometry, typically via renderEntity. It receives the
     * scene's PoseStack and buffer before extraction.
     */
    @FunctionalInterface interface SceneOverlay { void render(PoseStack pose, PreviewGeometry buffer); }
    private static volatile Method bufferSourceMethod; private static volatile Method endBatchMethod;
    /**
     * Distinct error messages that have already been logged, capped at 8 so an error repeated
     * every frame is logged once.
     */
    private static final Set<String> reportedErrors = new HashSet<>();
    private static void report(Throwable error) {
        // The size check runs before add, so once 8 messages are stored, new messages are neither
        // recorded nor logged.
        String message = error.toString(); if (reportedErrors.size() < 8 && reportedErrors.add(message)) CnpcIronsSpellBridgeMod.log("[SCENE-PREVIEW] " + message);
    }
    private MobCombatSceneEntityRenderer() {}
    static boolean renderScene(GuiGraphicsExtractor graphics, MobCombatSimulatorLayout.Rect scene, MobCombatSimulatorState state, SceneOverlay overlay) {
        // A null graphics, scene or state gives false without drawing. Otherwise the layout rect
        // and camera state are unpacked into the full overload.
        return graphics == null || scene == null || state == null ? false : renderScene(graphics, scene.x(), scene.y(), scene.w(), scene.h(), state.cameraYaw(), state.cameraPitch(), state.zoom(), state.panX(), state.panY(), overlay);
    }
    static boolean renderScene(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float cameraYaw, float cameraPitch, double zoom, double panX, double panY, SceneOverlay overlay) {
        // A non-positive width or height returns false before the overlay runs.
        if (graphics == null || width <= 0 || height <= 0) return false;
        // A new buffer and pose are made on every call, so geometry never carries over between
        // frames.
        PreviewGeometry buffer = new PreviewGeometry();
        PoseStack pose = new PoseStack();
        try {
            if (overlay != null) {
                overlay.render(pose, buffer);
            }
            // Extraction must follow the overlay because it draws only what the overlay added. A
            // RuntimeException from either step is logged and returns false.
            buffer.extract(graphics, x, y, width, height, cameraYaw, cameraPitch, zoom, panX, panY);
            return true;
        } catch (RuntimeException error) {
            report(error);
            return false;
        }
    }
    static boolean renderEntity(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale) {
        // Without an explicit tick, the client's current frame partial tick is used.
        return renderEntity(pose, buffer, entity, worldX, worldY, worldZ, yawDegrees, scale, framePartialTick());
    }
    static boolean renderEntity(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale, float partialTick) {
        return renderEntity(pose, buffer, entity, worldX, worldY, worldZ, yawDegrees, scale, partialTick, Double.NaN);
    }
    static boolean renderEntityAtAnimationTick(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale, double animationTick) {
        return renderEntityAtAnimationTick(pose, buffer, entity, worldX, worldY, worldZ, yawDegrees, scale, animationTick, Float.NaN);
    }
    static boolean renderEntityAtAnimationTick(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale, double animationTick, float attackProgress) {
        // The fractional part of the animation tick becomes the partial tick. For example, tick
        // 12.75 gives 0.75.
        float partialTick = previewPartialTick(animationTick);
        return renderEntity(pose, buffer, entity, worldX, worldY, worldZ, yawDegrees, scale, partialTick, animationTick, attackProgress);
    }
    static float previewPartialTick(double tick) {
        // Non-finite ticks such as NaN or infinity fall back to the frame partial tick.
        return Double.isFinite(tick) ? (float) (tick - Math.floor(tick)) : framePartialTick();
    }
    private static boolean renderEntity(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale, float partialTick, double animationTick) { return renderEntity(pose, buffer, entity, worldX, worldY, worldZ, yawDegrees, scale, partialTick, animationTick, Float.NaN); }
    private static boolean renderEntity(PoseStack pose, PreviewGeometry buffer, Entity entity, double worldX, double worldY, double worldZ, float yawDegrees, double scale, float partialTick, double animationTick, float attackProgress) {
        // Null inputs return false before the pose is pushed, so no push is left without a pop.
        if (pose == null || buffer == null || entity == null) return false;
        // Every push is matched by popPose in the outer finally, including early returns and
        // caught errors.
        pose.pushPose();
        try {
            pose.translate(worldX, worldY, worldZ);
            // Scale is clamped to 0.05–4.0 on all axes; for example, 10 becomes 4.
            float size = (float) Math.max(0.05, Math.min(4.0, scale)); pose.scale(size, size, size);
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            // A living entity may be replaced by the actor returned from
            // DrmGeckoScenePreview.renderActor. Rotation and rendering then use that actor, while
            // NativeChargePreview also receives the original entity.
            Entity actor = entity instanceof LivingEntity living ? DrmGeckoScenePreview.renderActor(living) : entity;
            // Rotations are captured before apply and restored in finally, so the entity keeps its
            // real angles after the preview.
            LivingRotationSnapshot rotation = LivingRotationSnapshot.capture(actor);
            try {
                rotation.apply(yawDegrees);
                // Gecko-owned actors skip the dispatcher. The charge preview is drawn either way,
                // and the method returns the Gecko render's result.
                if (actor instanceof LivingEntity living && DrmGeckoScenePreview.owns(living)) {
                    boolean rendered = DrmGeckoScenePreview.render(living, yawDegrees, partialTick, pose, buffer, 0xF000F0);
                    NativeChargePreview.render(entity, actor, yawDegrees, pose, buffer, 0xF000F0);
                    return rendered;
                }
                // The scope wraps both the axe preview and vanilla extraction. When the axe
                // preview renders, the dispatcher and charge preview are skipped and true is
                // returned.
                try (NativeEffectPreviewRenderScope scope = new NativeEffectPreviewRenderScope(dispatcher, actor, partialTick)) {
                    if (NativeAxePreview.render(actor, yawDegrees, partialTick, pose, buffer, 0xF000F0)) return true;
                    // partialTick is clamped to 0–1 before extraction, which also covers ticks
                    // derived from values outside that range.
                    EntityRenderState state = dispatcher.extractEntity(actor, Math.max(0.0f, Math.min(1.0f, partialTick)));
                    // Shadow pieces and the outline colour are cleared, so only the model itself
                    // is drawn.
                    state.shadowPieces.clear(); state.outlineColor = 0;
                    // A finite attackProgress overrides the swing animation of armed render
                    // states. NaN leaves the extracted value unchanged.
                    if (Float.isFinite(attackProgress) && state instanceof ArmedEntityRenderState armed) armed.swingAnimation = attackProgress;
                    // The state captured here is submitted through the lambda, and the buffer
                    // supplies the pose, node collector and camera when it invokes it.
                    buffer.add(pose, (nativePose, nodes, camera) -> dispatcher.submit(state, camera, 0, 0, 0, nativePose, nodes));
                    NativeChargePreview.render(entity, actor, yawDegrees, pose, buffer, 0xF000F0);
                    return true;
                }
            } finally { rotation.restore(); }
        } catch (ReflectiveOperationException | RuntimeException error) { report(error); return false; }
        finally { pose.popPose(); }
    }



    private static PreviewGeometry renderBufferSource() throws ReflectiveOperationException {
        return new PreviewGeometry();
    }

    private static void endBatch(PreviewGeometry buffer) throws ReflectiveOperationException {
        if (buffer == null) return;
        // The found method is cached and looked up again whenever the cached method's declaring
        // class does not match the buffer's type.
        Method m = endBatchMethod;
        if (m == null || !m.getDeclaringClass().isInstance(buffer)) {
            m = findNoArg(buffer.getClass(), "endBatch", "endBatch");
            endBatchMethod = m;
        }
        m.invoke(buffer);
    }

    private static Method findNoArg(Class<?> type, String... names) throws NoSuchMethodException {
        // Walks from the given class up through its superclasses, trying each name in turn. The
        // first declared match is made accessible and returned. If none is found, the exception
        // lists every name tried.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) for (String name : names) try {
            Method m = ReflectionAccess.getDeclaredMethod(cursor, name); m.setAccessible(true); return m;
        } catch (NoSuchMethodException ignored) {}
        throw new NoSuchMethodException(String.join("/", names));
    }

    private static float framePartialTick() {
        // Any failure while reading the delta tracker yields 0.
        try { return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false); } catch (Throwable ignored) { return 0f; }
    }

    /** Holds an entity's rotations so the preview can pose it and put them back afterwards. */
    private record LivingRotationSnapshot(LivingEntity entity, float bodyYaw, float previousBodyYaw,
                                          float headYaw, float previousHeadYaw, float yaw, float previousYaw,
                                          float pitch, float previousPitch) {
        /**
         * Non-living entities get a snapshot with a null entity, so its apply and restore do
         * nothing.
         */
        private static LivingRotationSnapshot capture(Entity entity) {
            return entity instanceof LivingEntity living ? new LivingRotationSnapshot(
                    living, living.yBodyRot, living.yBodyRotO, living.yHeadRot, living.yHeadRotO,
                    living.getYRot(), living.yRotO, living.getXRot(), living.xRotO)
                    : new LivingRotationSnapshot(null, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        }

        private void apply(float resolvedYaw) {
            if (entity == null) return;
            // Yaw is normalised through MobCombatFacing first. Both the current and previous
            // values of each angle are set, so rendering cannot blend from the old angle, and
            // pitch is forced to 0.
            float safeYaw = MobCombatFacing.normalize(resolvedYaw);
            entity.yBodyRot = safeYaw;
            entity.yBodyRotO = safeYaw;
            entity.yHeadRot = safeYaw;
            entity.yHeadRotO = safeYaw;
            entity.setYRot(safeYaw);
            entity.yRotO = safeYaw;
            entity.setXRot(0f);
            entity.xRotO = 0f;
        }

        private void restore() {
            if (entity == null) return;
            // Puts back the current and previous value of every angle exactly as captured, undoing
            // all of apply.
            entity.yBodyRot = bodyYaw;
            entity.yBodyRotO = previousBodyYaw;
            entity.yHeadRot = headYaw;
            entity.yHeadRotO = previousHeadYaw;
            entity.setYRot(yaw); entity.yRotO = previousYaw; entity.setXRot(pitch); entity.xRotO = previousPitch;
        }
    }
}
