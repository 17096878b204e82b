/*
 * Draws a living entity in an inventory-style preview through DrmEntityPreview, with the entity
 * turned toward the mouse offsets. Each offset is passed through atan so distant positions cap the
 * turn. The offsets become a camera pitch quaternion plus body, head and pitch angles. These
 * angles are applied to the entity only for the draw and are always restored in finally, even if
 * drawing throws.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.foundation.client.compat.DrmEntityPreview;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class InventoryEntityPreview {
    private InventoryEntityPreview() {
    }

    static void render(GuiGraphicsExtractor graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity actor) {
        // atan keeps each angle within ±π/2. For example, mouseX=40 gives π/4 (about 0.785), so
        // the body turns to 180+15.7 degrees and the yaw to 180+31.4 degrees.
        float rotationX = (float) Math.atan(mouseX / 40.0F);
        float rotationY = (float) Math.atan(mouseY / 40.0F);
        // 0.017453292 is π/180, so the camera tilts by rotationY×20 degrees.
        Quaternionf camera = new Quaternionf().rotateX(rotationY * 20.0F * 0.017453292F);
        // The object is flipped half a turn around Z and then given the same camera tilt.
        Quaternionf object = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
        float previousBody = actor.yBodyRot;
        float previousYaw = actor.getYRot();
        float previousPitch = actor.getXRot();
        float previousHead = actor.yHeadRot;
        float previousOldHead = actor.yHeadRotO;
        try {
            actor.yBodyRot = 180.0F + rotationX * 20.0F;
            actor.setYRot(180.0F + rotationX * 40.0F);
            actor.setXRot(-rotationY * 20.0F);
            // Both the current and the previous head yaw are set to the body yaw, so the head does
            // not interpolate from an earlier angle during the draw.
            actor.yHeadRot = actor.getYRot();
            actor.yHeadRotO = actor.getYRot();
            DrmEntityPreview.draw(graphics, actor, x, y, scale, new Vector3f(), object, camera);
        } finally {
            actor.yBodyRot = previousBody;
            actor.setYRot(previousYaw);
            actor.setXRot(previousPitch);
            actor.yHeadRot = previousHead;
            actor.yHeadRotO = previousOldHead;
        }
    }
}
