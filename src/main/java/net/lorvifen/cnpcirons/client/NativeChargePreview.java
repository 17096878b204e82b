/*
 * Records a charge age per entity through mark, and render draws an energy-swirl humanoid overlay
 * for marked entities. On each render call the overlay model is baked from the swirl layer's model
 * location. It takes its limb pose from the rendered entity's humanoid model when there is one and
 * uses a render type built from the charge texture and the age.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

/// Renders the Iron's Spells charge overlay through its internal APIs via reflection.
public final class NativeChargePreview {
    /**
     * Weak keys let entries disappear once an entity is no longer referenced, even if it was never
     * unmarked.
     */
    private static final Map<Entity, Double> ACTIVE = new WeakHashMap<>();

    private NativeChargePreview() {
    }

    /**
     * A negative age removes the mark, so mark(actor, -1) stops the overlay; a null actor is
     * ignored.
     */
    public static void mark(Entity actor, double age) {
        if (actor == null) return;
        if (age < 0) ACTIVE.remove(actor);
        else ACTIVE.put(actor, age);
    }

    static void render(Entity original, Entity rendered, float yaw, PoseStack pose, PreviewGeometry buffer, int light) throws ReflectiveOperationException {
        Double age = ACTIVE.get(original);
        // The lookup uses the original entity, not the rendered copy; an unmarked entity draws
        // nothing.
        if (age == null) return;
        Class<?> humanoid = ReflectionAccess.forName("net.minecraft.client.model.HumanoidModel");
        Class<?> layer = ReflectionAccess.forName("io.redspace.ironsspellbooks.render.EnergySwirlLayer$Vanilla");
        Object location = ReflectionAccess.getField(layer, "ENERGY_LAYER").get(null);
        Object set = ReflectionAccess.getMethod(Minecraft.class, "getEntityModels").invoke(Minecraft.getInstance());
        Object part = ReflectionAccess.getMethod(set.getClass(), "bakeLayer", location.getClass()).invoke(set, location);
        // A new HumanoidModel is built around the freshly baked part on every call.
        Object model = humanoid.getConstructor(part.getClass()).newInstance(part);
        Object renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(rendered);
        Object parent = null;
        // A renderer without getModel leaves parent null, so the pose copy below is skipped.
        try {
            parent = ReflectionAccess.getMethod(renderer.getClass(), "getModel").invoke(renderer);
        } catch (NoSuchMethodException ignored) {
        }
        // Copies the parent's model properties into the overlay model so its limbs match the body
        // underneath.
        if (humanoid.isInstance(parent))
            ReflectionAccess.getMethod(humanoid, "copyPropertiesTo", humanoid).invoke(parent, model);
        Class<?> energy = ReflectionAccess.forName("io.redspace.ironsspellbooks.render.EnergySwirlLayer");
        Method renderType = ReflectionAccess.getDeclaredMethod(energy, "getRenderType", Identifier.class, float.class);
        // getRenderType is looked up as a declared method and made accessible before it is invoked
        // statically.
        renderType.setAccessible(true);
        RenderType type = (RenderType) renderType.invoke(null, ReflectionAccess.getField(energy, "CHARGE_TEXTURE").get(null), age.floatValue());
        pose.pushPose();
        try {
            // The 180-degree turn, the flip on X and Y and the 1.501 downward shift are the same
            // transform living-entity models are drawn with, so the overlay lines up with the
            // body.
            pose.rotate(new Quaternionf().rotationY((float) Math.toRadians(180f - yaw)));
            pose.scale(-1f, -1f, 1f);
            pose.translate(0, -1.501, 0);
            // Drawn with no overlay in opaque light gray.
            ReflectionAccess.getMethod(humanoid, "renderToBuffer", PoseStack.class, VertexConsumer.class, int.class, int.class, int.class)
                .invoke(model, pose, buffer.getBuffer(type), light, OverlayTexture.NO_OVERLAY, 0xFFCCCCCC);
        } finally {
            pose.popPose();
        }
    }
}
