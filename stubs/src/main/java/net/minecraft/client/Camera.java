/*
 * Stand-in for Minecraft's Camera: the eye the level is seen from. Each frame update places it at
 * the camera entity's eyes (the local player), between its last two ticks, looking where it looks.
 */
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private static final float DEGREES = (float) (Math.PI / 180.0);
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    /**
     * In this stub the camera always takes the local player and sits at its current eye height.
     * Minecraft's camera instead follows the camera entity, which can be another entity when
     * spectating. It also eases the eye height between ticks and moves back from the eyes in
     * third-person views.
     */
    public void update(DeltaTracker tracker) {
        Entity target = Minecraft.getInstance().player;
        entity = target;
        initialized = target != null;
        if (target == null) return;
        float partial = tracker.getGameTimeDeltaPartialTick(true);
        setPosition(lerp(partial, target.xo, target.getX()),
                lerp(partial, target.yo, target.getY()) + target.getEyeHeight(),
                lerp(partial, target.zo, target.getZ()));
        setRotation(Mth.rotLerp(partial, target.yRotO, target.getYRot()), target.xRotO + partial * (target.getXRot() - target.xRotO));
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEGREES, -xRot * DEGREES, 0.0F);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() { return position; }

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public Quaternionf rotation() { return rotation; }

    public Entity entity() { return entity; }

    public void extractRenderState(CameraRenderState state) {
        state.initialized = initialized;
        state.pos = position;
        state.orientation = new Quaternionf(rotation);
    }

    private static double lerp(float delta, double from, double to) {
        return from + delta * (to - from);
    }
}
