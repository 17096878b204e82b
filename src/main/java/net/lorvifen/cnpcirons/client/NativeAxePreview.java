/*
 * Draws a preview of an entity whose runtime class is the named EntityAxeAttack type by building
 * that type's model through reflection and rendering it into the given geometry buffer. Any other
 * entity returns false without drawing, so a caller can try other renderers.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

    final class NativeAxePreview {
        /**
         * Created once on first use and shared by all later calls and entities; the renderer class
         * and texture are still looked up on every call.
         */
        private static Object model;

        static boolean render(Entity entity, float yaw, float partial, PoseStack pose, PreviewGeometry buffer, int light) throws ReflectiveOperationException {
            if (!entity.getClass().getName().equals("com.bobmowzie.mowziesmobs.server.entity.effects.EntityAxeAttack")) return false;
            Class<?> renderer = ReflectionAccess.forName("com.bobmowzie.mowziesmobs.client.render.entity.RenderAxeAttack");
            if (model == null) model = ReflectionAccess.forName("com.bobmowzie.mowziesmobs.client.model.entity.ModelAxeAttack").getConstructor().newInstance();
            Identifier texture = (Identifier) ReflectionAccess.getField(renderer, "TEXTURE").get(null);
            pose.pushPose();
            try {
                // Turns the model by the negated yaw about the vertical axis.
                pose.rotate(new Quaternionf().rotateY((float) Math.toRadians(-yaw)));
                // Animation time is the entity's tick count plus the partial tick; all other
                // animation inputs are zero.
                ReflectionAccess.getMethod(model.getClass(), "setupAnim", entity.getClass(), float.class, float.class, float.class, float.class, float.class)
                    .invoke(model, entity, 0f, 0f, entity.tickCount + partial, 0f, 0f);
                // Drawn with a solid render type for the renderer's texture, no overlay and an
                // opaque white color.
                ReflectionAccess.getMethod(model.getClass(), "renderToBuffer", PoseStack.class, VertexConsumer.class, int.class, int.class, int.class)
                    .invoke(model, pose, buffer.getBuffer(RenderTypes.entitySolid(texture)), light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                return true;
            } finally {
                // Popping in finally keeps the pose stack balanced even when a reflective call
                // throws.
                pose.popPose();
            }
        }
    }
